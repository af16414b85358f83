/*
 * Writes the result of one SQL query to a file on its own thread. It opens a character writer for
 * plain text, or a byte stream otherwise, and hands it with the TableEdit's connection to the
 * matching SQLUtils export method. The stream is closed whatever the export does. A failure is
 * printed and shown in an error dialog, and the ProgressUpdater is closed last on every path.
 */
package NCTR.database;

import NCTR.util.ProgressUpdater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.DateFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Run this as a background thread - tell it the file and format, and it will
 * export to plain text or Excel, showing a message if the export fails. The
 * export status is communicated through the passed-in ProgressUpdater.
 */
class ExportToFileThread extends Thread {
    private final int outputFormat;
    private final File file;
    private final String sqlQuery;
    private final String[] colNames;
    private final int[] colNums;
    private final String separator;
    private final DateFormat format;
    private final ProgressUpdater progressUpdater;
    final TableEdit tableEdit;

    ExportToFileThread(final TableEdit tableEdit,
                       final int outputFormat,
                       final File file,
                       final String sqlQuery,
                       final String[] colNames,
                       final int[] colNums,
                       final String separator,
                       final DateFormat format,
                       final ProgressUpdater progressUpdater) {
        this.tableEdit = tableEdit;
        this.outputFormat = outputFormat;
        this.file = file;
        this.sqlQuery = sqlQuery;
        this.colNames = colNames;
        this.colNums = colNums;
        this.separator = separator;
        this.format = format;
        this.progressUpdater = progressUpdater;
    }

    public void run() {
        try {
            // Any format other than plain text is treated as Excel.
            if (outputFormat == TableEdit.PLAINTEXT_OUTPUT_FORMAT) {
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));

                try {
                    // A null value processor makes the export write each value as JDBC returns it,
                    // with dates passed through the date format.
                    SQLUtils.exportSQLResultsPlainText(sqlQuery,
                            tableEdit.getConnectAbility().getConnection(),
                            colNames, colNums, writer,
                            separator, format, null,
                            progressUpdater);
                } finally {
                    // Closing here flushes the buffered text and releases the file even when the
                    // export throws or returns early on cancel.
                    writer.close();
                }
            } else { // must be Excel
                OutputStream os = new FileOutputStream(file);

                try {
                    SQLUtils.exportSQLResultsToExcel(sqlQuery,
                            tableEdit.getConnectAbility().getConnection(),
                            colNames, colNums, os,
                            separator, format, progressUpdater);
                } finally {
                    os.close();
                }
            }
        } catch (final Throwable t) {
            t.printStackTrace();

            // The dialog is queued on the Swing event thread, because this code runs on the export
            // thread and Swing components must be touched only from the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(tableEdit,
                            "There was an error during export:\n" + t.getMessage(),
                            "Error During Export",
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            // Every outcome ends here, whether success, cancel or failure, so the progress display
            // is always dismissed.
            progressUpdater.close();
        }
    }
}
