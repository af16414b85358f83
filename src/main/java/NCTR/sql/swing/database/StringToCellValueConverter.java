package NCTR.sql.swing.database;

import javax.swing.JTable;

/**
 * Turns text typed into a table cell into the value stored for that cell.
 */
public interface StringToCellValueConverter
{
	/**
 	* called by a TableEdit before processing cell value conversion (should be called before {@link #cellValueFromString cellValueFromString})
 	*/
	public void setConversionContext (JTable parentTable, int rowIx, int colIx);
	
	/** Convert the given string into a cell value object.  */
	public Object cellValueFromString (String cellValueStr) throws IllegalArgumentException;
}
