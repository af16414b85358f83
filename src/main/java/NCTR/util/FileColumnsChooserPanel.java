package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Previews the first lines of a delimited text file in a table. The user maps each registered
 * logical column id to one or more file columns by selecting table columns and clicking the id's
 * button. The panel is its own listener for the combo, the buttons and the number field.
 */
public class FileColumnsChooserPanel
    extends JPanel
    implements ItemListener, ActionListener
{
	/**
	 * Assign and undo buttons use these prefixes followed by the id. actionPerformed strips the
	 * prefix to look up the ColumnToIdentify.
	 */
	protected static final String ASSIGN_COL_ACTIONCMD_PREFIX = "assigncol:";
	protected static final String UNASSIGN_COL_ACTIONCMD_PREFIX = "unassigncol";
	protected static final String REREAD_FILE_CMD = "reread file";
	protected static final String EXTRA_COL_CMD = "extra column";
	/**
	 * Maximum number of data rows shown in the preview. One "<etc>..." row is added after them.
	 */
	protected static final int PREVIEW_LINES = 25;
	/**
	 * Starting value of the skip-rows field, passed to readColumnHeadersLine as the minimum
	 * delimiter count.
	 */
	protected static final int DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW = 2;
	protected static final int MAX_POSSIBLE_LINE_LENGTH = 4096;

	protected static String[] RIGHT_ARROW_XPM =
	    {"20 20 13 1",
	     "  c black",
	     ". c #626262",
	     "X c #007ab9",
	     "o c #0092dc",
	     "O c #25aaff",
	     "+ c #48b8ff",
	     "@ c #6bc6ff",
	     "# c #800000",
	     "$ c #b6b6b6",
	     "% c #8ed4ff",
	     "& c #b1e2ff",
	     "* c white",
	     "= c None",
	     "====================",
	     "====================",
	     "============$$======",
	     "===========$..$=====",
	     "==========$.  .$====",
	     "=$$$$$$$$$$. % .$===",
	     "$........... @% .$==",
	     ".            +@% .$=",
	     ". **&&%%%%%%%++@% .$",
	     ". &+++++++++++++@% .",
	     ". %+++++++++++++OX .",
	     ". OooooooooooO+OX .$",
	     ".            OOX .$=",
	     "$........... OX .$==",
	     "=$$$$$$$$$$. X .$===",
	     "==========$.  .$====",
	     "===========$..$=====",
	     "============$$======",
	     "====================",
	     "===================="};


   protected static String[] CHECK_XPM =
      {"20 20 12 1",
	   "  c black",
	   ". c #007325",
	   "X c #325000",
	   "o c #505050",
	   "O c #626262",
	   "+ c #009631",
	   "@ c #00b900",
	   "# c #00dc49",
	   "$ c #25ff57",
	   "% c #800000",
	   "& c #868686",
	   "* c None",
	   "********************",
	   "********************",
	   "***************O o**",
	   "**************o + o*",
	   "*************o #@. o",
	   "************o #@++. ",
	   "*&o O******o #@++. O",
	   "&o $ o****o #@++. o*",
	   "o @@# o**o #@++. o**",
	   " .++@# oo #@++. o***",
	   "O .++@#XX#@++. o****",
	   "*o .++@##@++. o*****",
	   "**o .++@@++. o******",
	   "***o .++++. o*******",
	   "****o .++. o********",
	   "*****o .. o*********",
	   "******o  o**********",
	   "*******OO***********",
	   "********************",
	   "********************"};


   protected static String[] X_XPM =
      {"14 13 15 1",
       "       c None",
       ".      c #B4B6B4",
       "+      c #6A6D6A",
       "@      c #FFFFFF",
       "#      c #EEEAEE",
       "$      c #E6E6E6",
       "%      c #000000",
       "&      c #DEDEDE",
       "*      c #DEDADE",
       "=      c #D5D6D5",
       "-      c #CDCECD",
       ";      c #CDCACD",
       ">      c #C5C2C5",
       ",      c #BDBEBD",
       "'      c #BDBABD",
       ".+++++++++++++",
       ".+@@@@@@@@@@@.",
       ".+@##########.",
       ".+@$$%$$$$%$$.",
       ".+@&%%%&&%%%&.",
       ".+@**%%%%%%**.",
       ".+@===%%%%===.",
       ".+@---%%%%---.",
       ".+@;;%%%%%%;;.",
       ".+@>%%%>>%%%>.",
       ".+@,,%,,,,%,,.",
       ".+@''''''''''.",
       ".+............"};


	public static final String[] Circle_1_xpm = {
		/* columns rows colours chars-per-pixel */
		"20 20 15 1",
		"  c #000000",
		". c #323232",
		"X c #505000",
		"o c #737300",
		"O c #515151",
		"+ c #434343",
		"@ c None",
		"# c #969600",
		"$ c #b9b900",
		"% c #dcdc00",
		"& c #fefe00",
		"* c #ffff25",
		"= c #ffff6b",
		"- c #868686",
		"; c #b4b4b4",
		/* pixels */
		"@@@@@;;;-++-;;;@@@@@",
		"@@@@;-O. XX .O-;@@@@",
		"@@@;O o$%%%%$o O;@@@",
		"@@;O %**====**% O;@@",
		"@;O %*========*% O;@",
		";- %*=====X %==*% -;",
		";Oo*====#   %===*oO;",
		";.$*===    X====*$.;",
		"- %====    X=====% -",
		"+X%=====%  #=====%X+",
		"+X%=====%  %=====%X+",
		"- %=====#  ======% -",
		";.$*====X X=====*$.;",
		";Oo*====X #=====*oO;",
		";- %*===  %====*% -;",
		"@;O %*========*% O;@",
		"@@;O %*&====&*% O;@@",
		"@@@;O o$%%%%$o O;@@@",
		"@@@@;-O. XX .O-;@@@@",
		"@@@@@;;;-++-;;;@@@@@"
	};

	public static final String[] Circle_2_xpm = {
		/* columns rows colours chars-per-pixel */
		"20 20 15 1",
		"  c #000000",
		". c #323232",
		"X c #505000",
		"o c #737300",
		"O c #515151",
		"+ c #434343",
		"@ c None",
		"# c #969600",
		"$ c #b9b900",
		"% c #dcdc00",
		"& c #fefe00",
		"* c #ffff25",
		"= c #ffff6b",
		"- c #868686",
		"; c #b4b4b4",
		/* pixels */
		"@@@@@;;;-++-;;;@@@@@",
		"@@@@;-O. XX .O-;@@@@",
		"@@@;O o$%%%%$o O;@@@",
		"@@;O %**====**% O;@@",
		"@;O %=========*% O;@",
		";- %*==%X  X%==*% -;",
		";Oo*===X     ===*oO;",
		";.$*===  ##  ===*$.;",
		"- %========  ====% -",
		"+X%=======X #====%X+",
		"+X%======X #=====%X+",
		"- %=====  #======% -",
		";.$*==%  #%=====*$.;",
		";Oo*==X     ====*oO;",
		";- %*=      ===*% -;",
		"@;O %=========*% O;@",
		"@@;O %*&====&*% O;@@",
		"@@@;O o$%%%%$o O;@@@",
		"@@@@;-O. XX .O-;@@@@",
		"@@@@@;;;-++-;;;@@@@@"
	};


	File srcFile;
	String colHdrsLine;
	JComboBox delimCombo;
	int minDelimsExpectedInDataRow;

	JFormattedTextField minDelimsExpectedInDataRowText;
	JButton rereadFileBtn;
	JButton extraColBtn; // optional

	JTable previewTable;
	JPanel upperPanel;
	JPanel colsToChooseGrid; // used to organize the group of colId columns
	JLabel instructionsLabel;

	Map colsToIdentify = new HashMap(); // from colId to ColumnToIdentify
	HashMap extraColMap = new HashMap();


	/**
	 * Icons are built once per panel from the XPM arrays above.
	 */
	Icon checkIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new XImageSource(CHECK_XPM)));
	Icon xIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new XImageSource(X_XPM)));
	Icon requiredArrowIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new XImageSource(RIGHT_ARROW_XPM)));


	public FileColumnsChooserPanel ()
	{
	    this (false);
	}


	public FileColumnsChooserPanel (boolean includeOptionExtraColumn)
	{
		// setup UI
		super (new BorderLayout());

		previewTable = new JTable() {
				// keep the columns of this table in a fixed order
				public void tableChanged (TableModelEvent e)
				{
					super.tableChanged (e);
					// leave a simple column-by-column mapping of view to model columns
					TableColumnModel colModel = getColumnModel();
					// View index i always maps to model index i. The header click handler below
					// passes getModelIndex() straight to the column selection model and relies on
					// this.
					for (int i=0; i<colModel.getColumnCount(); i++)
						colModel.getColumn(i).setModelIndex(i);

					// POLICY: the user is not free to reorder columns
					// (the header does not exist yet while the table is being constructed)
					if (getTableHeader() != null)
						getTableHeader().setReorderingAllowed (false);

				}
			};

		// POLICY: the user is allowed to select columns, not rows
		previewTable.setColumnSelectionAllowed(true);
		previewTable.setRowSelectionAllowed(false);
		// addColumnForUserToIdentify widens this to multiple-interval selection once any id
		// accepts several columns.
		previewTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION); // default is multiple
		// Keeps the per-column widths set in loadPreviewTable. The scroller scrolls sideways
		// instead.
		previewTable.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);

		JScrollPane scroller = new JScrollPane (previewTable);
		scroller.setPreferredSize (new Dimension (700, 100));
		scroller.setMinimumSize (new Dimension (700, 100));
		add (scroller, BorderLayout.CENTER);

		// setup the field separator and re-read controls
		upperPanel = new JPanel (new FlowLayout (FlowLayout.LEFT));
		delimCombo = new JComboBox (new Object[] {"<tab>", "~", "|", ","});
		delimCombo.setBorder (new TitledBorder ("Field Separator"));
		delimCombo.setEditable (true);
		// Selected before the item listener is added, so construction triggers no reload.
		delimCombo.setSelectedIndex (0); // tab
		delimCombo.addItemListener (this);
        upperPanel.add (delimCombo);
		minDelimsExpectedInDataRow = DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW;
        minDelimsExpectedInDataRowText = new JFormattedTextField (NumberFormat.getIntegerInstance());
        minDelimsExpectedInDataRowText.setColumns (3);
        minDelimsExpectedInDataRowText.setValue (new Integer (minDelimsExpectedInDataRow));
        JPanel linePanel = new JPanel (new FlowLayout());
        linePanel.add (new JLabel ("skip rows at top having < "));
        linePanel.add (minDelimsExpectedInDataRowText);
        linePanel.add (new JLabel (" cols.  "));
        linePanel.add (rereadFileBtn = new JButton ("Re-read file"));
        if (includeOptionExtraColumn)
        {
        		linePanel.add (extraColBtn = new JButton ("Add extra-col as"));
        		extraColBtn.addActionListener (this);
        		extraColBtn.setActionCommand (EXTRA_COL_CMD);
        }
        upperPanel.add (linePanel);
        rereadFileBtn.addActionListener (this);
        rereadFileBtn.setActionCommand (REREAD_FILE_CMD);
        // Pressing Enter in the field rereads the file, just like the button.
        minDelimsExpectedInDataRowText.addActionListener (this);
        minDelimsExpectedInDataRowText.setActionCommand (REREAD_FILE_CMD);
		add (upperPanel, BorderLayout.NORTH);

		// construct the lower panel with one row for each column to be identified
		JPanel lowerPanel = new JPanel (new BorderLayout());

		instructionsLabel = new JLabel ("<html><body>For each column description below, select a table column above and click the description<br>button to make the assignment.</body></html>");
		lowerPanel.add (instructionsLabel, BorderLayout.NORTH);
		add (lowerPanel, BorderLayout.SOUTH);

		colsToChooseGrid = new JPanel (new GridBagLayout());
		JScrollPane colsToChooseScrollPane = new JScrollPane (colsToChooseGrid);

		colsToChooseScrollPane.setPreferredSize (new Dimension (700, 400));
		lowerPanel.add (colsToChooseScrollPane, BorderLayout.CENTER);
	}


	public void setFile (File srcfile)
		throws java.io.FileNotFoundException, java.io.IOException
	{
		srcFile = srcfile;
		// A null file empties the preview.
		if (srcFile == null)
			clearPreviewTable();
		else
			loadPreviewTable();
		// loadPreviewTable keeps assignments on success, so they are cleared here. Old indexes
		// could point at the wrong columns of the new file.
		clearColumnAssignments();
	}


	public File getFile()
	{
	    return srcFile;
	}


	public void addColumnForUserToIdentify (String colId,
											boolean isRequired,
											boolean allowsMultipleSelections,
											String[] regexpsForAutoIdentification,
	                                        // vector of column indexes
	                                        IntVector initialColIndexesToAssign,
											JComponent moreInfoEntryComponent)
	{
		// The selection mode applies to the whole table and is only ever widened. It is set before
		// the duplicate check, so a repeated id can still widen it.
		if (allowsMultipleSelections)
			previewTable.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// An id already present keeps its first registration, and this call changes nothing else.
		if (colsToIdentify.containsKey (colId))
			return;

		// statusLabel shows the icon telling whether the column has been assigned
		JLabel statusLabel = new JLabel();

		JPanel statusPanel = new JPanel (new FlowLayout (FlowLayout.LEFT));

		// assignBtn is what we click to designate actual columns for the value
		// represented by this new assignable column
		JButton assignBtn = new JButton (colId);
		assignBtn.setToolTipText ("Assign this meaning to the actual file column(s) selected in the spreadsheet above");
		assignBtn.setActionCommand (ASSIGN_COL_ACTIONCMD_PREFIX + colId);
		assignBtn.addActionListener (this);

        // undoBtn is what we click to undo the current column assignment for this value
        JButton undoBtn = new JButton (xIcon);
        undoBtn.setToolTipText ("Undo this assignment");
        undoBtn.setMargin (new Insets (0, 0, 0, 0));
        undoBtn.setActionCommand (UNASSIGN_COL_ACTIONCMD_PREFIX + colId);
        undoBtn.addActionListener (this);

		ColumnToIdentify colToIdentify =
			new ColumnToIdentify (colId, isRequired, allowsMultipleSelections,
								  regexpsForAutoIdentification, moreInfoEntryComponent,
								  statusPanel, statusLabel, assignBtn);

		colsToIdentify.put (colId, colToIdentify);

		GridBagConstraints gridBagConstraints;

		// assemble the various column widgets into one row of the grid bag layout
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 0;
		// gridy is the count after the put, so rows run from 1 in registration order.
		gridBagConstraints.gridy = colsToIdentify.size();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		colsToChooseGrid.add (statusLabel, gridBagConstraints);


		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// The gridx values only fix the left-to-right order. GridBagLayout gives empty columns no
		// width.
		gridBagConstraints.gridx = 10;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		colsToChooseGrid.add (assignBtn, gridBagConstraints);
		gridBagConstraints.gridx = 11;
		colsToChooseGrid.add (undoBtn, gridBagConstraints);

		if (moreInfoEntryComponent != null)
		{
			gridBagConstraints.fill = GridBagConstraints.NONE;
			gridBagConstraints.gridx = 20;
			colsToChooseGrid.add (moreInfoEntryComponent, gridBagConstraints);
		}

		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 40;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// Only the status panel carries weight, so it takes up all spare width.
		gridBagConstraints.weightx = 1.0;
		colsToChooseGrid.add (statusPanel, gridBagConstraints);

		if (initialColIndexesToAssign != null  &&  initialColIndexesToAssign.size() > 0)
			assignColumnToIndexes (colToIdentify, initialColIndexesToAssign);

		// Run even with no initial assignment, so a required id shows the arrow icon from the
		// start.
		updateColumnStatus (colToIdentify);		
	}

	public void addColumnForUserToIdentify (String colId,
											boolean isRequired,
											int initialColIdxToAssign,
											JComponent moreInfoEntryComponent)
	{
	    addColumnForUserToIdentify (colId, isRequired, false, null,
	                                IntVector.singleton (initialColIdxToAssign),
	                                moreInfoEntryComponent);
	}


	public void autoIdentifyColumns()
	{
		for (Iterator it=colsToIdentify.values().iterator(); it.hasNext(); ) {

			ColumnToIdentify colToIdentify = (ColumnToIdentify)it.next();

			String[] autoIdentificationRegexps = colToIdentify.getRegexpsForAutoIdentification();
			if (autoIdentificationRegexps == null)  continue;

			int ncols = previewTable.getColumnCount();
			for (int i=0; i<ncols; i++) {
				String colHdr = previewTable.getColumnName (i);
				if (colHdr == null)  continue;

				for (int j=0; j<autoIdentificationRegexps.length; j++) {
					// String.matches must match the whole header, hence the ".*" around the
					// aliases in main. Each match replaces the previous assignment, so the last
					// matching column wins. The same file column may be matched by several ids.
					if (colHdr.matches (autoIdentificationRegexps [j]))
					    assignColumnToIndex (colToIdentify, i);
				}
			}
		}
	}

	public HashMap getUserAddedColumnsMap()
	{
	    return extraColMap;
	}


	/**
	 * Return the index of the preview table column assigned to the column
	 * with the specified id.  Return -1 if no column matches the id,
	 * or if the column has not been mapped to a table column in the 
	 * file being processed.
	 */
	public int getAssignedIndexForColumn (String colId)
	{
		ColumnToIdentify colToId = (ColumnToIdentify)colsToIdentify.get (colId);
		if (colToId == null)
			return -1;
		return colToId.getAssignedIndex();
	}
	
	
	public IntVector getAssignedIndexesForColumn (String colId)
	{
		ColumnToIdentify colToId = (ColumnToIdentify)colsToIdentify.get (colId);
		if (colToId == null)
			return null;
		// A copy, so callers cannot change the stored list. ColumnToIdentify.getAssignedIndexes
		// returns the live list.
		return (IntVector)colToId.getAssignedIndexes().clone();
	}
	
	
	public JPanel getUpperPanel()
	{
		return upperPanel;
	}


	public JLabel getInstructionsLabel()
	{
		return instructionsLabel;
	}

	
	public boolean areRequiredFieldsAssigned()
	{
		for (Iterator it=colsToIdentify.values().iterator(); it.hasNext(); ) {
			ColumnToIdentify colToId = (ColumnToIdentify)it.next();
			// ensure that each required column has at least one index assigned
			if (colToId.isRequired()  &&  colToId.getAssignedIndex() == -1)
				return false;
		}
		return true;
	}


	public boolean setDisplayLabelForColumn (String colId, String newButtonLabel)
	{
		ColumnToIdentify col = (ColumnToIdentify)colsToIdentify.get (colId);
		if (col == null)
			return false;
		col.getAssignmentButton().setText (newButtonLabel);
		col.getAssignmentButton().revalidate();
		return true;
	}


    public String getFieldDelimiterString()
    {
    	String fldDelim = (String)delimCombo.getSelectedItem();
	    // Null, blank, or any entry containing "tab" (including the "<tab>" item) means the tab
	    // character. The combo is editable, so typed text ends up here. loadPreviewTable applies
	    // the same rule, and the two must agree.
	    if (fldDelim == null  ||  fldDelim.trim().length() == 0  ||  fldDelim.indexOf ("tab") != -1)
	        fldDelim = "\t";
        return fldDelim;
    }


    public String getColumnHeadersLine()
    {
        return colHdrsLine;
    }


	/**
	 * ItemListener interface
	 */
	public void itemStateChanged (ItemEvent ev)
	{
		// Changing the combo fires DESELECTED for the old item and then SELECTED for the new one.
		// Reacting only to SELECTED reloads once. A new delimiter shifts column positions, so
		// assignments are dropped.
		if (ev.getSource() == delimCombo  &&  ev.getStateChange() == ItemEvent.SELECTED)
		{
			if (srcFile == null)
				clearPreviewTable();
			else
				loadPreviewTable();
			clearColumnAssignments();
		}
	}
	

	/**
	 * ActionListener interface
	 */		
	public void actionPerformed (ActionEvent ev)
	{				
		String cmd = ev.getActionCommand();
		if (cmd == null)
			return;

		if (cmd.equals (REREAD_FILE_CMD))
		{
		    // user typed a new value into minDelimsExpectedInDataRowText - pick
		    // up the new value and re-load the preview table and internal data structs
		    minDelimsExpectedInDataRow = ((Number)minDelimsExpectedInDataRowText.getValue()).intValue();

		    if (srcFile == null)
		        clearPreviewTable();
		    else
		        loadPreviewTable();
		    clearColumnAssignments();
		}

		else if (cmd.startsWith (ASSIGN_COL_ACTIONCMD_PREFIX))
		{
			String userColId = cmd.substring (ASSIGN_COL_ACTIONCMD_PREFIX.length());
			ColumnToIdentify col = (ColumnToIdentify)colsToIdentify.get (userColId);
			int[] selectedCols = previewTable.getSelectedColumns();
			// Clicking an id's button with no column selected clears its assignment.
			if (selectedCols == null  ||  selectedCols.length == 0)
				assignColumnToIndex (col, -1);
			else if (selectedCols.length == 1)
				assignColumnToIndex (col, selectedCols [0]);
			else
			{
				if (col.allowsMultipleSelections())
				{
					IntVector userSelectedColIdxesV = new IntVector (selectedCols.length);
					for (int i=0; i<selectedCols.length; i++)
						userSelectedColIdxesV.add (selectedCols [i]);
					assignColumnToIndexes (col, userSelectedColIdxesV);
				}
				else
				{
					// Several columns selected for an id that takes only one: beep and clear.
					java.awt.Toolkit.getDefaultToolkit().beep();
					assignColumnToIndex (col, -1);
				}
			}
		}
		
		else if (cmd.startsWith (UNASSIGN_COL_ACTIONCMD_PREFIX))
		{
			String userColId = cmd.substring (UNASSIGN_COL_ACTIONCMD_PREFIX.length());
			assignColumnToIndex ((ColumnToIdentify)colsToIdentify.get (userColId), -1);
		}
		    
		else if (cmd.equals (EXTRA_COL_CMD))
		{
		    // add the selected column as a new extra column to identify
		    int colIdx = previewTable.getSelectedColumn();
		    // colIdx is the lowest selected column, so one click adds at most one extra column.
		    if (colIdx != -1)
		    {
			    // use the column header string as the column label
			    String colName = previewTable.getColumnName (colIdx);		    
			    // The header text becomes the id. If that header is already an id, no new row is
			    // added, but extraColMap still records this index.
			    addColumnForUserToIdentify (colName, false, colIdx,
										new JLabel ("<html><font color=blue><strong>   extra col  </strong></font></html>"));
				extraColMap.put (colName, new Integer (colIdx));
			}
		}
	}


	public final void assignColumnToIndex (String colId, int colIdx)
	{
		assignColumnToIndex ((ColumnToIdentify)colsToIdentify.get (colId), colIdx);
	}


	/**
	 * Assign an actual column in the preview table (column index) to the given
	 * logical column.  An index of -1 clears the assignment.
	 */
	public void assignColumnToIndex (ColumnToIdentify col, int idxToAssign)
	{
		col.setAssignedIndex (idxToAssign);
		updateColumnStatus (col);
	}


	/**
	 * Assign the one or more actual columns in the preview table (column indexes) to a logical
	 * column identified by the alphanumeric id 'colId'.  Return false if more than one
	 * index is given for a column that doesn't allow multiple selections.
	 */
	public final boolean assignColumnToIndexes (String colId, IntVector idxesToAssign)
	{
		return assignColumnToIndexes ((ColumnToIdentify)colsToIdentify.get (colId), idxesToAssign);
	}


	/**
	 * Assign the one or more actual columns in the preview table (column indexes) to the
	 * given logical column.  Return false if more than one index is given for a column
	 * that doesn't allow multiple selections.
	 */
	public boolean assignColumnToIndexes (ColumnToIdentify col, IntVector idxesToAssign)
	{
		boolean allOK;
		if (idxesToAssign != null  &&  idxesToAssign.size() > 1  &&  ! col.allowsMultipleSelections())
		{
			java.awt.Toolkit.getDefaultToolkit().beep();
			// clear any internal state
			assignColumnToIndex (col, -1);
			allOK = false;
		}
		else
		{
			col.setAssignedIndexes (idxesToAssign);
			allOK = true;
		}

		updateColumnStatus (col);
		return allOK;
	}
	

	public void updateColumnStatus (ColumnToIdentify colToId)
	{
		IntVector assignedIdxes = colToId.getAssignedIndexes();
		if (assignedIdxes != null  &&  assignedIdxes.size() > 0)
		{
			StringBuffer assignmentsB = new StringBuffer (100);
			for (int i=0; i<assignedIdxes.size(); i++)
			{
				int idx = assignedIdxes.get (i);
				String hdr = previewTable.getColumnName (idx);
				if (hdr == null)
					hdr = "";
				else  {
					// if the header name is just the column number (all of the cols were
					// not assigned headers when created), then this isn't really a header, just a number
					try  {
						// A header equal to idx+1 is the generated column number from
						// loadPreviewTable, not a real header, so it is not shown. For idx 2 and
						// header "3", nothing is appended for this entry.
						if (Integer.parseInt (hdr) == idx+1)
							hdr = "";
					}
					catch (NumberFormatException ex)  { }					    
				}

				// For example, header "Gene" at idx 0 shows as "Gene (1)". Later entries get a ",
				// " prefix.
				if (hdr.length() > 0)
					hdr = (i != 0  ?  ", "  :  "") + hdr + " (" + (idx + 1) + ')';

				assignmentsB.append (hdr);
			}

			setColumnStatus (colToId, "Assigned to " + assignmentsB.toString(), checkIcon);
		}
		else if (colToId.isRequired())
			setColumnStatus (colToId, "Required", requiredArrowIcon);
		else
			setColumnStatus (colToId, "", null);

		// repaint the preview table as well, since this may make a different column
		// appear as "selected"/assigned
		previewTable.getTableHeader().repaint();
	}


	protected void setColumnStatus (ColumnToIdentify col, String displayString, Icon displayIcon)
	{
		JLabel iconStatusLabel = col.getIconStatusLabel();
		iconStatusLabel.setIcon (displayIcon);
		iconStatusLabel.revalidate();
		iconStatusLabel.repaint();

		JPanel statusPanel = col.getStatusPanel();
		statusPanel.removeAll();
		// The old label is removed each time, so the panel always holds exactly one status label.
		statusPanel.add (new JLabel (displayString, null, SwingConstants.LEFT));
		statusPanel.revalidate();
		statusPanel.repaint();
	}


	public void clearColumnAssignments()
	{
		for (Iterator it=colsToIdentify.keySet().iterator(); it.hasNext(); )
		{
			String colId = (String)it.next();
			ColumnToIdentify col = (ColumnToIdentify)colsToIdentify.get (colId);
			// setAssignedIndex(-1) resets both assignedIndex and the index list.
			col.setAssignedIndex (-1);
			updateColumnStatus (col);
		}
	}
	

	public void loadPreviewTable()
	{
		try
		{
			// read through each line, splitting on the field delimiter and storing
			// the list of fields in a list (one list for each line)
			String fldDelim = (String)delimCombo.getSelectedItem();
			// Same delimiter rule as getFieldDelimiterString.
			if (fldDelim == null  ||  fldDelim.trim().length() == 0  ||  fldDelim.indexOf ("tab") != -1)
				fldDelim = "\t";

			// ISO-8859-1 maps every byte to one character, so decoding never fails, whatever
			// encoding the file actually uses.
			BufferedReader br =
			    new BufferedReader (new InputStreamReader (new FileInputStream (srcFile), "ISO-8859-1"));

		    // Preview rows are read from wherever this call leaves the reader.
		    colHdrsLine = FileUtilities.readColumnHeadersLine (br, fldDelim, MAX_POSSIBLE_LINE_LENGTH,
		                                                       minDelimsExpectedInDataRow, true);

			String nextLine;
			List lines = new ArrayList();
			int maxCols = -1;
			// At most PREVIEW_LINES data rows are shown. End of file stops the loop earlier.
			for (int i=0; i<PREVIEW_LINES; i++)
			{
				nextLine = br.readLine();
				if (nextLine == null)
					break;
				List cols = new ArrayList();
				// The tokenizer returns each delimiter character as its own token, so runs of
				// delimiters can be counted and a field's position is the number of delimiters
				// seen before it. For "a\t\tc" the tokens are a, tab, tab, c, and cols becomes [a,
				// null, c]. Every character of fldDelim separates fields on its own.
				StringTokenizer tab_tok = new StringTokenizer(nextLine, fldDelim, true);
				int delimCount = 0;  // to count consecutive delimiters
				while (tab_tok.hasMoreTokens())
				{
					String colVal = tab_tok.nextToken();
					// is it a lone field delimiter?
					if (colVal.length() == 1  &&  fldDelim.indexOf (colVal.charAt (0)) != -1)
						delimCount++;
					else
					{
						// check for a preceding field delimiter or two
						// leave the preceding cols as null
						while (cols.size() < delimCount)
							cols.add (null);
						cols.add (colVal);
					}
				}

				// A line with n delimiters spans n+1 columns, so maxCols holds the highest
				// delimiter count of any preview line and the table gets maxCols+1 columns.
				// Delimiters with no field after them still count: "a\tb\t" gives 3 columns, with
				// the last left null.
				if (maxCols == -1  ||  delimCount > maxCols)
					maxCols = delimCount;
				lines.add (cols);
			}
			br.close();

			// use maxCols to create header names (will come from the one found-to-be-a-header,
			// if it is one)
			String[] colHdrs = new String [maxCols + 1];
			if (colHdrsLine == null)
				for (int i=0; i<=maxCols; i++)
					colHdrs [i] = String.valueOf (i+1);
			else
			{
				StringTokenizer tab_tok = new StringTokenizer (colHdrsLine, fldDelim, true);
				int colIdx = 0;
				int delimCount = 0;
				// Header fields beyond the width found in the preview rows are dropped. Headers
				// the line never reaches stay null, and skipped positions are filled with a blank.
				while (tab_tok.hasMoreTokens()  &&  delimCount < colHdrs.length)
				{
					String colVal = tab_tok.nextToken ();
					if (colVal.length() == 1  &&  fldDelim.indexOf (colVal.charAt(0)) != -1)
						delimCount++;
					else
					{
						// check for a preceding field delimiter or two
						// fill the preceding headers with blanks
						while (colIdx < delimCount)
							colHdrs [colIdx++] = " ";
						colHdrs [colIdx++] = colVal;
					}
				}
			}

			// One row more than was read, for the trailing "<etc>..." marker row.
			Object[][] tableData = new Object [lines.size()+1][maxCols+1];

			for (int i=0; i<tableData.length; i++)
			{
				Object[] rowObjs = new Object[maxCols + 1];
				tableData [i] = rowObjs;

				// add a last "row" that says <etc> throughout
				if (i == tableData.length - 1)
				{
					for (int j=0; j<rowObjs.length; j++)
						rowObjs [j] = "<etc>...";
				}
				else
				{
					int j = 0;
					for (Iterator it = ((List) lines.get (i)).iterator(); it.hasNext(); )
						rowObjs [j++] = it.next();
				}
			}


			DefaultTableModel tm = new DefaultTableModel (tableData, colHdrs);
			previewTable.setModel (tm);
			previewTable.getTableHeader().addMouseListener (new MouseAdapter()
					{
						// POLICY: clicking on a column header selects that column (any previous
						// selection is removed).
						public final void mouseClicked (MouseEvent ev)
						{
							int colIdx = previewTable.columnAtPoint (ev.getPoint());
							if (colIdx == -1)
								return;
							TableColumn selectedCol = previewTable.getColumnModel().getColumn (colIdx);
							// The model index equals the view index here because tableChanged
							// keeps them equal, so it can serve directly as the selection index.
							previewTable.getColumnModel().getSelectionModel().setSelectionInterval (selectedCol.getModelIndex(), selectedCol.getModelIndex());
						}
					});


			// create and apply the default header renderer so we can center column header names
			TableCellRenderer hdrRenderer = createHeaderRenderer();
			TableColumnModel cm = previewTable.getColumnModel();
			int ncols = previewTable.getColumnCount();
			// Preferred width is the rendered header width, at least 20, plus 20. A 35-pixel
			// header gives 55 and a 10-pixel one gives 40. With AUTO_RESIZE_OFF these widths are
			// kept.
			for (int i=ncols-1; i>=0; i--)
			{
				TableColumn tc = cm.getColumn (i);
				tc.setHeaderRenderer (hdrRenderer);
				
				// width of the header (at least 20) plus a little buffer
				tc.setPreferredWidth (Math.max (hdrRenderer.getTableCellRendererComponent (previewTable, tc.getHeaderValue(), false, false, -1, i).getPreferredSize().width, 20) + 20);
			}

			// repaint the column headers whenever the column selection changes
			cm.getSelectionModel().addListSelectionListener (new ListSelectionListener()
					{
						public final void valueChanged (ListSelectionEvent ev)
						{
							JTableHeader thead = previewTable.getTableHeader();
							if (thead != null)
								thead.repaint();
						}
					});
			
			previewTable.revalidate();
		}
		catch (Exception ex)
		{
			// Any failure, including a missing file, leaves an empty table with all assignments
			// cleared.
			System.err.println ("In loadPreviewTable(): " + ex);
			clearPreviewTable();
		}
	}
	
	
	protected void clearPreviewTable()
	{
		previewTable.setModel (new DefaultTableModel());
		clearColumnAssignments();
	}	


	// behaves like a default JTable cell renderer but is styled for a column
	// header renderer (centered text)
	protected TableCellRenderer createHeaderRenderer()
	{
		final DefaultTableCellRenderer hdrRenderer = new DefaultTableCellRenderer()
		{
			/**
			 * Returns the header cell renderer, never drawn as selected or focused.
			 */
			public Component getTableCellRendererComponent (JTable table, Object value,
															boolean isSelected, boolean hasFocus, int row, int column)
			{
				return super.getTableCellRendererComponent (table, value, false, false, row, column);
			}
		};

		// The header font is copied so the centered headers match the table's own header font.
		hdrRenderer.setFont (previewTable.getTableHeader().getFont());
		hdrRenderer.setHorizontalAlignment (SwingConstants.CENTER);
		hdrRenderer.setDisabledIcon (null);
		return hdrRenderer;			
	}


	public boolean previewColumnIsAssigned (int idx)
	{
		for (Iterator it=colsToIdentify.values().iterator(); it.hasNext(); )
			if (((ColumnToIdentify)it.next()).getAssignedIndexes().contains (idx))
				return true;
		return false;
	}


	/**
	 * Bookkeeping for one logical column id: its flags, the widgets in its grid row, and its
	 * current assignment. After setAssignedIndex, assignedIndex is the sole entry of
	 * assignedIndexes, or -1 with the list empty.
	 */
	static class ColumnToIdentify
	{
		String colId;
		boolean isRequired;
		// e.g. the coords lines can include "group 1", "group 2", etc.
		boolean allowsMultipleSelections;
		JComponent moreInfoEntryComponent;

		// regular expressions designed to match column headers; null means no auto-identification
		String[] regexpsForAutoIdentification;

		JLabel iconStatusLabel;
		JPanel statusPanel;
		// zero-based index of the first assigned preview table column, or -1
		int assignedIndex;
		IntVector assignedIndexes;
		JButton assignmentButton;


		public ColumnToIdentify (String colId, boolean isRequired,
								 boolean allowsMultipleSelections,
								 String[] regexpsForAutoIdentification,
								 JComponent moreInfoEntryComponent,
								 JPanel statusPanel,
								 JLabel iconStatusLabel,
								 JButton assignmentButton)
		{
			this.colId = colId;
			this.isRequired = isRequired;
			this.allowsMultipleSelections = allowsMultipleSelections;

			this.regexpsForAutoIdentification = regexpsForAutoIdentification;
			this.moreInfoEntryComponent = moreInfoEntryComponent;

			this.statusPanel  = statusPanel;
			this.iconStatusLabel = iconStatusLabel;

			this.assignedIndex = -1;
			this.assignedIndexes = new IntVector();

			this.assignmentButton = assignmentButton;
		}


		public String getId()
		{
			return colId;
		}

		public boolean isRequired()
		{
			return isRequired;
		}

		public boolean allowsMultipleSelections()
		{
			return allowsMultipleSelections;
		}

		/**
		 * -1 clears the assignment. Any other value becomes the only assigned index.
		 */
		public void setAssignedIndex (int idx)
		{
			assignedIndex = idx;
			assignedIndexes.clear();
			if (idx != -1)
				assignedIndexes.add (idx);
		}


		/**
		 * Values are copied into the existing list, so later changes to idxes do not affect it.
		 */
		public void setAssignedIndexes (IntVector idxes)
		{
			assignedIndexes.clear();
			if (idxes != null)
			{
				for (int i=0; i<idxes.size(); i++)
					if (idxes.get (i) != -1)
						assignedIndexes.add (idxes.get (i));
				// -1 entries are dropped from the list, but assignedIndex is taken from the first
				// entry exactly as given. areRequiredFieldsAssigned reads only assignedIndex.
				assignedIndex = (idxes.size() > 0  ?  idxes.get(0)  :  -1);
			}
			else
				assignedIndexes.clear();
		}


		public int getAssignedIndex()
		{
			return assignedIndex;
		}


		public IntVector getAssignedIndexes()
		{
			return assignedIndexes;
		}


		public JPanel getStatusPanel()
		{
			return statusPanel;
		}


		public JLabel getIconStatusLabel()
		{
			return iconStatusLabel;
		}


		public String[] getRegexpsForAutoIdentification()
		{
			return regexpsForAutoIdentification;
		}


		public JButton getAssignmentButton()
		{
			return assignmentButton;
		}

	}


	/**
	 * Demo: pick a file, register sample ids, load the file and auto-identify columns.
	 */
	public static void main (String[] args)
		throws java.io.IOException, java.io.FileNotFoundException
	{
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showDialog(null, "Select Data File");
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File infile = fc.getSelectedFile();

			// UNIGENE_ID	GENEBANK	LOCUS
			JComboBox typeCombo = new JComboBox (new String[] {"UNIGENE", "GENEBANK", "LOCUS"});
			JPanel geneEntryPanel = new JPanel (new FlowLayout());
			geneEntryPanel.add (new JLabel ("type"));
			geneEntryPanel.add (typeCombo);

			// standard alias names we'll look for when trying to autoidentify the columns
			String[] geneColAliases = new String[] {".*[gG]ene.*", ".*[bB][aA][nN][kK].*", ".*[lL]ocus.*"};
			String[] arrayColAliases = new String[] {".*[fF]532 [mM]edian.*"};
			String[] arrayColAliases2ch = new String[] {".*[fF]635 [mM]edian.*"};

		  FileColumnsChooserPanel colsChooserPanel = new FileColumnsChooserPanel();

			// coords are like so:  "group 1, group 2,group 3"
		  colsChooserPanel.addColumnForUserToIdentify ("Coords Cols", true, true, null, null, null);
		  colsChooserPanel.addColumnForUserToIdentify ("Gene", true, false, geneColAliases, null, geneEntryPanel);
		  // These patterns match only headers that are exactly "row" or "r".
		  colsChooserPanel.addColumnForUserToIdentify ("Row", true, false, new String[] {"row", "r"}, null, null);
		  colsChooserPanel.addColumnForUserToIdentify ("Column", true, false, null, null, null);
		  colsChooserPanel.addColumnForUserToIdentify ("Channel 1", true, false, arrayColAliases, null, null);
		  colsChooserPanel.addColumnForUserToIdentify ("Channel 2", false, false, arrayColAliases2ch, null, null);

		  colsChooserPanel.setFile (infile);
		  colsChooserPanel.autoIdentifyColumns();

		  JFrame frame = new JFrame();
		  frame.getContentPane().add (colsChooserPanel);
		  frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		  frame.pack();
		  frame.show();
		}
		else
			System.out.println ("Dialog was not accepted");
	}

}
