/*
 * Opens a small window whose button floods standard output, so the DebugScreen created with it can
 * be watched filling its log and its line limit can be tried.
 */
package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DebugScreenTest extends JFrame implements ActionListener {
    JButton button;
    int count = 0;
    DebugScreen toTest;

    public DebugScreenTest() {
        super("Debug Info Screen Tester");
        // Creating the DebugScreen redirects System.out and System.err into its log, so the
        // printlns below land there.
        toTest = new DebugScreen();
		// WIDTH and HEIGHT here are this class's own fields of 300, which hide the ImageObserver
		// constants inherited through JFrame.
		setSize(WIDTH, HEIGHT);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout() );
		Font f = new Font("Times New Roman", Font.BOLD, 18);
		JLabel lblWelcome = new JLabel("This tests DebugScreen");
		lblWelcome.setFont(f);
		button =new JButton("Run Test");
		button.addActionListener( this );

		JLabel lblNavigation = new JLabel("Click on Button to generate data for DebugScreen ");
	    f = new Font("Times New Roman", Font.BOLD, 12);
		lblNavigation.setFont(f);

		panel.add("North", lblWelcome);
		panel.add("Center", button);
		panel.add("South", lblNavigation);
		getContentPane().add(panel);
		show();
	} // DebugScreenTest()

    public void actionPerformed( ActionEvent ae ) {
        count++;
        // Every fifth click sets the log limit to 75, so from then on the log is cleared once it
        // holds 75 lines.
        if( count==5 ) {
            count = 0;
            toTest.setLimit( 75 );
        }
        System.out.println( "*** A button was pressed" );
        // Each println holds an embedded newline, so one click adds about 400 log lines, well past
        // the limit of 75 once it is set.
        for( int i=0; i<200; i++ )
            System.out.println( "[" + i + "] This is a test with a long line blah, blah, blah, etc.\n1234567890123456789012345678901234567890123456789012345678"
            + "90 really long");
    }
    /**
    * Entry point.
     */
    public static void main( String args[] ) {
        new DebugScreenTest();
    }


    public static int WIDTH = 300;
    public static int HEIGHT = 300;

} // class DebugScreenTest
