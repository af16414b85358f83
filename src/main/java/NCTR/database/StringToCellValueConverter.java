package NCTR.database;

import javax.swing.JTable;

/**
 * Turns arbitrary Strings into values for cells in this column.
 */
public interface StringToCellValueConverter {
    /**
     * Gives the table cell that later conversions are for, so they can depend on the column.
     */
    public void setConversionContext(JTable table, int row, int column);

    /**
     * Convert a String that came in from some source into a cell value.
     *
     * @throws IllegalArgumentException because of parsing errors.
     */
    public Object cellValueFromString(String s) throws IllegalArgumentException;
}
