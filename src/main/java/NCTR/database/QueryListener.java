package NCTR.database;

import java.util.EventListener;

/**
 * Objects that implement this interface can listen for
 * messages from an asynchronous-mode query.
 */
public interface QueryListener extends EventListener {
    /**
     * Each callback receives a QueryEvent describing the asynchronous query that raised it.
     */
    public void queryStarted(QueryEvent e);

    public void queryFinished(QueryEvent e);

    public void queryInterrupted(QueryEvent e);

    public void queryFailed(QueryEvent e);

    /**
     * Sent when the separate count of records in the result set has completed.
     */
    public void recordCountingFinished(QueryEvent e);
}
