/*
 * Holds one step of a path as five final strings: a table name plus names linking it to the next
 * and previous steps.
 */
package NCTR.sql.swing.database;

public class FkPathNode
{
	public final String tableName;

	public final String fkNext;
	public final String nextPkRefd;

	public final String fkPrev;
	public final String prevPkRefd;

	public FkPathNode(String tableName, String fkNext, String nextPkRefd, String fkPrev, String prevPkRefd)
	{
		this.tableName = tableName;
		this.fkNext = fkNext;
		this.nextPkRefd = nextPkRefd;
		this.fkPrev = fkPrev;
		this.prevPkRefd = prevPkRefd;
	}
}
