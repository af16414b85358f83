/*
 * Event holding a query id and description; the constructor sets neither, so they are 0 and null
 * until set.
 */
package NCTR.database;

import java.util.EventObject;

public class QueryEvent extends java.util.EventObject {

	int queryId;
	String description;


	public QueryEvent(Object source) {
		super(source);
	}



	public String getDescription() {
		return description;
	}


	public int getQueryId() {
		return queryId;
	}

}
