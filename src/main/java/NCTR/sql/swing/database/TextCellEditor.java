package NCTR.sql.swing.database;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * A class that implements the interfaces TableCellEditor and
 * StringToCellValueConverter for getting text input from the user.
 * <p>
 * This class can be installed into JTables directly, or it can be extended to create a more specific editor.
 */
public class TextCellEditor
implements TableCellEditor, StringToCellValueConverter, KeyListener, AncestorListener
{

	/**
	 * constant value used for the field <code>caseConversionMode</code>...
	 * <br>if this value is used, then no automatic case conversion will occur.
	 */
  	public static Integer NO_CASE_CONVERSION;
  	
 	/**
	 * constant value used for the field <code>caseConversionMode</code>...
	 * <br>this value will cause all characters entered into the editor to be automatically converted to uppercase.
	 * @see TextCellEditor#setCaseConversionMode
	 */
  	public static final Integer AUTO_UPPERCASE   = new Integer(1);
  	
	/**
	 * Constant value used for the field <code>caseConversionMode</code>...
	 * <br>this value will cause all characters entered into the editor to be automatically converted to lowercase.
	 * @see TextCellEditor#setCaseConversionMode
	 */
  	public static final Integer AUTO_LOWERCASE   = new Integer(2);


	/**
	 * The character specifying the "backspace key" used in many text editor components.
	 * This character is always accepted, even when the field has reached its maximum length.
	 * @see TextCellEditor#keyTyped
	 */
	static protected final char BACKSPACE_KEY_CHAR = '\b';


	/**
	 * The registered cell editor listeners.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	
	/**
	 * The event passed to the listeners, created when it is first needed.
	 */
	protected ChangeEvent changeEvent = null;

	/**
	 * The field which all the editors work on.
	 */
	protected JTextField textField;

	/**
	 * The number of clicks needed to start editing, two by default.
	 */
    protected int clickCountToStart;
	
	/**
	 * The maximum length of a value, or -1 if the length is not limited.
	 */
	protected int fieldLength;
	
	/**
	 * The table using this editor...
	 */
	protected JTable parentTable;
	
	/**
	 * The row being edited...
	 */
	protected int editingRix;
	
	/**
	 * The column being edited...
	 */
	protected int editingVCix;
	
	/**
	 * The case conversion rules per-column...
	 * keys: column names, upper-cased
	 * values: one of AUTO_UPPERCASE, AUTO_LOWERCASE, NO_CASE_CONVERSION
	 */
	protected HashMap caseModeByColumn;
	
	/**
	 * case conversion mode for the current column...
	 * one of AUTO_UPPERCASE, AUTO_LOWERCASE, NO_CASE_CONVERSION
	 */
	protected Integer caseConversionMode;


	/**
	 * Sets the case used for the input of a paticular column.
	 * <br>To get rid of any per-column settings, use null for caseMode.
	 * @param colName        the name of the column to set the case mode on.
	 * @param caseMode       the case mode for the column,
	 *                       should be either AUTO_UPPERCASE, AUTO_LOWERCASE, or null.
	 * @see #getCaseConversionMode
	 * @see #setConversionContext
	 */
	public void setCaseConversionMode(String colName, Integer caseMode)
	{
		// The modes are compared by reference, so only the AUTO_UPPERCASE and AUTO_LOWERCASE
		// constants pass; an equal Integer made elsewhere is rejected.
		if ((caseMode != AUTO_UPPERCASE) && (caseMode != AUTO_LOWERCASE) && (caseMode != null))
		   throw new IllegalArgumentException("Bade case mode: "+caseMode);
		if (caseModeByColumn == null)
		   caseModeByColumn = new HashMap();
		   
		// Names are stored upper-cased so that lookups ignore case; a null caseMode is stored as a
		// mapping, and getCaseConversionMode then returns null for that column.
		caseModeByColumn.put(colName.toUpperCase(), caseMode);
	}

	/**
	 * @return               the case mode for the column named <code>colName</code>,
	 *                       or null if no case mode for the column was specified.
	 * @see #setCaseConversionMode
	 * @see #setConversionContext
	 */
	public Integer getCaseConversionMode(String colName)
	{
		if (caseModeByColumn == null)
		   return null;
		return (Integer)caseModeByColumn.get(colName.toUpperCase());
	}
	
	/**
	 * This listener makes sure that the TAB key doesn't get eaten by the textfield.
	 */
    public void keyPressed(KeyEvent e) {
      // TAB stops editing and moves to the next cell instead of being typed into the current cell.
      if (e.getKeyCode() == KeyEvent.VK_TAB)
      {
		// Focus moves only when the value is accepted; on a rejected value the dialog has been
		// shown and the caret stays in this cell.
		if (stopCellEditing())
		{ // stopCellEditing() has already validated the editor's value.
          // TAB in the last column ends the edit but leaves the selection where it is, because
          // there is no column to its right.
          if ((parentTable != null) && (editingVCix != parentTable.getColumnCount()-1))
             parentTable.changeSelection(editingRix,editingVCix+1,false,false);
		}
        // The event is consumed in both outcomes, so the table never receives this TAB for its own
        // traversal.
        e.consume();
      }
    }

	/**
	 * Character translations and long string protection happens here...
	 */
    public void keyTyped(KeyEvent e)
    {
      //consume TAB's here to avoid default-focus-traversal of that little thing...
      if (e.getKeyChar() == '\t')
      {
        e.consume();
      }
      else
      // Make sure the system beeps rather than displaying too many characters.
      if ((fieldLength != -1)&&
          (textField.getText().length() >= fieldLength)&&
          (e.getKeyChar()!=BACKSPACE_KEY_CHAR))
      {
        Toolkit.getDefaultToolkit().beep();
        e.consume();
      }
      else
      // Handle the case where the case of typed characters must be adjusted.
      {
        // Case mode is compared by reference; a null mode, as set for columns outside a TableEdit,
        // skips both branches and leaves the character as typed.
        if (caseConversionMode == AUTO_UPPERCASE)
		{ if (Character.isLowerCase(e.getKeyChar()))
		  {
			// Changing the key char before the field handles the event makes the converted
			// character the one inserted.
			e.setKeyChar(Character.toUpperCase(e.getKeyChar()));
		  }
		}
        else if (caseConversionMode == AUTO_LOWERCASE)
        if (Character.isUpperCase(e.getKeyChar()))
		{
		  e.setKeyChar(Character.toLowerCase(e.getKeyChar()));
		}
      }
    }

	/**
	 * This is the listener which makes sure that the TAB key doesn't get eaten by the table for focus traversal stuff...
	 */
    public void keyReleased(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_TAB)
         e.consume();
    }

	/**
	 * This listener focuses the cell's text field whenever it is added to a component hierarchy.
	 */
    public void ancestorAdded(AncestorEvent e) { textField.requestFocus(); }
    public void ancestorMoved(AncestorEvent e)   {}
    public void ancestorRemoved(AncestorEvent e) {}
    

	/**
	 * This method tells the editor how many clicks are necessary to start editing the table...
	 */
	public void setClickCountToStart(int cnt) { clickCountToStart = cnt; }

	/**
	 * @return the number of clicks used to start editing
	 */
    public int getClickCountToStart() { return clickCountToStart; }

	/**
	 * Tells the editor several things about how the value it is converting should be parsed into a properly typed Object.
	 * This method is called automatically by getTableCellEditorComponent.
	 * @param editedTable the table which this editor is installed in
	 * @param editingRix the row for the edit to be installed into the table
	 * @param editingVCix the column for the edit to be installed into the table
	 */
	public void setConversionContext(JTable editedTable, int editingRix, int editingVCix)
	{
      this.parentTable  = editedTable;
      this.editingRix   = editingRix;
      this.editingVCix  = editingVCix;

	  // Length limits and case modes come only from a TableEdit; any other table gets unlimited
	  // length and no conversion.
	  if (editedTable instanceof NCTR.sql.swing.database.TableEdit)
	  { NCTR.sql.swing.database.TableEdit sqlTable = (NCTR.sql.swing.database.TableEdit)editedTable;

		fieldLength = sqlTable.getFieldLength(editingVCix);
		// The column name is used as the key, so the per-column map must be filled before editing
		// begins.
		caseConversionMode = getCaseConversionMode(sqlTable.getColumnName(editingVCix));
	  }
	  else
	  {
	    fieldLength = -1;
	    caseConversionMode = null;
	  }
	}
	
	/**
	 * Trims the received String, and either returns the values or throws an <code>IllegalArgumentException</code>
	 */
	public Object cellValueFromString(String val) throws IllegalArgumentException
	{
      if (val == null)
         return null;

      // Trimming happens before the length check, so surrounding blanks do not count toward
      // fieldLength.
      val = val.trim();
      
      // A blank or all-whitespace entry becomes null, not an empty string.
      if (val.length() == 0)
         return null;
      
      if ((fieldLength != -1) && (val.length() > fieldLength))
         throw new IllegalArgumentException("Field value \""+val+"\"\nis too long, maximum is "+fieldLength);
      
      return val;
	}

	/**
	 * Returns the contents of the text field, or null if they are not a valid value.
	 * @see #getTableCellEditorComponent
	 */
	public Object getCellEditorValue() 
	{
	  // An invalid value is returned as null here; stopCellEditing is where the user is told about
	  // it.
	  try { return cellValueFromString(textField.getText()); }
	  catch (IllegalArgumentException iae) { return null; }
	}

	/**
	 * Displays the String form of the passed Object in the text field
	 */
	public void setValue(Object value)
	{
      String text = (value != null) ? value.toString() : "";
	  textField.setText(text);
	}

	/**
	 * Uses the clickCountToStart.
	 * This isn't unusual behavior for an editor...
	 * @see TableCellEditor
	 */
	public boolean isCellEditable(EventObject anEvent)
	{
	  // Keyboard and programmatic starts are always allowed; only mouse starts need
	  // clickCountToStart clicks.
	  if (anEvent instanceof MouseEvent)
		return (((MouseEvent)anEvent).getClickCount() >= clickCountToStart);
      else
        return true;
	}

	/**
	 * This method says that it's always OK for the cell to be selected...
	 */
	public boolean shouldSelectCell(EventObject anEvent) { return true; }

	/**
	 * This method checks to make sure that the value entered into the editor is acceptable.
	 * <br>If it is acceptable, then the listeners are notified and true is returned.
	 * <br>If the value is not acceptable, an error dialog is shown and false is returned, so editing goes on.
	 */
	public boolean stopCellEditing() 
	{
      try
	    { cellValueFromString(textField.getText().trim());
        }
	  catch (IllegalArgumentException iae)
		{
		  JOptionPane.showMessageDialog(
		    null,
		    iae.getMessage(),
		    "Invalid Value",
		    JOptionPane.ERROR_MESSAGE);
			  
		  return false;
		}

      // Listeners are notified only after validation, so the table reads a value that
      // cellValueFromString accepted.
      fireEditingStopped();
      return true;
	}

	/**
	 * Notifies the listeners that editing was canceled.
	 */
	public void cancelCellEditing() {
      fireEditingCanceled();
    }

	/**
	 * Adds a listener to this editor...
	 */
  	public void addCellEditorListener(CellEditorListener l) {
  	    // The class key is resolved once and cached in a static field; the fire methods compare
  	    // keys by identity against this same object.
  	    listenerList.add(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")), l);
  	  }

	/**
	 * Removes a listener from this editor...
	 */
	public void removeCellEditorListener(CellEditorListener l) {
  	    listenerList.remove(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")), l);
  	  }
	
    protected void fireEditingStopped() {
      // Guaranteed to return a non-null array
	  Object[] listeners = listenerList.getListenerList();
	  // Process the listeners last to first, notifying
	  // those that are interested in this event
	  for (int i = listeners.length-2; i>=0; i-=2)
	    if (listeners[i]==(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener"))))
		{
		  // One ChangeEvent is created lazily and reused for every notification, since its only
		  // content is this source.
		  if (changeEvent == null) changeEvent = new ChangeEvent(this);
          ((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
        }
	}
	
	protected void fireEditingCanceled() {
      // Guaranteed to return a non-null array
	  Object[] listeners = listenerList.getListenerList();
	  // Process the listeners last to first, notifying
	  // those that are interested in this event
	  for (int i = listeners.length-2; i>=0; i-=2)
	    if (listeners[i]==(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener"))))
		{
		  if (changeEvent == null) changeEvent = new ChangeEvent(this);
          ((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
		}
	}


   /**
    * Implementation of the TableCellEditor Interface...
    * Sets the editor's value and conversion context for the cell, then returns the text field.
	* @see TextCellEditor#setConversionContext
	* @see TextCellEditor#setValue
    */
   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
   {
	 if (value == null)
        setValue("");
     else
       { setValue(value);
       }

   	 // The value is set before the context; setValue does no conversion, so the order does not
   	 // change what is shown.
   	 setConversionContext(table,row,column);

	 return textField;
   }
   
   
   
   //////////////////////    
   // Lazily resolved CellEditorListener class, used as the listener list key.
   ////////////////////// 
   private static Class cellEditorListenerClass;
   static Class loadClass (String class_name)
   {
  	  try {
    	  return Class.forName(class_name);
  	  }
  	  catch (ClassNotFoundException e) {
    	  // A missing class is turned into an Error, so callers need not declare
    	  // ClassNotFoundException.
    	  throw new NoClassDefFoundError (e.getMessage());
  	  }
   }
   public TextCellEditor()
   {
   
     ///////////////////////////////////
     // Create the text field with a couple of event listeners...
     ///////////////////////////////////
   
     textField = new JTextField()
     {
       // Reporting that it manages focus keeps TAB inside the field, so keyPressed sees it instead
       // of focus traversal taking it.
       public boolean isManagingFocus() { return true; }
     };
     clickCountToStart = 2;
   
     // This editor listens to its own field; the key handlers work on textField directly.
     textField.addKeyListener(this);
     textField.addAncestorListener(this);
   }
}
