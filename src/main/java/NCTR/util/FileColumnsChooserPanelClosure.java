package NCTR.util;

import javax.swing.JTable;

/**
 * read-only preview table
 */
final class FileColumnsChooserPanelClosure extends JTable {

    final FileColumnsChooserPanel panel;

    /**
     * Every cell is read-only, whatever the model allows.
     */
    public final boolean isCellEditable( int r, int c )
    {
	return false;
    }
    

    FileColumnsChooserPanelClosure( FileColumnsChooserPanel p )
    {
	panel = p;
    }
}
