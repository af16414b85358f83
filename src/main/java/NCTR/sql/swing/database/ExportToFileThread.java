/*
 * Background thread that runs one SQL query and writes its results to a file. An outputFormat of 0
 * writes plain text, and any other value goes through the Excel export. Both paths hand the work
 * to SQLUtils and close the file stream in a finally block. Any failure is printed, then shown in
 * a dialog posted to the Swing event thread.
 */
package NCTR.sql.swing.database;

import NCTR.util.ProgressUpdater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import javax.swing.SwingUtilities;

/** Thread which writes selected table records to the specified file in plain text or Excel format */
final class ExportToFileThread extends Thread
{
	public final void run()
	{
		try
		{
			// Any nonzero outputFormat, not one specific value, selects the Excel path below.
			if (outputFormat == 0)								// plain text
			{
				BufferedWriter writer = new BufferedWriter(new FileWriter(file));
				try
				{
					SQLUtils.exportSQLResultsPlainText(sqlQuery, tableEdit.getConnection(), colNames, modelColNums,
						writer, separatorStr, dateFormat, progressUpdater);
				}
				finally
				{
					writer.close();
				}
			}
			else
			{
				OutputStream out = new FileOutputStream(file);
				try
				{
					SQLUtils.exportSQLResultsToExcel(sqlQuery, tableEdit.getConnection(), colNames,
						modelColNums, out, separatorStr, dateFormat, progressUpdater);
				}
				finally
				{
					out.close();
				}
		    }
		}
		catch (Throwable t) 
		{ 
			t.printStackTrace();
			// The dialog is queued with invokeLater because this code runs on the export thread,
			// not the event thread.
			SwingUtilities.invokeLater(new ExportErrorMessage(this, t)); 
		}
		finally
		{ 
			// The updater is closed on success, failure and early return alike, so the progress
			// display is dismissed even after an error.
			progressUpdater.close();
		}
	}

	ExportToFileThread (TableEdit tableEdit, ProgressUpdater progressUpdater, int outputFormat, File file, String sqlQuery, 
		String[] colNames, int[] modelColNums, String separatorStr, SimpleDateFormat dateFormat)
	{
		this.tableEdit = tableEdit; 
		this.progressUpdater = progressUpdater;
		this.outputFormat = outputFormat;
		this.file = file;
		this.sqlQuery = sqlQuery;
		this.colNames = colNames; this.modelColNums = modelColNums;
		this.separatorStr = separatorStr;
		this.dateFormat = dateFormat;
	}

	final String sqlQuery;
	final String[] colNames;
	final int[] modelColNums;  // table model indexes
	final String separatorStr;
	final SimpleDateFormat dateFormat;
	final int outputFormat;
	final File file;
	final ProgressUpdater progressUpdater;
	
	/**  handle to parent TableEdit */
	final TableEdit tableEdit;
}
