package NCTR.database;

/**
 * Publishes a finished count into the model. The check drops the result if this counter has been
 * superseded or the model's last query has changed.
 */
final class DefaultDatabaseTableModel$2$1 implements Runnable
{

    public final void run()
    {
        // Only publish the count if this thread is still the current counter for the same query
        if (counter.model.rcdsCountingThread == thisCountingThread
                && counter.countedQuery.equals(counter.model.getLastCompletedSQLQuery()))
        {
            // The total is stored before the events fire, so listeners read the new value.
            counter.model.totalRecordsInResultSet = numRecords;
            counter.model.fireTableDataChanged();
            counter.model.fireRecordCountingFinished();
        }
    }

    final DefaultDatabaseTableModel$2 counter;
    final Thread thisCountingThread;
    final long numRecords;

    DefaultDatabaseTableModel$2$1(DefaultDatabaseTableModel$2 counter, Thread thread, long l)
    {
        this.counter = counter;
        thisCountingThread = thread;
        numRecords = l;
    }
}
