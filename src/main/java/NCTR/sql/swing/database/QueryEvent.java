package NCTR.sql.swing.database;

import java.util.EventObject;

public class QueryEvent extends EventObject
{
  /**
   * These are package fields; the constructor leaves queryId 0 and description null.
   */
  int queryId;
  String description;

  public String getDescription() { return description; }

  /** @return the id of the query this event concerns
   */
  public int getQueryId() { return queryId; }

  public QueryEvent(Object source) {
    super(source);
  }
}
