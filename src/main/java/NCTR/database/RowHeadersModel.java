package NCTR.database;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * This is implemented as a "model" without a model. It maps its own
 * data model onto the data model of the main table.
 */
public class RowHeadersModel extends AbstractTableModel
        implements TableModelListener {
    TableEdit mainTable;

    /**
     * The width argument is not used; the row count and labels come entirely from the main table.
     */
    public RowHeadersModel(TableEdit mainTable, int width) {
        this.mainTable = mainTable;
        // Registering here keeps the header rows in step with every change to the main table's
        // model.
        this.mainTable.getModel().addTableModelListener(this);
    }

    public int getRowCount() {
        return mainTable.getRowCount();
    }

    public int getColumnCount() {
        return 1;
    }

    public Object getValueAt(int row, int column) {
        if (mainTable.isQbeRow(row)) {
            String s = mainTable.getQbeRowOperator(row);

            // The first filter row shows a default label when it has no operator.
            if (row == 0 && (s == null || s.length() == 0))
                s = "Filter->";

            return s;
        } else if (mainTable.isInsertRow(row)) {
            // Insert rows are numbered from 1.
            return String.valueOf(row - mainTable.getFirstInsertRowIndex() + 1);
        } else {
            // Maps the view row to its position in the whole result set. For example, view row 5
            // with the first data row at 2 and the first row number at 101 gives 104.
            long rn = row - mainTable.getFirstDataRowIndex()
                    + mainTable.getFirstRowNumberInResultSet();

            // A trailing "..." on the last loaded row means more records exist beyond it; it is
            // shown only once the total is known, meaning not -1.
            if (row == mainTable.getLastDataRowIndex() &&
                    mainTable.totalRecordsInResultSet() != -1 &&
                    rn < mainTable.totalRecordsInResultSet())
                return rn + "...";
            else
                return String.valueOf(rn);
        }
    }

    public void setValueAt(Object o, int rowIndex, int columnIndex) {
        mainTable.setQbeRowOperator(rowIndex, (String) o);
    }

    private static Class stringClass;

    public Class getColumnClass(int column) {
        // The class is looked up once and cached in a static field.
        return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
    }

    //
    // Only the QBE rows (except the first) can be edited.
    //
    public boolean isCellEditable(int row, int column) {
        // The first filter row cannot be edited, so its default "Filter->" label stays fixed.
        return (mainTable.isQbeRow(row) &&
                row != mainTable.getFirstQbeRowIndex());
    }

    //
    // When the main table's model changes, refresh all our rows.
    //
    public void tableChanged(TableModelEvent e) {
        fireTableDataChanged();
    }

    public String getColumnName(int column) {
        return "Row";
    }

    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing core class is turned into an Error, so callers do not have to declare a
            // checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
