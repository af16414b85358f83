/*
 * When a header is clicked, makes the column under the mouse the only selected column in the
 * preview table's column model.
 */
package NCTR.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class HeaderClickColumnSelector extends MouseAdapter {
	
	final  FileColumnsChooserPanel panel;
	

	public final void mouseClicked(MouseEvent me)
	{
	    int xpix   = me.getX();
	    int column = panel.previewTable.getColumnModel().getColumnIndexAtX(xpix);
	    
	    panel.previewTable.getColumnModel().getSelectionModel().setSelectionInterval( column, column );
	}
	
	
	HeaderClickColumnSelector( FileColumnsChooserPanel panel ) 
	{
		this.panel = panel;
	}
}
