/*
 * Edits a foreign key cell with a combo box whose items come from the referenced table. The
 * constructor builds the SELECT text once, and load() runs it on a new thread, then swaps in the
 * new model on the event dispatch thread. cellValueFromString turns typed display text back into a
 * value with a one-row exact-match query. Pressing with the popup trigger or the meta modifier
 * opens a menu that refills the list completely, refills it with items matching the search string
 * typed into keySelMgr, or fills it from the selected rows of lookupTable. Stopping or cancelling
 * an edit notifies the cell editor listeners and then hides the floating search label.
 */
package NCTR.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

/**
*
* Combo box cell editor for a foreign key column. The choice list is
* filled by load() in a background thread, so that a large foreign key
* table does not block the UI.
*/
public class FkCellEditor extends JComboBox
	implements	TableCellEditor,
				StringToCellValueConverter,
				MouseListener {

	/**
	 * Modes for fillFromLookupTable: PREPEND puts the new rows before the existing items, APPEND
	 * puts them after, and REPLACE (or any other value) drops the existing items.
	 */
	public static final int PREPEND = 0;
	public static final int APPEND  = 1;
	public static final int REPLACE = 2;


	protected DatabaseTableModel dbTableModel;
	/**
	 * Index of the edited column in dbTableModel, passed to every foreign key lookup on the model.
	 */
	protected int modCix;
	// Blank choice, compared by identity
	protected static final String NULL_ITEM = " ";

	/**
	 * Its constructor installs it as this combo's key selection manager, and its search string
	 * feeds the "Fill with items containing" menu item.
	 */
	protected MultipleKeySelectionManager keySelMgr;
	protected Color originalBackground;


	/**
	 * Shadows the listenerList inherited from JComponent, so cell editor listeners are kept apart
	 * from the combo's own listeners.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * Created on the first notification and reused for every later one.
	 */
	protected ChangeEvent changeEvent = null;
	protected int clickCountToStart;

	protected JPopupMenu popupMenu;

	/**
	 * Holds the SELECT ... FROM prefix; load() truncates it back to selectBaseLen before appending
	 * a new filter.
	 */
	protected StringBuffer selectBuf;
	protected int selectBaseLen;
	/**
	 * Built on the first call to cellValueFromString and reused afterwards.
	 */
	protected StringBuffer exactMatchSelectBuf;
	protected int exactMatchBaseLen;

	protected String whereStringBase;

	protected JMenuItem refillMatchingMenuItem;
	protected JMenuItem refillCompletelyMenuItem;

	protected TableEdit lookupTable;
	protected JMenuItem fillFromLookupTableMenuItem;


	public FkCellEditor(TableEdit dbTable, int modColumnIndex, boolean initialValues) {
		super();
		dbTableModel = (DatabaseTableModel)dbTable.getModel();
		modCix = modColumnIndex;
		clickCountToStart = 2;
		keySelMgr = new MultipleKeySelectionManager(this);
		// Presses are caught on the combo's first child component, and mousePressed opens the fill
		// menu from there.
		this.getComponent(0).addMouseListener(this);
		selectBuf = new StringBuffer(250);

		String fkExpression = dbTableModel.buildForeignValueExpression(
						null,
						dbTableModel.getDisplayFieldsForReferencedTable(modCix),
						dbTableModel.getPrimaryKeyReferenced(modCix));
		selectBuf.append("SELECT ");
		selectBuf.append(fkExpression);
		selectBuf.append(" FROM ");
		selectBuf.append(dbTableModel.getForeignTableReferenced(modCix));
		selectBaseLen = selectBuf.length();

		// Ends with "like ", so load() only has to append a ? placeholder; the expression is
		// upper-cased so it can match an upper-cased pattern.
		whereStringBase= new StringBuffer()
						.append("\nWHERE UPPER(")
						.append(fkExpression).append(") like ").toString();

		setRenderer(new FkComboListCellRenderer());

		// With false, the list stays empty until load() or fillFromLookupTable is called.
		if (initialValues) {
			load(null);
		}
	}


	public String toString() {
		return new StringBuffer()
					.append("FkCellEditor: column ")
					.append(dbTableModel.getColumnName(modCix))
					.append(" of table ")
					.append(dbTableModel.getTableName()).toString();
	}



	// Nothing yet
	public void setConversionContext(JTable table, int row, int column) {}


	/**
	 * Returns the first column of the single row whose trimmed display expression equals the
	 * trimmed input; null or blank input gives null without a query.
	 */
	public Object cellValueFromString(String cellValue)
						throws IllegalArgumentException {
		if (cellValue == null) {
			return null;
		}
		String searchValue = cellValue.trim();

		if (searchValue.length() == 0) {
			return null;
		}

		// The display expression used in the filter is built with a null key argument, while the
		// selected column is built with the primary key.
		if (exactMatchSelectBuf == null) {
			exactMatchSelectBuf = new StringBuffer(250);
			String pkExpression = dbTableModel.buildForeignValueExpression(
							null,
							dbTableModel.getDisplayFieldsForReferencedTable(modCix),
							dbTableModel.getPrimaryKeyReferenced(modCix));
			String equalExpression = dbTableModel.buildForeignValueExpression(
							null,
							dbTableModel.getDisplayFieldsForReferencedTable(modCix),
							null);

			exactMatchSelectBuf.append("SELECT ");
			exactMatchSelectBuf.append(pkExpression);
			exactMatchSelectBuf.append(" FROM ");
			exactMatchSelectBuf.append(dbTableModel.getForeignTableReferenced(modCix));
			exactMatchSelectBuf.append("\nWHERE LTRIM(RTRIM(");
			exactMatchSelectBuf.append(equalExpression);
			exactMatchSelectBuf.append(")) = ?");
			exactMatchBaseLen = exactMatchSelectBuf.length();
		}

		exactMatchSelectBuf.setLength(exactMatchBaseLen);
		String query = exactMatchSelectBuf.toString();

		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		Object	
		rValue = null;

		try {
	    	stmt = dbTableModel.getConnectAbility().getConnection().prepareStatement(query);
	    	// Binding the value as a parameter means it never becomes part of the SQL text.
	    	stmt.setString(1, searchValue);
			resultSet = stmt.executeQuery();

			// Exactly one row must match; zero or several matches throw IllegalArgumentException,
			// and so does a failed lookup.
			if (resultSet.next()) {
				rValue = resultSet.getString(1);
				if (resultSet.next()) {
					throw new IllegalArgumentException("More than one match for foreign key display value \"" + searchValue + "\"");
				}
			}
			else {
				throw new IllegalArgumentException("No match for foreign key display value \"" + searchValue + "\"");
			}
    	}
    	catch (SQLException error) {
	    	System.err.println(error);
	    	// A failed lookup is printed and rethrown as IllegalArgumentException, so callers
	    	// handle a single exception type for every failure.
	    	throw new IllegalArgumentException("Couldn't look up foreign key display value \"" + searchValue + "\": " + error.getMessage());
    	} finally {
			// Closes the result set, then the statement, and ignores failures when closing; the
			// connection itself is left open.
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ignored) {}
		}
    	return rValue;
	}




	/**
	 * Refills the choice list from the database on a new thread; an empty or null searchString
	 * loads every row.
	 */
	public void load(final String searchString) {

		// The yellow "loading" background is only set when called on the event dispatch thread,
		// because Swing components should be changed only from there.
		if (SwingUtilities.isEventDispatchThread()) {
			this.setBackground(Color.yellow);
		}

		final String likePattern;
		// Truncating drops the WHERE and ORDER BY text left over from the previous call.
		selectBuf.setLength(selectBaseLen);
		if (searchString != null && searchString.length() != 0) {
			selectBuf.append(whereStringBase);
			selectBuf.append("?");
			// For example, "ab" becomes "%AB%", which matches any row whose upper-cased expression
			// contains AB.
			likePattern = "%" + searchString.toUpperCase() + "%";
		}
		else {
			likePattern = null;
		}
		// Sorts by the first selected column.
		selectBuf.append("\nORDER BY 1");
		// Taken as a final String before the thread starts, so a later load() that rewrites
		// selectBuf cannot change a query that is already running.
		final String query= selectBuf.toString();
		Thread t = new Thread() {
			public void run() {
				PreparedStatement stmt = null;
				ResultSet resultSet = null;

				try {
			    	stmt = dbTableModel.getConnectAbility().getConnection().prepareStatement(query);
			    	if (likePattern != null) {
			    		stmt.setString(1, likePattern);
			    	}
					resultSet = stmt.executeQuery();

					ArrayList listData = new ArrayList(400);

					// Start with the blank option
					listData.add(NULL_ITEM);
					// Each row's first column becomes one item after the blank one at index 0,
					// which the key selection manager skips when searching.
					while (resultSet.next()) {
						listData.add(resultSet.getObject(1));
					}
					final DefaultComboBoxModel model = new DefaultComboBoxModel(listData.toArray());
					// The model is replaced on the event dispatch thread in a single step, so the
					// list is never seen half filled.
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							FkCellEditor.this.setModel(model);
							FkCellEditor.this.setBackground(originalBackground);
						}
					});
	    		}
	    		catch (SQLException error) {
		    		// On failure, the old model and the yellow background stay as they are.
		    		System.err.println(error);
	    		} finally {
		    		try {
						if (resultSet != null) {
							resultSet.close();
						}
						if (stmt != null) {
							stmt.close();
						}
					} catch (SQLException ignored) {}
				}
	    	}
		};
		t.start();
	}



	/**
	 * Builds "display:key" items from the given rows of lookupTable and replaces the model; does
	 * nothing when no lookup table is set.
	 */
	public void fillFromLookupTable(int[] srcRows, int mode, boolean dataRowsOnly) {
		if (lookupTable == null) {
			return;
		}

		List listData = new ArrayList(srcRows.length+1);
		// Start with the blank option
		listData.add(NULL_ITEM);
		ComboBoxModel curModel = getModel();
		int curModSize = curModel.getSize();

		TableColumnModel lkpColModel = lookupTable.getColumnModel();
		int premkCix =
				lkpColModel.getColumnIndex(dbTableModel.getPrimaryKeyReferenced(modCix));
		int[] displayCixes;
		Object elt = null;
		String[] fkFields =	dbTableModel.getDisplayFieldsForReferencedTable(modCix);
		displayCixes = new int[fkFields.length];
		int i = 0;
		// getColumnIndex throws IllegalArgumentException for an unknown identifier, and i then
		// names the display field that is missing.
		try {
			for (; i<displayCixes.length; i++) {
				displayCixes[i] =
					lkpColModel.getColumnIndex(fkFields[i]);
			}
		}
		catch (IllegalArgumentException iae) {
			System.err.println(new StringBuffer().append("\n******** Couldn't find column \"")
												.append(fkFields[i])
												.append("\", check display fields setup.")
												.append("  Column names should match those in the field")
												.append(" information, * case sensitive ")
												.append("(Use uppercase everywhere and forget about it !) *.")
												.toString());
			// Returns before touching the model, so the current list is kept.
			return;
		}

		StringBuffer cBuf = new StringBuffer(200);

		// Existing items first, new rows after them
		if (mode == APPEND) {
			// The identity check skips the existing blank item, so only the new blank at index 0
			// is kept.
			for (int j = 0; j<curModSize; j++) {
				elt = curModel.getElementAt(j);
				if (elt == NULL_ITEM) { // Must be same String *instance*
					continue;
					}
				listData.add(elt);
			}
		}

		int srcRow;
		for (int row = 0; row<srcRows.length; row++) {
			srcRow = srcRows[row];
			// With dataRowsOnly, rows that the lookup table does not report as data rows are
			// skipped.
			if (dataRowsOnly && !lookupTable.isDataRow(srcRow)) {
				continue;
			}
			// For display fields A and B with values "x" and null and key 7, the loop yields "x "
			// and the item becomes "x :7".
			cBuf.setLength(0);
			for (int j = 0; j<displayCixes.length; j++) {
				if (j != 0) {
					cBuf.append(' ');
				}
				if ((elt = lookupTable.getValueAt(srcRow, displayCixes[j])) != null) {
				cBuf.append(elt);
			}
			}
			cBuf.append(':');
			cBuf.append(lookupTable.getValueAt(srcRow, premkCix));
			listData.add(cBuf.toString());
		}

		// New rows first, existing items after them
		if (mode == PREPEND) {
			// The same blank-skipping copy as APPEND, done after the new rows.
			for (int j = 0; j<curModSize; j++) {
				elt = curModel.getElementAt(j);
				if (elt == NULL_ITEM) { // Must be same String *instance*
					continue;
					}
				listData.add(elt);
			}
		}

		// In REPLACE mode neither copy loop ran, so the list holds only the blank item and the new
		// rows.
		setModel(new DefaultComboBoxModel(listData.toArray()));
	}


	public TableEdit getLookupTable() {
		return lookupTable;
	}





	//------------------------------------------------
	// MouseListener interface (JDK1.1-style)
	//------------------------------------------------

	public void mousePressed(MouseEvent event){
		// The meta modifier also counts, since AWT marks right-button presses with META_MASK.
		if (event.isPopupTrigger() ||
			((event.getModifiers() & Event.META_MASK) != 0)) {

			// The menu is built once; the matching item starts with placeholder text that is
			// replaced before each showing.
			if (popupMenu == null) {
				popupMenu = new JPopupMenu("Fill Choice List");
				popupMenu.setInvoker(this);
				refillCompletelyMenuItem = popupMenu.add("Refill completely");
				refillCompletelyMenuItem.addActionListener(this);
				refillMatchingMenuItem = popupMenu.add("-");
				refillMatchingMenuItem.addActionListener(this);
				popupMenu.pack();
			}

			// The lookup item is added only once, the first time a lookup table is present.
			if (lookupTable != null && fillFromLookupTableMenuItem == null) {
				fillFromLookupTableMenuItem = popupMenu.add(new StringBuffer().append("Fill with selected rows of table ").append(lookupTable.getName()).toString());
				fillFromLookupTableMenuItem.addActionListener(this);
				popupMenu.pack();
			}

			// Refreshed on every press so the label shows the search string typed so far.
			refillMatchingMenuItem.setText(new StringBuffer()
											.append("Fill with items containing \"")
											.append(keySelMgr.getSearchString())
											.append("\"").toString());
			popupMenu.show(this, event.getX(), event.getY());
		}
	}

	public void mouseClicked(MouseEvent event){}
	public void mouseEntered(MouseEvent event){}
	public void mouseExited(MouseEvent event){}
	public void mouseReleased(MouseEvent event) {}


	//------------------------------------------------
	// ActionListener interface (JDK1.1-style)
	//------------------------------------------------

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == refillCompletelyMenuItem) {
			load(null);
		}
		else if (event.getSource() == refillMatchingMenuItem) {
			// An empty search string loads every row, because load() treats empty as no filter.
			load(keySelMgr.getSearchString());
		}
		else if (event.getSource() == fillFromLookupTableMenuItem) {
			if (lookupTable != null) {
				// Replaces the list with the selected data rows of the lookup table.
				fillFromLookupTable(lookupTable.getSelectedRows(), REPLACE, true);
			}
		}
	}

	//------------------------------------------------
	// TableCellEditor interface, except for - the -
	// StringToCellValueConverter stuff
	//------------------------------------------------

	public void setClickCountToStart(int clickCountToStart) {
		this.clickCountToStart = clickCountToStart;
	}


	public int getClickCountToStart() {
		return clickCountToStart;
	}


	public Object getCellEditorValue() {
		Object value = getSelectedItem();
		// The blank item, compared by identity, is reported to the table as null.
		if (value == NULL_ITEM) {
			return null;
		}
		return value;
	}



	public boolean isCellEditable(EventObject e) {
		if (e instanceof MouseEvent) {
			// Mouse events need clickCountToStart clicks (2 by default); any other event starts
			// editing at once.
			return ((MouseEvent)e).getClickCount() >= clickCountToStart;
		}
		else {
			return true;
		}
	}


	public boolean shouldSelectCell(EventObject e) {return true;}


	public boolean stopCellEditing() {
		fireEditingStopped();
		// Hiding the label also clears the search string, so the next edit starts with an empty
		// search.
		keySelMgr.setFloatingTextVisible(false);
		return true;
	}


	public void cancelCellEditing() {
		fireEditingCanceled();
		keySelMgr.setFloatingTextVisible(false);
	}


	public void addCellEditorListener(CellEditorListener l) {
		listenerList.add(CellEditorListener.class, l);
	}


	public void removeCellEditorListener(CellEditorListener l) {
		listenerList.remove(CellEditorListener.class, l);
	}

	/*
	 * Notify all listeners that have registered interest for
	 * notification on this event type.
	 * @see EventListenerList
	 */
	protected void fireEditingStopped() {
		Object[] listeners = listenerList.getListenerList();
		// The listener array holds class/listener pairs, so the walk goes from the last pair to
		// the first.
		for (int i = listeners.length-2; i>=0; i-=2) {
		    if (listeners[i]==CellEditorListener.class) {
				if (changeEvent == null) {
				    changeEvent = new ChangeEvent(this);
				}
				((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
		    }
		}
	}


	/*
	 * Notify all listeners that have registered interest for
	 * notification on this event type.
	 * @see EventListenerList
	 */
	protected void fireEditingCanceled() {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2) {
		    if (listeners[i]==CellEditorListener.class) {
				if (changeEvent == null) {
				    changeEvent = new ChangeEvent(this);
				}
				((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
		    }
		}
	}




	//------------------------------------------------
	// TableCellEditor interfaces
	//------------------------------------------------

	public Component getTableCellEditorComponent(
						JTable table,
						Object  value,
						boolean isSelected,
						int     row,
						int     column) {

		setConversionContext(table, row, column);

		if (value != null) {
			// The value is assumed to be a String; it is compared trimmed with each trimmed item.
			String item =  ((String)value).trim();
			boolean exactMatch = false;
			// Assume it's a DefaultComboBoxModel inst. with strings
			MutableComboBoxModel mcbm = (MutableComboBoxModel)getModel();
			int size = mcbm.getSize();
			String elt;
			for (int i = 0; i<size; i++) {
				elt = ((String)mcbm.getElementAt(i)).trim();
				if (elt.equals(item)) {
					exactMatch = true;
					setSelectedIndex(i);
					break;
				}
			}
			if (!exactMatch) {
				// A value missing from the list is inserted at index 0, ahead of the blank item,
				// and selected so the cell keeps showing it.
				mcbm.insertElementAt(value, 0);
				setSelectedIndex(0);
			}
		}
		else {
			// A null cell selects the blank item.
			setSelectedItem(NULL_ITEM);
		}
		return this;
	}

}
