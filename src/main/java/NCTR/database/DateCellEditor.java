package NCTR.database;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor for date columns. In data rows, typed text must match one of the accepted formats
 * and becomes a Timestamp. In string mode, which covers QBE rows, the text stays a String. An
 * operator prefix is kept, and the date after it is rewritten in outputFormat.
 */
public class DateCellEditor implements TableCellEditor ,StringToCellValueConverter {

    private final boolean DEBUG = false;

    DateFormats dateFormats;
    protected SimpleDateFormat dateFormatter; // just one instance is OK
    protected DateText dateText;
    protected int clickCountToStart;
    protected boolean stringMode,stringModeSetFromOutside;
    protected String outputFormat = "yyyy/MM/dd";
    protected int jdbcColumnType;

    protected javax.swing.event.EventListenerList listenerList = new javax.swing.event.EventListenerList();
    protected javax.swing.event.ChangeEvent changeEvent = null;

    public DateCellEditor(DateFormats df) {
        this.dateFormats = df;
        // DateText is handed this same formatter, so both classes apply their own pattern before
        // every parse or format. No code may rely on the pattern another call left behind.
        dateFormatter = new SimpleDateFormat();
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over. Because of this, the loops below move on to the next format.
        dateFormatter.setLenient(false);
        dateText = new DateText(dateFormatter, dateFormats.getDateTimeFormat(), dateFormats.getDateOnlyFormat());
        // A double click is needed to start editing with the mouse.
        clickCountToStart = 2;
        stringMode = false;
        stringModeSetFromOutside = false;
    }

    /**
     * Represents <code>value</code> as either a formatted date or a
     * String, depending on the current string mode, and returns the
     * component that edits it.
     *
     * @param	table		the <code>JTable</code> that is asking the
     *				editor to edit; can be <code>null</code>
     * @param	value		the value of the cell to be edited;
     *				<code>null</code> is a valid value
     * @param	isSelected	true if the cell is to be rendered with
     *				highlighting
     * @param	row     	the row of the cell being edited
     * @param	column  	the column of the cell being edited
     * @return	the component for editing
     */
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {
        // Must run first, so that stringMode matches the row being edited before the value is
        // shown.
        setConversionContext(table,row,column);

        if (value != null) {
            // Values that are not dates, such as query text, are shown as they are.
            if (stringMode || !(value instanceof Date)) {
                dateText.setText(value.toString());
            } else {
                // The date-time format is one of the accepted formats, so text shown this way
                // parses back unchanged.
                dateFormatter.applyPattern(dateFormats.getDateTimeFormat());
                dateText.setText(dateFormatter.format((Date)value));
            }
        } else {
            dateText.setText("");
        }
        // Selecting everything lets the first keystroke replace the old value.
        dateText.selectAll();
        return dateText;

    } // getTableCellEditorComponent()
    
    /** Sets whether we're editing a date or a string **/
    public void setStringMode(boolean sm) {
        stringMode = sm;
        // Once this is set, setConversionContext no longer derives the mode from the row, and this
        // mode holds for every later cell.
        stringModeSetFromOutside = true;
    }

    /**
     * Sets the date pattern used when a date typed in string mode is
     * rewritten; hour, minute and second fields are appended when the
     * matching accepted format has them.
     */
    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * Rejects unparsable text with a beep and keeps the editor open. Listeners hear editingStopped
     * only when the text converts.
     */
    public boolean stopCellEditing() {
        try {
            cellValueFromString(dateText.getText().trim());
            fireEditingStopped();
            return true;
        } catch (IllegalArgumentException iae) { 
            Toolkit.getDefaultToolkit().beep();
            return false;
        } // catch illegalArgumentException
    }

    /**
     * Returns the value contained in the editor.
     * @return the value contained in the editor
     */
    public Object getCellEditorValue() {
        String cellText = dateText.getText().trim();
        try {
            return cellValueFromString(cellText);
        } catch (IllegalArgumentException iaex) {
            // Unparsable text yields null, the same as an empty cell.
            return null;
        }
    }

    public void setConversionContext(JTable table,int row,int column) {
        // TIMESTAMP stays the type unless a TableEdit reports the column's type for a data row.
        jdbcColumnType = Types.TIMESTAMP;
        if (!stringModeSetFromOutside) {
            if (table instanceof TableEdit) {
                TableEdit te = (TableEdit) table;
                if (te.isQbeRow(row)) {
                    // QBE rows hold query text, so the value is treated as a string
                    stringMode = true;
                } else {
                    stringMode = false;
                    jdbcColumnType = te.getJdbcColumnType(column);
                }
            } else {
                stringMode = false;
            }
        }
    }
    
