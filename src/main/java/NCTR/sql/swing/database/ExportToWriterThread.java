package NCTR.sql.swing.database;

import NCTR.util.ProgressUpdater;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Thread which writes selected table records to the specified writer in plain text */
class ExportToWriterThread extends Thread
{
	/**
	 * The writer passes to this thread, which closes it; TableEdit opens it on the event thread
	 * before start.
	 */
	ExportToWriterThread (TableEdit tableEdit, String sqlQuery, String[] colNames, int[] modelColNums, BufferedWriter writer,
		String separatorStr, SimpleDateFormat dateFormat, ProgressUpdater progressUpdater)
	{
		this.tableEdit = tableEdit; 
		this.sqlQuery = sqlQuery;
		this.colNames = colNames; this.modelColNums = modelColNums;
		this.writer = writer;
		this.separatorStr = separatorStr;
		this.dateFormat = dateFormat;
		this.progressUpdater = progressUpdater;
	}

	/**
	 * Unlike the file export, the writer is owned here and closed in all cases, along with the
	 * updater.
	 */
	public void run()
	{
		try
		{
		
			TableEdit.exportSQLResultsPlainText(sqlQuery, tableEdit.getConnection(), colNames, modelColNums, writer,
				separatorStr, dateFormat, progressUpdater);
		}
		catch (Throwable e) 
		{ 
			e.printStackTrace();
			// The dialog is posted to the event thread because Swing must not be touched from this
			// worker thread.
			SwingUtilities.invokeLater(new Runnable() 
			{ 
				public void run() 
				{ 
				// A throwable without a message shows as "null".
				JOptionPane.showMessageDialog(tableEdit, 
					"There was an error during export:\n" + e.getMessage(), "Error During Export",
					JOptionPane.ERROR_MESSAGE); 
				} 
			}); 
		}
		finally 
		{ 
		// The updater is closed before the writer, so progress can end while buffered text is
		// still being flushed.
		progressUpdater.close();
		// A failure here is only printed; the user sees no dialog for it.
		try { writer.close(); } catch (IOException e) { e.printStackTrace(); } // close our writer
		}
	}

	private final String sqlQuery;
	private final String[] colNames;
	private final int[] modelColNums;  				// result set column indices to include in export
	private final String separatorStr;  			// field separator in text
	private final BufferedWriter writer;  			// plain text writer
	private final SimpleDateFormat dateFormat;  	// format for date values
	private final ProgressUpdater progressUpdater;  // progress updater

	final TableEdit tableEdit;  					// parent TableEdit table
}
