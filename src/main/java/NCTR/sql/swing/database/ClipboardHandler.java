/*
 * Copies the selected rows of a TableEdit to the system clipboard as tab-separated text when
 * Ctrl+C is pressed while the table has focus. The constructor registers the keystroke and gets
 * the clipboard, and actionPerformed builds the text.
 */
package NCTR.sql.swing.database;

import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

class ClipboardHandler implements ActionListener {

	protected java.awt.datatransfer.Clipboard systemClipboard;

	protected TableEdit tableEdit;

	public void actionPerformed(java.awt.event.ActionEvent evt) {
		if(evt.getActionCommand().compareTo("Copy") == 0) {
			StringBuffer sbuff = new StringBuffer();
			int ncol = tableEdit.getColumnCount();
			int nrow = tableEdit.getSelectedRowCount(), col;
			Object cell;
			// Every column of each selected row is copied. A null cell becomes an empty field,
			// cells are joined by tabs, and every row, including the last, ends with a newline.
			int[] rixs = tableEdit.getSelectedRows();
			for(int i=0; i < nrow; i++) {
				for(col=0; col < ncol; col++) {
					cell = tableEdit.getValueAt(rixs[i], col);
					if(cell != null)
						sbuff.append(cell);
					if(col < ncol - 1) sbuff.append("\t");
				}
				sbuff.append("\n");
			}
			java.awt.datatransfer.StringSelection cbStringSelection =
				new java.awt.datatransfer.StringSelection(sbuff.toString());
			// The StringSelection also serves as its own clipboard owner.
			systemClipboard.setContents(cbStringSelection, cbStringSelection);
		}
	}

	public ClipboardHandler(TableEdit tedit) {
		tableEdit = tedit;
		KeyStroke ctrlC =
	    		KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C,
				java.awt.event.InputEvent.CTRL_MASK, false);
		tableEdit.registerKeyboardAction(this, "Copy", ctrlC,
			javax.swing.JComponent.WHEN_FOCUSED);
		systemClipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
	}

}
