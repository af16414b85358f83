package NCTR.sql.swing.database;

import java.sql.SQLException;

/**
 * Provides a callback interface for entities which need to be notified of cascade delete before
 * it actually happens.
 */
public interface CascadeDeleteHandler {

    /**
     * Allow the CascadeDeleteHandler to initiate any changes needed as a result of changes effected 
     * by delete in caller.
     * Don't commit changes! An exception in this instance should indicate failure of any actions
     * taken in response to the delete/primary key update.
     */
    void cascadeDeleteFor(TableEdit tedit, int rix, java.sql.Connection conn)
		throws SQLException;

    /**
     * Allow the CascadeDeleteHandler to confirm.
     */
    public boolean confirmCascadeDeletes(TableEdit tedit);

}
