/*
 * Copies the selected rows of a TableEdit to the system clipboard as tab-separated text when the
 * table has focus and a copy key is pressed. The constructor binds two keystrokes to this
 * listener, each tagged with its own command string. actionPerformed builds one heading line from
 * the column header values, then one line per selected row, and replaces the clipboard contents
 * with the result. The column list decides the layout: every column for the whole-row command, or
 * only the selected columns for the other.
 */
package NCTR.database;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;

/**
 * Copies the selected rows of a TableEdit to the system clipboard as
 * tab-separated text, either whole rows or only the selected columns.
 */
class ClipboardHandler implements ActionListener {
    
    protected Clipboard systemClipboard;
    protected TableEdit tableEdit;
    
    public static final String COPY_SEL_ROWS_CMD = "copy entire rows";
    public static final String COPY_SEL_ROWS_COL_CMD = "copy col on sel rows";
    
    public ClipboardHandler(TableEdit tableEdit) {
        this.tableEdit = tableEdit;
        // Ctrl+C copies whole selected rows and Ctrl+Shift+C copies only the selected columns of
        // those rows; both bindings work only while the TableEdit itself has focus.
        KeyStroke copyRowsKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
        KeyStroke copyColRowsKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK, false);
        this.tableEdit.registerKeyboardAction(this, COPY_SEL_ROWS_CMD, copyRowsKeyStroke, JComponent.WHEN_FOCUSED);
        this.tableEdit.registerKeyboardAction(this, COPY_SEL_ROWS_COL_CMD, copyColRowsKeyStroke, JComponent.WHEN_FOCUSED);
        systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    public void actionPerformed(ActionEvent evt) { 
        String actionCommand = evt.getActionCommand();

        // The identity comparison matches because the keyboard actions were registered with these
        // same constant String objects.
        if (actionCommand == COPY_SEL_ROWS_CMD || actionCommand == COPY_SEL_ROWS_COL_CMD) {
            StringBuffer clipboardBuf = new StringBuffer();

            // Only the selected rows are copied.
            int numSelRows = tableEdit.getSelectedRowCount();
            int[] selRows = tableEdit.getSelectedRows();
            
            // Whole rows use every column; otherwise only the selected columns.
            int[] selCols;
            if (actionCommand == COPY_SEL_ROWS_CMD) {
                selCols = new int[tableEdit.getColumnCount()];
                // Fills the array with every column index in order, e.g. a 3-column table gives
                // {0, 1, 2}.
                for (int col = selCols.length - 1; col >= 0; col--) {
                    selCols[col] = col;
                }

            } else {
                selCols = tableEdit.getSelectedColumns();
            }

            // First the heading.
            for (int col = 0; col < selCols.length; col++) {
                int modelCol = selCols[col];
                TableColumn tableCol = tableEdit.getColumnModel().getColumn(modelCol);
                String fieldLabel = (String)tableCol.getHeaderValue();
                if (fieldLabel != null) {
                    clipboardBuf.append(fieldLabel);
                }
                // Tabs go only between fields and never after the last one, so headers A, B and C
                // give "A\tB\tC\n".
                if (col < selCols.length - 1) {
                    clipboardBuf.append("\t");
                }
            }
            clipboardBuf.append("\n");

            // Then the rows.
            for (int selRowNum = 0; selRowNum < numSelRows; selRowNum++) {
                for (int col = 0; col < selCols.length; col++) {
                    int modelCol = selCols[col];
                    Object cellValue = tableEdit.getValueAt(selRows[selRowNum], modelCol);
                    // A null cell leaves an empty field, so values x, null and z give "x\t\tz".
                    if (cellValue != null) {
                        clipboardBuf.append(cellValue);
                    }
                    if (col < selCols.length - 1) {
                        clipboardBuf.append("\t");
                    }
                }
                clipboardBuf.append("\n");
            }
            StringSelection stringSel  = new StringSelection(clipboardBuf.toString());
            // The StringSelection is passed as both the contents and the clipboard owner.
            systemClipboard.setContents(stringSel, stringSel);
        }
    }

}
