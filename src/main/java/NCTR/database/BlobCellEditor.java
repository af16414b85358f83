package NCTR.database;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * Editor for BLOBs or other long binary data. It edits BlobCellValue cell values.
 */
public class BlobCellEditor implements TableCellEditor, StringToCellValueConverter, ActionListener {
    
    private final boolean DEBUG = false;
    
    /**
     * The cell value this editor is editing.
     */
    protected BlobCellValue origCellValue;
    
    /**
     * File that will be read from to replace our cell value.
     */
    protected File importFile;
    
    /**
     * If true, the cell's data will be deleted on editStop.
     */
    protected boolean clearData;
    
    /**
     * Pop-up menu with load file, save to file, and clear choices.
     */
    protected JPopupMenu popupMenu;
    
    /**
     * The table containing the edited cell.
     */
    protected JTable parentTable;
    
    /**
     * Panel used as the editor component; it contains the data action button.
     */
    protected JPanel dndPanel;
    
    /**
     * Button to display contents of the data or a message telling how much data.
     * Clicking on this button pops up an action menu.
     */
    protected JButton dataActionButton;
    
    /**
     * Number of clicks needed to start editing. Default 2.
     */
    protected int clickCountToStart;
    
    /**
     * Remember the directory last passed to a JFileChooser so that future file
     * browsing will start in that directory.
     */
    protected String fileBrowsingDir;
    
    /** Identifiers for choices in popup menu. */
    protected static final String BROWSE_FOR_LOADING_CMD = "browse_load";
    protected static final String BROWSE_SAVE_FILE_CMD = "browse_save";
    protected static final String CLEAR_DATA_CMD = "clear_data";
    protected static final String CANCEL_EDITING_CMD = "cancel";
    
    /** Sent if the button is pushed (intercepted by button and replaced
     * with popup menu. */
    protected static final String TOGGLE_ACTION_MENU_CMD = "toggle_menu";

    /*----------------------------------------------------
    / TableCellEditor listener list and change event.
    /---------------------------------------------------*/
    protected EventListenerList listenerList = new EventListenerList();
    protected ChangeEvent changeEvent = null;
    
    
    
    
    /*=========================================================
    / BlobCellEditor() Constructor
    /========================================================*/
    /**
     * Constructor.
     */
    public BlobCellEditor() {
        dndPanel = new JPanel(new BorderLayout());
        dataActionButton = new JButton();
        dndPanel.add(dataActionButton, BorderLayout.CENTER);
        dataActionButton.addActionListener(this);
        dataActionButton.setActionCommand(TOGGLE_ACTION_MENU_CMD);
        clickCountToStart = 2;
    }

    /*---------------------------------------------------------------
    / Methods required by TableCellEditor interface
    /--------------------------------------------------------------*/
    /*=========================================================
    / getTableCellEditorComponent()
    /========================================================*/
    /**
     * Get the component to use as a cell editor. This implementation returns
     * the dndPanel, which contains the data action button.
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
                                                boolean isSelected, int row, int column) {
        // The conversion context is set for each edit even though setConversionContext currently
        // keeps no state.
        this.setConversionContext(table, row, column);
        // A non-null value must be a BlobCellValue or this cast throws ClassCastException; null is
        // allowed and shows an empty label.
        this.origCellValue = (BlobCellValue)value;
        // Import and clear state are reset for each new cell, because one editor instance is
        // reused across cells and rows.
        this.importFile = null;
        this.clearData = false;
        parentTable = table;
        updateContentDescription();
        return dndPanel;
    } // end getTableCellEditorComponent

    /*=========================================================
    / stopCellEditing()
    /========================================================*/
    /**
     * Stop the current edit.
     * If user hit cancel, we cancelCellEditing rather than calling this method.
     * @return False if editing is not done and can't stop, which happens
     * when the chosen import file is not an existing file.
     */
    public boolean stopCellEditing() {
        // A chosen import file that no longer exists as a regular file keeps the editor open, so
        // the table never receives a value it could not read. Clearing wins over a stale import
        // file.
        if (!this.clearData && this.importFile != null && !this.importFile.isFile()) {
            return false;
        }
        fireEditingStopped();
        return true;
    }
    
