package NCTR.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;


/**
 * file columns chooser dialog, intended for automatic and/or user-interactive identification 
 * of columns to be used from within arbitrary files.   This class is really just
 * a container for an instance of 'FileColumnsChooserPanel', which is embedded within
 * the dialog's center panel.
 *
 * @see FileColumnsChooserPanel
 */
public class FileColumnsChooserDialog extends JDialog
{

     /**
      * Does the real work; most public methods here pass straight through to it.
      */
     FileColumnsChooserPanel colChoicePanel;

     JPanel northPanel; // custom additional components for user interaction can be added here

     /**
      * Set only by OK with all required columns assigned; the getters below return null or -1
      * until then.
      */
     boolean wasAccepted;

    
    /** 
     * constructor used when only the above-mentioned FileColumnsChooserPanel is used within this dialog
     * (nothing else). 
     *
     * @param parent frame which will own the dialog
     * @param title title for this dialog
     * @param file_to_preview file which will be previewed when the user chooses columns from it
     *
     * @throws FileNotFoundException when the preview file can't be found
     */
    public FileColumnsChooserDialog( Frame parent, String title, File file_to_preview ) 
	throws IOException, FileNotFoundException 
    {
	this( parent, title, file_to_preview, false );
    }


    /** 
     * constructor used when only the above-mentioned FileColumnsChooserPanel is used within this dialog
     * (nothing else). 
	 *
     * @param parent frame which will own the dialog
     * @param title title for this dialog
     * @param file_to_preview file which will be previewed when the user chooses columns from it
	 * @param contiguous_selection_mode see FileColumnsChooserPanel
	 *
     * @throws FileNotFoundException when the preview file can't be found
     */
    public FileColumnsChooserDialog( Frame parent, String title, File file_to_preview, boolean contiguous_selection_mode ) 
	throws IOException, FileNotFoundException 
    {
	// Modal, so show() blocks until the dialog is disposed.
	super( parent, title, true );

	colChoicePanel = new FileColumnsChooserPanel( contiguous_selection_mode );
	// The file may be null, as main() shows, and can be set later with setFile().
	colChoicePanel.setFile( file_to_preview );
	
	wasAccepted = false;

	JPanel southPanel = new JPanel( new FlowLayout() );

	JPanel centerPanel = new JPanel( new BorderLayout() );

	// Kept in a field so callers can add components before show(), which packs the layout.
	centerPanel.add( northPanel = new JPanel(new FlowLayout()), BorderLayout.NORTH );

	centerPanel.add( colChoicePanel, BorderLayout.CENTER );

	getContentPane().setLayout( new BorderLayout() );

	getContentPane().add( centerPanel, BorderLayout.CENTER );

	getContentPane().add( southPanel, BorderLayout.SOUTH );

	final JButton ok_button = new JButton( "OK" );

	final JButton cancel_button = new JButton( "Cancel" );

	southPanel.add( ok_button );

	southPanel.add( cancel_button );

	ActionListener ace = new ActionListener(){
		public void actionPerformed( ActionEvent ae )
		{
		    // OK closes the dialog only when required columns are assigned, otherwise it beeps;
		    // every other source closes it as a cancel.
		    if( ae.getSource() == ok_button )
		    {
			if( colChoicePanel.areRequiredFieldsAssigned() )
			{
			    wasAccepted = true;
			    dispose();
			}
			else
			    Toolkit.getDefaultToolkit().beep();
		    }
		    else
			dispose();
		}
	    };
	
	ok_button.addActionListener( ace );
	cancel_button.addActionListener( ace );
    }


    
    public void setFile( File f ) throws FileNotFoundException, IOException
    {
	colChoicePanel.setFile( f );
    }

    public void addColumnForUserToIdentify( String column_name, boolean is_required, boolean must_be_continuous, String[] regex, IntVector autoidentify_preselect, JComponent user_comp )
    {
	colChoicePanel.addColumnForUserToIdentify( column_name, is_required, must_be_continuous, regex, autoidentify_preselect, user_comp );
    }

    /**
     * Shorthand with no regexes and auto-identification preselecting the single given index.
     */
    public void addColumnForUserToIdentify( String column_name, boolean is_required, int auto_identify_ix, JComponent user_comp )
    {
	addColumnForUserToIdentify( column_name, is_required, false, null, IntVector.singleton( auto_identify_ix ), user_comp );
    }
    


    /**
     * changes the 'user label' displayed for the given file column.  This will be the label
     * displayed next to that column in the column selection table.  Note that this is completely
     * independent of the 'effective name' parameter of method 'addColumnForUserToIdentify()', which
     * controls the name given to the resulting hashmap.
     *
     * @return false when the given column name can't be found
     */
    public boolean setDisplayLabelForColumn( String eff_col_name, String new_disp_name )
    {
	return colChoicePanel.setDisplayLabelForColumn( eff_col_name, new_disp_name );
    }


