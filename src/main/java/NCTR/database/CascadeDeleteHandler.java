package NCTR.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Classes that implement this can ask for confirmation before doing
 * cascading deletes on child tables when a parent table row is deleted.
 *
 */
public interface CascadeDeleteHandler {

    /**
     * Delete the rows in an edit's table that are child rows to
     * the given row in its parent edit's table.
     */
    public void cascadeDeleteFor(TableEdit parentEdit, int parentRow,  Connection dbConn) throws SQLException;
    
    /**
     * Ask the user to confirm cascading deletes.
     * Returns value indicating whether or not deletes can proceed.
     */
    public boolean confirmCascadeDeletes(TableEdit parentEdit);
}
