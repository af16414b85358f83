/*
 * Runnable that shows an export failure's message in an error dialog. ExportToFileThread posts it
 * to the Swing event thread.
 */
package NCTR.sql.swing.database;

import javax.swing.JOptionPane;

/** Shows the error that stopped an export */
class ExportErrorMessage implements Runnable
{
	private final Throwable t;
	private final ExportToFileThread exportThread;

	ExportErrorMessage (ExportToFileThread exportThread, Throwable t)
	{
		this.exportThread = exportThread;
		this.t = t;
	}

	public void run()
	{
		// The dialog is placed over the export thread's parent table.
		JOptionPane.showMessageDialog(exportThread.tableEdit,
			"There was an error during export:\n" + t.getMessage(), "Error During Export",
			JOptionPane.ERROR_MESSAGE);
	}
}
