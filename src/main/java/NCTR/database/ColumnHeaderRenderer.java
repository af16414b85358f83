/*
 * Paints each column header of a TableEdit. String titles of columns the model knows are not
 * nullable get " *", and a selected view column gets a raised blue border. A sorted column gets an
 * up or down icon, plus a "(rank)" prefix when several columns are sorted. Selection is tested on
 * the view index, which is then converted to a model index for the sort queries.
 */
package NCTR.database;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The renderer for column headers. It paints the sort indicator image and
 * sort rank for sorted columns and marks non-nullable columns with " *".
 */
class ColumnHeaderRenderer extends DefaultTableCellRenderer {
    Border selectedBorder;
    Border regularBorder;

    private final DatabaseTableModel model;
    private final ListSelectionModel columnSelectionModel;
    private final TableEdit tableEdit;

    ColumnHeaderRenderer(TableEdit tableEdit,
                         DatabaseTableModel model,
                         ListSelectionModel columnSelectionModel) {
        this.tableEdit = tableEdit;
        this.model = model;
        this.columnSelectionModel = columnSelectionModel;

        selectedBorder = new BevelBorder(BevelBorder.RAISED, Color.blue, Color.blue.darker());
        regularBorder = UIManager.getBorder("TableHeader.cellBorder");
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // The bounds check keeps a view index that the column model no longer holds from being
        // converted.
        if (column < tableEdit.getColumnModel().getColumnCount() &&
                model.isKnownToBeNotNullable(tableEdit.convertColumnIndexToModel(column))) {
            if (value instanceof String) {
                value = value + " *";
            }
        } else {
            setForeground(Color.black);
        }

        // One renderer paints every header, so the border and icon are set on each call instead of
        // being left over from the previous column.
        if (columnSelectionModel.isSelectedIndex(column)) {
            setBorder(selectedBorder);
        } else {
            setBorder(regularBorder);
        }

        column = tableEdit.convertColumnIndexToModel(column);
        int sort = model.getSortingForColumn(column);
        setIcon(sort > 0 ? tableEdit.getUpIcon() : (sort < 0 ? tableEdit.getDownIcon() : null));

        // Get the relative rank
        int rank = (sort == 0) ? 0 : model.getSortRankForColumn(column);

        // Example: as the second of two sort columns, the header "Name" of a non-nullable column
        // reads "(2)  Name *".
        if (rank != 0 && model.getNumberOfSortColumns() > 1) {
            setText("(" + rank + ")  " + value.toString());
        } else {
            setText(value.toString());
        }

        return this;
    }
}
