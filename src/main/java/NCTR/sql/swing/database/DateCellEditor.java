/*
 * Edits date, time and timestamp cells in a JTable through a DateText field, converting typed text
 * with a list of accepted SimpleDateFormat patterns. setConversionContext runs each time editing
 * starts and chooses the mode. In string mode, used for query-by-example rows of a TableEdit, text
 * is normalized but kept as a String. In typed mode it becomes a java.sql Timestamp, Date or Time
 * to match the column's JDBC type. stopCellEditing and getCellEditorValue both go through
 * cellValueFromString, and listeners hear of stops and cancels through an EventListenerList.
 */
package NCTR.sql.swing.database;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * The DateCellEditor class is an implementation of the TableCellEditor
 * interface for use by tables. The
 * editor component is used to select a Date and Optionally also a time, and displays
 * it in a specified format.
 *
 * @see javax.swing.table.TableCellEditor
 */
public class DateCellEditor
    implements TableCellEditor, AncestorListener, StringToCellValueConverter, KeyListener {

    private final boolean DEBUG = false;
    
    protected JTable parentTable;
    /**
     * Row and view column of the cell being edited; keyPressed uses them to move one column right
     * after Tab.
     */
    protected int editingRix, editingVCix; // vector col index relative to parentTable
    protected DateText dateText;
    protected SimpleDateFormat dateFormatter;
    protected String[] formatPatterns;
    protected String dateTimePattern;
    protected int clickCountToStart;
    /**
     * stringModeSetFromOutside becomes true on the first setStringMode call. From then on,
     * setConversionContext no longer chooses the mode itself.
     */
    protected boolean stringMode, stringModeSetFromOutside;

    protected String outputFormat = "yyyy/MM/dd"; // default -- takes effect only in stringMode

    protected int jdbcColumnType;

    protected EventListenerList
	    listenerList = new EventListenerList();

    /**
     * Created on the first fired event and reused for all later ones, since its only content is
     * this editor as source.
     */
    protected ChangeEvent changeEvent = null;

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int rix, int column) {
	setConversionContext(table, rix, column);
        if (value != null) {
	    // In typed mode a Date value is shown with the default date-time pattern; anything else,
	    // including a Date in string mode, is shown through toString.
	    if(!stringMode && (value instanceof java.util.Date)) {
		dateFormatter.applyPattern(dateTimePattern);
                dateText.setText(dateFormatter.format((java.util.Date) value));
	    }
	    else {
                dateText.setText(value.toString());
	    }
        }
        else {
            dateText.setText("");
        }
        return dateText;
    }

    public void setStringMode(boolean isStringMode) {
	stringMode = isStringMode;
	stringModeSetFromOutside = true;
    }

    public void setOutputFormat(String format) {
	outputFormat = format;
    }

    public boolean stopCellEditing() {
	// Text that cannot be parsed shows an error dialog and returns false, which keeps the editor
	// open; listeners are notified only after a successful parse.
	try {
            cellValueFromString( dateText.getText( ).trim( ) );
	}
	catch(IllegalArgumentException ex) {
	    JOptionPane.showMessageDialog(null, ex.getMessage(), "Invalid Value", JOptionPane.ERROR_MESSAGE);
	    return false;
	}
	fireEditingStopped();
	return true;
    }

    public Object getCellEditorValue() {
	// Unparseable text yields null here instead of the exception that stopCellEditing reports.
	String editText = dateText.getText().trim();
	try {
	    return cellValueFromString(editText);
	}
	catch(IllegalArgumentException ex) {
	    return null;
	}
    }

    public void setConversionContext(JTable parent, int rix, int vcix) {
	parentTable = parent;
	editingRix = rix;
	editingVCix = vcix;
	// Reset to TIMESTAMP on every call so a type from the previous cell does not carry over; it is
	// replaced only for non-QBE rows of a TableEdit when the mode is not set from outside.
	jdbcColumnType = java.sql.Types.TIMESTAMP;
	if(!stringModeSetFromOutside) {
	    if(parent instanceof TableEdit) {
		TableEdit tedit = (TableEdit) parent;
		if(tedit.isQbeRow(rix)) {
		    stringMode = true;
		}
		else {
		    stringMode = false;
		    jdbcColumnType = tedit.getJdbcColumnType(vcix);
		}
	    }
	    else {
		stringMode = false;
	    }
	}
    }

    public Object cellValueFromString(String dateStr) throws IllegalArgumentException {
	Date date;
	int i;
	// Null, empty or blank input returns null in both modes.
	if(dateStr == null || (dateStr = dateStr.trim()).length() <= 0)
	    return null;
	if(stringMode) {
	    // Text starting with IS in any letter case, as in a null test, is passed through
	    // unchanged.
	    if(dateStr.regionMatches(true, 0, "IS", 0, 2))
		return dateStr;
	    String prefix = null;
	    String datePart = dateStr;
	    // First, trim off any junk before the real start of the date string.
	    for(i=0; i < dateStr.length() && !Character.isLetterOrDigit(dateStr.charAt(i)); i++);
	    if(i == dateStr.length())
		return dateStr; // a garbage entry
	    else if(i == 0)
		;
	    else {
		prefix = dateStr.substring(0, i);
		datePart = dateStr.substring(i).trim();
	    }
	    // Patterns are tried in order and the first that parses wins. With a pattern such as
	    // MM/dd/yyyy and the default output format, input >=01/05/2020 becomes >=2020/01/05. If no
	    // pattern matches, the original text is returned rather than an error.
	    for(i=0; i < formatPatterns.length; i++) {
		try {
		    dateFormatter.applyPattern(formatPatterns[i]);
		    date = dateFormatter.parse(datePart);
		    StringBuffer sbuff = new StringBuffer(outputFormat);
		    // A time part is added only if the matched pattern has an hour letter after its first
		    // character: " H", then ":mm" if it has minutes, and ":ss" if it also has seconds, so
		    // a parsed 09:30 is written as 9:30.
		    if(formatPatterns[i].indexOf("H") > 0 || formatPatterns[i].indexOf("h") > 0) {
			sbuff.append(" H");
			if(formatPatterns[i].indexOf("mm") > 0) {
			    sbuff.append(":mm");
			    if(formatPatterns[i].indexOf("ss") > 0)
				sbuff.append(":ss");
			}
		    }
		    dateFormatter.applyPattern(sbuff.toString());
		    String str = dateFormatter.format(date);
		    return (prefix != null ? new StringBuffer().append(prefix).append(str).toString() : str);
		}
		catch(java.text.ParseException ex) {
		    ;
		}
	    }
	    return dateStr;
	}
	else { // the natural thing to do is to return the value which best represents the current input
	    for(i=0; i < formatPatterns.length; i++) {
		try {
		    dateFormatter.applyPattern(formatPatterns[i]);
		    date = dateFormatter.parse(dateStr);
		    // The result type follows the column's JDBC type. For any other type the loop stops at
		    // the first successful parse, and control reaches the exception below.
		    if(jdbcColumnType == java.sql.Types.TIMESTAMP)
			return new java.sql.Timestamp(date.getTime());
		    else if(jdbcColumnType == java.sql.Types.DATE)
			return new java.sql.Date(date.getTime());
		    else if(jdbcColumnType == java.sql.Types.TIME)
			return new java.sql.Time(date.getTime());
		    else
			break;
		}
		catch(java.text.ParseException ex) {
		    ;
		}
	    }
	}
	throw new IllegalArgumentException("Undecipherable date format: " + dateStr);
    }

    public void keyPressed(KeyEvent e ) {
	// Tab commits the edit. If the commit succeeds and the cell is not in the last column, the
	// cell to its right in the same row is selected.
	if( e.getKeyCode( ) == e.VK_TAB ) {
	    if( stopCellEditing( ) )
 		if(parentTable != null) {
 		    if(editingVCix != parentTable.getColumnCount() - 1)
 			parentTable.changeSelection(editingRix, editingVCix + 1, false, false);
 		}
	    // Tab is consumed on press, type and release, so no other listener acts on the same key.
	    e.consume( );
	}
    }

    public void keyTyped( KeyEvent e ) {
	if( e.getKeyChar( ) == '\t' )
	    e.consume( );
    }

    public void keyReleased( KeyEvent e ) {
	if( e.getKeyCode( ) == e.VK_TAB )
	    e.consume( );
    }



    /**
     * Gives the text field focus as soon as it is placed in the table.
     */
    public void ancestorAdded(AncestorEvent event)
    { dateText.requestFocus(); }
    public void ancestorMoved(AncestorEvent event)
    { }
    public void ancestorRemoved(AncestorEvent event)
    { }

    public void setClickCountToStart(int c)
    { clickCountToStart = c; }

    public int getClickCountToStart()
    { return clickCountToStart; }

    public boolean isCellEditable(EventObject event)
    {
	// Mouse clicks start editing only after clickCountToStart clicks; keyboard and other events
	// start it at once.
	if(event instanceof MouseEvent )
	    return ((MouseEvent) event).getClickCount( ) >= clickCountToStart;
	return true;
    }

    public void setValue(Object value)
    { dateText.setText(value != null ? value.toString() : ""); }

    public boolean shouldSelectCell(EventObject event)
    { return true; } // the same sensible thing done in DefaultCellEditor

    public void cancelCellEditing()
    { fireEditingCanceled(); }

    public void addCellEditorListener(CellEditorListener p1)
    { listenerList.add(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")), p1); }
    
    public void removeCellEditorListener(CellEditorListener p1)
    { listenerList.remove(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")), p1); }

    protected void fireEditingStopped() {
        Object[] listeners = listenerList.getListenerList();
	// EventListenerList stores class and listener in alternating slots, so the loop steps by two
	// from the end and notifies the most recently added listener first.
	for (int i = listeners.length-2; i>=0; i-=2) {
	    if (listeners[i]==(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")))) {
		if (changeEvent == null)
		    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
            }          
	}
    }
        
    protected void fireEditingCanceled() {
        Object[] listeners = listenerList.getListenerList();
	for (int i = listeners.length-2; i>=0; i-=2) {
	    if (listeners[i]==(cellEditorListenerClass != null ? cellEditorListenerClass : (cellEditorListenerClass = loadClass("javax.swing.event.CellEditorListener")))) {
		if (changeEvent == null)
		    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
            }          
	}
    }

    /**
     * Loaded on first use by loadClass and cached after that; a ClassNotFoundException is rethrown
     * as NoClassDefFoundError.
     */
    static Class cellEditorListenerClass;

    static java.lang.Class loadClass(java.lang.String p0)
    { try { return Class.forName(p0); } catch(java.lang.ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); } }
    
    /** Constructs a Date Cell Editor.
     *  @param formatPatterns the date format patterns accepted by this editor
     *  @param defaultDateIx index of the default date pattern in formatPatterns
     *  @param defaultDateTimeIx index of the default date-time pattern in formatPatterns
     */
    public DateCellEditor(String[] formatPatterns, int defaultDateIx, int defaultDateTimeIx) {
	dateFormatter = new SimpleDateFormat();
	// Strict parsing makes out-of-range fields such as month 13 fail instead of rolling over, so
	// the next pattern in the list gets its chance.
	dateFormatter.setLenient(false);
	this.formatPatterns = formatPatterns;
	// Both default indices must lie within formatPatterns, or construction fails with
	// IllegalArgumentException.
	if((defaultDateIx < 0 || defaultDateIx >= formatPatterns.length) ||
			    (defaultDateTimeIx < 0 || defaultDateTimeIx >= formatPatterns.length))
	    throw new IllegalArgumentException("DateCellEditor constructor: pattern index passed is invalid for passed format pattern array");
	dateTimePattern = formatPatterns[defaultDateTimeIx];
        dateText = new DateText(dateFormatter, dateTimePattern, this.formatPatterns[defaultDateIx]);
	dateText.addAncestorListener(this);
	dateText.addKeyListener(this);
        // Two clicks are needed to start editing unless setClickCountToStart changes it.
        clickCountToStart = 2;
	stringMode =  false;
	stringModeSetFromOutside = false;
    }

}
