package NCTR.database;

/**
 * Runs on the Swing event thread through invokeLater, so model fields and table events change only
 * there.
 */
class DefaultDatabaseTableModelClosure3 implements Runnable
{

    private final Thread thisCountingThread;
    private final long numRecords;
    private final DefaultDatabaseTableModelClosure2 counter;

    DefaultDatabaseTableModelClosure3(DefaultDatabaseTableModelClosure2 counter, Thread thread, long l)
    {
        this.counter = counter;
        thisCountingThread = thread;
        numRecords = l;
    }

    public void run()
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
}
