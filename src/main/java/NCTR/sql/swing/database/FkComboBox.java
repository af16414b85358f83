/*
 * A Swing combo box that edits a foreign-key column of a database-backed table and serves as that
 * table's cell editor. Its choice list comes from a background SQL query on the referenced table
 * (load) or from selected rows of a linked lookup table (fillFromLookupTable), and a right-button
 * popup starts either one. For lookup columns, cellValueFromString turns typed display text back
 * into a key with an exact-match query. The constructor builds the base SELECT once. load and
 * cellValueFromString then cut their shared buffers back to a saved length before adding per-call
 * text. Editing events reach CellEditorListeners through listenerList, and Tab ends editing and
 * moves to the next column.
 */
package NCTR.sql.swing.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

/**
 * The box is its own cell editor, and it is also the mouse and key listener of its first child
 * component and its own ancestor listener.
 */
public class FkComboBox extends JComboBox
implements TableCellEditor, StringToCellValueConverter, MouseListener, AncestorListener, KeyListener
{

  /**
   * Fill modes for fillFromLookupTable: with APPEND the existing items come before the new rows,
   * with PREPEND they come after them, and any other value, REPLACE included, drops them.
   */
  public static final int PREPEND = 0, APPEND = 1, REPLACE = 2;

  /**
   * Sentinel placed first in every list this class builds; it is compared by identity, so
   * selecting this exact instance means a null cell value.
   */
  protected static final String NULL_ITEM = " ";

  /**
   * The table being edited, plus the row and view column last recorded by setConversionContext;
   * Tab handling uses them to move the selection.
   */
  protected TableEdit parentTable;
  protected int editingRix;
  protected int editingVCix;

  /**
   * modCix is the model column this box edits; doesLookupDisplayFields is fixed in the constructor
   * from isLookupColumn and selects the query shape, conversion path and renderer.
   */
  protected DatabaseTableModel dbTableModel;
  protected int modCix;
  protected boolean doesLookupDisplayFields;

  /**
   * Supplies the current search string for the "matching" refill and has its floating text hidden
   * when editing stops or is cancelled.
   */
  protected MultipleKeySelectionManager keySelMgr;
  /**
   * Background restored once a background load has installed its new model.
   */
  protected Color originalBackground;

  /**
   * Holds class/listener pairs for CellEditorListeners; the one ChangeEvent is created on the
   * first fire and reused afterwards.
   */
  protected EventListenerList listenerList = new EventListenerList();
  protected ChangeEvent changeEvent  = null;

  /**
   * Minimum mouse click count before isCellEditable allows editing; the constructor sets it to 2.
   */
  protected int clickCountToStart;

  /**
   * Built on the first right-button press and reused after that.
   */
  protected JPopupMenu popupMenu;

  /**
   * selectBuf keeps "SELECT expr FROM table" in its first selectBaseLen characters, and load
   * truncates back to that length on each call.
   */
  protected Connection dbConn;
  protected StringBuffer selectBuf;
  protected int selectBaseLen;
  /**
   * Built lazily on the first lookup conversion; exactMatchBaseLen marks the end of the open
   * string literal.
   */
  protected StringBuffer exactMatchSelectBuf; // Used only for lookup column
  protected int exactMatchBaseLen;            // Ditto

  /**
   * WHERE clause prefix that load adds only when it is given search text.
   */
  protected String whereStringBase;

  protected JMenuItem refillMatchingMenuItem;
  protected JMenuItem refillCompletelyMenuItem;
  protected TableEdit lookupTable;
  protected JMenuItem fillFromLookupTableMenuItem;

  /**
   * Cached lazily through classForName on first comparison.
   */
  private static Class stringClass;

  public String toString()
  {
    return
      new StringBuffer("FkComboBox: column ").
        append(dbTableModel.getColumnName(modCix)).
        append(" of table ").
        append(dbTableModel.getTableName()).
        toString();
  }

  /**
   * Records only the row and view column; the table argument is not stored.
   */
  public void setConversionContext(JTable table, int rix, int vCix)
  {
    editingRix = rix;
    editingVCix = vCix;
  }

  /**
   * Blank or null text gives null. Lookup columns give the key of the one referenced row whose
   * display text matches exactly, and zero or several matches throw IllegalArgumentException.
   * Other columns are parsed by column class.
   */
  public Object cellValueFromString(String rawStringValue)
  throws IllegalArgumentException
  {
    if (rawStringValue == null)
      return null;

    String stringValue = rawStringValue.trim();
    if (stringValue.length() == 0)
      return null;

    if (doesLookupDisplayFields)
    {

      // For lookup columns we need to find the corresponding value in the
      // referenced table.

      if (exactMatchSelectBuf == null)
      {

        // Query shape: SELECT expr FROM table WHERE LTRIM(RTRIM(displayExpr)) = ' with the literal
        // left open, so each call only appends the value and a closing quote.
        exactMatchSelectBuf = new StringBuffer(250);

        String fkSelectString =
          dbTableModel.buildForeignValueExpression
            (null,
             dbTableModel.getDisplayFieldsForReferencedTable(modCix),
             dbTableModel.getPrimaryKeyReferenced(modCix));

        // Differs from the select expression only by passing null for the key, so the WHERE
        // compares display fields alone.
        String fkWhereString =
          dbTableModel.buildForeignValueExpression
            (null,
             dbTableModel.getDisplayFieldsForReferencedTable(modCix),
             null);

        exactMatchSelectBuf.append("SELECT ");
        exactMatchSelectBuf.append(fkSelectString);
        exactMatchSelectBuf.append(" FROM ");
        exactMatchSelectBuf.append(dbTableModel.getForeignTableReferenced(modCix));
        exactMatchSelectBuf.append("\nWHERE LTRIM(RTRIM(");
        exactMatchSelectBuf.append(fkWhereString);
        exactMatchSelectBuf.append(")) = '");
        exactMatchBaseLen = exactMatchSelectBuf.length();

      }

      // Drops the previous value. For example, O'Neil is appended as O''Neil'.
      exactMatchSelectBuf.setLength(exactMatchBaseLen);
      // Quotes are doubled so the value stays inside the SQL string literal.
      exactMatchSelectBuf.append(stringValue.replace("'", "''"));
      exactMatchSelectBuf.append('\'');
      String selectString = exactMatchSelectBuf.toString();

      // ...then we select the primary key value from the referenced table
      // where the display fields match.

      Statement stmt = null;
      ResultSet rs = null;

      try
      {

        stmt = dbConn.createStatement();

        rs = stmt.executeQuery(selectString);
        if (rs.next())
        {
          // Read with getString, so the key comes back as a String even for a numeric key column.
          Object rv = rs.getString(1);
          // A second row means the display text is ambiguous, and it is rejected instead of
          // picking one.
          if (rs.next())
          {
            throw new IllegalArgumentException
              (new StringBuffer("More than one match for foreign key display value \"").
                 append(stringValue).
                 append('"').toString());
          }
          return rv;
        }
        else
          throw new IllegalArgumentException
            (new StringBuffer("No match for foreign key display value \"").
               append(stringValue).
               append('"').toString());

      }
      catch (SQLException e)
      {
        System.err.println(e);
        // SQL failures become IllegalArgumentException, so callers deal with a single exception
        // type.
        throw new IllegalArgumentException("Couldn't look up foreign key display value \"" + stringValue + "\": " + e.getMessage());
      }
      finally
      {
        // Errors raised while closing are ignored, so they cannot replace the result or the
        // exception already in flight.
        try
        {
          if (rs != null)
            rs.close();
          if (stmt != null)
            stmt.close();
        }
        catch (SQLException eeeeee){}
      }

    } // end if doesLookupDisplayFields

    // Not a lookup column, so just parse the data type from the string.

    if
    (dbTableModel.getColumnClass(modCix) ==
     (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))))
    {
      // String column: the trimmed text is the value as it stands.
      return stringValue;
    }

    // BigDecimal column: "12.50" becomes 12.50 with scale 2, and "abc" raises
    // IllegalArgumentException.
    if
    (dbTableModel.getColumnClass(modCix) ==
     (bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = classForName("java.math.BigDecimal"))))
    {
      try
      {
        return new BigDecimal(stringValue);
      }
      catch (NumberFormatException e)
      {
        throw new IllegalArgumentException
          (new StringBuffer("Bad numeric value: ").append(stringValue).toString());
      }
    }

    // Any other column class gives null after printing an error.
    System.err.println("Error: FkComboBox::cellValueFromString() can't handle foreign key column " +
                       "which is not a lookup column and is not either numeric or string.");
    return null;
  }

  static private Class bigDecimalClass;

  /**
   * Builds the query on the calling thread, runs it on a new thread, then swaps in the model on
   * the event thread. The yellow background marks a load in progress when it is started from the
   * event thread. On SQLException the error is printed and the model is left unchanged.
   */
  public void load(final String startingChars)
  {
    if (SwingUtilities.isEventDispatchThread())
      setBackground(Color.yellow);

    // Cutting back to the base removes any earlier WHERE/ORDER BY. For example, "ab" gives
    // ...WHERE UPPER(expr) like '%AB%' then ORDER BY 1.
    selectBuf.setLength(selectBaseLen);
    if (startingChars != null && startingChars.length() != 0)
    {
      selectBuf.append(whereStringBase);
      selectBuf.append("'%");
      // Quotes are doubled so the search text stays inside the SQL string literal.
      selectBuf.append(startingChars.toUpperCase().replace("'", "''"));
      selectBuf.append("%'");
    }
    selectBuf.append("\nORDER BY 1");

    // Captured as a final string before the thread starts because selectBuf is shared and the next
    // call resets it.
    final String queryStr = selectBuf.toString();

    new Thread()
    {
      public final void run()
      {
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
          stmt = dbConn.createStatement();
          rs = stmt.executeQuery(queryStr);
          ArrayList list = new ArrayList(400);

          // The null choice always sits at index 0, before the first column of each result row.
          list.add(NULL_ITEM);
          while(rs.next())
            list.add(rs.getObject(1));
          final DefaultComboBoxModel model = new DefaultComboBoxModel(list.toArray());
          // The model change and background restore run on the event dispatch thread, not on the
          // query thread.
          SwingUtilities.invokeLater(new Runnable() { public final void run()
          {
            setModel(model);
            setBackground(originalBackground);
          }});

        }
        catch (SQLException e)
        {
          System.err.println(e);
        }
        finally
        {
          try
          {
            if (rs != null)
              rs.close();
            if (stmt != null)
              stmt.close();
          }
          catch (SQLException eeee){}
        }
      }
    }.start();
  } 

  // Fill the combobox with the display fields of a selected list of rows from
  // the lookup table.

  public void fillFromLookupTable(int[] ra, int fillMode, boolean suppressSubtotalsAndTotals)
  {
    // Does nothing without a lookup table. ra holds row indexes of lookupTable as passed to its
    // getValueAt.
    if (lookupTable != null)
    {

      List fillList = new ArrayList(ra.length + 1);
      fillList.add(NULL_ITEM);
      ListModel dModel = getModel();
      final int cbModelSize = dModel.getSize();

      TableColumnModel lookupTColModel = lookupTable.getColumnModel();
      // The key column is found by the referenced primary key's name; getColumnIndex throws
      // IllegalArgumentException if no column has that identifier.
      int lookupTColIx = lookupTColModel.getColumnIndex(dbTableModel.getPrimaryKeyReferenced(modCix));

      int[] lookupTDisplayFieldColIxs = null;
      StringBuffer guiDisplayValueSB = null;

      if (doesLookupDisplayFields)
      {
        String[] lookupTDisplayColumnNames = dbTableModel.getDisplayFieldsForReferencedTable(modCix);
        lookupTDisplayFieldColIxs = new int[lookupTDisplayColumnNames.length];

        // j is declared outside the loop so the catch can name the display column that was not
        // found; later slots stay 0.
        int j = 0;
        try
        {
          for (j = 0; j < lookupTDisplayFieldColIxs.length; ++j)
            lookupTDisplayFieldColIxs[j] = lookupTColModel.getColumnIndex(lookupTDisplayColumnNames[j]);
        }
        catch(IllegalArgumentException e)
        {
          System.err.println
            (new StringBuffer("\n")
               .append("******** Couldn't find column \"")
               .append(lookupTDisplayColumnNames[j])
               .append("\", check display fields setup in Schema class.")
               .append("  Column names should match those in the field")
               .append(" information, ")
               .append("* case sensitive ")
               .append("(Use uppercase everywhere and forget about it !)")
               .append(" *.")
               .toString()
            );
        }

        guiDisplayValueSB = new StringBuffer(200);

      } // end if doesLookupDisplayFields

      // APPEND: old items, minus the sentinel, come right after the new NULL_ITEM and before the
      // selected rows.
      if (fillMode == APPEND)
        for (int j = 0; j < cbModelSize; ++j)
          if (dModel.getElementAt(j) != NULL_ITEM)
            fillList.add(dModel.getElementAt(j));

      // Subtotal and total rows are skipped when asked. Display fields "SMITH", "JOHN" with key 42
      // give "SMITH JOHN:42", and a null field leaves an empty slot between spaces.
      for (int i = 0; i < ra.length; ++i)
        if (!suppressSubtotalsAndTotals || lookupTable.isDataRow(ra[i]))
          if (doesLookupDisplayFields)
          {
            guiDisplayValueSB.setLength(0);
            for (int j = 0; j < lookupTDisplayFieldColIxs.length; ++j)
            {
              if (j != 0)
                guiDisplayValueSB.append(' ');
              Object o = lookupTable.getValueAt(ra[i], lookupTDisplayFieldColIxs[j]);
              if (o != null)
                guiDisplayValueSB.append(o);
            }
            guiDisplayValueSB.append(':');
            guiDisplayValueSB.append(lookupTable.getValueAt(ra[i], lookupTColIx));

            fillList.add(guiDisplayValueSB.toString());
          }
          else
            fillList.add(lookupTable.getValueAt(ra[i], lookupTColIx));

      // PREPEND: old items follow the selected rows.
      if (fillMode == PREPEND)
        for (int j = 0; j < cbModelSize; ++j)
          if (dModel.getElementAt(j) != NULL_ITEM)
            fillList.add(dModel.getElementAt(j));

      // The whole list is replaced at once, with NULL_ITEM again at index 0.
      setModel(new DefaultComboBoxModel(fillList.toArray()));
    }
  } // fillFromLookupTable()

  public TableEdit getLookupTable() { return lookupTable; }

  /**
   * Moves this box from the old lookup table's registered children to the new one's before storing
   * the new table.
   */
  public void setLookupTable(TableEdit lookupTable)
  {
    if (this.lookupTable != null)
      this.lookupTable.unregisterChildComboBox(this);
    if (lookupTable != null)
      lookupTable.registerChildComboBox(this);
    this.lookupTable = lookupTable;
  }

  /**
   * On popup trigger or button 3, the menu is built on first use. The lookup item is added the
   * first time a lookup table is present, and the matching item's text is refreshed from the
   * current search string before every show.
   */
  public void mousePressed(final MouseEvent e)
  {
    if (e.isPopupTrigger() || (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
    {
      if (popupMenu == null)
      {
        popupMenu = new JPopupMenu("Fill Choice List");
        popupMenu.setInvoker(this);
        refillCompletelyMenuItem = popupMenu.add("Refill completely");
        refillCompletelyMenuItem.addActionListener(this);
        refillMatchingMenuItem = popupMenu.add("-");
        refillMatchingMenuItem.addActionListener(this);
        popupMenu.pack();
      }

      if (lookupTable != null && fillFromLookupTableMenuItem == null)
      {
        fillFromLookupTableMenuItem = popupMenu.add(new StringBuffer("Fill with selected rows of table ").append(lookupTable.getName()).toString());
        fillFromLookupTableMenuItem.addActionListener(this);
        popupMenu.pack();
      }

      refillMatchingMenuItem.setText(new StringBuffer().append("Fill with items containing \"").append(keySelMgr.getSearchString()).append('"').toString());

      popupMenu.show(this, e.getX(), e.getY());
    }
  }

  public void mouseClicked(MouseEvent e){}
  public void mouseEntered(MouseEvent e){}
  public void mouseExited(MouseEvent e){}
  public void mouseReleased(MouseEvent e){}

  /**
   * The popup items send their actions here: refill everything, refill with the search string, or
   * replace the list with the lookup table's selected data rows.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == refillCompletelyMenuItem)
      load(null);
    else if (e.getSource() == refillMatchingMenuItem)
      load(keySelMgr.getSearchString());
    else if (e.getSource() == fillFromLookupTableMenuItem && lookupTable != null)
      fillFromLookupTable(lookupTable.getSelectedRows(), REPLACE, true);
  }

  /**
   * Sends focus to the first child as soon as the box is placed in a container, such as when the
   * table installs it as editor.
   */
  public void ancestorAdded(AncestorEvent event)
  {
    getComponent(0).requestFocus();
  }

  public void ancestorMoved(AncestorEvent event){}
  public void ancestorRemoved(AncestorEvent event){}

  /**
   * Reports that the component handles focus keys itself, so Tab reaches keyPressed.
   */
  public boolean isManagingFocus()
  {
    return true;
  }

  /**
   * Tab stops editing and selects the next view column in the same row. Editing column 2 of 5
   * moves to column 3, and the last column stays put; the event is consumed either way.
   */
  public void keyPressed(KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_TAB)
    {
      if
      (
        stopCellEditing()
      &&
        parentTable != null
      &&
        editingVCix != parentTable.getColumnCount() - 1
      )
      {
        parentTable.changeSelection
          (editingRix, editingVCix + 1, false, false);
      }
      e.consume();
    }
  }

  /**
   * The typed and released Tab events are consumed as well, so none of the three Tab events goes
   * past this box.
   */
  public void keyTyped(KeyEvent e)
  {
    if (e.getKeyChar() == '\t')
      e.consume();
  }

  public void keyReleased(KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_TAB)
      e.consume();
  }

  public void setClickCountToStart(int count)
  {
    clickCountToStart = count;
  }

  public int getClickCountToStart()
  {
    return clickCountToStart;
  }

  /**
   * The sentinel item maps back to null; any other selection is returned as is.
   */
  public Object getCellEditorValue()
  {
    Object retval = getSelectedItem();
    if (retval == NULL_ITEM)
      return null;
    return retval;
  }

  /**
   * Mouse events need at least clickCountToStart clicks; any other event starts editing at once.
   */
  public boolean isCellEditable(EventObject anEvent)
  {
      if (anEvent instanceof MouseEvent)
          return ((MouseEvent)anEvent).getClickCount() >= clickCountToStart;
      return true;
  }

  public boolean shouldSelectCell(EventObject anEvent)
  {
      return true;
  }

  /**
   * Always returns true: listeners are told first, then the floating search text is hidden.
   */
  public boolean stopCellEditing()
  {
    fireEditingStopped();
    keySelMgr.setFloatingTextVisible(false);
    return true;
  }

  public void cancelCellEditing()
  {
    fireEditingCanceled();
    keySelMgr.setFloatingTextVisible(false);
  }

  public void addCellEditorListener(CellEditorListener l)
  {
    listenerList.add(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener")), l);
  }

  public void removeCellEditorListener(CellEditorListener l)
  {
    listenerList.remove(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener")), l);
  }

  static private Class cellEditorListenerClass;
  protected void fireEditingStopped()
  {
    // Pairs are [class, listener], walked from the end so the last-added listener is notified
    // first.
    Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length-2; i>=0; i-=2)
    {
      if (listeners[i] ==
          (cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener"))))
      {
          if (changeEvent == null)
              changeEvent = new ChangeEvent(this);
          ((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
      }
    }
  }

  protected void fireEditingCanceled()
  {
    Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length-2; i>=0; i-=2)
    {
      if (listeners[i] ==
          (cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener"))))
      {
          if (changeEvent == null)
              changeEvent = new ChangeEvent(this);
          ((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
      }
    }
  }

  /**
   * Selects the item whose trimmed text equals the value's trimmed text, so Integer 42 matches
   * item "42 ". A value not found is inserted at index 0 and selected, which grows the list, and
   * null selects the sentinel.
   */
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    setConversionContext(table, row, column);

    if (value != null)
    {
      // Cell values and items are matched by their text (a number's too), ignoring surrounding blanks.
      String valueString = value.toString().trim();
      MutableComboBoxModel m = (MutableComboBoxModel)getModel();
      int size = m.getSize();
      boolean inModel = false;
      for (int i = 0; i < size; ++i)
      {
        if (String.valueOf(m.getElementAt(i)).trim().equals(valueString))
        {
          inModel = true;
          setSelectedIndex(i);
          break;
        }
      }

      if (!inModel)
      {
        m.insertElementAt(value, 0);
        setSelectedIndex(0);
      }
    }
    else
      setSelectedItem(NULL_ITEM);

    return this;
  }

  /**
   * Turns the checked ClassNotFoundException into an error, so the lazy class-cache expressions
   * can call it inline.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * parentTable's model must be a DatabaseTableModel, because it is cast directly. Mouse and key
   * listeners go on the first child component, and clickCountToStart defaults to two clicks.
   */
  public FkComboBox(TableEdit parentTable, int modCix, boolean fillImmediately)
  {
    super();
    this.parentTable = parentTable;
    this.dbTableModel = (DatabaseTableModel)parentTable.getModel();
    this.modCix = modCix;
    dbConn = dbTableModel.getConnection();

    clickCountToStart = 2;
    doesLookupDisplayFields = dbTableModel.isLookupColumn(modCix);
    keySelMgr = new MultipleKeySelectionManager(this);

    getComponent(0).addMouseListener(this);
    addAncestorListener(this);
    getComponent(0).addKeyListener(this);

    // Build the base query string.

    selectBuf = new StringBuffer(250);
    String fkColName;

    Object o = null;
    if (doesLookupDisplayFields)
    {
      // Lookup columns select the display-field expression built with the referenced key; other
      // columns select the key column alone.
      fkColName =
        dbTableModel.buildForeignValueExpression
          (null,
           dbTableModel.getDisplayFieldsForReferencedTable(modCix),
           dbTableModel.getPrimaryKeyReferenced(modCix));
    }
    else
      fkColName = dbTableModel.getPrimaryKeyReferenced(modCix);

    selectBuf.append("SELECT ");
    selectBuf.append(fkColName);
    selectBuf.append(" FROM ");
    selectBuf.append(dbTableModel.getForeignTableReferenced(modCix));
    // Saved length that load truncates back to.
    selectBaseLen = selectBuf.length();

    // Lookup and string columns are matched with UPPER(expr). Others are wrapped in TO_CHAR first
    // so numbers can be searched as text: key 1234 with search "23" matches '%23%'.
    if (doesLookupDisplayFields)
      whereStringBase = new StringBuffer().append("\nWHERE UPPER(").append(fkColName).append(") like ").toString();
    else if
    (dbTableModel.getColumnClass(modCix) ==
     (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))))
    {
      whereStringBase = new StringBuffer().append("\nWHERE UPPER(").append(fkColName).append(") like ").toString();
    }
    else
    {
      whereStringBase = new StringBuffer().append("\nWHERE UPPER(TO_CHAR(").append(fkColName).append(")) like ").toString();
    }

    // Lookup columns get their own list renderer.
    if (doesLookupDisplayFields)
    {
      FkComboListCellRenderer fkCbox = new FkComboListCellRenderer();
      setRenderer(fkCbox);
    }

    // Starts an unfiltered background load right away when asked.
    if (fillImmediately)
      load(null);

  } // FkComboBox() constructor
}