    /*=========================================================
    / getCellEditorValue()
    /========================================================*/
    /**
     * Get the value held by the editor, given
     * current status of the cell editor.
     */
    public Object getCellEditorValue() {
        // The precedence here matches updateContentDescription: clearing beats a chosen file, and
        // a chosen file beats the original value, so the button label always shows what will be
        // committed.
        if (this.clearData) {
            return null;
        } else if (importFile != null) {
            // A new value wrapping the file is returned; the original blob is not touched here,
            // and whatever commits the edit must read the file.
            return new BlobCellValue(importFile);
        } else {
            return origCellValue;      //return value unchanged
        }
    } // end getCellEditorValue

    /*---------------------------------------------------------------
    / Methods required by StringToCellValueConverter
    /--------------------------------------------------------------*/
    /*=========================================================
    / setConversionContext()
    /========================================================*/
    /**
     * Set the context in which subsequent conversion operations will
     * take place.
     */
    public void setConversionContext(JTable table, int row, int column) {
    } // end setConversionContext

    /*=========================================================
    / cellValueFromString()
    /========================================================*/
    /**
     * Get the BlobCellValue corresponding to the given String.
     * Assumes that the string is the file path.
     */
    public Object cellValueFromString(String stringValue)
                                    throws IllegalArgumentException {
        // Return null if stringValue is empty or null otherwise...
        if (stringValue == null || stringValue.trim().length() == 0) {
            // A null, empty or blank string maps to a null cell value, meaning no data, rather
            // than an error.
            return null;
        }
        File inputFile = new File(stringValue);
        // Directories and missing paths are rejected, so a BlobCellValue built here always wraps
        // an existing regular file at the time of the check.
        if (!inputFile.isFile()) {
            throw new IllegalArgumentException("Invalid file path: " + stringValue);
        }
        return new BlobCellValue(inputFile);
    } // end cellValueFromString

    /*---------------------------------------------------------------
    / Other methods : dealing with popup menu for choice of actions
    / on the contents of a cell.
    /--------------------------------------------------------------*/
    /*=========================================================
    / browseForImportFile()
    /=========================================================*/
    /**
     * Popup a filechooser allowing the user to find a file from which
     * to read the data for the cell
     */
    protected void browseForImportFile() {
        String dialogTitle = "Set Cell Data To File Contents";
        JFileChooser chooser = new JFileChooser(this.fileBrowsingDir);

        chooser.setDialogTitle(dialogTitle);
        
        int choice = chooser.showOpenDialog(dndPanel);
        if (choice == JFileChooser.APPROVE_OPTION) {
            File chosenFile = chooser.getSelectedFile();
            // The directory of the chosen file is remembered so the next chooser, for loading or
            // saving, opens there.
            fileBrowsingDir = chosenFile.getParent();
            this.importFile = chosenFile;
            // Choosing a file undoes an earlier "Empty the data" choice, so only the most recent
            // action takes effect.
            this.clearData = false;
        }
        // The label is refreshed even when the dialog was cancelled; this is harmless because the
        // state is unchanged in that case.
        updateContentDescription();
    } // end browseForImportFile
    
    /*=========================================================
    / clearData()
    /=========================================================*/
    /**
     * Clear the data.
     */
    protected void clearData() {
        this.importFile = null;
        // importFile is dropped so that a later stop returns null rather than the file, whichever
        // was chosen first.
        this.clearData = true;
        updateContentDescription();
    } // end clearData
    