    /**
     * puts an additional user-interactive component at the north end of this
     * dialog; alternatively components can be added to the 'northPanel'.
     */
    public void setCustomComponentNorth( JComponent to_add_north )
    {
	// Replaces whatever already occupies the content pane's north area; centerPanel's own north
	// panel is a separate spot.
	getContentPane().add( to_add_north, BorderLayout.NORTH );
    }


    /**
     * returns the north panel that the user can add components to.  Must be called before show().
     */
    public JPanel getNorthPanel()
    {
	return northPanel;
    }
    

    /**
     * Auto-identification runs before pack() so the layout is sized with the assigned columns.
     */
    public void show()
    {
	colChoicePanel.autoIdentifyColumns();
	pack();
	super.show();
    }


    public boolean wasAccepted()
    {
	return wasAccepted;
    }


    /**
     * Null when the dialog was cancelled or not yet accepted.
     */
    public Map getUserAddedColumnsMap()
    {
	if( !wasAccepted() )
	    return null;

	return colChoicePanel.getUserAddedColumnsMap();
    }


    /**
	 * @param eff_col_name effective name of the column, given as the first 
	 *				parameter to addColumnForUserToIdentify() (not as it appears in the table!!!).
     * @return the column index associated with the given column name, or -1 if the dialog
     * was not accepted.
     */
    public int getAssignedIndexForColumn( String eff_col_name )
    {
	if( !wasAccepted() )
	    return -1;

	return colChoicePanel.getAssignedIndexForColumn( eff_col_name );
    }
    


    public String getFieldDelimiterString()
    {
	return colChoicePanel.getFieldDelimiterString();
    }


    public String getColumnHeadersLine()
    {
	return colChoicePanel.getColumnHeadersLine();
    }


    public static void main( String[] ARGS ) throws Exception
    {
	// Starts with no file; one is chosen through the button added to the north panel.
	final FileColumnsChooserDialog dlg = new FileColumnsChooserDialog( null, "Choose File And Columns", null );

	final JButton choosefile_button = new JButton( "Choose File" );
	final JTextField file_path_text = new JTextField( 20 );

	dlg.getNorthPanel().add( file_path_text );
	dlg.getNorthPanel().add( choosefile_button );

	choosefile_button.addActionListener(
		new ActionListener(){
			public void actionPerformed( ActionEvent ae )
			    {
				JFileChooser fc = new JFileChooser();
				
				if( fc.showOpenDialog( null ) != JFileChooser.APPROVE_OPTION )
				    return;
				
				File f = fc.getSelectedFile();
				file_path_text.setText( f.getPath() );
				
				try{
				    dlg.setFile( f );
				}catch( Exception e ){
				    e.printStackTrace();
				    System.err.println( e );
				    // On failure the dialog is reset to having no file; any error from that reset
				    // is ignored.
				    try{ dlg.setFile( null ); }catch( Exception exc ){}
				}
			    }
		    });

	JComboBox my_combo = new JComboBox(new String[]{"UNIGENE", "GENEBANK", "LOCUS"});
	JPanel new_panel = new JPanel( new FlowLayout() );
	new_panel.add( new JLabel("type") );
	new_panel.add( my_combo );


	String[] gene1 = new String[]{ ".*[gG]ene.*", ".*[bB][aA][nN][kK].*", ".*[lL]ocus.*" };

	String[] channel1 = new String[]{ ".*[fF]532 [mM]edian.*" };
	String[] channel2 = new String[]{ ".*[fF]635 [mM]edian.*" };

	dlg.addColumnForUserToIdentify( "Gene", true, false, gene1, null, new_panel );
	dlg.addColumnForUserToIdentify( "Coords", true, true, new String[]{"[Rr]ow", "r"}, null, null );
	dlg.addColumnForUserToIdentify( "Column", true, false, null, null, null );
	dlg.addColumnForUserToIdentify( "Channel 1", true, false, channel1, null, null  );
	dlg.addColumnForUserToIdentify( "Channel 2", false, false, channel2, null, null  );

	dlg.show();

	if( !dlg.wasAccepted() )
	{
	    System.out.println( "Dialog was cancelled" );
	}
	else
	{
	    System.out.println( "Gene -> " + dlg.getAssignedIndexForColumn("Gene") );
	    System.out.println( "Coords ->  " + dlg.getAssignedIndexForColumn("Coords") );
	    System.out.println( "Column ->  " + dlg.getAssignedIndexForColumn("Column") );
	    System.out.println( "Channel 1 ->  " + dlg.getAssignedIndexForColumn("Channel 1") );
	    System.out.println( "Channel 2 ->  " + dlg.getAssignedIndexForColumn("Channel 2") );
	}

	// Needed because the disposed dialog's UI thread would otherwise keep the demo process
	// running.
	System.exit( 0 );
    }   




}
