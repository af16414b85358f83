/*
 * A JTable whose cells are never editable, keeping a reference to its owning column chooser panel.
 */
package NCTR.util;

import javax.swing.JTable;

/**
 * read-only preview table
 */
final class ReadOnlyPreviewTable extends JTable {

    final FileColumnsChooserPanel panel;

    public final boolean isCellEditable( int r, int c )
    {
	return false;
    }
    

    ReadOnlyPreviewTable( FileColumnsChooserPanel p )
    {
	panel = p;
    }
}
