package NCTR.sql.swing.database;

import NCTR.util.IntVector;
import NCTR.util.ProgressUpdater;

import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * JTable that edits one database table, or shows a freeform SELECT, through a DatabaseTableModel2:
 * query by example (QBE) rows at the top, then the data rows of the current page, then insert
 * rows. An edited data row is stored when the row selection changes, before a query or page
 * change, and on closing.
 */
public class TableEdit extends JTable implements ActionListener, QueryListener, MouseListener
{
	/** Sort direction arrows of the column headers and icons of the paging buttons (blank placeholders). */
	static ImageIcon upIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	static ImageIcon downIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	/** Date patterns accepted by the date editor; the first one also displays dates. */
	static final String[] DATE_PATTERNS =
		{"yyyy/MM/dd H:mm:ss", "yyyy/MM/dd H:mm", "yyyy/MM/dd", "MM/dd/yyyy H:mm:ss", "MM/dd/yyyy"};

	// Action commands; "a" is also the command of the scroller's Sort button
	static final String QUERY_CMD = "a";
	static final String STOP_QUERY_CMD = "b";
	static final String ADD_QBE_ROW_CMD = "c";
	static final String ADD_INSERT_ROW_CMD = "e";
	static final String DELETE_ROWS_CMD = "f";
	static final String ADJUST_PAGE_SIZE_CMD = "m";
	static final String EXPORT_CMD = "n";
	static final String INSERT_ALL_CMD = "p";
	static final String TOGGLE_COUNT_TOTAL_RESULTS_CMD = "t";

	/** The model; options are its option bits (see MultiTableManager.TABLE_EDIT_OPTIONS). */
	protected DatabaseTableModel2 dbTableModel;

	/** Rows whose database update failed, painted red. */
	IntVector failedUpdateRowIxs;

	/** The data row edited but not yet stored, painted yellow; -1 for none. */
	int rowNeedingUpdateIx;

	/** Model indexes of the sort columns in order, and their directions (+1 ascending, -1 descending). */
	IntVector sortColsModIxs;
	/**
	 * Parallel to sortColsModIxs: same length, and entry i is the direction of column i.
	 */
	IntVector sortDirections;

	/**
	 * Single selection (set below); header clicks either select one column or advance its sorting.
	 */
	ListSelectionModel colSelModel;

	protected boolean smartSizeColumns;
	protected CascadeDeleteHandler cascadeDeleteHandler;

	/** Combo boxes of other tables that use this table as their lookup table. */
	protected List childComboBoxes;

	protected SimpleDateFormat dateTimeFormat;
	protected TableCellEditor qbeCellEditor;
	protected ClipboardHandler clipboardHandler;
	protected JButton queryButton;
	protected JButton stopQueryButton;
	protected JPanel toolBarsPanel;
	protected JMenuBar menuBar;
	protected JCheckBoxMenuItem countTotalResultsCheck;

