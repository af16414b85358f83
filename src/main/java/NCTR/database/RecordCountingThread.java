/*
 * Counts the rows of a query on a background thread by running the query
 * SQLUtils.countStarQueryFrom builds from its SQL over the model's connection. It hands the number
 * to the Swing event thread through RecordCountPublisher, which stores it only if this thread is
 * still current.
 */
package NCTR.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.SwingUtilities;

class RecordCountingThread extends Thread
{

    final String countedQuery;
    final DefaultDatabaseTableModel model;

    RecordCountingThread(DefaultDatabaseTableModel model, String countedQuery)
    {
        this.model = model;
        this.countedQuery = countedQuery;
    }

    public void run()
    {
        Statement stmt = null;
        try
        {
            stmt = model.connectAbility.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(SQLUtils.countStarQueryFrom(countedQuery));
            // An interrupt makes the count be dropped; Thread.interrupted also clears the flag.
            if (rs.next() && !Thread.interrupted())
            {
                long numRecords = rs.getLong(1);
                SwingUtilities.invokeLater(new RecordCountPublisher(this, numRecords));
            }
            rs.close();
        }
        catch(SQLException e)
        {
            // On an SQL error nothing is published and the model keeps its old total.
            System.err.println(e);
        }
        finally
        {
            try
            {
                if(stmt != null)
                    stmt.close();
            }
            catch(SQLException e)
            {
                System.err.println(e);
            }
        }
    }
}
