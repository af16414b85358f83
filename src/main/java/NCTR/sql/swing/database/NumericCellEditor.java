package NCTR.sql.swing.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for numeric columns.  Only digits, '.', '-' and
 * deletion keys can be typed, and the value is checked against the
 * column's value class and field length when editing stops.
 */
public class NumericCellEditor
  implements TableCellEditor,
             StringToCellValueConverter,
             NCTR.database.StringToCellValueConverter,
             KeyListener,
             AncestorListener
{
  /**
   * as the user hits <pre>tab</pre>, cause the next cell over to
   * be edited
   */
  public void keyPressed(KeyEvent ke)
  {
    // Editing must stop successfully before the selection moves. If stopCellEditing vetoes an
    // invalid value, the cell stays in edit mode. On the last column nothing moves.
    if (ke.getKeyCode()==KeyEvent.VK_TAB) {
      if (this.stopCellEditing() &&
          this.parentTable!=null &&
          this.editingVCix!=parentTable.getColumnCount()-1) // not last col
      {
        this.parentTable.changeSelection(this.editingRix,
                                         this.editingVCix+1,
                                         false,
                                         false);
      }
      // Tab is consumed even when the move was vetoed, so the text field never passes it on as a
      // focus change.
      ke.consume();
    }
  }

  /**
   * only digits, '.', '-', backspace and delete may be typed; anything
   * else beeps and is swallowed.
   */
  public void keyTyped(KeyEvent ke)
  {
    // Tab is consumed here as well. The move itself happens only in keyPressed.
    if (ke.getKeyChar()=='\t') {
      ke.consume(); // let _pressed do tab transversal stuff
    } else {
      char keyChar = ke.getKeyChar();
      // Only single characters are checked here. Text such as "1-2" or "1..2" can still be typed,
      // and it is rejected by cellValueFromString when editing stops.
      if (!((keyChar>='0' && keyChar<='9') ||
            (keyChar=='.') ||
            (keyChar=='-') ||
            (keyChar==KeyEvent.VK_BACK_SPACE) ||
            (keyChar==KeyEvent.VK_DELETE)))
      {
        Toolkit.getDefaultToolkit().beep();
      ke.consume();
      }
    }
  }

  /**
   * swallow the release of the tab key; tab is handled in keyPressed
   */
  public void keyReleased(KeyEvent ke)
  {
    if (ke.getKeyCode()==KeyEvent.VK_TAB) {
      ke.consume();
    }
  }

  /**
   * give the text field the focus when it is shown
   */
  public void ancestorAdded(AncestorEvent event)
  {
    // Focus is requested when the field is added to the table, so typing goes into the editor
    // without another click.
    this.textField.requestFocus();
  }

  public void ancestorMoved(AncestorEvent event)
  {
  }

  public void ancestorRemoved(AncestorEvent event)
  {
  }

  /**
   * the component used for editing
   */
  public Component getComponent()
  {
    return this.textField;
  }

  /**
   * Set the number of clicks required on the cell to go into edit mode
   */
  public void setClickCountToStart(int k)
  {
    this.clickCountToStart = k;
  }

  /**
   * Get the number of clicks required on the cell to go into edit mode
   */
  public int getClickCountToStart()
  {
    return this.clickCountToStart;
  }

  /**
   * prepare this cell editor to answer questions to
   * the cellValueFromString() method about what the
   * cell is a holder OF and what is the
   * fieldLength of the insert field
   */
  public void setConversionContext(JTable parentTable,
                                   int parentTableRownum,
                                   int parentTableColnum)
  {
    this.parentTable = parentTable;
    this.editingRix = parentTableRownum;
    this.editingVCix = parentTableColnum;
    this.valueClass = parentTable.getColumnClass(parentTableColnum);
    // Only a TableEdit (of either package) knows the field length. For any other table, -1 turns
    // the length check off.
    if (parentTable instanceof TableEdit) {
      TableEdit pte = (TableEdit)parentTable;
      fieldLength = pte.getFieldLength(parentTableColnum);
    } else if (parentTable instanceof NCTR.database.TableEdit) {
      fieldLength = ((NCTR.database.TableEdit)parentTable).getFieldLength(parentTableColnum);
    } else {
      fieldLength = -1;
    }
  }

  /**
   * convert the passed string to the type represented by this cell editor
   */
  public Object cellValueFromString(String s)
    throws IllegalArgumentException
  {
    Number n = null;
    // Null, empty or all-blank text converts to null, with no error.
    if (s!=null) {
      s = s.trim();
      if (s.length()>0) {
        try {
          // Each class object is looked up on first use and cached in a static field. The
          // comparison is by identity.
          if (valueClass==(bigDecimalClass!=null
                          ? bigDecimalClass
                          : (bigDecimalClass=loadClass("java.math.BigDecimal"))))
          {
            n = new BigDecimal(s);
          } else if (valueClass==(integerClass!=null
                                 ? integerClass
                                 : (integerClass=loadClass("java.lang.Integer")))
          ) {
            // A value outside the Integer range, such as "99999999999", throws
            // NumberFormatException and is reported as a bad numeric value.
            n = new Integer(s);
          } else if (valueClass==(longClass!=null
                                  ? longClass
                                  : (longClass=loadClass("java.lang.Long")))
          ) {
            n = new Long(s);
          } else if (valueClass==(floatClass!=null
                                  ? floatClass
                                  : (floatClass=loadClass("java.lang.Float")))
          ) {
            n = new Float(s);
          } else if (valueClass==(doubleClass!=null
                                  ? doubleClass
                                  : (doubleClass=loadClass("java.lang.Double")))
          ) {
            n = new Double(s);
          } else {
            // An unknown value class leaves n null, so null is returned unless the length check
            // below throws.
            System.err.println("Unknown value class for number "+valueClass+
                               "  Value cannot be converted.");
          }
          if (this.fieldLength!=-1) {
            // floating point domains are not checked for length
            if (valueClass!=(floatClass!=null
                             ? floatClass
                             : (floatClass=loadClass("java.lang.Float"))) &&
                valueClass!=(doubleClass!=null
                             ? doubleClass
                             : (doubleClass=loadClass("java.lang.Double")))
            ) {
              // then check for oversize, not counting a decimal point
              int d = s.indexOf('.');
              // Only a decimal point is left out of the count; a minus sign counts. With
              // fieldLength 5: "123.45" counts 5 and is accepted, "-1234" counts 5 and is
              // accepted, and "123456" counts 6 and is rejected.
              int dFixedLen;
              if (d!=-1) {
                dFixedLen = s.length()-1;
              } else {
                dFixedLen = s.length();
              }
              if (dFixedLen>this.fieldLength) {
                throw new IllegalArgumentException("Numeric field value \""+
                  s+"\"\n"+
                  "is too large, maximum is "+
                  this.fieldLength+" digits."
                );
              }
            }
          }
        } catch (NumberFormatException nfe) {
          // The message of this exception is what stopCellEditing shows in its dialog.
          throw new IllegalArgumentException("Bad numeric value \""+s+"\"");
        }
      }
    }
    return n;
  }

  /**
   * Returns the converted value of the editor's text, or null if the
   * text cannot be converted.
   */
  public Object getCellEditorValue()
  {
    try {
      // An empty cell and an unconvertible value both come back as null here.
      return cellValueFromString(this.textField.getText());
    } catch (IllegalArgumentException iae) {
      // an unconvertible value results in null
    }
    return null;
  }

  /**
   * set the value stored in the data cell this editor represents
   * <p>
   * there is no type checking for this so you have to do it yourself if you need it
   */
  public void setValue(Object cellObject)
  {
    this.textField.setText(cellObject!=null?cellObject.toString():"");
  }

  // DELEGATES
  // ---------

  /**
   * mouse events start editing only after clickCountToStart clicks;
   * any other event starts editing at once
   */
  public boolean isCellEditable(EventObject ex)
  {
    if (ex instanceof MouseEvent) {
      int c = ((MouseEvent)(ex)).getClickCount();
      // With the default of 2 set in the constructor, a single click does not start editing. Key
      // presses always start it.
      return c>=clickCountToStart;
    }
    return true;
  }

  public boolean shouldSelectCell(EventObject ex)
  {
    return true;
  }

  /**
   * stop cell editing, vetoing the stop with an error dialog
   * if the value cannot be converted.
   */
  public boolean stopCellEditing()
  {
    try {
      // Conversion is run only to validate; the result is thrown away. Listeners are told editing
      // stopped only when it succeeds.
      cellValueFromString(this.textField.getText().trim());
    } catch (IllegalArgumentException ilae) {
      // A null parent means the dialog is not tied to the table's window.
      JOptionPane.showMessageDialog(null,
                                    ilae.getMessage(),
                                    "Invalid Value",
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
    fireEditingStopped();
    return true;
  }

  /**
   * notify the listeners that editing was canceled
   */
  public void cancelCellEditing()
  {
    fireEditingCanceled();
  }

  // CELL LISTENER DATA AND METHODS
  // ------------------------------

  /*
   * Only one <code>ChangeEvent</code> is needed per editor.
   */
  protected ChangeEvent changeEvent = null;

  /**
   * this object holds all the listeners
   */
  protected EventListenerList listenerList = new EventListenerList();

  /**
   * add any listeners to the list of listeners maintained by
   * this cell editor
   */
  public void addCellEditorListener(CellEditorListener l)
  {
    this.listenerList.add(cellEditorListenerClass!=null
                          ? cellEditorListenerClass
                          : (cellEditorListenerClass=loadClass("javax.swing.event.CellEditorListener")),
                          l);
  }

  /**
   * remove listeners from the list of listeners maintained by
   * this cell editor
   */
  public void removeCellEditorListener(CellEditorListener l)
  {
    this.listenerList.remove(cellEditorListenerClass!=null
                             ? cellEditorListenerClass
                             : (cellEditorListenerClass=loadClass("javax.swing.event.CellEditorListener")),
                             l);
  }

  /**
   * Notify all listeners that have registered interest for
   * notification on this event type.
   * @see EventListenerList
   */
  protected void fireEditingStopped()
  {
    // Guaranteed to return a non-null array
    Object[] listeners = this.listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i=listeners.length-2; i>=0; i-=2) {
      // The listener list stores pairs of a class and a listener, hence the step of 2 and the
      // listener at i+1.
      if (listeners[i]==(cellEditorListenerClass!=null
                         ? cellEditorListenerClass
                         : (cellEditorListenerClass=loadClass("javax.swing.event.CellEditorListener"))))
      {
        // Lazily create the event:
        if (changeEvent == null)
          changeEvent = new ChangeEvent(this);
        ((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
      }
    }
  }

  /**
   * Notify all listeners that have registered interest for
   * notification on this event type.
   * @see EventListenerList
   */
  protected void fireEditingCanceled()
  {
    // Guaranteed to return a non-null array
    Object[] listeners = this.listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i=listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==(cellEditorListenerClass!=null
                         ? cellEditorListenerClass
                         : (cellEditorListenerClass=loadClass("javax.swing.event.CellEditorListener"))))
      {
        // Lazily create the event:
        if (changeEvent==null)
          changeEvent = new ChangeEvent(this);
        ((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
      }
    }
  }

  // CONTENT RETRIEVAL
  // -----------------

  /**
   * loads the cell value into the text field, records the editing
   * context and returns the text field as the editor component.
   */
  public Component getTableCellEditorComponent(JTable parentTable,
                                               Object obj,
                                               boolean isSelected,
                                               int parentTableRownum,
                                               int parentTableColnum)
  {
    setValue(obj);
    setConversionContext(parentTable,parentTableRownum,parentTableColnum);
    // The same text field is returned every time, so one editor instance serves one cell at a
    // time.
    return this.textField;
  }

  // CLASS LOADING UTILITY
  // ---------------------
  static Class loadClass(String qualname) {
    try {
      return Class.forName(qualname);
    } catch (ClassNotFoundException noclass) {
      // This is rethrown unchecked, so callers of the lazy lookups need not declare
      // ClassNotFoundException.
      throw new NoClassDefFoundError(noclass.getMessage());
    }
  }

  // PRIVATE DATA
  // ============

  /**
   * class objects loaded on first use for comparison with valueClass
   */
  private static Class bigDecimalClass;
  private static Class integerClass;
  private static Class longClass;
  private static Class floatClass;
  private static Class doubleClass;

  private static Class cellEditorListenerClass;

  /**
   * the text field the value is typed into
   */
  protected JTextField textField;

  /**
   * the table being edited, set in <pre>setConversionContext()</pre>
   */
  protected JTable parentTable;

  /**
   * row being edited
   */
  protected int editingRix;

  /**
   * column being edited
   */
  protected int editingVCix;

  /**
   * how many clicks to start editing
   */
  protected int clickCountToStart;

  protected Class valueClass;
  protected int fieldLength;

  public NumericCellEditor()
  {
    super();
    this.textField = new JTextField() {
      // The field handles Tab itself, so keyPressed sees VK_TAB and does the cell-to-cell move.
      public boolean isManagingFocus() { return true; }
    };
    this.textField.setHorizontalAlignment(JTextField.RIGHT);
    this.textField.setBorder(new LineBorder(Color.black));
    this.clickCountToStart = 2;
    // The editor listens to its own text field for key and ancestor events.
    this.textField.addKeyListener(this);
    this.textField.addAncestorListener(this);
  }

}
