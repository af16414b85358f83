package NCTR.util;

import NCTR.swing.EntryFormScroller;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

/**
* Debugging info kept, and rudimentary comments screen
* <p>
* Shows debugging information (captured from System.out
* and System.err), and an area to enter comments as well.
*
* */

public class DebugScreen extends JFrame {
    public static int WIDTH = 800;
    public static int HEIGHT = 600;
    private PrintStream old_err;
    private PrintStream old_out;
    JTextArea debugLog;
    /**
     * The number of lines at which append clears the log; 0 means no limit.
     */
    int logLimit;

    /**
    * Construct a debug screen.
    * Redirects System.out and System.err into the debug log.
    * Layout:
    *    JTabbedPane
    *        -> In tab 1, allow user to enter comments
    *        -> In tab 2, allow to see debug messages
    *                    (just scrollpane with a plain
    *                    JTextArea)
    */
    public DebugScreen() {
        this(0);
	}

    /**
     * @param limit Limit checked before appending to the debug log
     */
    public DebugScreen( int limit ) {
        super("Debug Info Screen");
		setSize(WIDTH, HEIGHT);
        // The original streams are kept, but the pipe sends copies to the old System.out.
        old_err = System.err;
        old_out = System.out;
        debugLog = new JTextArea( "Started @ " + new java.util.Date() + "\n", 10, 40 );
        debugLog.setEditable( false );
        logLimit = limit;

	    DebugScreenPipe debugStream =
            new DebugScreenPipe(this, System.out);
        // Both err and out go through one pipe, so their lines are interleaved in the log in the
        // order they were written.
        System.setErr( new PrintStream( debugStream ) );
        System.setOut( new PrintStream( debugStream ) );
        buildScreen();
        // These lines already go to the debug log because the streams were redirected above.
        System.out.println( "=============================================================== " );
        System.out.println( "Latest DebugScreen compile 11-20-1998 (Jar version " + version + ") \n" );
        System.out.println( "os.name "          + SessionEnv.getProperty( "os.name" ) );
        System.out.println( "os.version "       + SessionEnv.getProperty( "os.version" ) );
        System.out.println( "java.vendor "      + SessionEnv.getProperty( "java.vendor" ) );
        System.out.println( "java.version "     + SessionEnv.getProperty( "java.version" ) );
        System.out.println( "java.class.version " + SessionEnv.getProperty( "java.class.version" ) );
        System.out.println( "user.name " + SessionEnv.getProperty( "user.name" ) );
        System.out.println( "host.name " + SessionEnv.getProperty( "host.name" ) );
        System.out.println( "db.instance " + SessionEnv.getProperty( "db.instance" ) );
        System.out.println( "=============================================================== " );
		show();
    }

    public JScrollPane buildComments() {
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        // Thank you label
        Font f = new Font( "Times New Roman", Font.BOLD, 18 );
        JLabel lblWelcome = new JLabel( "Thank You for your help!" );
        lblWelcome.setFont( f );
        // Comment blurb
        JTextArea comment = new JTextArea( "  We strive to find all bugs before you do,"
              + " but nothing\nis perfect."
              + "  This is where you can help."
              + "  Please describe what you were doing and \n"
              + "where you were in the program. "
              + "This will help our engineers track down and remove \n"
              + "the problem that just occured. Thank you again.",
              10, 40 );
        comment.setEditable( false );
        // Comments label
        JLabel lblComment = new JLabel( "Comments: " );
        f = new Font( "Times New Roman", Font.BOLD, 12 );
        lblComment.setFont( f );
        JPanel pnlBlurb = new JPanel();
        pnlBlurb.setLayout( new BorderLayout() );
        pnlBlurb.add( "North", lblWelcome );
        pnlBlurb.add( "Center", comment );
        pnlBlurb.add( "South", lblComment );
        JTextArea comments = new JTextArea("Things left to do: \n"
             + "------------------- \n"
             + "Unknown... \n"
             + "Latest compile 11-19-1998 (Jar version " + DebugScreen.version + ") \n",
             10, 40 );
        comments.setEditable( true );

        JLabel lblNavigation = new JLabel( "Click on Tabs to leave Help " );
        f = new Font( "Times New Roman", Font.BOLD, 12 );
        lblNavigation.setFont( f );

        panel.add( "North", pnlBlurb );
        panel.add( "Center", comments );
        panel.add( "South", lblNavigation );
        JScrollPane commentPane = new EntryFormScroller( panel );
        commentPane.setMinimumSize( zero_dim );
        return commentPane;
    }

