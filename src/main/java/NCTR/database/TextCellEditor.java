package NCTR.database;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;


/**
 * Custom editor for cells of a table to edit a string value.
 *<P>
 * The editor component is a JTextField, or a JTextArea when multiple line editing is
 * allowed.
 *<P>
 * This class allows modifying the behavior entered by pressing the tabulation
 * keys, and also allows case conversion modes to be specified for columns.
 */
public class TextCellEditor
  implements TableCellEditor, StringToCellValueConverter, KeyListener, CaretListener
{
  /**
   * For notifying listeners that editing has stopped or been canceled
   */
  protected EventListenerList listenerList = new EventListenerList();
  protected ChangeEvent changeEvent = null;
  /**
   * The text component (single or multiple row) in which the content is edited
   */
  protected JTextComponent textComp;
  /**
   * Whether the editor component is a multiple line JTextArea rather than a single line
   * JTextField
   */
  protected boolean allowMultipleLineEditing;

  /**
   * The number of mouse click events needed to cause editing to begin, as returned by
   * isCellEditable
   */
  protected int clickCountToStart;

  /** Whether text content is selected in the cell editor component, when editing starts */
  protected boolean selectContentsInitially;

  /** The table in which the edited cell is contained */
  protected JTable parentTable;
    /** The row index of the edited cell */
    protected int editingRix;
    /** The view column of the edited cell within the table view, i.e. parentTable */
    protected int editingVCix;
    /** Maps upper-cased column names to case conversion modes */
    protected HashMap caseModeByColumn;

  /**
   * Max chars that can be entered in this cell. -1 means no max enforced
   */
  protected int fieldLength;

  /**
   * One of the modes equal to NO_CASE_CONVERSION, AUTO_UPPERCASE or AUTO_LOWERCASE
   */
  protected Integer caseConversionMode;
  /** 'case conversion mode' value to leave inserted text as typed */
  public static final Integer NO_CASE_CONVERSION = null;
  /** 'case conversion mode' value to make inserted text completely uppercase */
  public static final Integer AUTO_UPPERCASE = new Integer(1);
  /** 'case conversion mode' value to make inserted text completely lowercase */
  public static final Integer AUTO_LOWERCASE = new Integer(2);

  /** Backspace character, still accepted when the field is already full */
  protected static final char BACKSPACE_KEY_CHAR = '\010';

  /** Max height in pixels of editor before it
   * stops growing for multi-line text area editors */
  private static final int MAX_EDITOR_AUTO_RESIZE_HEIGHT = 300;

///////////////////////////////////////////////////////////////////
// Constructors

  /**
   * Constructs an instance, where the editor component is a single-line, non-wrapping
   * JTextField, and the contents are initially selected
   */
  public TextCellEditor()
  {
    this(false, true);
  }

  /**
   * Constructs an instance with the specified editing scheme
   * @param allowMultipleLineEditing true to edit in a JTextArea, false to edit in a
   * JTextField
   * @param selectContentsInitially whether the text contents initially appear
   * highlighted, when the table switches into edit mode for a cell
   */
  public TextCellEditor(boolean allowMultipleLineEditing, boolean selectContentsInitially)
  {
    if ( allowMultipleLineEditing )
    {
      textComp = new JTextArea();
    }
    else
    {
      textComp = new JTextField();
    }
    // The caret listener drives auto-growth of the editor as the caret moves beyond the visible
    // area.
    textComp.addCaretListener(this);

    // Two clicks are needed by default, so a single click only selects the cell.
    clickCountToStart = 2;
    textComp.addKeyListener(this);
    this.allowMultipleLineEditing = allowMultipleLineEditing;
    this.selectContentsInitially = selectContentsInitially;
  }

  /**
   * Specifies whether the text contents should be in the selected (highlighted) state
   * the next time the cell editor component gets displayed for a cell, when editing
   * starts.
   * <P>
   * The change to this property becomes effective only when the next attempt to edit a
   * cell using this instance is made. Can be changed any time.
   */
  public void setSelectContentsInitially(boolean selectContentsInitially)
  {
    this.selectContentsInitially = selectContentsInitially;
  }

  public boolean getSelectContentsInitially()
  {
    return selectContentsInitially;
  }

  /**
   * Sets the case conversion mode for any input to the specified column
   * @param columnName the name of the column, is not case sensitive (converted into
   * upper case internally)
   * @param mode must be one of NO_CASE_CONVERSION (the default), AUTO_UPPERCASE or
   * AUTO_LOWERCASE
   * @see #AUTO_UPPERCASE
   */
  public void setCaseConversionMode(String columnName, Integer mode)
  {
    // Modes are compared by reference, so only the shared constants (or null) are accepted; an
    // equal but distinct Integer such as new Integer(1) is rejected.
    if ( mode != AUTO_UPPERCASE && mode != AUTO_LOWERCASE && mode != null )
    {
      throw new IllegalArgumentException("Bad case mode: " + mode);
    }
    if ( caseModeByColumn == null )
    {
      caseModeByColumn = new HashMap();
    }
    // Keys are upper-cased here and on lookup, so "name" and "NAME" share one mode.
    caseModeByColumn.put(columnName.toUpperCase(), mode);
  }

  /**
   * Returns the case conversion mode currently assigned to the specified column
   * @param columnName the name of the column, is not case sensitive (converted into
   * upper case internally)
   * @return one of NO_CASE_CONVERSION (the default), AUTO_UPPERCASE or
   * AUTO_LOWERCASE, as in setCaseConversionMode()
   */
  public Integer getCaseConversionMode(String columnName)
  {
    if ( caseModeByColumn == null )
    {
      return null;
    }
    return (Integer)caseModeByColumn.get(columnName.toUpperCase());
  }

  /**
   * Tab stops editing and moves to the next column; Ctrl-E grows a multiple line editor
   */
  public void keyPressed(KeyEvent ev)
  {
    if ( ev.getKeyCode() == KeyEvent.VK_TAB )
    {
      // Focus only advances if the content passes validation; an invalid value keeps the editor
      // open.
      boolean valid = stopCellEditing();
      if ( valid )
      {
        // On the last column Tab just stops editing and does not wrap to the next row.
        if ( parentTable != null && editingVCix != parentTable.getColumnCount() - 1 )
        {
          parentTable.changeSelection(editingRix, editingVCix + 1, false, false);
        }
      }
      // Consumed so Swing's default focus traversal does not also move focus out of the table.
      ev.consume(); //no more default focus traversal
    }

    if ( allowMultipleLineEditing && ev.getKeyCode() == KeyEvent.VK_E
        && ev.isControlDown() )
    {
      Rectangle bounds = textComp.getBounds();
      // Ctrl-E grows by 50 pixels each press with no upper limit, unlike the caret-driven growth.
      bounds.height += 50;
      bounds.width += 50;
      textComp.setBounds(bounds);
    }
  }

  /**
   * Prevents the tab character from being typed, enforces the maximum field length and
   * applies the column's case conversion mode
   */
  public void keyTyped(KeyEvent ev)
  {
    if ( ev.getKeyChar() == '\t' )
    {
      ev.consume(); //no more default focus traversal
    }
    // selected text is replaced by the typed character, so it does not count
    else if ( fieldLength != -1
      && textComp.getText().length() - (textComp.getSelectionEnd() - textComp.getSelectionStart()) >= fieldLength
      && ev.getKeyChar() != BACKSPACE_KEY_CHAR )
    {
      Toolkit.getDefaultToolkit().beep();
      ev.consume();
    }
    else if ( caseConversionMode == AUTO_UPPERCASE )
    {
      if ( Character.isLowerCase(ev.getKeyChar()) )
      {
        ev.setKeyChar(Character.toUpperCase(ev.getKeyChar()));
      }
    }
    else if ( caseConversionMode == AUTO_LOWERCASE )
    {
      if ( Character.isUpperCase(ev.getKeyChar()) )
      {
        ev.setKeyChar(Character.toLowerCase(ev.getKeyChar()));
      }
    }
  }

  public void keyReleased(KeyEvent ev)
  {
    // Tab is swallowed on release too, so no component reacts to the key at any stage.
    if ( ev.getKeyCode() == KeyEvent.VK_TAB )
    {
      ev.consume(); //no more default focus traversal
    }
  }

  /**
   * Specifies the number of mouse click events needed to cause editing to begin,
   * as returned by isCellEditable
   */
  public void setClickCountToStart(int clickCountToStart)
  {
    this.clickCountToStart = clickCountToStart;
  }

  public int getClickCountToStart()
  {
    return clickCountToStart;
  }

  public void caretUpdate(CaretEvent ev)
  {
    Point magicCaretPos = textComp.getCaret().getMagicCaretPosition();
    //Grows the cell editor by 50 pixels until the maximum height is reached
    if ( magicCaretPos != null )
    {
      // The caret's position is its top-left point; shifting it by 5 pixels tests whether the
      // caret's body, not just its corner, is visible.
      final int EPSILON = 5;
      magicCaretPos = new Point(magicCaretPos); // a copy: the caret keeps using its own
      magicCaretPos.x += EPSILON;  //simulate the rectangle wrapping the point
      magicCaretPos.y += EPSILON;

      if ( ! textComp.getVisibleRect().contains(magicCaretPos) )
      {
        Rectangle bounds = textComp.getBounds();
        bounds.height += 50;
        bounds.width += 50;
        // Growth stops once the new height would reach 300 pixels; beyond that the text area no
        // longer enlarges.
        if ( bounds.height < MAX_EDITOR_AUTO_RESIZE_HEIGHT )
        {
          textComp.setBounds(bounds);
        }
      }
    }
  }

///////////////////////////////////////////////////////////////////
//

  /**
   * Specifies the editing context (the parent table, cell coordinates, field length and
   * case conversion mode)
   *<P>
   * For tables other than TableEdit no maximum length and no case conversion are set.
   */
  public void setConversionContext(JTable parentTable, int editingRix, int editingVCix)
  {
    this.parentTable = parentTable;
    this.editingRix = editingRix;
    this.editingVCix = editingVCix;
    // Field length and case mode only come from TableEdit; any other table gets no length limit
    // and no conversion.
    if ( parentTable instanceof TableEdit )
    {
      TableEdit table = (TableEdit)parentTable;

      this.fieldLength = table.getFieldLength(editingVCix);

      this.caseConversionMode = this.getCaseConversionMode(
        table.getColumnName(editingVCix)
      );
    }
    else
    {
      this.fieldLength = -1;
      this.caseConversionMode = null;
    }
  }

  public Object cellValueFromString(String stringContent)
    throws IllegalArgumentException
  {
    if ( stringContent == null )
    {
      return null;
    }
    // Surrounding whitespace is dropped, and blank or empty input becomes null rather than an
    // empty string.
    stringContent = stringContent.trim();
    if ( stringContent.length() == 0 )
    {
      return null;
    }

    if ( caseConversionMode == AUTO_UPPERCASE )
    {
      stringContent = stringContent.toUpperCase();
    }
    else if ( caseConversionMode == AUTO_LOWERCASE )
    {
      stringContent = stringContent.toLowerCase();
    }

    // Length is checked after trimming and case conversion, so e.g. "  ab " with fieldLength 2 is
    // accepted as "ab".
    if ( fieldLength != -1 && stringContent.length() > fieldLength )
    {
      throw new IllegalArgumentException(
        "Field value \"" + stringContent + "\"\n"
        + "is too long, maximum is " + fieldLength
      );
    }

    return stringContent;
  }
  /**
   * @return the current content of the editor component converted to a cell value, or
   * null if it is empty or invalid
   */
  public Object getCellEditorValue()
  {
    try
    {
      return cellValueFromString(textComp.getText());
    }
    catch (IllegalArgumentException illEx)
    {
      // An over-long value yields null here; stopCellEditing rejects such values first, so this
      // path is only reached when callers skip it.
      return null;
    }
  }

  public void setValue(Object cellValue)
  {
    // null cells are shown as an empty editor, which cellValueFromString turns back into null.
    String textContent = (cellValue != null ) ? cellValue.toString() : "";
    textComp.setText(textContent);
  }

////////////////////////////////////////////////////////////////////////////////////
// TableCellEditor Interface

  /**
   * @return for a mouse event, true only if the click count is high enough; true for
   * any other event
   */
  public boolean isCellEditable(EventObject ev)
  {
    if ( ev instanceof MouseEvent )
    {
      MouseEvent mev = (MouseEvent) ev;
      return mev.getClickCount() >= clickCountToStart;
    }
    return true;
  }

  /**
   * @return always true
   */
  public boolean shouldSelectCell(EventObject ev)
  {
    return true;
  }

  /**
   * @return false only if the cell content is no longer valid
   */
  public boolean stopCellEditing()
  {
    try
    {
      // The converted value is discarded; only whether the conversion throws matters here.
      cellValueFromString(textComp.getText().trim());  //validity check
      fireEditingStopped();
      return true;
    }
    catch (IllegalArgumentException illEx)
    {
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
  }

  /**
   * Notifies the listeners that editing was canceled, and repaints the area covered by
   * a multiple line editor
   */
  public void cancelCellEditing()
  {
    System.out.println("cancelCellEditing()");

    // Parent and bounds are captured before firing, because the listeners typically remove the
    // editor component, after which getParent returns null.
    JComponent parent = (JComponent)textComp.getParent();

    Rectangle bounds = textComp.getBounds();
    fireEditingCanceled();

    // Only a multiple-line editor can have grown past the cell, so only then does the uncovered
    // area need repainting.
    if ( allowMultipleLineEditing && parent != null )
    {
      System.out.println("Repainting parent...");
      parent.repaint(bounds);
    }
  }

  /**
   * Adds a CellEditorListener to the listener list.
   * @param l the new listener to be added
   */
  public void addCellEditorListener(CellEditorListener l)
  {
    listenerList.add(CellEditorListener.class, l);
  }

  /**
   * Removes a CellEditorListener from the listener list.
   * @param l the listener to be removed
   */
  public void removeCellEditorListener(CellEditorListener l)
  {
    listenerList.remove(CellEditorListener.class, l);
  }

////////////////////////////////////////////////////////////////////////////////////
// Protected methods

  // Notify all listeners that have registered interest for
  // notification on this event type.  The event instance
  // is created lazily.

  protected void fireEditingStopped()
  {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      // EventListenerList stores class/listener pairs, hence the step of 2 and the i + 1 lookup;
      // one ChangeEvent is created lazily and reused for every notification.
      if (listeners[i] == CellEditorListener.class)
      {
        if (changeEvent == null)
          changeEvent = new ChangeEvent(this);
        ((CellEditorListener)listeners[i + 1]).editingStopped(changeEvent);
      }
    }
  }

  protected void fireEditingCanceled()
  {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if (listeners[i] == CellEditorListener.class)
      {
        if (changeEvent == null)
          changeEvent = new ChangeEvent(this);
        ((CellEditorListener)listeners[i + 1]).editingCanceled(changeEvent);
      }
    }
  }


///////////////////////////////////////////////////////////////////
// TableCellEditor interface

  /**
   * Sets an initial <code>value</code> for the editor and the editing context, and
   * returns the editor component.
   *
   * @param   table           the <code>JTable</code> that is asking the
   *                          editor to edit; can be <code>null</code>
   * @param   value           the value of the cell to be edited;
   *                          <code>null</code> is a valid value
   * @param   isSelected      true if the cell is to be rendered with
   *                          highlighting
   * @param   row             the row of the cell being edited
   * @param   column          the column of the cell being edited
   * @return  the component for editing
   */
  public Component getTableCellEditorComponent(
    JTable table, Object value, boolean isSelected, int row, int column
  )
  {
    setValue(value);
    // Context is set after the value so the field length and case mode correspond to this cell
    // before any key is typed.
    setConversionContext(table, row, column);
    if ( selectContentsInitially )
    {
      textComp.selectAll();
    }

    return textComp;
  }

}//end of TextCellEditor
