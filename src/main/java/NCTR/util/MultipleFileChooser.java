package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A custom file-selection dialog allowing the user to select several file
 * paths, and which these paths should be used for.
 * Requires that you specify
 * an array of labels describing the desired files. For example, you might
 * use as labels "File 1", "File 2", ... etc.
 *
 */

public class MultipleFileChooser extends JDialog {
    // - components must be added in columns, and file text fields must be aligned
    //   horizontally; this means the number of rows that has to be added with
    //   "addCustomComponentRow" must not vary
    JPanel mainPanel;

    /**
     * Labels double as the Browse buttons' action commands and as lookup keys, so duplicate labels
     * resolve to the first match.
     */
    String choiceLabels [];
    String fileExtensions []; // corresponds to list of labels -- feeds into MultiFileFilter
    JTextField textFields []; 
    List actionListeners;
    ActionEvent FILE_SELECTION_CHANGED_EVENT;
    boolean wasCancelled;
    /**
     * Indexed like the labels; each entry is replaced by the parent of the last chosen file.
     */
    File initialBrowseDirectory[]; // corresponds to list of labels

    /** 
     * Create file-selection dialog with the given title and the given list
     * of choice labels.
     * A text field will be provided which displays the path of a file, and
     * a "Browse" button will pop up a file-chooser dialog which permits 
     * direct selection of the path.
     *
     * @param fileExtensions The file extension (e.g., "txt") required of
     * the files for each choice label. <b>Note:</b> May be null to 
     * avoid file extension filtering. When this array is non-null,
     * <code>fileExtensions.length</code> must be &gt;=
     * <code>choiceLabels.length</code>
     * @param initialBrowseDirectory May be null, in which case the
     * root directory (the file separator) will be used for all file
     * choices; if non-null, must be an array of File objects where
     * each object specifies the directory in which to pop up the "browse"
     * chooser.
     */
    public MultipleFileChooser(Frame parent, String title,
                               String labels [], String fileExtensions [],
			       File initialBrowseDirectory []) {
        // Modal, so show() blocks until OK or Cancel disposes the dialog, after which the getters
        // are read.
        super(parent,title,true);

	if(initialBrowseDirectory == null) {
	    // Without supplied directories every browse starts at the file-separator root.
	    this.initialBrowseDirectory = new File [labels.length];
	    for(int i=0; i<labels.length; ++i)
		this.initialBrowseDirectory[i] = 
		    new File(System.getProperty("file.separator"));
	} else {
	    this.initialBrowseDirectory = initialBrowseDirectory;
	}
	// Until OK is pressed the dialog counts as cancelled, also when it is closed by its window.
	wasCancelled = true;
        actionListeners = new ArrayList();
        this.choiceLabels = labels;
        this.fileExtensions = fileExtensions;
	textFields = new JTextField[choiceLabels.length];

	mainPanel = new JPanel(new GridBagLayout());
	JPanel buttonPanel = new JPanel(new FlowLayout());
        getContentPane().setLayout(new BorderLayout());
	getContentPane().add(mainPanel,BorderLayout.CENTER);
	getContentPane().add(buttonPanel,BorderLayout.SOUTH);

	// Replaces the GridBagLayout set above; the panel is really a row of vertical columns.
	mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

	// each component in main panel is its own column of Y-aligned elements
	Box labelColumn = new Box(BoxLayout.Y_AXIS);
	Box textFieldColumn = new Box(BoxLayout.Y_AXIS);
	Box buttonColumn = new Box(BoxLayout.Y_AXIS);
	
	// Rigid areas pad the outer margins and the gaps between the three columns.
	mainPanel.add(Box.createRigidArea(new Dimension(30,1)));	
	mainPanel.add(labelColumn);
	mainPanel.add(Box.createRigidArea(new Dimension(7,0)));	
	mainPanel.add(textFieldColumn);
	mainPanel.add(Box.createRigidArea(new Dimension(2,0)));	
	mainPanel.add(buttonColumn);
	mainPanel.add(Box.createRigidArea(new Dimension(30,1)));	

	// action listener for all browse buttons
	ActionListener hndl = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // The button's action command is its label, so the index is recovered by label lookup.
		    int i = getIndexForLabel(e.getActionCommand());
		    browseForFile(i);
		}
	    };

	// GUI setup time
	textFieldColumn.add(Box.createRigidArea(new Dimension(1,20)));	// spacer
	buttonColumn.add(Box.createRigidArea(new Dimension(1,20)));	// spacer
	labelColumn.add(Box.createRigidArea(new Dimension(1,20)));	// spacer
	for(int i=0; i<choiceLabels.length; ++i) {
	    textFields[i] = new JTextField(30);
	    Dimension d=textFields[i].getPreferredSize();
	    // Fields get 30% more height (a 20-pixel preferred height becomes 26), and labels and
	    // buttons take that same height so all three columns stay aligned row by row.
	    d.height += (int)(0.3*d.height);
	    int h = d.height;
	    textFields[i].setPreferredSize(d);
	    textFields[i].setMinimumSize(d);
	    textFieldColumn.add(textFields[i]);
	    // Each column adds the same 5-pixel spacer after every row, keeping rows aligned across
	    // columns.
	    textFieldColumn.add(Box.createRigidArea(new Dimension(1,5)));// spacer

	    JLabel l = new JLabel(choiceLabels[i]);
	    d=new Dimension(l.getPreferredSize().width, h);
	    l.setPreferredSize(d);
	    l.setMaximumSize(d);
	    l.setMinimumSize(d);
	    l.setAlignmentX(LEFT_ALIGNMENT);
	    labelColumn.add(l);
	    labelColumn.add(Box.createRigidArea(new Dimension(1,5)));

	    JButton b = new JButton("Browse");
	    d=new Dimension(b.getPreferredSize().width, h);
	    b.setPreferredSize(d);
	    b.setMaximumSize(d);
	    b.setMinimumSize(d);
	    b.setActionCommand(choiceLabels[i]);
	    b.addActionListener(hndl);
	    buttonColumn.add(b);
	    buttonColumn.add(Box.createRigidArea(new Dimension(1,5)));// spacer
	}

	// Bottom spacers match the 20-pixel top spacers in every column.
	textFieldColumn.add(Box.createRigidArea(new Dimension(1,20)));	// spacer
	buttonColumn.add(Box.createRigidArea(new Dimension(1,20)));	// spacer
	labelColumn.add(Box.createRigidArea(new Dimension(1,20)));	// spacer

	// add ok/cancel buttons
	final JButton ok_button = new JButton("OK");
	final JButton cancel_button = new JButton("Cancel");
	buttonPanel.add(ok_button);
	buttonPanel.add(cancel_button);

	ActionListener ok_cancel_listener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Any source other than OK, including Cancel, counts as cancelled.
		    wasCancelled = (e.getSource() != ok_button);
		    dispose();
		}
	    };
	
	ok_button.addActionListener(ok_cancel_listener);
	cancel_button.addActionListener(ok_cancel_listener);	
    }

    /**
     * Packs first so the preferred sizes set in the constructor take effect.
     */
    public void show() { pack(); super.show(); }

    /** Return the number of file choices given to this MultipleFileChooser
     */
    public int getFileCount() { return textFields.length; }

    // PUBLIC GETTER METHODS - call AFTER window disappears

    /** get the file path selected for the i'th choice label; return null if
     * no file selected for this one 
     */
    public String getFilePath(int i) { 
	// Whitespace-only text counts as no selection and yields null.
	String path = textFields[i].getText().trim();
	if(path.length()==0)
	    return null;
	else
	    return path;
    }

    /** get the file path selected for the choice label; return null if no file 
     * selected for this one;
     * if the choice label doesn't exist, throw an IllegalArgumentException
     */
    public String getFilePath(String label) {
	int i=getIndexForLabel(label);
	if(i==-1)
	    throw new IllegalArgumentException("MultipleFileChooser: "+
					       "Label not found: \""+label+"\"");
	return getFilePath(i);
    }

    /** get the i'th label 
     */
    public String getLabel(int i) { return choiceLabels[i]; }

     // PUBLIC SETTER METHODS - call BEFORE window appears
    /** set the file path selected for the i'th choice label */
    public void setFilePath(int i, String path) { textFields[i].setText(path); }

    /** set the file path selected for the choice label;
     * if the choice label doesn't exist, throw an IllegalArgumentException
     */
    public void setFilePath(String label, String path) {
	int i=getIndexForLabel(label);
	if(i==-1)
	    throw new IllegalArgumentException("MultipleFileChooser: "+
					       "Label not found: \""+label+"\"");
	setFilePath(i, path);
    }

    /** get the index of the specified label, -1 if not found
     */
    public int getIndexForLabel(String label) {
	for(int i=0; i<choiceLabels.length; ++i) {
	    if(choiceLabels[i].equals(label))
		return i;
	}
	return -1;
    }

    /** pop up a file browser to get a file selection for the i'th text field */
    protected void browseForFile(int i) {
	// When fileExtensions is non-null it must have an entry for index i.
	JFileChooser file_dlg = new JFileChooser(initialBrowseDirectory[i]);
	if(fileExtensions != null)
	    file_dlg.setFileFilter(new MultiFileFilter(fileExtensions[i],fileExtensions[i]));
	else
	    System.out.println("file extension is null");
	// Only an approved choice updates the field and notifies listeners; cancelling the browser
	// changes nothing.
	if(file_dlg.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) {
	    textFields[i].setText(file_dlg.getSelectedFile().getPath());
	    // Listeners run before the directory update, so they may overwrite any field, including
	    // this one.
	    fireActionEvent(choiceLabels[i]);
	    // The next browse for this choice opens in the folder of the file just chosen.
	    initialBrowseDirectory[i] = new File
		(file_dlg.getSelectedFile().getParent());
	}
    }

    /** Adds the specified component to the EAST of this dialog
     * and rearranges the layout.
     * Call BEFORE window pops up.
     */
    public void setCustomComponentEAST(JComponent host) {
	getContentPane().add(host, BorderLayout.EAST);
    }

    /** Adds the specified component to the SOUTH of this dialog
     * and rearranges the layout.
     * Call BEFORE window pops up.
     */
    public void setCustomComponentSOUTH(JComponent host) {
	// The OK/Cancel panel holds the SOUTH slot, so the component goes above it there.
	JPanel south = new JPanel(new BorderLayout());
	south.add(host, BorderLayout.CENTER);
	south.add(((BorderLayout)getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH), BorderLayout.SOUTH);
	getContentPane().add(south, BorderLayout.SOUTH);
    }

    /** Adds the specified component to be its own row in this dialog as a GUI element
     * and rearranges the layout.
     * Call BEFORE window pops up.
     * Note that the file text fields must be aligned horizontally next to
     * their labels.
     */
    public void addCustomComponentRow(JComponent host) {
	// Adds a column to the X-axis main panel rather than a true row.
	mainPanel.add(host);
    }

    /**
     * Register an object to receive events whenever the user has 
     * selected a file.
     */
    public void addActionListener(ActionListener listener)
    {
        actionListeners.add(listener);
    }

    /**
     * Unregister an object that was receiving file selection events.
     */
    public void removeActionListener(ActionListener listener)
    {
        actionListeners.remove(listener);
    }
    /**
     * Send a notification of a new file selection to all of the listeners
     */
    protected void fireActionEvent(String lab)
    {
	ActionEvent e = new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED,
					lab);

        // Listeners are notified in reverse order of registration.
        for (int i = actionListeners.size()-1; i >= 0; i--) {
            ((ActionListener)actionListeners.get(i)).actionPerformed(e);
        }
    }

    public boolean wasCancelled() { return wasCancelled; }

       public static void main(String s[]) {
	// use this to check if an object file from a previous aquisition is present
	String first_obj_file = null;
	// With the initial value null this always falls back to the separator root.
	if(first_obj_file == null)
	    first_obj_file = System.getProperty("file.separator");

	// The checked file is not passed to the dialog afterwards.
	if(!(new File(first_obj_file)).exists()) {
	    first_obj_file = null;
	}

	// create the dialog 
	MultipleFileChooser file_dlg = new MultipleFileChooser
	    (null, "Select Files", 
	     new String [] {"Data File (GPR)",
			    "Image 1 (or combined)",
			    "Image 2 (if separate)",
			    "Settings File (GPS)"},
	     null, null);
	
	// listen for changes in the choice of the data file so that we can automatically change
	//   the various paths accordingly
	file_dlg.addActionListener
	    (new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Picking the data file prefills the other three paths, indices 1 to 3.
		    if(e.getActionCommand().equals("Data File (GPR)")) {
			// TO DO: read header from file
			file_dlg.setFilePath(1,"<TODO: read from header>");
			file_dlg.setFilePath(2,"<TODO: read from header>");
			file_dlg.setFilePath(3,"<TODO: read from header>");
		    }
		}
	    });

	file_dlg.show();

	if(!file_dlg.wasCancelled()) {
	    for(int i=0; i<file_dlg.getFileCount(); ++i)
		System.out.println("Choice for " + file_dlg.getLabel(i) + " is "
				   + file_dlg.getFilePath(i));
	} else {
	    System.out.println("Dialog was cancelled");
	}
    }   
}
