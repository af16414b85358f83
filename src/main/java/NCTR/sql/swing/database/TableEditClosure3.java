package NCTR.sql.swing.database;

import javax.swing.JOptionPane;

/** Shows the error that stopped an export */
class TableEditClosure3 implements Runnable
{
	private final Throwable t;
	private final TableEditClosure2 exportThread;

	TableEditClosure3 (TableEditClosure2 exportThread, Throwable t)
	{
		this.exportThread = exportThread;
		this.t = t;
	}

	public void run()
	{
		// Runs on the event thread; the parent table centres the dialog.
		JOptionPane.showMessageDialog(TableEditClosure2.access$000(exportThread),
			"There was an error during export:\n" + t.getMessage(), "Error During Export",
			JOptionPane.ERROR_MESSAGE);
	}
}
