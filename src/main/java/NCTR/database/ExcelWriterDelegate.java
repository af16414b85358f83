package NCTR.database;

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

/**
 * Utility to export a <code>TableEdit</code>'s data to an
 * Excel spreadsheet.
 *
 * NB Requires JExcelApi.
 * 
 */
public class ExcelWriterDelegate {

	/**
	 * Export a <code>TableEdit</code>'s data to an
	 * Excel spreadsheet..
	 *
	 * @param te             Source data.
	 * @param out            Output stream.
	 * @param colTitles      If <code>true</code>, reproduce column headers at the top of the sheet.
	 * @param writeSelectedRowsOnly  Export only the selected rows.
	 * @exception IOException
	 * @exception WriteException
	 */
	public void writeExcelOutput(TableEdit te, OutputStream out, boolean colTitles, 
		boolean writeSelectedRowsOnly) 
		throws IOException, WriteException {

		// The workbook is only sent to out by workbook.write(), and close() follows it, so output
		// appears only after every row has been added.
		WritableWorkbook workbook = Workbook.createWorkbook(out);
		WritableSheet spreadsheet = workbook.createSheet("Sheet 1", 0);

		// Row 0 is kept for the titles, so data always starts at row 1, even when colTitles is
		// false and row 0 stays blank.
		int rowCnt = 1;

		// Column titles
		if(colTitles) {
			for(int i = 0; i < te.getColumnCount(); i++) {
				spreadsheet.addCell(new Label(i, 0,  te.getColumnDisplayName(i)));
			}
		}

		int firstRowIx = te.getFirstDataRowIndex();
		int lastRowIx;
		if(writeSelectedRowsOnly) {
			// In selected-only mode the scan runs to the last view row and the selection test
			// below skips unselected rows.
			lastRowIx = te.getRowCount() - 1;
		} else {
			lastRowIx = te.getLastDataRowIndex();
		}
		
		// Data rows
		if(firstRowIx != -1) {

			for(int viewRowIx = firstRowIx; viewRowIx <= lastRowIx; viewRowIx++) {

				if(writeSelectedRowsOnly && !te.isRowSelected(viewRowIx)) {
					continue;
				}

				int colCount = te.getColumnCount();
				for(int j = 0; j < colCount; j++) {
					Object obj = te.getValueAt(viewRowIx, j);
					if(obj == null) {
						// A null value leaves its cell empty. The column index still follows j, so
						// the columns stay aligned.
						continue;
					}

					if(obj instanceof java.util.Date) {
						spreadsheet.addCell(new jxl.write.DateTime(j, rowCnt, (Date) obj));
					} else if(obj instanceof BigDecimal) {
						// BigDecimal is stored as a double numeric cell, so any precision beyond a
						// double is lost.
						spreadsheet.addCell(new jxl.write.Number(j, rowCnt, ((BigDecimal) obj).doubleValue()));
					} else {
						String tmp = obj.toString();
						if(te.isLookupColumn(j)) {
							// Lookup values carry a trailing ":key" part, and the text after the
							// last colon is dropped. For example, "Smith:42" becomes "Smith" and
							// ":42" becomes "".
							int ix = tmp.lastIndexOf(':');
							if(ix != -1) {
								if(ix == 0) {
									tmp = "";
								} else {
									tmp = tmp.substring(0, ix);
								}
							}
						}
						spreadsheet.addCell(new Label(j, rowCnt, tmp));
					}
				}
				rowCnt++;
			}
		}

		workbook.write();
		workbook.close();
	}

	/**
	 * Write the results of an SQL query to an Excel spreadsheet.
	 *
	 * @param rs     ResultSet containing data for export.
	 * @param fldNames   Column titles.  If <code>null</code>, then none are output.
	 * @param colIxs  Indices of columns to output.
	 * @param out    Output stream.
	 * @param watcher  Optional progress updater.
	 */
	public void writeExcelOutput(ResultSet rs, String[] fldNames, int[] colIxs, OutputStream out, ProgressUpdater watcher)
		throws IOException, SQLException, WriteException {
		
		WritableWorkbook workbook = Workbook.createWorkbook(out);
		WritableSheet spreadsheet = workbook.createSheet("Data", 0);
		// As above, row 0 is kept for the header, so data starts at row 1.
		int rowCnt = 1;
		
		//
		// Header row
		//
		if(fldNames != null) {

			for(int i = 0; i < fldNames.length; i++) {
				spreadsheet.addCell(new Label(i, 0,  fldNames[i]));
			}
		}

		// Cancelling returns before workbook.write(), so nothing is written to out.
		if(watcher != null && watcher.isCanceled()) {
			return;
		}

		//
		// Data rows
		//
		while(rs.next()) {

			if(watcher != null && watcher.isCanceled()) {
				return;
			}

			// A progress message is posted every 10 rows, counted by rowCnt, which starts at 1.
			if(watcher != null && rowCnt%10 == 0) {
				watcher.post("Exported " + rowCnt + " rows");
			}

			for(int k = 0; k < colIxs.length; k++) {
				Object obj = rs.getObject(colIxs[k]);
				if(obj == null) {
					continue;
				}

				if(obj instanceof java.util.Date) {
					// The value lands in sheet column k, under its header.
					spreadsheet.addCell(new jxl.write.DateTime(k, rowCnt, (Date) obj));
				} else if(obj instanceof BigDecimal) {
					spreadsheet.addCell(new jxl.write.Number(k, rowCnt, ((BigDecimal) obj).doubleValue()));
				} else {
					String tmp = obj.toString();
					spreadsheet.addCell(new Label(k, rowCnt, tmp));
				}
			}

			rowCnt++;
		}

		workbook.write();
		workbook.close();
	}
}
