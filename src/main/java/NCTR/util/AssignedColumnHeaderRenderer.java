/*
 * Draws the header cells of the panel's preview table. Columns the panel reports as assigned are
 * blue on yellow, others black on light gray. The column selected in the preview column model gets
 * a blue raised bevel border instead of the look-and-feel header border.
 */
package NCTR.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

final class AssignedColumnHeaderRenderer extends DefaultTableCellRenderer {
	
	
	
	Border     selectedBorder;
	Border     regularBorder;
	final private void initBorders()
	{
		this.selectedBorder = new BevelBorder(BevelBorder.RAISED, Color.blue, Color.blue.darker() );
		this.regularBorder  = UIManager.getBorder("TableHeader.cellBorder");
	}
	
	
	private final FileColumnsChooserPanel panel;
	
  public final Component getTableCellRendererComponent(JTable table, 
						       Object value, 
						       boolean isSelected, 
						       boolean hasFocus, 
						       int row, 
						       int column)
    {
		// The index is checked against the column count first, so previewColumnIsAssigned is only
		// asked about columns inside the preview model.
		if( column < panel.previewTable.getColumnModel().getColumnCount() && 
			panel.previewColumnIsAssigned( column )) {
	    
			setForeground(Color.blue);
			setBackground(Color.yellow);
			
		}else {
			setForeground(Color.black);
			setBackground(Color.lightGray);
			
		}
		
		if( panel.previewTable.getColumnModel().getSelectionModel().isSelectedIndex(column) ){
				setBorder( selectedBorder );
				
		}else
			setBorder( regularBorder );
		
		setText(value.toString());
		// Colors and border are set on every call because this one label is reused for every
		// header cell.
		return this;
   }
	
	

	AssignedColumnHeaderRenderer( FileColumnsChooserPanel p )
	{
		this.panel = p;
		initBorders();
	}
		
}
