package NCTR.sql.swing.database;

import java.util.EventListener;

/**
 * Receives notifications about the progress of a query.
 */
public interface QueryListener extends EventListener {

  /**
   * the query has started
   */
  public abstract void queryStarted(QueryEvent errorReportingObject);

  /**
   * the query has finished
   */
  public abstract void queryFinished(QueryEvent errorReportingObject);

  /**
   * the query was interrupted
   */
  public abstract void queryInterrupted(QueryEvent errorReportingObject);

  /**
   * the query failed
   */
  public abstract void queryFailed(QueryEvent errorReportingObject);

  /**
   * counting of the records in the result set has finished
   */
  public abstract void recordCountingFinished(QueryEvent errorReportingObject);
}
