/*
 * Exports table data to an Excel workbook on a given stream through the jxl library, either from
 * an on-screen TableEdit or from a JDBC ResultSet. Both methods put headers in sheet row 0 and
 * data from row 1. Dates become date cells, BigDecimals become numeric cells via doubleValue, and
 * all other values become text labels. Null values leave the cell empty. Both finish by writing
 * and closing the workbook.
 */
package NCTR.sql.swing.database;

import NCTR.util.ProgressUpdater;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelWriterDelegate {
  /**
   * The sheet is named after the component's name; headers are the table's column names.
   */
  public void writeExcelOutput(TableEdit tableEdit, OutputStream fos,
                               boolean writeHeader, boolean onlySelectedRows) throws IOException, WriteException {
    WritableWorkbook mybook =  Workbook.createWorkbook(fos);
    WritableSheet sheet = mybook.createSheet(tableEdit.getName(), 0);

    // Write out header
    if (writeHeader) {
      for (int c = 0; c < tableEdit.getColumnCount(); c++)
        sheet.addCell( new Label(c, 0,  tableEdit.getColumnName(c)) );
    }

    // Write out the data
    int firstRowIx = tableEdit.getFirstDataRowIndex();
    // With onlySelectedRows the scan reaches the table's last row and skips unselected ones. Sheet
    // rows count only the rows written, so selected table rows 3 and 7 land in sheet rows 1 and 2.
    int lastRowIx = onlySelectedRows ? tableEdit.getRowCount() - 1 : tableEdit.getLastDataRowIndex();
    int rowOfExcel = 1;
    if (firstRowIx != -1) { // -1 means there are no data rows
      for(int r = firstRowIx; r <= lastRowIx; r++) {
        if (onlySelectedRows && !tableEdit.isRowSelected(r)) continue ;
        int colCount = tableEdit.getColumnCount();
        for (int c = 0; c < colCount; c++) {
          Object value = tableEdit.getValueAt(r, c);
          if (value == null) continue ; // intentional blank - would write "" to spreadsheet cell
          if (value instanceof Date) {
            sheet.addCell(new DateTime(c, rowOfExcel, (Date) value));
          } else if (value instanceof BigDecimal) { 
            jxl.write.Number numToWrite = new jxl.write.Number(c, rowOfExcel, ((BigDecimal)value).doubleValue());
            sheet.addCell(numToWrite);
          } else { // Label
            String strValue = value.toString();
            // Lookup columns keep only the text before the last colon: "Smith:42" gives "Smith"
            // and ":42" gives an empty string.
            if (tableEdit.isLookupColumn(c)) {
              int colonPos = strValue.lastIndexOf(':');
              if (colonPos != -1)
              	strValue = colonPos == 0 ? "" : strValue.substring(0, colonPos);
            }
            sheet.addCell(new Label(c, rowOfExcel, strValue));
          }
        }
        rowOfExcel++;
      }
    }

    // Write to the Excel binary ... but without flushing the stream
    mybook.write();

    mybook.close();
  }

  /**
   * Sheet column c holds result-set column selCols[c], a JDBC column index, so headers line up
   * only when colHdrs follows the order of selCols.
   */
  public void writeExcelOutput(ResultSet rs, String[] colHdrs, int[] selCols, 
                               OutputStream fos, 
                               ProgressUpdater progressMonitor) throws IOException, SQLException, WriteException {
    WritableWorkbook mybook =  Workbook.createWorkbook(fos);
    WritableSheet sheet = mybook.createSheet("Data", 0);

    // Write out header
    if (colHdrs != null) {
      for (int c = 0; c < colHdrs.length; c++) sheet.addCell(new Label(c, 0, colHdrs[c]));
    }
    if (progressMonitor != null && progressMonitor.isCanceled()) return ;

    // Write out the data
    int rowOfExcel = 1;
    while (rs.next()) {
      // A cancelled monitor ends the export at once, skipping the remaining rows and the final
      // write.
      if (progressMonitor != null && progressMonitor.isCanceled()) return ; // user cancelled dialog
      // Posts progress whenever the next sheet row number is a multiple of 10.
      if (progressMonitor != null && rowOfExcel % 10 == 0)
        progressMonitor.post("Exported " + rowOfExcel + " rows");
      for (int c = 0; c < selCols.length; c++) {
        Object value = rs.getObject(selCols[c]);
        if (value == null) continue ; // intentional blank - would write "" to spreadsheet cell
        if (value instanceof Date) {
          // Each value goes in sheet column c, under its header.
          sheet.addCell(new DateTime(c, rowOfExcel, (Date) value));
        } else if (value instanceof BigDecimal) { 
          jxl.write.Number numToWrite = new jxl.write.Number(c, rowOfExcel, 
                                                             ((BigDecimal)value).doubleValue());
          sheet.addCell(numToWrite);
        } else { // Label
          String strValue = value.toString();
          sheet.addCell(new Label(c, rowOfExcel, strValue));
        }
      }
      rowOfExcel++;
    }

    // Write to the Excel binary ... but without flushing the stream
    mybook.write();

    mybook.close();
  }
}