    public JScrollPane buildInfo() {
        JPanel panel = new JPanel();
        panel.setLayout( new BorderLayout() );
        JLabel lblInfo =
            new JLabel( "Internal Debug messages" );
        JLabel lblNavigation =
            new JLabel( "Click on Tabs to go back to Email message" );
        Font f = new Font( "Times New Roman", Font.BOLD, 12 );
        lblNavigation.setFont( f );
        panel.add( "North", lblInfo );
        panel.add( "Center", debugLog );
        panel.add( "South", lblNavigation );
        JScrollPane commentPane = new EntryFormScroller(panel);
        commentPane.setMinimumSize( zero_dim );
        return commentPane;
    }

    public void buildScreen() {

        //Create the tabbed pane.
        tabPane = new JTabbedPane();
        tabPane.addTab( "Comments", null, buildComments() );
        tabPane.addTab( "Info", null, buildInfo() );
        statusLine = new JLabel( "Welcome to Version " + DebugScreen.version );

        Container cp = this.getContentPane();
        cp.setLayout( new BorderLayout() );
        cp.add( (contentPanel = new JPanel()), BorderLayout.CENTER );

        contentPanel.setBorder( new CompoundBorder( new SoftBevelBorder( BevelBorder.RAISED ),
            new CompoundBorder( new EmptyBorder( 5, 5, 5, 5 ),
                                new SoftBevelBorder( BevelBorder.LOWERED ) ) ) );
        contentPanel.setLayout( new BorderLayout() );
        contentPanel.add( tabPane, BorderLayout.CENTER );
        contentPanel.add( statusLine, BorderLayout.SOUTH );

        if( SessionEnv.isRunningInBrowser() ) {
            contentPanel.setBorder( new CompoundBorder( new SoftBevelBorder( BevelBorder.RAISED ),
                    new CompoundBorder( new EmptyBorder( 5, 5, 5, 5 ),
                        new SoftBevelBorder( BevelBorder.LOWERED ) ) ) );
        }
        // For a top-level JFrame, getFrame walks up to no parent and returns a new, unseen JFrame,
        // so this listener is attached to that frame, not to this window.
        getFrame().addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent evt ) {
                ExitButton_Clicked();
			}
        });
	    setVisible(true);
    }

    public void die() {
        try {
		    Frame f;
		    // System.exit runs only if disposing succeeds. Any exception hides the window instead.
		    f=getFrame();
		    f.dispose();
		    System.exit(0);
        } catch( Exception e ) {
		    setVisible(false); // hide the Frame
	    }
    }

    Frame getFrame() {
		Frame    rslt;
		Container c;
        c=this;
		// Walk up the parents until a Frame is found
		do {
			c=c.getParent();
		} while( c != null && !(c instanceof Frame) );

		// A JFrame has no parent, so from this class getFrame always takes this branch.
		if( c == null )
			rslt=new JFrame(); // No enclosing Frame, we return a useless JFrame
		else
			rslt=(Frame )(c);

		return(rslt);
    } // getFrame()


    //============================
    final void ExitButton_Clicked() {
    } // ExitButton_Clicked


    //===================================
    private void QuitNow() {
		try {
			// Posts a close event for the parent window instead of closing directly. If that
			// fails, it hides the window and exits.
			WindowEvent evt = new WindowEvent((Window)getParent(), WindowEvent.WINDOW_CLOSING);
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(evt);
		} catch(Exception e) {
			System.out.println("Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent failed");
			try {
				this.setVisible(false); // hide the Frame
				System.exit(0);
			} catch(Exception e1) {
				System.out.println("Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent failed ");
				e1.printStackTrace();
		   	}
		}    // catch
    } // QuitNow
    /**
    * Sets your status, the part that is at the bottom of the screen.
    * <p>
     * @param szError 1-line status display
     */
    void status( String szError ) {
		// The message also goes through System.out, which is redirected into the debug log.
		System.out.println(szError);
		statusLine.setText(szError);
		statusLine.invalidate();
        getContentPane().validate();
    } // End Of status() method


    /**
    * Set the number the constructor set initially.
    * <p>
    * @param limit the new log limit
    */
    public void setLimit( int limit ) {
        logLimit = limit;
    }
    /**
    * Append string to the JTextArea, clearing it first once the limit is reached.
    * <p>
    * @param buf The buf you want to go into the debug log
    */
    protected void append( StringBuffer buf ) {
        if( logLimit > 0 && debugLog.getLineCount() >= logLimit ) {
            debugLog.setText( null );
        }
        debugLog.append( buf.toString() );
    }

    int curCard = 0;
    JProgressBar progressBar;
    JTabbedPane tabPane;
    int x_offset;
    int y_offset;
    private static boolean debug = true;
    static final Dimension zero_dim = new Dimension( 0, 0 );
    JPanel contentPanel;
    JLabel statusLine;
    static final String version = "0.90";

    public static void main( String args[] ) {
        // Create the frame.
        new DebugScreen();
    }
}
