package NCTR.sql.swing.database;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Header renderer that marks NOT NULL columns with an asterisk, selected columns with a raised
 * border and sorted columns with an arrow icon.
 */
final class ColumnHeaderRenderer extends DefaultTableCellRenderer
{
	/**
	 * Set once by initBorders when the renderer is built.
	 */
	Border selectedBorder, regularBorder;

	/**
	 * One instance paints all headers, so foreground, border, icon and text are reset on every
	 * call.
	 */
	public final Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// slap on an asterisk (*) if the column is "NOT NULL" (can't have NULL value)
		if (column < tableEdit.getColumnModel().getColumnCount() &&
			tableEdit.dbTableModel.isKnownToBeNotNullable(tableEdit.convertColumnIndexToModel(column)))
		{ 
			if (value instanceof String)
				value = value + " *"; 
		} 
		else setForeground(Color.black);

		// slap on a border if the column is selected
		if (tableEdit.colSelModel.isSelectedIndex(column))
			setBorder(selectedBorder);
		else setBorder(regularBorder);

		// slap on a up or down triangle next to column name based on its sort state (up = ascending, down = descending)
		int columnIx = tableEdit.convertColumnIndexToModel(column);
		// sortColsModIxs holds model indexes, hence the conversion; the position found also
		// indexes sortDirections.
		int orderIx = tableEdit.sortColsModIxs.indexOf(columnIx);
		if (orderIx != -1)
		{
			// A positive sort direction shows the up icon, anything else the down icon.
			ImageIcon dirIcon = (tableEdit.sortDirections.get(orderIx) > 0 ? TableEdit.upIcon : TableEdit.downIcon);
			if (getIcon() != dirIcon) 				// only reset this if it has changed
				setIcon(dirIcon);
		}
		else if (getIcon() != null) 				// reset old (maybe) icon if there is one
			setIcon(null);

		// Throws if value is null, so header values must be non-null.
		setText(value.toString());
		return this;
	}

	private final void initBorders()
	{
	selectedBorder = new BevelBorder(BevelBorder.RAISED, Color.blue, Color.blue.darker());
	// Uses the look-and-feel header border so unselected columns match ordinary headers.
	regularBorder = UIManager.getBorder("TableHeader.cellBorder");
	}

	/**
	 * Tied to one table; TableEdit builds a single instance in setupColumns.
	 */
	ColumnHeaderRenderer (TableEdit tableEdit)
	{
	this.tableEdit = tableEdit;
	initBorders();
	}

	/** parent table */
	final TableEdit tableEdit;
}