    /**
     * Blank or null text gives null. In string mode the result is always a String and nothing is
     * thrown. Otherwise the result is a Timestamp from the first accepted format that parses, or
     * an IllegalArgumentException.
     */
    public Object cellValueFromString(String cellText) throws IllegalArgumentException {
        String useFormats [] = dateFormats.getAcceptedFormats();

        if (cellText != null && (cellText = cellText.trim()).length() > 0) {
            if (stringMode) {
                // Case-insensitive, so input like "is null" passes through untouched.
                if (cellText.regionMatches(true,0,"IS",0,2)) {
                    return cellText;
                } // It starts with an IS, ignore the rest

                String keyword = null;
                String datePart = null;
                int firstNonWhiteCharIx = 0;
                // Leading non-alphanumeric characters (e.g. operators) are kept as a prefix
                for (firstNonWhiteCharIx = 0; firstNonWhiteCharIx < cellText.length(); firstNonWhiteCharIx++) {
                    char c = cellText.charAt(firstNonWhiteCharIx);
                    if (Character.isLetterOrDigit(c)) { break; }
                }
                // Text with no letter or digit, such as a bare operator, is returned as typed.
                if (firstNonWhiteCharIx == cellText.length()) { return cellText; }

                // OK, if firstNonWhiteCharIx = 0, keyword will be null
                if (firstNonWhiteCharIx == 0) {
                    keyword = null;
                    datePart = cellText;
                } else {
                    // For "<= text" the keyword is "<= " including its space, so the rebuilt value
                    // keeps the gap.
                    keyword = cellText.substring(0,firstNonWhiteCharIx);
                    datePart = cellText.substring(firstNonWhiteCharIx).trim();
                }

                for (int f=0; f < useFormats.length; f++) {
                    try {
                        dateFormatter.applyPattern(useFormats[f]);
                        Date dateVal = dateFormatter.parse(datePart);
                        StringBuffer newFormat = new StringBuffer(outputFormat);
                        // Time fields are added only as far as the matched format has them: hours,
                        // then minutes, then seconds. With outputFormat "yyyy/MM/dd" and a matched
                        // "dd.MM.yyyy HH:mm", the new pattern is "yyyy/MM/dd H:mm".
                        if (useFormats[f].indexOf("H") > 0 || useFormats[f].indexOf("h") > 0) {
                            newFormat.append(" H");
                            if (useFormats[f].indexOf("mm") > 0) {
                                newFormat.append(":mm");
                                if (useFormats[f].indexOf("ss") > 0) {
                                    newFormat.append(":ss");
                                }
                            }
                        }
                        dateFormatter.applyPattern(newFormat.toString());
                        String dateText = dateFormatter.format(dateVal);
                        return ( keyword != null ? keyword + dateText : dateText );
                    } catch (ParseException pex) {
                        // OK, try next format
                    }
                }
                // No format matched, so the text goes into the query as typed.
                return cellText;
            } else {
                for (int i=0; i < useFormats.length; i++) {
                    try {
                        dateFormatter.applyPattern(useFormats[i]);
                        Date dateVal = dateFormatter.parse(cellText);
                        // The Timestamp keeps the parsed instant to the millisecond.
                        Timestamp timestamp = new Timestamp(dateVal.getTime());
                        return timestamp;
                    } catch (ParseException pex) {
                        // OK, try next format
                    }
                }
                // stopCellEditing catches this exception to beep and keep editing.
                throw new IllegalArgumentException("Undecipherable date format: " + cellText);
            }
        } else {
            return null;
        }

    }

    /**
     * Sets the number of clicks that are required to start editing.
     *
     * @param	count	an int specifying the number of clicks required
     *			to start editing
     * @see	#getClickCountToStart
     */
    public void setClickCountToStart(int count) {
        clickCountToStart = count;
    }

    /**
     * Returns the number of clicks required to start editing.
     *
     * @return	the number of clicks that will start editing this cell
     * @see     #setClickCountToStart
     */
    public int getClickCountToStart() {
        return clickCountToStart;
    }

    public boolean isCellEditable(EventObject evt) {
        if (evt instanceof MouseEvent) {
            // Mouse events need clickCountToStart clicks. Any other event, such as a key press,
            // starts editing at once.
            if ( ((MouseEvent)evt).getClickCount() >= clickCountToStart) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    } // isCellEditable

    /**
     * Sets an initial <code>value</code>.
     *
     * @param	value	the value to be set
     */
    public void setValue(Object value) {
        dateText.setText(value != null ? value.toString() : "");
    }

    /** Always selects the cell being edited. **/
    public boolean shouldSelectCell(EventObject anEvent) { return true; }

    protected void fireEditingCanceled() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // The listener list stores pairs of class key and listener, hence the step of 2 from
            // the end.
            if (listeners[i]==( cellEditorListenerClass == null ?
                                (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener"))
                                : cellEditorListenerClass )) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new javax.swing.event.ChangeEvent(this);
                ((javax.swing.event.CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
            }
        }
    } // fireEditingCanceled()

    /**
     * Tells the editor to cancel editing and not accept any partially
     * edited value.
     */
    public void cancelCellEditing() { fireEditingCanceled();  }

    /**
     * Adds a listener to the list that's notified when the editor
     * stops, or cancels editing.
     *
     * @param	l		the CellEditorListener
     */
    public void addCellEditorListener(CellEditorListener l) {
        // The key must be the same Class object that the fire methods compare against with ==.
        listenerList.add( cellEditorListenerClass == null ?
                          (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener"))
                          : cellEditorListenerClass
                          , l);
    } // addCellEditorListener()

    /**
     * Removes a listener from the list that's notified
     *
     * @param	l		the CellEditorListener
     */
    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove( cellEditorListenerClass == null ?
                             (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener"))
                             : cellEditorListenerClass
                             , l);
    } // removeCellEditorListener()

    protected void fireEditingStopped() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==( cellEditorListenerClass == null ?
                                (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener"))
                                : cellEditorListenerClass )) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new javax.swing.event.ChangeEvent(this);
                ((javax.swing.event.CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
            }
        }
    } // fireEditingStopped()

    // Lazily resolved listener class used as the key in listenerList
    static Class cellEditorListenerClass;
    /**
     * The checked exception is turned into an Error, so callers in field initialisers and
     * expressions need no try block.
     */
    static Class classForName(String dynamicClassName) {
        try { 
            return Class.forName(dynamicClassName);
        } catch (java.lang.ClassNotFoundException cnfexc) {
            throw new NoClassDefFoundError(cnfexc.getMessage());
        }
    }

} // class DateCellEditor
