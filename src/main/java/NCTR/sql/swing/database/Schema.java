package NCTR.sql.swing.database;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface describing a "schema" object which TableEdit and other components of this package use for database information.
 */
public interface Schema
{
	/** @return name of this schema */
	public String getName();

	/** @return name of JDBC driver that this <code>Schema</code> was created for */
	public String getJdbcDriverName();

	/** @return JDBC SQL connect String that this <code>Schema</code> was created for */
	public String getJdbcConnectString();

	/**
	 * Both maps are keyed by table name.
	 */
	public Map getTableToDisplayFieldsMap();
	public Map getTableToFieldsMap();

	/** @return foreign-key paths between tables */
	public Collection getFKPaths();

	/**
	 * Returns the foreign-key path leading from originTable to destTable.
	 */
	public List findFkPath (String originTable, String destTable);

	public Set getTableNames();
	public Field[] getFieldsForTable (String tableName);
}
