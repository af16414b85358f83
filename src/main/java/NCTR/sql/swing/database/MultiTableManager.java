/*
 * Opens and tracks database table editors over one shared JDBC connection and schema. Each editor
 * is shown either in its own top-level frame or as an internal frame on a virtual desktop. The
 * command-line constructor turns flag and table:options arguments into a map of upper-cased table
 * names to option strings, loads the schema, connects, and calls addTable for each table to open.
 * addTable and addQuery build a TableEdit through the overridable createTableEdit, register it in
 * currentTableEdits, and let createWindowFor wrap it in a window with toolbars and menus. Close
 * events come back through removeWindow and removeTable so the remaining editors drop their ties
 * to the one leaving.
 */
package NCTR.sql.swing.database;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

//------------------------------------------------------------
//  MultiTableManager.java
//
//	Top level controlling class.
//	GUI can be either multiple top level windows or
//	a virtual desktop (JDesktopPane) containing multiple
//	internal frames in one big window.
//------------------------------------------------------------
public class MultiTableManager implements ActionListener, MouseListener, 
	                                        WindowListener, InternalFrameListener
{
	//--------------
	//	Static Data
	//--------------
	public static final boolean DEBUG = false;
	
	/**
	 * Action commands of the add-table menu items are this prefix followed by the table name;
	 * actionPerformed strips the prefix to recover the name.
	 */
	protected static final String ADD_TABLE_ACTION_COMMAND_PREFIX = "add table:";

	/**
	 * Letters read elsewhere: optionMaskFromString accepts them without a warning but sets no bit
	 * for them. Here 'v' decides whether a startup table is opened and 'x' hides a table from the
	 * add-table menus.
	 */
	public static final String EXTERNAL_TABLE_OPTIONS = "vx";
	/**
	 * The letter at index i selects OPTION_MASKS[i]; for example 'n' is at index 11 and maps to
	 * 4096.
	 */
	public static final String TABLE_EDIT_OPTIONS = "quidlasptfknrcb";
	//	One mask per character of TABLE_EDIT_OPTIONS, in the same order
	public static final int[] OPTION_MASKS = { 1,
	                                           2,
	                                           4,
	                                           8,
	                                           32,
	                                           64,
	                                           128,
	                                           256,
	                                           512,
	                                           1024,
	                                           2048,
	                                           4096,
	                                           16384,
	                                           32768,
	                                           65536
	                                         };

	//-------------------------------------------------------------
	//	Properties
	//-------------------------------------------------------------	
	//	edits and display state
	protected List currentTableEdits;	
																						 
	//	schema and db
	protected Connection dbConn;
	/**
	 * Source of table names, field arrays and JDBC driver details; setDesktopPane and
	 * createTableEdit both read it, so it must be set before either is called.
	 */
	protected Schema schema;
	
	/**
	 * When non-null, createWindowFor makes internal frames on this pane instead of separate
	 * JFrames.
	 */
	protected JDesktopPane desktopPane;
	/**
	 * When false, addTable and addQuery build editors but create no windows, leaving placement to
	 * the caller.
	 */
	protected boolean managingWindowDisplay;
	/**
	 * Keys are upper-cased table names and values are option strings. It may be null when the
	 * public constructor is given null, which getDefaultOptionsStringForTable tolerates.
	 */
	protected Map upperTableNameToDefaultOptionsStringMap;
	
	/**
	 * Built only by setDesktopPane and shown by mousePressed, which is registered only on the
	 * desktop pane.
	 */
	protected JPopupMenu popupMenu;
	/**
	 * Counts JFrames only; internal frames on the desktop are never counted.
	 */
	protected int openWindowCount;				//  Number of TableEdit windows currently open
	protected String implicitSchemaQualification;
	/**
	 * Checked in windowClosing to exit the VM when the last counted frame closes, or when the
	 * desktop container is closed.
	 */
	protected boolean shutdownWhenLastWindowClosed;
	
	
	//=============
	//	Main Method
	//=============
	public static void main(String[] p_argv)  throws Exception
	{
		// All the work happens in the constructor; the windows it shows keep the program running
		// after main returns.
		new MultiTableManager(p_argv);
	}

   //==========================
   //  Properties
   //==========================
	//-------------------
	//	"shutdownWhenLastWindowClosed"
	//-------------------
	public void setShutdownWhenLastWindowClosed(boolean p_value)
	{
		shutdownWhenLastWindowClosed = p_value;
	}
	public boolean getShutdownWhenLastWindowClosed()
	{
		return shutdownWhenLastWindowClosed;
	}

	//-------------------
	//  "dbConn"
	//-------------------
	protected Connection createConnection(String connectString)  throws SQLException
	{
		// Stores the connection in dbConn as well as returning it, so editors created later share
		// it.
		dbConn = DriverManager.getConnection(connectString);
		return dbConn;
	}
	public Connection getConnection()  throws SQLException 
	{
		return dbConn;
	}

	//-------------------
	//	"schema"
	//-------------------
	public Schema getSchema() { return schema; }

	//----------------------------------
	//  Methods used during initialization
	//----------------------------------
	protected void setDefaultOptionsForTableIfProvided(String p_tableAndOptionsSpec)
	{
		// Parses one "TABLE:opts" argument. Only a colon that is present and not the last
		// character makes an entry, so "emp:qn" stores EMP -> "qn", while "emp" and "emp:" store
		// nothing.
		String tableName = p_tableAndOptionsSpec;
		String tableOptionsString = null;

		int colonLoc = p_tableAndOptionsSpec.indexOf(':');

		if ( colonLoc != -1  &&
		     colonLoc != p_tableAndOptionsSpec.length()-1 )
		{
			tableName = p_tableAndOptionsSpec.substring(0, colonLoc);
			tableName = tableName.toUpperCase();

			tableOptionsString = p_tableAndOptionsSpec.substring(colonLoc+1);
			
			upperTableNameToDefaultOptionsStringMap.put(tableName, tableOptionsString);
		}
	}
	/**
	 * Reads lines of the same "TABLE:opts" form, skipping lines that are blank or start with '#'
	 * after trimming. A single malformed line, such as "EMP" or "EMP:", makes the whole result
	 * null rather than a partial map.
	 */
	public static Map createTableOptionsMapFromFile(File p_file)  throws IOException
	{
		Map tableNameToOptionsStringMap = new HashMap();
		
		String inputLine;
		
		BufferedReader fileReader = new BufferedReader( new FileReader(p_file) );

		while ( (inputLine =  fileReader.readLine ()) != null )
		{ 	
			inputLine = inputLine.trim();
			
			if ( inputLine.length() < 1  ||  inputLine.charAt(0) == '#' )
				continue;
			
			int colonLoc = inputLine.indexOf(':');
	
			if ( colonLoc != -1  &&
			     colonLoc != inputLine.length()-1 )
			{
				tableNameToOptionsStringMap.put(inputLine.substring(0, colonLoc).toUpperCase(),
				                                inputLine.substring(colonLoc+1));
			}
			else
			{
				System.err.println("Invalid entry in table options file: \""
				                   +inputLine
				                   +"\"."
				                  );
				
				return null;
			}
		}
		return tableNameToOptionsStringMap;
	}

	//--------------------------------------------------------------------
	//	Properties
	//--------------------------------------------------------------------
	//---------------------------
	//  "managingWindowDisplay"
	//---------------------------
	public boolean getManagingWindowDisplay()
	{ 
		return managingWindowDisplay;
	}
	public void setManagingWindowDisplay(boolean p_yesNo)
	{
		managingWindowDisplay = p_yesNo;
	}
	
	//-------------------
	//  "desktopPane"
	//-------------------
	public void setDesktopPane(JDesktopPane p_pane)
	{
		// A non-null pane also turns window management on and builds the right-click "Add Table"
		// popup, which reads schema, so the schema must already be set. Items here carry the full,
		// unsorted names, unlike the New-Table menu.
		desktopPane = p_pane;
		
		if (desktopPane != null)
		{
			managingWindowDisplay = true;
			desktopPane.addMouseListener(this);
			popupMenu = new JPopupMenu();
			JMenu jM = new JMenu("Add Table");
	
			Set tableNameSet = schema.getTableNames();
			String selectedTable = null;
	
			for ( Iterator tIter = tableNameSet.iterator(); tIter.hasNext(); )
			{
				selectedTable = (String)tIter.next();
				String optsString = getDefaultOptionsStringForTable(selectedTable);
				// Tables whose default options hold an un-negated 'x' are left out; tables without
				// options are listed because the default passed is false.
				if ( !isOptionOnInString('x', optsString, false) )
				{
					JMenuItem jMI = jM.add(selectedTable);
					jMI.addActionListener(this);
					jMI.setActionCommand(ADD_TABLE_ACTION_COMMAND_PREFIX+selectedTable);
				}
			}
			popupMenu.add(jM);
		}
	}
	public JDesktopPane getDesktopPane()
	{
		return desktopPane;
	}

	//--------------------
	//  Adding Tables
	//--------------------
	public final TableEditScroller addTable(String p_tableName) 
	{
		return addTable(p_tableName, true);	
	}
	public final TableEditScroller addTable(String p_tableName, boolean p_showWindow)
	{
		// Upper-casing before the lookup matches the keys stored by the option parsers.
		p_tableName = p_tableName.toUpperCase();
		String opts = getDefaultOptionsStringForTable(p_tableName);
		return addTable(p_tableName, opts, p_showWindow);
																	}
	public TableEditScroller addTable(String p_tableName,
	                                  String p_optsString,
	                                  boolean p_showWindow
	                                 )
	{
		p_tableName = p_tableName.toUpperCase();
		try
		{
			TableEdit tEdit;
			TableEditScroller scroller = null;
			
			// createTableEdit returns null when the schema has no fields for the table; the method
			// then returns null without registering anything.
			if ( (tEdit = createTableEdit(p_tableName, p_optsString)) != null )
			{
				scroller = new TableEditScroller(tEdit);
				currentTableEdits.add(tEdit);
				// The new edit is already in currentTableEdits, so the loop in
				// doTableIntroductions pairs it with itself as well as with every existing edit.
				doTableIntroductions(tEdit);

				if ( managingWindowDisplay )
					createWindowFor(scroller, p_showWindow);
			}
			return scroller;
		}
		catch (SQLException e)
		{
			System.err.println(e);
		}
		// Reached only after a SQLException, which is printed rather than thrown.
		return null;
	}

	public final TableEditScroller addQuery(String p_queryString) 
	{
		return addQuery(p_queryString, null);
	}
	/**
	 * Runs free SQL through the same hook, passing the query as the table name, no field array or
	 * display map, the default mask 5007 and no fetch limit. Unlike addTable it does no
	 * introductions, so query editors are not linked to other edits. A null title falls back to
	 * the editor's unqualified table name.
	 */
	public TableEditScroller addQuery(String p_queryString, String p_windowTitle) 
	{
		try
		{
			TableEdit tEdit;
			TableEditScroller scroller = null;

			if ( (tEdit = createTableEdit(p_queryString, null, null, 
			                               5007,
			                               Integer.MAX_VALUE,
			                               dbConn) ) != null )
			{
				scroller = new TableEditScroller(tEdit);
				currentTableEdits.add(tEdit);

				if ( managingWindowDisplay )
					createWindowFor(scroller, true, p_windowTitle);
			}
			return scroller;
		}
		catch (SQLException e)
		{
			System.err.println(e);
		}
		return null;
	}
	
	//--------------
	//	Hook method
	//--------------
	public TableEdit createTableEdit(String p_tableName, 
	                                 Field[] p_tableFieldsArray,
	                                 Map p_tableNameToDisplayableFieldNamesMap,
	                                 int p_optionsMask,
	                                 int p_maxFetchCountOrLimit,
	                                 Connection p_dbConn
	                                )  throws SQLException
	{
		return new TableEdit(p_tableName,
		                     p_tableFieldsArray,
		                     p_tableNameToDisplayableFieldNamesMap,
		                     p_optionsMask,
		                     p_maxFetchCountOrLimit,
		                     p_dbConn
		                    );
	}

	/**
	 * Uses the table's default options when the string is null, converts the options to a mask and
	 * fetches the field array from the schema, then delegates to the six-argument hook with no
	 * fetch limit.
	 */
	public final TableEdit createTableEdit(String p_tableName, String p_optsString)  
	                                                                        throws SQLException
	{
		int optionsMask;
		if ( p_optsString == null )
			p_optsString = getDefaultOptionsStringForTable(p_tableName);
		optionsMask = optionMaskFromString(p_optsString, p_tableName);

		Field[
		      ] tableFieldsArray = schema.getFieldsForTable(p_tableName);
		if ( tableFieldsArray == null )
		{
			System.err.println("Error: field info not found for table "+p_tableName);
			return null;
		}
		
		return createTableEdit(p_tableName,
		                       tableFieldsArray,
		                       schema.getTableToDisplayFieldsMap(),
		                       optionsMask,
		                       Integer.MAX_VALUE, 
		                       dbConn
		                      );
	}

	//--------------------
	//  Other Methods
	//--------------------
	public void makeAncestorsVisible(Component p_comp)
	{ 
		// Walks every ancestor up to the top-level container and makes each one visible, so the
		// component can actually appear.
		Component parent = p_comp.getParent();
		while (parent != null)
		{ 
			parent.setVisible(true);
			parent = parent.getParent();
		} 
	}


	protected final void createWindowFor(TableEditScroller p_tableEditScroller, boolean p_showWindow)
	{
		createWindowFor(p_tableEditScroller, p_showWindow, null);
	}
	/**
	 * An internal frame is placed at 100,100 with size 550x450, and a JFrame at 75,75 with size
	 * 600x400. The scroller goes in the centre, a drag-and-drop filter controller in the south,
	 * the editor's toolbars in the north and its menu bar on the root pane.
	 */
	protected void createWindowFor(TableEditScroller p_tableEditScroller, 
	                               boolean p_showWindow,
	                               String p_windowTitle
	                              )
	{
		JFrame frameWindow = null;
		JInternalFrame internalFrameWindow = null;


		TableEdit tableEdit = p_tableEditScroller.getTable();
		String tableName = tableEdit.getTableName();
		
		// Example: table "HR.EMP" with no title gives the window title "EMP".
		if (p_windowTitle != null)
			tableName = p_windowTitle;
		else
			tableName = unQualify(tableName);
			
		if ( desktopPane != null )
		{
			// The four flags make the frame resizable, closable, maximizable and iconifiable.
			internalFrameWindow = new JInternalFrame(tableName, true, true, true, true);
			internalFrameWindow.addInternalFrameListener(this);
			desktopPane.add(internalFrameWindow);
			internalFrameWindow.setBounds(100, 100, 550, 450);
		}
		else
		{
			frameWindow = new JFrame(tableName);
			// The frame does not close on its own; windowClosing asks the editors to save and then
			// decides whether to hide and dispose it.
			frameWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			frameWindow.addWindowListener(this);
			// Incremented only here and decremented in windowClosing, so it tracks the open
			// top-level frames.
			openWindowCount++;
			frameWindow.setBounds(75, 75, 600, 400);
		}
		
		// Exactly one of the two windows is non-null here, depending on whether a desktop pane is
		// set.
		RootPaneContainer contentPane = internalFrameWindow != null ? 
		                            (RootPaneContainer) internalFrameWindow : (RootPaneContainer) frameWindow;
		
		contentPane.getContentPane().add(p_tableEditScroller, BorderLayout.CENTER);
		//add drag & drop foreign key filter controller to ea. child table window
		if (! tableEdit.getTableName().equals("SQL Query"))
		     contentPane.getContentPane().add(new DnDFilterController(tableEdit, schema), 
		                                      BorderLayout.SOUTH);

		contentPane.getContentPane().add(tableEdit.getToolBarsPanel(), BorderLayout.NORTH);
		JMenuBar jmB = tableEdit.getMenuBar();
		contentPane.getRootPane().setJMenuBar(jmB);
		// Bit 4096 is the mask of the letter 'n' in TABLE_EDIT_OPTIONS; it adds a sorted
		// "New-Table" menu that opens any table not hidden by 'x'.
		if ( tableEdit.isOptionOn(4096) )
		{
			JMenu jM = new JMenu("New-Table");
			List tableNameList = new ArrayList(schema.getTableNames());
			Collections.sort(tableNameList);
			String selectedTable = null;
			for ( Iterator tIter = tableNameList.iterator(); tIter.hasNext(); )
			{
				selectedTable = (String)tIter.next();
				String optsString = getDefaultOptionsStringForTable(selectedTable);
				if ( !isOptionOnInString('x', optsString, false) )
				{
					JMenuItem jMI = jM.add(unQualify(selectedTable));
					jMI.addActionListener(this);
					jMI.setActionCommand(ADD_TABLE_ACTION_COMMAND_PREFIX+selectedTable);
				}
			}
			jmB.add(jM);
		}
		
		// The window is built in either case; p_showWindow only decides whether it appears now.
		if ( frameWindow != null )
			frameWindow.setVisible(p_showWindow);
		else
			internalFrameWindow.setVisible(p_showWindow);
	}
	
	//------------------------------
	public String getDefaultOptionsStringForTable(String p_tableName)
	{
		// Exact key lookup. It returns null when there is no map or the name was given no options,
		// and callers treat null as the default options.
		String tableOptionsString = null;
		if ( upperTableNameToDefaultOptionsStringMap != null )
			tableOptionsString = (String)upperTableNameToDefaultOptionsStringMap.get(p_tableName);
		return tableOptionsString;
	}
	
	/**
	 * Starts from 5007, the masks of q, u, i, d, s, p, t and n, and reads the string right to
	 * left. A letter preceded by '-' clears its bit and the '-' is consumed; any other known
	 * letter sets its bit. Example: "l-n" clears 4096 and then sets 32, giving 5007-4096+32 = 943.
	 */
	public int optionMaskFromString(String optionsString, String _tableName)
	{
		int optionsMask = 5007;

		if (optionsString != null)
		{
			for (int optionNum = optionsString.length()-1; 
			     optionNum >=0; 
			     optionNum-- 
			    )
			{
				char paramChar = optionsString.charAt(optionNum);
				boolean negation = false;
				
				// Stepping past the '-' keeps it from being read as an option letter on the next
				// pass.
				if ( optionNum != 0  &&  optionsString.charAt(optionNum-1) == '-' )
				{
					negation = true;
					optionNum--;
				}
				int charInd = TABLE_EDIT_OPTIONS.indexOf(paramChar);
				
				// A letter found in neither list produces only a warning and leaves the mask
				// unchanged.
				if (charInd == -1)
				{
					// Assume it's an option required by one of the other managers...
					if ( EXTERNAL_TABLE_OPTIONS.indexOf(paramChar) == -1 )
					{
						System.err.println(  "Unknown option '"
						                   + paramChar
						                   + "' for table "
						                   + _tableName
						                   + ", ignoring."
						                  );
					}
				}
				else if (negation)
				{
					optionsMask &= ~OPTION_MASKS[charInd];
				}
				else
				{
					optionsMask |= OPTION_MASKS[charInd];
				}
			}
		}
		return optionsMask;
	}
	
	/**
	 * Looks only at the first occurrence of the letter, which counts as on unless the character
	 * just before it is '-'. Example: with "-vx", 'v' is off and 'x' is on. A null string or a
	 * missing letter yields p_default.
	 */
	public boolean isOptionOnInString(char p_option, String p_optionsString, boolean p_default)
	{
		int ind;
		if ( p_optionsString == null  ||  (ind = p_optionsString.indexOf(p_option)) == -1 )
			return p_default;
		
		//  If the option is the first char, ...
		if ( ind == 0 )
			return true;
		
		return p_optionsString.charAt(ind-1) != '-';
	}
	
	//------------------------------------------------------------
	//  Method to remove the qualifier before the first dot of a name
	//------------------------------------------------------------
	public static String unQualify(String p_qualifiedName)
	{
		// Drops everything up to the first dot: "HR.EMP" becomes "EMP" and "A.B.C" becomes "B.C".
		// A name with no dot, or one ending in its only dot, is returned unchanged.
		String rtrn = p_qualifiedName;

		int dotLoc = rtrn.indexOf('.');
		if (dotLoc != -1  &&  dotLoc != rtrn.length()-1)
			rtrn = rtrn.substring(dotLoc+1);

		return rtrn;
	}

	/**
	 * Links the new edit with each listed edit in both directions, so either side can react to the
	 * other.
	 */
	public void doTableIntroductions(TableEdit p_newTable)
	{
		for (Iterator iter = getTables().iterator(); iter.hasNext(); )
		{ 
			TableEdit existingTable = (TableEdit) iter.next();
			existingTable.notifyNewTablePresent(p_newTable);
			p_newTable.notifyNewTablePresent(existingTable);
		}
	}
	/**
	 * Counterpart of doTableIntroductions. removeTable calls it after taking the edit out of the
	 * list, so the leaving edit is not paired with itself.
	 */
	public void doTableFarewells(TableEdit p_tableLeaving)
	{
		for (Iterator iter = getTables().iterator(); iter.hasNext(); )
		{ 
			TableEdit existingTable = (TableEdit) iter.next();
			existingTable.notifySeverTiesTo(p_tableLeaving);
			p_tableLeaving.notifySeverTiesTo(existingTable);
		}
	}

	//---------------------------------------------------------------
	//	Removes the table edits shown in p_container and releases
	//	the resources of its filter controllers
	//---------------------------------------------------------------
	public void removeWindow(RootPaneContainer p_container)
	{
		// Only direct children of the content pane are inspected: scrollers have their tables
		// removed and filter controllers release their resources.
		Component[] compArray = p_container.getContentPane().getComponents();
		for (int componentInd = compArray.length-1; componentInd >=0; componentInd--)
		{ 
			if ( compArray[componentInd] instanceof TableEditScroller )
			{
				removeTable(((TableEditScroller)compArray[componentInd]).getTable());
			}
			else if ( compArray[componentInd] instanceof DnDFilterController )
			{ 
				((DnDFilterController)compArray[componentInd]).releaseResources();
			}
		}
	}
			
	public void removeTable(TableEdit p_tableEdit)
	{
		currentTableEdits.remove(p_tableEdit);
		doTableFarewells(p_tableEdit);
	}

	/**
	 * Returns the manager's own list rather than a copy, so additions and removals made through
	 * the manager show up in it.
	 */
	public Collection getTables()
	{
		return currentTableEdits;
	}

	/**
	 * Compares with equals, so the case must match, and addTable stores names upper-cased. The
	 * first match wins.
	 */
	public TableEdit getTable(String p_tableName)
	{
		for ( Iterator tIter = currentTableEdits.iterator(); tIter.hasNext(); )
		{
			TableEdit crntTableEdit = (TableEdit) tIter.next();
			if ( crntTableEdit.getTableName().equals(p_tableName) )
				return crntTableEdit;
		}
		return null;
	}
	
	//=============================================
	//	ActionListener interface - adding tables
	//=============================================
	public void actionPerformed(ActionEvent p_evt)
	{
		// Handles only menu items whose command carries the add-table prefix. The rest of the
		// command is the table name, which is opened visible with its default options.
		if ( p_evt.getSource() instanceof JMenuItem )
		{
			if (p_evt.getActionCommand().startsWith(ADD_TABLE_ACTION_COMMAND_PREFIX))
			{
				String tableName = p_evt.getActionCommand().substring(ADD_TABLE_ACTION_COMMAND_PREFIX.length());
				JMenuItem jMI = (JMenuItem)p_evt.getSource();

				if (tableName != null)
				{
					String optsString = getDefaultOptionsStringForTable(tableName);
					addTable(tableName, optsString, true);
				}
				else
				{
					System.err.println(  "Error: couldn't find table \""
					                   + tableName
					                   + "\" to add in "
					                   + "MultiTableManager.actionPerformed()"
					                  );
				}
			}
		}
	}
	
	//==========================================================
	//	MouseListener interface - adding tables from popup menu
	//==========================================================
	public void mousePressed(MouseEvent p_evt)
	{
		// Opens the Add Table popup at the click point on the platform popup trigger or on any
		// right-button press.
		if ( p_evt.isPopupTrigger() || ( p_evt.getModifiers() & p_evt.BUTTON3_MASK) != 0 )
		{
			popupMenu.show(desktopPane, p_evt.getX(), p_evt.getY());
		}
	}
	public void mouseClicked(MouseEvent p_evt) { }
	public void mouseReleased(MouseEvent p_evt) { }
	public void mouseEntered(MouseEvent p_evt) { }
	public void mouseExited(MouseEvent p_evt) { }
	
	//=============================================
	//	WindowListener interface for cleanup
	//=============================================
	public void windowClosing(WindowEvent p_evt)
	{
		// In frame mode, each editor whose top-level ancestor is the closing frame is asked to
		// save. veto ends up holding the answer of the last such editor, and a veto leaves the
		// frame open. In desktop mode this listener is registered on the container frame only.
		if ( desktopPane == null )
		{
			TableEdit tableEdit = null;
			
			Window windowClosing = p_evt.getWindow();
			
			boolean veto = false;
			for ( Iterator tIter = currentTableEdits.iterator(); tIter.hasNext(); )
			{
				TableEdit crntTableEdit = (TableEdit) tIter.next();	
				if ( crntTableEdit.getTopLevelAncestor() == windowClosing )
				{
					tableEdit = crntTableEdit;
					veto = !tableEdit.saveForClosing();
				}
			}
			if ( !veto )
			{
				windowClosing.setVisible(false);
				windowClosing.dispose();
				windowClosing.removeAll();
				// With shutdown enabled, closing the last counted frame exits here, before the
				// thread disposal and unlinking below.
				if ( --openWindowCount == 0  &&  shutdownWhenLastWindowClosed )
				{
					System.exit(0);
				}
				tableEdit.disposeReferencingThreads();
				removeWindow((RootPaneContainer)p_evt.getSource());
			}
		}
		else
		{
			// Closing the desktop container ends the program only when shutdown on last close is
			// enabled.
			if ( shutdownWhenLastWindowClosed )
				System.exit(0);
		}
	}
	public void windowActivated(WindowEvent p_comp) { }
	public void windowClosed(WindowEvent p_comp) { }
	public void windowDeactivated(WindowEvent p_comp) { }
	public void windowDeiconified(WindowEvent p_comp) { }
	public void windowIconified(WindowEvent p_comp) { }
	public void windowOpened(WindowEvent p_comp) { }
	
	//============================================================
	//	InternalFrameListener interface for desktop pane cleanup
	//============================================================
	public void internalFrameClosing(InternalFrameEvent p_evt)
	{
		// Internal frames are not asked to save and cannot veto; their tables are simply unlinked
		// when closing starts.
		removeWindow((RootPaneContainer)p_evt.getSource());
	}
	public void internalFrameActivated(InternalFrameEvent p_evt)
	{
	}
	public void internalFrameClosed(InternalFrameEvent p_evt)
	{
	}
	public void internalFrameDeactivated(InternalFrameEvent p_evt)
	{
	}
	public void internalFrameDeiconified(InternalFrameEvent p_evt)
	{
	}
	public void internalFrameIconified(InternalFrameEvent p_evt)
	{
	}
	public void internalFrameOpened(InternalFrameEvent p_evt)
	{
	}
	
	//============================
	//	Constructors
	//============================
	public MultiTableManager(Schema _schema, Connection _dbConn, boolean _managingWindowDisplay, Map _tableNameToOptsMap) 
	{
		// Embedding constructor: it creates no windows and no desktop. The caller supplies the
		// schema, connection and option map, and may call setDesktopPane afterwards.
		schema = _schema;
		dbConn = _dbConn;
		managingWindowDisplay = _managingWindowDisplay;
		upperTableNameToDefaultOptionsStringMap = _tableNameToOptsMap;

		currentTableEdits = new ArrayList();
				
		shutdownWhenLastWindowClosed = false;
	}
	
	/**
	 * Expects an optional flag argument, then a schema class name or XML file, then table names
	 * with optional ":opts".
	 */
	protected MultiTableManager(String[] p_argv)  throws Exception
	{
		// With fewer than two arguments it prints the usage text and exits with status 1.
		if (p_argv.length < 2)
		{
			System.err.println("Usage: MultiTableManager [-v] schema_classname_or_xml_file "
			                   +"  [table1[:opts] ...]\n"
			                   +"\t Where schema_class implements the Schema interface "
			                   +"and is in the classpath"
			                   +"\t  -v : provide a virtual desktop containing table frames"
			                   );
			System.exit(1);
		}

		managingWindowDisplay = true;

		currentTableEdits = new ArrayList();
		
		// Gets an entry for every table named on the command line; iterating it later decides
		// which tables open.
		upperTableNameToDefaultOptionsStringMap = new HashMap();
		
		int argCtr = 0;
		boolean virtualDesktop = false;
		
		//---------------------------------------------------
		//	Get control arguments and name of Schema class
		//---------------------------------------------------
		if (p_argv[argCtr].charAt(0) == '-')
		{
			// Any 'v' in the first flag argument, as in "-v" or "-xv", selects the virtual
			// desktop; only that one argument is read as flags.
			if (p_argv[argCtr].indexOf('v') != -1)
				virtualDesktop = true;
			argCtr++;
		}
		List tablesSelected = null;
		String schemaName = null;
		tablesSelected = new ArrayList(5);
		schemaName = p_argv[argCtr++];

		//------------------------------------
		//	Get names of tables to be managed
		//------------------------------------
		while (argCtr < p_argv.length)
		{
			setDefaultOptionsForTableIfProvided(p_argv[argCtr]);
			// a table named without options is opened with the default options
			String tableName = p_argv[argCtr++].split(":")[0].toUpperCase();
			// Tables named without usable options get an empty string, so they stay in the map and
			// open with the default mask. Example: "emp" and "emp:" both store EMP -> "".
			if ( !upperTableNameToDefaultOptionsStringMap.containsKey(tableName) )
				upperTableNameToDefaultOptionsStringMap.put(tableName, "");
		}

		//-------------------------------------------
		//  Instantiate schem and database connection
		//-------------------------------------------
		if ( schemaName.toLowerCase().endsWith(".xml") )
			schema = new RuntimeXMLLoadedSchema(new FileReader(schemaName));
		else
			schema = (Schema) Class.forName(schemaName).newInstance();
			
		// Loading the driver class lets DriverManager find it for the connect string that follows.
		Class.forName(schema.getJdbcDriverName());
		dbConn = createConnection(schema.getJdbcConnectString());

		//-------------------------
		//	Add requested tables
		//-------------------------
		JFrame containerWindow = null;

		// The desktop is installed before any table is added so that createWindowFor makes
		// internal frames; setDesktopPane needs the schema loaded above.
		if ( virtualDesktop )
		{
			containerWindow = new JFrame();
			
			JDesktopPane desktopPane = new JDesktopPane();
			// The desktop pane replaces the frame's layered pane and is the surface internal
			// frames are added to.
			containerWindow.setLayeredPane(desktopPane);
			setDesktopPane(desktopPane);
			containerWindow.addWindowListener(this);
		}

		// The map is a HashMap, so tables open in hash order rather than command-line order.
		for ( Iterator tIter = upperTableNameToDefaultOptionsStringMap.entrySet().iterator(); 
		      tIter.hasNext(); 
		    )
		{
			Map.Entry tEntry = (Map.Entry) tIter.next();
			
			String selectedTable = (String)tEntry.getKey();
			String tableOptsString = (String)tEntry.getValue();
			
			// Tables whose options lack 'v' default to being opened; "-v" keeps a table closed at
			// startup. Tables named without options are here with the default options.
			if ( isOptionOnInString('v', tableOptsString, true) )
			{
				addTable(selectedTable, tableOptsString, true);
			}
		}
		// Only the desktop container is shown here; frame windows were made visible by addTable.
		if ( containerWindow != null )
		{
			containerWindow.setSize(700, 550);
			containerWindow.show();
		}
	}
}