    /*=========================================================
    / browseSaveToFile()
    /=========================================================*/
    /**
     * Browse for save file name and then save contents to the file.
     */
    protected void browseSaveToFile() {
        String dialogTitle = "Export to File";
        if (fileBrowsingDir == null) {
            // With no remembered directory, the chooser starts at the file-system root; for
            // example, "/" on Unix.
            fileBrowsingDir = System.getProperty("file.separator");
        }
        JFileChooser chooser = new JFileChooser(this.fileBrowsingDir);
        chooser.setDialogTitle(dialogTitle);
        int choice = chooser.showSaveDialog(dndPanel);
        if (choice == JFileChooser.APPROVE_OPTION) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                File chosenFile = chooser.getSelectedFile();
                fileBrowsingDir = chosenFile.getParent();
                
                // The menu item that leads here is only added when origCellValue is non-null. If
                // the value wraps a file instead of a blob, the stream is null, and the read below
                // throws; that exception is reported in the error dialog.
                inputStream = origCellValue.getBlobValueAsStream();
                outputStream = new FileOutputStream(chosenFile);
                // The buffer size only affects how many reads are needed, not the bytes written.
                byte buffer[] = new byte[4094];
                int len;
                // read returns -1 only at end of stream; a read of 0 bytes writes nothing and the
                // loop continues.
                while ((len = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, len);
                }
            } catch (Exception ex) {
                // Any failure, whether SQL, I/O or a null stream, is shown to the user rather than
                // propagated, and editing stays active.
                JOptionPane.showMessageDialog(dndPanel,
                    "There was an error writing the data to file: " + ex,
                    "Error", JOptionPane.ERROR_MESSAGE);
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) outputStream.close();
                } catch (IOException ex) { }
            }
        }
    } // end browseSaveToFile
    
    /*=========================================================
    / updateContentDescription()
    /=========================================================*/
    /**
     * Update the label on the button.
     */
    protected void updateContentDescription() {
        if (this.clearData) {
            dataActionButton.setText("<empty>");
        } else if (importFile != null) {
            dataActionButton.setText(importFile.getName());
        } else {
            // Without a pending import or clear, the label is the value's own summary, such as "<3
            // Kb>"; a null cell shows as blank.
            dataActionButton.setText(origCellValue == null ? "" : origCellValue.toString());
        }
        dataActionButton.repaint();
    }
    
    /*=========================================================
    / togglePopupMenu()
    /=========================================================*/
    /**
     * Toggle the visibility of the pop-up menu.
     */
    protected void togglePopupMenu() {
        // The menu is rebuilt each time it opens so that the "Save data to file" item reflects the
        // current origCellValue.
        if (popupMenu != null && popupMenu.isVisible()) {
            popupMenu.setVisible(false);
        } else {
            popupMenu = createPopupMenu();
            popupMenu.show(dndPanel, 0, 0);
        }
    }
    
    /*=========================================================
    / createPopupMenu()
    /========================================================*/
    /**
     * Create popup menu containing options for dealing with the contents
     * in this cell.
     *
     * @return A JPopupMenu containing menu choices for doing things with cell data.
     */
    public JPopupMenu createPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem menuItem;

        menuItem = new JMenuItem("Load new data from file into database"
                                        + " (replaces contents)");
        menuItem.setActionCommand(BROWSE_FOR_LOADING_CMD);
        menuItem.addActionListener(this);
        popupMenu.add(menuItem);

        // Saving is offered only when the cell holds a value; a null cell has nothing to export.
        if (origCellValue != null) {
            menuItem = new JMenuItem("Save data to file");
            menuItem.setActionCommand(BROWSE_SAVE_FILE_CMD);
            menuItem.addActionListener(this);
            popupMenu.add(menuItem);
        }
        
        menuItem = new JMenuItem("Empty the data");
        menuItem.setActionCommand(CLEAR_DATA_CMD);
        menuItem.addActionListener(this);
        popupMenu.add(menuItem);

        menuItem = new JMenuItem("Cancel editing");
        menuItem.setActionCommand(CANCEL_EDITING_CMD);
        menuItem.addActionListener(this);
        popupMenu.add(menuItem);
        
        return popupMenu;
    } // end createPopupMenu
    
    /*=========================================================
    / actionPerformed()
    /========================================================*/
    /**
     * Respond to actions from the data action button and from the
     * items in the pop-up menu.
     * @param e  Event.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        // Commands are compared with equals, so any source that sends the same strings triggers
        // the same actions.
        if (cmd.equals(TOGGLE_ACTION_MENU_CMD)) {
            togglePopupMenu();
        } else if (cmd.equals(BROWSE_FOR_LOADING_CMD)) {
            browseForImportFile();
        } else if (cmd.equals(BROWSE_SAVE_FILE_CMD)) {
            browseSaveToFile();
        } else if (cmd.equals(CLEAR_DATA_CMD)) {
            clearData();
        } else if (cmd.equals(CANCEL_EDITING_CMD)) {
            // The pending file is discarded before listeners are told, so a getCellEditorValue
            // call during cancel does not return the import file.
            this.importFile = null;
            cancelCellEditing();
        }
    } // end actionPerformed


    /*=========================================================
    / setClickCountToStart()
    /========================================================*/
    /**
     * Specifies the number of clicks needed to start editing.
     * @param count  An int specifying the number of clicks needed
     *		to start editing
     * @see #getClickCountToStart
     */
    public void setClickCountToStart(int count) {
        clickCountToStart = count;
    } // end setClickCountToStart

    /*=========================================================
    / getClickCountToStart()
    /========================================================*/
    /**
     * Returns the number of clicks needed to start editing.
     *
     * @return int, number of clicks needed to start editing.
     * @see #setClickCountToStart
     */
    public int getClickCountToStart() {
        return clickCountToStart;
    } // end getClickCountToStart
    
    /*---------------------------------------------------------------
    / Methods required by TableCellEditor interface
    /--------------------------------------------------------------*/
    /*=========================================================
    / isCellEditable()
    /========================================================*/
    /**
     * Return true if cell is ready for editing. We accept event requests
     * only if anEvent is not a MouseEvent or was clicked at least
     * clickCountToStart times.
     */
    public boolean isCellEditable(EventObject anEvent) {
        if (anEvent instanceof MouseEvent) {
            // For mouse events, a value of 2, for example, means a single click only selects the
            // cell and a double click starts editing. Keyboard and programmatic starts are always
            // accepted.
            return ((MouseEvent)anEvent).getClickCount() >= clickCountToStart;
        }
        return true;
    } // end isCellEditable

    /*=========================================================
    / shouldSelectCell()
    /========================================================*/
    /**
     * Return true to indicate that the editor wants the cell to be
     * selected when editing occurs.
     * This implementation always returns true.
     */
    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    /*=========================================================
    / cancelCellEditing()
    /========================================================*/
    /**
     * Tell the editor to cancel editing and not accept any partially
     * edited value.
     */
    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    /*=========================================================
    / addCellEditorListener()
    /=========================================================*/
    /**
     * Add a listener to the list that's notified when the editor starts,
     * stops, or cancels editing.
     */
    public void addCellEditorListener( CellEditorListener l ) {
        // The listener class token is looked up once and cached in a static field. Add, remove and
        // fire must all use the same token, or EventListenerList will not match the entries.
        listenerList.add( cellEditorListenerClass == null ?
            (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener")) :
            cellEditorListenerClass, l );
    }

    /*=========================================================
    / removeCellEditorListener()
    /========================================================*/
    /**
     * Remove a listener from the list that's notified when the editor starts,
     * stops, or cancels editing.
     */
    public void removeCellEditorListener( CellEditorListener l ) {
        listenerList.remove( cellEditorListenerClass == null 
            ? (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener"))
            : cellEditorListenerClass, l );
    }

    /*=========================================================
    / fireEditingStopped()
    /========================================================*/
    /**
     * Notify all listeners that have registered interest for notification
     * on this event type.  The event instances are lazily created
     * using the parameters passed into the fire method.
     * @see EventListenerList
     */
    protected void fireEditingStopped() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // The listener array holds pairs of class and listener, so index i is the class and
            // i+1 is the listener. Walking backwards notifies the most recently added listener
            // first.
            if (listeners[i]==(cellEditorListenerClass == null
                               ? (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener"))
                               : cellEditorListenerClass)) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
            }          
        }
    }
    
    /*=========================================================
    / fireEditingCanceled()
    /========================================================*/
    /**
     * Notify all listeners that have registered interest for notification
     * on this event type.  The event instances are lazily created
     * using the parameters passed into the fire method.
     * @see EventListenerList
     */
    protected void fireEditingCanceled() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==(cellEditorListenerClass == null
                               ? (cellEditorListenerClass = classForName("javax.swing.event.CellEditorListener"))
                               : cellEditorListenerClass)) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
            }          
        }
    }
 
    /*=========================================================
     /  classForName(String) method
     /========================================================*/
    static Class cellEditorListenerClass;
    static Class classForName(String className)  {
        try  {
                return Class.forName(className);
        }  catch (ClassNotFoundException e)  {
                // A missing CellEditorListener class means the Swing runtime itself is absent, so
                // this is raised as an Error rather than a checked exception.
                throw new NoClassDefFoundError(e.getMessage());
        }
    } // end classForName


}
