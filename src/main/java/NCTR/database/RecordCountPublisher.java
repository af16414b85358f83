package NCTR.database;

/**
 * Runs on the Swing event thread through invokeLater, so model fields and table events change only
 * there.
 */
class RecordCountPublisher implements Runnable
{

    private final long numRecords;
    private final RecordCountingThread counter;

    RecordCountPublisher(RecordCountingThread counter, long numRecords)
    {
        this.counter = counter;
        this.numRecords = numRecords;
    }

    /**
     * countedQuery must be non-null; a null last completed query simply fails the equals test, and
     * nothing is published.
     */
    public void run()
    {
        // Only publish the count if this thread is still the current counter for the same query
        if (counter.model.rcdsCountingThread == counter
                && counter.countedQuery.equals(counter.model.getLastCompletedSQLQuery()))
        {
            // The total is stored before the events fire, so listeners read the new value.
            counter.model.totalRecordsInResultSet = numRecords;
            // Fired before the counting-finished event, so its listeners see the table already
            // refreshed.
            counter.model.fireTableDataChanged();
            counter.model.fireRecordCountingFinished();
        }
    }
}