	public TableEdit(String tableNameOrSelect, Field[] fields, Map tableToDisplayFields, int options, int pageSize,
		Connection con) throws SQLException
	{
		// JTable's constructor already calls tableChanged while this class's fields are unset,
		// hence the null checks there.
		super(new DatabaseTableModel2(tableNameOrSelect, fields, tableToDisplayFields, options, pageSize, con));
		dbTableModel = (DatabaseTableModel2) getModel();
		failedUpdateRowIxs = new IntVector(3);
		rowNeedingUpdateIx = -1;
		// a freeform query may bring its own ORDER BY columns
		sortColsModIxs = (IntVector) dbTableModel.sortColIxs.clone();
		// Copies, so header clicks change only the pending order; doQuery hands it to the model.
		sortDirections = (IntVector) dbTableModel.sortDirections.clone();
		childComboBoxes = new ArrayList();
		smartSizeColumns = isOptionOn(128);
		dateTimeFormat = new SimpleDateFormat(DATE_PATTERNS[0]);

		colSelModel = getColumnModel().getSelectionModel();
		colSelModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setColumnSelectionAllowed(false);
		// Off, so the widths from sizeColumnsToFitData stay as set; the table grows sideways
		// instead of squeezing columns.
		setAutoResizeMode(AUTO_RESIZE_OFF);
		// 20% taller, truncated: a row height of 16 becomes 19.
		setRowHeight((int) (1.2 * getRowHeight()));
		setupColumns();

		clipboardHandler = new ClipboardHandler(this);
		registerKeyboardAction(this, QUERY_CMD, KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK),
			WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		if(isOptionOn(8))
			registerKeyboardAction(this, DELETE_ROWS_CMD, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		getTableHeader().addMouseListener(this);
		// JTable ends an edit when focus leaves, so a typed value is not left in an open editor.
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		queryButton = toolBarButton("Query", "execute query (ctrl-Q)", QUERY_CMD);
		stopQueryButton = toolBarButton("Stop", "stop query execution", STOP_QUERY_CMD);
		stopQueryButton.setEnabled(false);
		// The table listens to its own model for query events that switch the Query and Stop
		// buttons.
		addQueryListener(this);

		// Last, after the listener is registered, so the first query already updates the buttons.
		if(isOptionOn(32))
			doQuery();
	}

	/** Sets the identifier, header, renderer and editor of every column. */
	protected void setupColumns()
	{
		// One renderer or editor of each kind is shared by all columns; only FkComboBox is made
		// per column, as it is tied to its model column.
		ColumnHeaderRenderer headerRenderer = new ColumnHeaderRenderer(this);
		FastCellRenderer plainRenderer = new FastCellRenderer(this, FastCellRenderer.NO_REMOVE_FK_VALS);
		FastCellRenderer lookupRenderer = new FastCellRenderer(this, FastCellRenderer.REMOVE_FK_VALS);
		TextCellEditor textEditor = new TextCellEditor();
		NumericCellEditor numericEditor = new NumericCellEditor();
		DateCellEditor dateEditor = new DateCellEditor(DATE_PATTERNS, 2, 0);
		qbeCellEditor = new DefaultCellEditor(new JTextField());

		for(int col = getColumnCount() - 1; col >= 0; col--)
		{
			TableColumn tabCol = getColumnModel().getColumn(col);
			int modelIx = tabCol.getModelIndex();
			// FkComboBox finds the lookup table's columns by field name
			tabCol.setIdentifier(dbTableModel.getColumnName(modelIx));
			tabCol.setHeaderValue(dbTableModel.getColumnDisplayName(modelIx));
			tabCol.setHeaderRenderer(headerRenderer);

			Class colClass = dbTableModel.getColumnClass(modelIx);
			if(dbTableModel.isLookupColumn(modelIx))
			{
				tabCol.setCellRenderer(lookupRenderer);
				tabCol.setCellEditor(new FkComboBox(this, modelIx, isOptionOn(1024)));
			}
			else
			{
				tabCol.setCellRenderer(plainRenderer);
				// Columns of other classes keep JTable's default editor for their class.
				if(colClass == Date.class)
					tabCol.setCellEditor(dateEditor);
				else if(colClass == String.class)
					tabCol.setCellEditor(textEditor);
				else if(Number.class.isAssignableFrom(colClass))
					tabCol.setCellEditor(numericEditor);
			}
		}
	}

	protected JButton toolBarButton(String text, String toolTip, String command)
	{
		JButton button = new JButton(text);
		button.setToolTipText(toolTip);
		button.setActionCommand(command);
		button.addActionListener(this);
		return button;
	}

	protected JMenuItem menuItem(JMenu menu, String text, String command, ActionListener listener)
	{
		JMenuItem item = menu.add(text);
		item.setActionCommand(command);
		item.addActionListener(listener);
		return item;
	}

	public JPanel getToolBarsPanel()
	{
		// Built on the first call; later calls return the same panel.
		if(toolBarsPanel == null)
		{
			JToolBar toolBar = new JToolBar();
			toolBar.setFloatable(false);
			toolBar.add(queryButton);
			toolBar.add(stopQueryButton);
			toolBar.addSeparator();
			if(isOptionOn(4))
				toolBar.add(toolBarButton("Insert All", "insert all insert rows", INSERT_ALL_CMD));
			if(isOptionOn(8))
				toolBar.add(toolBarButton("Delete", "delete the selected rows (ctrl-Del)", DELETE_ROWS_CMD));
			toolBarsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			toolBarsPanel.add(toolBar);
		}
		return toolBarsPanel;
	}

	public JMenuBar getMenuBar()
	{
		if(menuBar == null)
		{
			menuBar = new JMenuBar();
			JMenu menu = new JMenu("Edit");
			menuBar.add(menu);
			// "Copy" goes to the clipboard handler, not to actionPerformed.
			menuItem(menu, "Copy selected rows (Ctrl-C)", "Copy", clipboardHandler);
			menu.addSeparator();
			menuItem(menu, "Add new filter row", ADD_QBE_ROW_CMD, this);
			if(isOptionOn(4))
			{
				menuItem(menu, "Add new insert row", ADD_INSERT_ROW_CMD, this);
				menuItem(menu, "Insert all insert rows", INSERT_ALL_CMD, this);
			}
			if(isOptionOn(8))
				menuItem(menu, "Delete selected rows (Ctrl-Del)", DELETE_ROWS_CMD, this);

			menu = new JMenu("View");
			menuBar.add(menu);
			if(isOptionOn(256))
				menuItem(menu, "Limit number of records returned initially", ADJUST_PAGE_SIZE_CMD, this);
			// Starts from the model's setting; actionPerformed copies each toggle back to the
			// model.
			countTotalResultsCheck = new JCheckBoxMenuItem("Count total results (slower queries)",
				dbTableModel.getShouldCountTotalRecordsInResultSet());
			countTotalResultsCheck.setActionCommand(TOGGLE_COUNT_TOTAL_RESULTS_CMD);
			countTotalResultsCheck.addActionListener(this);
			menu.add(countTotalResultsCheck);

			menu = new JMenu("Input/Output");
			menuBar.add(menu);
			menuItem(menu, "Export to file", EXPORT_CMD, this);
		}
		return menuBar;
	}

	// Table description

	public int getOptions()
	{
		return dbTableModel.getOptions();
	}

	public boolean isOptionOn(int mask)
	{
		return (getOptions() & mask) != 0;
	}

	public String getTableName()
	{
		return dbTableModel.getTableName();
	}

	/**
	 * Returns the table name rather than a component name.
	 */
	public String getName()
	{
		return getTableName();
	}

	public Connection getConnection()
	{
		return dbTableModel.getConnection();
	}

	public SimpleDateFormat getDateTimeFormat()
	{
		return dateTimeFormat;
	}

	/**
	 * These take view column indexes and convert them before asking the model.
	 */
	public int getFieldLength(int viewCol)
	{
		return dbTableModel.getFieldLength(convertColumnIndexToModel(viewCol));
	}

	public int getJdbcColumnType(int viewCol)
	{
		return dbTableModel.getJdbcColumnType(convertColumnIndexToModel(viewCol));
	}

	public boolean isLookupColumn(int viewCol)
	{
		return dbTableModel.isLookupColumn(convertColumnIndexToModel(viewCol));
	}

	// Queries, pages and counts

	/** Stores a pending row update, then queries with the QBE rows, filters and sort columns. */
	public void doQuery()
	{
		// A rejected cell value or a failed row update cancels the query, so the unsaved edit is
		// not replaced by reloaded rows.
		if(completeCellEditingOrComplain() && saveRowUpdateOrComplain())
		{
			dbTableModel.setOrderByColumns(sortColsModIxs, sortDirections);
			dbTableModel.doQuery();
		}
	}

	public void nextPage()
	{
		// The beep means the model could not change page; a failed save shows its own dialog
		// instead.
		if(completeCellEditingOrComplain() && saveRowUpdateOrComplain() && !dbTableModel.nextPage())
			getToolkit().beep();
	}

	public void previousPage()
	{
		if(completeCellEditingOrComplain() && saveRowUpdateOrComplain() && !dbTableModel.previousPage())
			getToolkit().beep();
	}

	public boolean moreRecordsMaybeAvailableOnNextPage()
	{
		return dbTableModel.moreRecordsMaybeAvailableOnNextPage();
	}

	public void launchResultsCountingQueryAsync()
	{
		dbTableModel.launchResultsCountingQueryAsync();
	}

	/** The number of records the last query selects, or -1 while unknown. */
	public int totalRecordsInResultSet()
	{
		// The long count is cast to int, keeping only its low 32 bits.
		return (int) dbTableModel.totalRecordsInResultSet();
	}

	public int getFirstRowNumberInResultSet()
	{
		return dbTableModel.getFirstRowNumberInResultSet();
	}

	public void addQueryListener(QueryListener l)
	{
		dbTableModel.addQueryListener(l);
	}

	/** Cycles the sorting of a column: none, ascending, descending; the next query orders by it. */
	protected void advanceColumnSorting(int modelCol)
	{
		// A new column is appended, so it sorts after those already chosen; removing one moves
		// later ones up. Example: [2, 5] with directions [1, -1]; clicking 5 again removes it,
		// leaving [2] and [1].
		int ix = sortColsModIxs.indexOf(modelCol);
		if(ix == -1)
		{
			sortColsModIxs.add(modelCol);
			sortDirections.add(1);
		}
		else if(sortDirections.get(ix) > 0)
			sortDirections.set(ix, -1);
		else
		{
			sortColsModIxs.removeAt(ix);
			sortDirections.removeAt(ix);
		}
	}

	/** Changes the page size; no text means no limit. */
	protected void userAdjustPageSize()
	{
		String input = JOptionPane.showInputDialog(this,
			"Number of result records to fetch initially (currently "
				+ (dbTableModel.getPageSize() == Integer.MAX_VALUE ? "no limit" : "" + dbTableModel.getPageSize())
				+ "),\nor nothing for no limit. Further records come with the down arrow at the bottom left.",
			"Limit Results", JOptionPane.QUESTION_MESSAGE);
		// Cancel gives null and leaves the size unchanged.
		if(input != null)
		{
			try
			{
				// parseInt accepts signs, so "0" or "-5" reach setPageSize as typed; empty text
				// becomes Integer.MAX_VALUE.
				dbTableModel.setPageSize(input.trim().length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(input.trim()));
			}
			catch(NumberFormatException e)
			{
				complain("Limit Results", "Not a number: " + input);
			}
		}
	}

	// Row kinds and QBE rows

	public boolean isQbeRow(int row)
	{
		return dbTableModel.isQbeRow(row);
	}

	public boolean isInsertRow(int row)
	{
		return dbTableModel.isInsertRow(row);
	}

	public boolean isDataRow(int row)
	{
		return dbTableModel.isDataRow(row);
	}

	public int getFirstQbeRowIndex()
	{
		return dbTableModel.getFirstQbeRowIndex();
	}

	public int getLastQbeRowIndex()
	{
		return dbTableModel.getLastQbeRowIndex();
	}

	public int getFirstInsertRowIndex()
	{
		return dbTableModel.getFirstInsertRowIndex();
	}

	public int getFirstDataRowIndex()
	{
		return dbTableModel.getFirstDataRowIndex();
	}

	public int getLastDataRowIndex()
	{
		return dbTableModel.getLastDataRowIndex();
	}

	public String getQbeRowOperator(int row)
	{
		return dbTableModel.getQbeRowOperator(row);
	}

	public void setQbeRowOperator(int row, String operator)
	{
		dbTableModel.setQbeRowOperator(row, operator);
	}

	public String[] getPossibleQbeRowOperators()
	{
		return dbTableModel.getPossibleQbeRowOperators();
	}

	/** QBE cells hold search text, so all but date columns edit it as plain text there. */
	public TableCellEditor getCellEditor(int row, int col)
	{
		// getColumnClass takes the view column here, as JTable does.
		if(isQbeRow(row) && getColumnClass(col) != Date.class)
			return qbeCellEditor;
		return super.getCellEditor(row, col);
	}

	// User filters

	/** Sets the filter at the first unused user filter level, and returns that level. */
	public int setNewFilter(String sqlCondition, String description)
	{
		int level = 0;
		// With levels 0 and 1 in use and 2 free, 2 is chosen; if every level is taken, the level
		// equal to the number of levels is passed on.
		while(level < dbTableModel.getNumberOfFilterLevels() && dbTableModel.getFilter(level) != null)
			level++;
		setFilter(level, sqlCondition, description);
		return level;
	}

	public void setFilter(int level, String sqlCondition, String description)
	{
		dbTableModel.setFilter(level, sqlCondition, description);
	}

	/** The keys of the (selected) data rows ORed together, or null when there are none. */
	public String describeKeyValuesAsSQLCondition(String alias, boolean selectedRowsOnly)
	{
		StringBuffer buf = new StringBuffer();
		// A first data row of -1 means there are no data rows.
		for(int row = getFirstDataRowIndex(); row != -1 && row <= getLastDataRowIndex(); row++)
		{
			if(!selectedRowsOnly || isRowSelected(row))
			{
				if(buf.length() > 0)
					buf.append(" OR ");
				dbTableModel.appendRowIdentity(buf, row, alias);
			}
		}
		return buf.length() > 0 ? buf.toString() : null;
	}

	// Updates, inserts and deletes

	/** Marks an edited data row as needing its update. */
	public void setValueAt(Object value, int row, int col)
	{
		Object old = getValueAt(row, col);
		// An unchanged value returns early, so committing a cell without editing it does not mark
		// the row.
		if(value == null ? old == null : value.equals(old))
			return;
		super.setValueAt(value, row, col);
		if(isDataRow(row))
		{
			// Only one pending row is kept; a later edit of another data row replaces the index.
			rowNeedingUpdateIx = row;
			repaint();
		}
	}

	/** Stores the row needing an update; on failure the row turns red and the user is told. */
	protected boolean saveRowUpdateOrComplain()
	{
		int row = rowNeedingUpdateIx;
		if(row == -1)
			return true;
		// Cleared before the update so a failed row is not retried on every selection change; it
		// is kept in failedUpdateRowIxs instead.
		rowNeedingUpdateIx = -1;
		repaint();
		try
		{
			dbTableModel.doUpdate(row);
			failedUpdateRowIxs.remove(row);
			return true;
		}
		catch(SQLException e)
		{
			if(!failedUpdateRowIxs.contains(row))
				failedUpdateRowIxs.add(row);
			// Shown 1-based within the data rows: with the first data row at 3, row 5 is "Data row
			// 3".
			complain("Row Update Failed", "Data row " + (row - getFirstDataRowIndex() + 1)
				+ " could not be stored in the database:\n" + e.getMessage());
			return false;
		}
	}

	/** Leaving a row stores it. */
	public void valueChanged(ListSelectionEvent e)
	{
		super.valueChanged(e);
		if(dbTableModel != null && !e.getValueIsAdjusting())
			saveRowUpdateOrComplain();
	}

	/** Keeps the pending and failed row indexes on their rows when rows are added or removed. */
	public void tableChanged(TableModelEvent e)
	{
		super.tableChanged(e);
		// UPDATE events move no rows, so only inserts and deletes shift the indexes.
		if(failedUpdateRowIxs != null && e.getType() != TableModelEvent.UPDATE)
		{
			rowNeedingUpdateIx = shiftedRowIx(rowNeedingUpdateIx, e);
			// Backwards, as removeAt shifts the entries after i.
			for(int i = failedUpdateRowIxs.size() - 1; i >= 0; i--)
			{
				int row = shiftedRowIx(failedUpdateRowIxs.get(i), e);
				if(row == -1)
					failedUpdateRowIxs.removeAt(i);
				else
					failedUpdateRowIxs.set(i, row);
			}
		}
	}

	/** The index a row has after the insert or delete event, or -1 for a deleted row. */
	static int shiftedRowIx(int row, TableModelEvent e)
	{
		if(row < e.getFirstRow())
			return row;
		int count = e.getLastRow() - e.getFirstRow() + 1;
		if(e.getType() == TableModelEvent.INSERT)
			return row + count;
		// Example: deleting rows 2..4 (count 3) leaves row 1 at 1, drops row 3 as -1, and moves
		// row 7 to 4; inserting rows 2..4 moves row 7 to 10. A -1 meaning "no row" stays -1, being
		// below any first row.
		return row <= e.getLastRow() ? -1 : row - count;
	}

	public boolean saveForClosing()
	{
		// false tells the caller not to close, as an edit would be lost.
		return completeCellEditingOrComplain() && saveRowUpdateOrComplain();
	}

	/** Inserts the non-empty insert rows, removes them, then requeries with option 'r'. */
	public void insertAll()
	{
		// Nothing is inserted while a query is running.
		if(!completeCellEditingOrComplain() || isQueryInProgress())
			return;
		IntVector rows = new IntVector(5);
		for(int row = getFirstInsertRowIndex(); row != -1 && row < getRowCount(); row++)
		{
			if(!dbTableModel.isRowEmpty(row))
				rows.add(row);
		}
		if(rows.size() == 0)
			return;
		try
		{
			// All rows go in one call; on failure none are removed, so the user can correct them
			// and retry.
			dbTableModel.doInserts(rows.toArray());
		}
		catch(SQLException e)
		{
			complain("Inserts Failed", "No rows were inserted:\n" + e.getMessage());
			return;
		}
		// one insert row always stays
		for(int i = rows.size() - 1; i >= 0; i--)
		{
			// Backwards, so removing a row leaves the lower indexes in the list valid.
			if(dbTableModel.getNumberOfInsertRows() > 1)
				dbTableModel.removeInsertRow(rows.get(i));
			else
				dbTableModel.clearRow(rows.get(i));
		}
		if(isOptionOn(16384))
			doQuery();
	}

	public boolean isQueryInProgress()
	{
		return dbTableModel.isQueryInProgress();
	}

	public void setCascadeDeleteHandler(CascadeDeleteHandler handler)
	{
		cascadeDeleteHandler = handler;
	}

	/**
	 * Removes the selected QBE and insert rows, and after confirmation deletes the selected data
	 * rows from the database. With option 'k' and a cascade handler, a row that other records
	 * refer to can be deleted together with them.
	 */
	public void deleteSelectedRowsOrComplain()
	{
		// A failed update stops here, before any row is removed.
		if(!completeCellEditingOrComplain() || !saveRowUpdateOrComplain())
			return;
		int[] rows = getSelectedRows();
		int dataRows = 0;
		for(int i = 0; i < rows.length; i++)
		{
			if(isDataRow(rows[i]))
				dataRows++;
		}
		// Only data rows are counted and confirmed; QBE and insert rows are removed without
		// asking.
		if(dataRows > 0 && JOptionPane.showConfirmDialog(this, "Do you want to PERMANENTLY DELETE the " + dataRows
				+ " selected data rows?\nThis will delete the rows in the actual database.", "Delete Rows",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

		boolean cascade = false;
		// the selected rows come in ascending order: removing from the last keeps the others' indexes
		for(int i = rows.length - 1; i >= 0; i--)
		{
			int row = rows[i];
			try
			{
				if(isQbeRow(row))
					dbTableModel.removeQbeRow(row);
				else if(isInsertRow(row))
					dbTableModel.removeInsertRow(row);
				else if(cascade)
					deleteWithCascade(row);
				else
					dbTableModel.doDelete(row);
			}
			catch(SQLException e)
			{
				// The child-record case is recognised from the message text, ignoring case.
				boolean childRecords = e.getMessage().toLowerCase().indexOf("child record") != -1;
				// Cascading is offered once; after the user agrees, every remaining data row of
				// this pass is deleted with cascade.
				if(childRecords && !cascade && cascadeDeleteHandler != null && isOptionOn(2048)
					&& cascadeDeleteHandler.confirmCascadeDeletes(this))
				{
					cascade = true;
					i++; // the same row again, with the records referring to it
					continue;
				}
				// The failing row is selected and the loop stops; rows after it, already handled,
				// stay removed, and rows before it are left.
				setRowSelectionInterval(row, row);
				complain("Delete Failed", (childRecords ? "Records which refer to the selected record must be removed first.\n" : "")
					+ "The specific error was:\n" + e.getMessage());
				return;
			}
		}
	}

	/** Deletes the records referring to the row, then the row, in one transaction. */
	protected void deleteWithCascade(int row) throws SQLException
	{
		Connection con = getConnection();
		// Auto-commit is off so the child deletes and the row delete belong to one transaction.
		con.setAutoCommit(false);
		try
		{
			cascadeDeleteHandler.cascadeDeleteFor(this, row, con);
		}
		catch(SQLException e)
		{
			// A handler failure rolls back the child deletes and restores auto-commit before
			// rethrowing.
			con.rollback();
			con.setAutoCommit(true);
			throw e;
		}
		dbTableModel.doDelete(row);
	}

	// FK lookup tables

	/** Makes the other table the lookup table of this table's combo boxes on FKs to it. */
	public void notifyNewTablePresent(TableEdit other)
	{
		for(Enumeration e = getColumnModel().getColumns(); e.hasMoreElements(); )
		{
			TableColumn tabCol = (TableColumn) e.nextElement();
			// Table names are compared ignoring case.
			if(tabCol.getCellEditor() instanceof FkComboBox
				&& other.getTableName().equalsIgnoreCase(dbTableModel.getForeignTableReferenced(tabCol.getModelIndex())))
				((FkComboBox) tabCol.getCellEditor()).setLookupTable(other);
		}
	}

	public void notifySeverTiesTo(TableEdit other)
	{
		for(Enumeration e = getColumnModel().getColumns(); e.hasMoreElements(); )
		{
			TableColumn tabCol = (TableColumn) e.nextElement();
			// Identity comparison: only combo boxes bound to that very table instance are cleared.
			if(tabCol.getCellEditor() instanceof FkComboBox && ((FkComboBox) tabCol.getCellEditor()).getLookupTable() == other)
				((FkComboBox) tabCol.getCellEditor()).setLookupTable(null);
		}
	}

	public void registerChildComboBox(FkComboBox cb)
	{
		childComboBoxes.add(cb);
	}

	public void unregisterChildComboBox(FkComboBox cb)
	{
		childComboBoxes.remove(cb);
	}

	// Export

	static void exportSQLResultsPlainText(String sql, Connection con, String[] colNames, int[] colNums,
		BufferedWriter writer, String separatorStr, DateFormat dateFormat, ProgressUpdater progressUpdater)
		throws SQLException, IOException
	{
		// Static pass-through used by ExportToWriterThread.
		SQLUtils.exportSQLResultsPlainText(sql, con, colNames, colNums, writer, separatorStr, dateFormat, progressUpdater);
	}

	/** Asks for a file and what to write to it: selected, displayed or all rows, as text or Excel. */
	protected void userExportToFile()
	{
		JPanel options = new JPanel();
		options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
		JRadioButton selectedRows = new JRadioButton("Selected rows only");
		JRadioButton displayedRows = new JRadioButton("All rows currently displayed (there may be more)");
		JRadioButton allRows = new JRadioButton("All rows, even those not fetched yet", true);
		JCheckBox colNamesCheck = new JCheckBox("Write Col Names As First Row", true);
		JTextField separatorField = new JTextField("\t", 5);
		JRadioButton excel = new JRadioButton("Excel Spreadsheet");
		JRadioButton text = new JRadioButton("Plain Text", true);
		ButtonGroup rowsGroup = new ButtonGroup();
		ButtonGroup typeGroup = new ButtonGroup();
		rowsGroup.add(selectedRows);
		rowsGroup.add(displayedRows);
		rowsGroup.add(allRows);
		typeGroup.add(excel);
		typeGroup.add(text);
		options.add(selectedRows);
		options.add(displayedRows);
		options.add(allRows);
		options.add(colNamesCheck);
		options.add(new JLabel("Field Separator"));
		options.add(separatorField);
		options.add(excel);
		options.add(text);

		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Export to File");
		chooser.setAccessory(options);
		if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		try
		{
			// Format 1 selects Excel and 0 plain text; only this branch rereads the database in
			// the background.
			if(allRows.isSelected())
				exportAllDataAsync(file, excel.isSelected() ? 1 : 0, separatorField.getText(), colNamesCheck.isSelected());
			else if(excel.isSelected())
			{
				// These two branches run on the event thread and write only rows already fetched.
				OutputStream out = new FileOutputStream(file);
				new ExcelWriterDelegate().writeExcelOutput(this, out, colNamesCheck.isSelected(), selectedRows.isSelected());
				out.close();
			}
			else
			{
				Writer writer = new BufferedWriter(new FileWriter(file));
				exportCurrentPagePlainText(writer, separatorField.getText(), selectedRows.isSelected(), colNamesCheck.isSelected());
				writer.close();
			}
		}
		catch(Exception e)
		{
			// Catches failures of all three branches; a background export reports its own later
			// failures.
			complain("Error Writing File", "There was an error writing to the file:\n" + e.getMessage());
		}
	}

	/** Writes the displayed (or selected) data rows as text lines. */
	public void exportCurrentPagePlainText(Writer writer, String separatorStr, boolean selectedRowsOnly,
		boolean writeColNames) throws IOException
	{
		if(writeColNames)
			writeTextLine(writer, separatorStr, -1);
		for(int row = getFirstDataRowIndex(); row != -1 && row <= getLastDataRowIndex(); row++)
		{
			if(!selectedRowsOnly || isRowSelected(row))
				writeTextLine(writer, separatorStr, row);
		}
	}

	/** Writes the column names (row -1) or the row's values, lookup values without their keys. */
	protected void writeTextLine(Writer writer, String separatorStr, int row) throws IOException
	{
		for(int col = 0; col < getColumnCount(); col++)
		{
			if(col > 0)
				writer.write(separatorStr);
			Object value = row == -1 ? getColumnName(col) : getValueAt(row, col);
			String str = value == null ? "" : value instanceof Date ? dateTimeFormat.format((Date) value) : value.toString();
			// A lookup value is cut at its last colon: "North:7" is written as "North".
			if(row != -1 && isLookupColumn(col) && str.lastIndexOf(':') != -1)
				str = str.substring(0, str.lastIndexOf(':'));
			writer.write(str);
		}
		// Lines always end with '\n', whatever the platform.
		writer.write('\n');
	}

	/**
	 * Reruns the last completed query in the background into the file: plain text (format 0)
	 * through a writer, or Excel.
	 */
	public void exportAllDataAsync(File file, int format, String separatorStr, boolean writeColNames) throws IOException
	{
		String sql = dbTableModel.getLastCompletedSQLQuery();
		if(sql == null)
		{
			complain("Nothing to Export", "There is no completed query to export the results of.");
			return;
		}
		int colCount = getColumnCount();
		String[] colNames = new String[colCount];
		int[] colNums = new int[colCount];
		for(int col = 0; col < colCount; col++)
		{
			colNames[col] = getColumnName(col);
			// Result set columns count from 1: view column 0 showing model column 2 exports column
			// 3.
			colNums[col] = convertColumnIndexToModel(col) + 1;
		}
		ProgressUpdater progressUpdater = new ProgressUpdater(this, "Exporting Data", "Exporting...", 0, 100);
		// The text file is opened here on the event thread, so an opening failure throws to the
		// caller before any thread starts; the Excel thread opens its file itself.
		if(format == 0)
			new ExportToWriterThread(this, sql, writeColNames ? colNames : null, colNums,
				new BufferedWriter(new FileWriter(file)), separatorStr, dateTimeFormat, progressUpdater).start();
		else
			new ExportToFileThread(this, progressUpdater, format, file, sql, writeColNames ? colNames : null, colNums,
				separatorStr, dateTimeFormat).start();
	}

	// Closing

	public void disposeReferencingThreads()
	{
		dbTableModel.disposeReferencingThreads();
	}

	// Helpers

	protected boolean completeCellEditingOrComplain()
	{
		if(isEditing() && !getCellEditor().stopCellEditing())
		{
			complain("Invalid Cell Value", "The current cell's value was rejected by the cell's editor.\n"
				+ "Please correct the value and try the operation again.");
			return false;
		}
		return true;
	}

	protected void complain(String title, String message)
	{
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Widens each column to its header and the widest of its values, up to 400 pixels. */
	protected void sizeColumnsToFitData()
	{
		FontMetrics fm = getFontMetrics(getFont());
		// All rows count, QBE and insert rows included.
		for(int col = getColumnCount() - 1; col >= 0; col--)
		{
			TableColumn tabCol = getColumnModel().getColumn(col);
			// " *" is included because the header renderer may append it.
			int width = fm.stringWidth(tabCol.getHeaderValue() + " *");
			for(int row = getRowCount() - 1; row >= 0; row--)
			{
				Object value = getValueAt(row, col);
				if(value != null)
					width = Math.max(width, fm.stringWidth(value instanceof Date ? dateTimeFormat.format((Date) value) : value.toString()));
			}
			// 10 pixels of padding, capped at 400: a widest value of 250 gives 260, and 420 gives
			// 400.
			tabCol.setPreferredWidth(Math.min(width + 10, 400));
		}
	}

	// ActionListener

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if(QUERY_CMD.equals(cmd))
			doQuery();
		else if(STOP_QUERY_CMD.equals(cmd))
			dbTableModel.stopLoading();
		else if(ADD_QBE_ROW_CMD.equals(cmd))
			dbTableModel.addQbeRow();
		else if(ADD_INSERT_ROW_CMD.equals(cmd))
			dbTableModel.addInsertRow();
		else if(INSERT_ALL_CMD.equals(cmd))
			insertAll();
		else if(DELETE_ROWS_CMD.equals(cmd))
			deleteSelectedRowsOrComplain();
		else if(ADJUST_PAGE_SIZE_CMD.equals(cmd))
			userAdjustPageSize();
		else if(TOGGLE_COUNT_TOTAL_RESULTS_CMD.equals(cmd))
			dbTableModel.setShouldCountTotalRecordsInResultSet(countTotalResultsCheck.isSelected());
		else if(EXPORT_CMD.equals(cmd))
			userExportToFile();
	}

	// QueryListener

	public void queryStarted(QueryEvent e)
	{
		// Failed marks refer to rows about to be replaced, so they are dropped.
		failedUpdateRowIxs.clear();
		queryButton.setEnabled(false);
		stopQueryButton.setEnabled(true);
	}

	public void queryFinished(QueryEvent e)
	{
		// Resets the buttons as an interruption does.
		queryInterrupted(e);
		if(smartSizeColumns)
		{
			// Cleared first, so only the first finished query sizes the columns.
			smartSizeColumns = false;
			sizeColumnsToFitData();
		}
	}

	public void queryInterrupted(QueryEvent e)
	{
		queryButton.setEnabled(true);
		stopQueryButton.setEnabled(false);
	}

	/** The model describes the failure (a QBE value it can't read, an SQL error) for the user. */
	public void queryFailed(QueryEvent e)
	{
		queryInterrupted(e);
		complain("Query Failed", e.getDescription());
	}

	public void recordCountingFinished(QueryEvent e)
	{
	}

	// MouseListener of the column header: a click selects a column, a click on the selected
	// column advances its sorting

	public void mouseClicked(MouseEvent e)
	{
		int col = getTableHeader().columnAtPoint(e.getPoint());
		if(col == -1)
			return;
		// A first click selects the column; clicks on the selected column cycle its sorting, which
		// takes effect at the next query.
		if(colSelModel.isSelectedIndex(col))
			advanceColumnSorting(convertColumnIndexToModel(col));
		else
			colSelModel.setSelectionInterval(col, col);
		// Repaints so the new border or arrow shows at once.
		getTableHeader().repaint();
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}
}
