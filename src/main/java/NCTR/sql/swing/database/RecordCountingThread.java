/*
 * Counts, on its own thread, the rows returned by a query of a DatabaseTableModel2. It runs a
 * COUNT query, built by SQLUtils.countStarQueryFrom, on the model's connection. The count is
 * handed to the Swing event thread, which stores it in the model and fires record-counting and
 * table-changed events. On an SQL error the message is printed to standard error and no count is
 * stored.
 */
package NCTR.sql.swing.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Counts total number of records in filtered query.
 */
final class RecordCountingThread extends Thread {

    // -------------------------------------------------------------------------

    final DatabaseTableModel2
            tableModel;

    /**
     * The SQL being counted; on the event thread it is compared with the model's last completed
     * query.
     */
    final String
            countedQuery;

    // -------------------------------------------------------------------------

    public final void run() {
        // Captured because inside the anonymous Runnable, this refers to the Runnable, while the
        // check below needs this thread.
        final RecordCountingThread countingThread = this;
        Statement stmt = null;
        try {
            stmt = tableModel.dbConn.createStatement();
            final ResultSet rs = stmt.executeQuery(SQLUtils.countStarQueryFrom(countedQuery));
            // Nothing is published if the count query returns no row or this thread has been
            // interrupted; interrupted() also clears the flag.
            if (rs.next() && !interrupted()) {

                final long num_rcds = rs.getLong(1);
                System.out.println("Counted " + num_rcds + " results");

                // only publish the count if this thread and query are still current
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        if (tableModel.rcdsCountingThread == countingThread
                                && countedQuery.equals(tableModel.getLastCompletedSQLQuery())) {
                            tableModel.totalRecordsInResultSet = num_rcds;
                            tableModel.fireRecordCountingFinished();
                            tableModel.fireTableDataChanged();
                        }
                    }
                });
            }
            rs.close();

        } catch (SQLException sqle) {
            System.err.println(sqle);
        } finally {

            try {
                // Runs whether the query succeeded or threw, so the statement is closed in both
                // cases.
                if (stmt != null) stmt.close();
            } catch (SQLException sqle2) {
                System.err.println(sqle2);
            }
        }
    }

    // -------------------------------------------------------------------------

    RecordCountingThread(DatabaseTableModel2 tableModel, String countedQuery) {
        this.tableModel = tableModel;
        this.countedQuery = countedQuery;
    }

}
