package NCTR.sql.swing.database;

import NCTR.util.IntVector;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/** Table model backed either by a database table or by a freeform SELECT query.
 **/
public class DatabaseTableModel2 extends DatabaseTableModel
{
	static final boolean DEBUG = true;
	
	protected static final int TABLE_DATASOURCE = 0;
	protected static final int FREEFORM_QUERY_DATASOURCE = 1;

	protected static final String[] POSSIBLE_QBE_OPERATORS =
		{"AND", "OR", ")AND", "AND(", ")AND(", "AND...)", ")OR", "OR(", ")OR(", "OR...)"};

	protected static final int INITIAL_FILTERS_SIZE = 20;

	protected static final int QBE_FILTER_LEVEL = 0;

	public static final int DEFAULT_NUM_QBE_ROWS = 1;

	public static final int INSERT_ROWS_TYPICAL_MAX = 200;

	/** If this flag is set, uses the Oracle || concatenation operator when handling foreign tables.
	 **/
	protected static final boolean USE_ORACLE_CONCAT_OPERATOR = true;

	protected static final int KNOWN_NO = 0;
	protected static final int KNOWN_YES = 1;
	protected static final int UNKNOWN = -1;

	protected static final int MAX_INSERTS_PER_BATCH = 100;

	// Metadata - set once
	/** One of the _DATASOURCE constants. */
	protected int dataSourceType;

	/** Upper-cased name of the table, or "SQL Query" for a freeform query.
	 **/
	protected String tableName;

	/** Column information, one entry per column of the model.
	 **/
	protected Field[] fieldInfo;

	/** Parallel to fieldInfo; true where the column shows foreign display values.
	 **/
	protected boolean isLookupColumn[];

	/** Cached SQL expressions for lookup column values, built on demand for QBE conditions. */
	protected String[] foreignValueExpression;

	/** Options for this table.  If the source is a query instead, inserts and updates will be
	 * automatically disallowed.
	 **/
	protected int tableOptions;

	/** Indices of the key columns of this table, into both the row data and fieldInfo arrays.
	 **/
	protected int kColIxs[];

	/**
	 * Filter levels; level 0 holds the QBE filter, user filters start at firstUserFilterIndex.
	 **/
	protected final List dynamicFilters;

	/** Gives descriptions for the filters in dynamicFilters */
	protected final List filterDescriptions;

	// Ordering Metadata instance members

	protected final IntVector sortColIxs;
	
	/** -1 implies descending, +1 ascending */
	protected final IntVector sortDirections;

	/** Optional map from String table name to String[] names of fields specifying how to display
	 * that table. If field name is enclosed in single quotes ('), a literal quoted value
	 * replaces the field name.
	 **/
	protected final Map mapTableToDisplayFields;

	/** A list of any registered QueryListeners */
	protected final List queryListeners;

	/** Reused for every fired query event */
	protected final QueryEvent queryEvent;

	// Access Rights metadata instance members
	protected final boolean insertsAllowed;
	protected boolean updatesAllowed;

	/** If true, counts the total number of records that can be returned from the query, regardless
	 * of page boundaries.
	 **/
	protected boolean shouldCountTotalRecordsInResultSet;

	/**
	 * Total number of records in result set, not just loaded in the page; -1 if not known.
	 */
	protected long totalRecordsInResultSet;

	/** True means the user can try to go to the next page, but there may be no more data.
	 **/
	protected boolean moreRecordsMaybeAvailableOnNextPage;

	/**
	 * Used for counting the total records returned by the query.
	 */
	protected Thread rcdsCountingThread;

	/** One of KNOWN_NO, KNOWN_YES or UNKNOWN.
	 **/
	protected int hasDynamicFieldsChildTable;

	/** The data.  Contains one array of objects per row: QBE rows first, then data rows,
	 * then insert rows.
	 */
	protected final ArrayList pageData;

	protected int pageSize;

	protected int numQbeRows;
	protected final List qbeRowOperators;

	/** Number of insert rows at the end of pageData.
	 **/
	protected int numInsertRows;

	/** Row number in the result set of the first data row on the page.
	 */
	protected int firstRowNumInRS;

	// SQL query instance members, should not change after constructor
	protected final Connection dbConn;

	/** Thread that loads the query results.
	 */
	protected final LoadingThread loadingThread;

	/** Flag raised while a query is loading.
	 */
	protected boolean loadingInProgress;

	/** Main SELECT part of SQL queries, not including user applied filters and ordering */
	protected final StringBuffer selectBuf;

	/** Length of the base query held in selectBuf.
	 */
	protected int selectBaseLength;

	/** True if the base query in selectBuf already has a WHERE clause.
	 */
	protected boolean whereCondInSelectBase;

	/** Buffers used for SQL generation */
	protected final StringBuffer escapeQuotesBuf;
	protected final StringBuffer qbeBuf;
	protected final StringBuffer insertBuf;
	protected final StringBuffer updateBuf;
	protected final StringBuffer deleteBuf;

	/** The last query completed.
	 */
	protected String lastCompletedSQLQuery;

	/** Length of the INSERT prefix kept in insertBuf.
	 */
	protected int insertBufBaseLength;

	/** Prepared statement for batched inserts.
	 */
	protected PreparedStatement insPstmt;

	protected Calendar workCalendar;

	/**
	 * Index of the first user filter in dynamicFilters.  User filter indices are added to
	 * this number.
	 */
	protected int firstUserFilterIndex;

	// Cached class objects, looked up once
	static Class stringClass;
	static Class booleanClass;
	static Class integerClass;
	static Class longClass;
	static Class doubleClass;
	static Class dateClass;
	static Class bigDecimalClass;
	static Class numberClass;

	/** Resets the values set to members that depend upon column information, such as fieldInfo,
	 * qbeRowOperators, etc.
	 **/
	protected void initColumnDependentMembers(Field[] fieldInfo)
	{
		this.fieldInfo = fieldInfo;

		if(fieldInfo == null)
			throw new IllegalArgumentException("Must pass in field information");


		// Determine kColIxs
		IntVector _tmpKColIxs = new IntVector(5);
		for(int i = 0; i < this.fieldInfo.length; i++)
		{
			if(this.fieldInfo[i].is_key)
				_tmpKColIxs.add(i);
		}

		this.kColIxs = _tmpKColIxs.toArray();

		// Bits 2 and 8 are cleared when the table has no key column, because appendRowIdentity
		// needs key columns to pick the row to update or delete.
		if((tableOptions & (2 | 8)) != 0 && kColIxs.length == 0)
		{
			updatesAllowed = false;
			tableOptions &= ~(2 | 8);	// Clear updatable and deletable flags
			System.err.println(
				"\n\n\n******************************\nWarning: no key columns found for table "+tableName+
				": updates and deletes will not be allowed.\n"+
				"******************************\n\n\n");
		}


		// Initialize many data structures
		pageData.clear();

		qbeRowOperators.clear();
		for(int i = DEFAULT_NUM_QBE_ROWS - 1; i >= 0; i--)
		{
			pageData.add(new Object[this.fieldInfo.length]);

			// The first qbe row operator is "", the others "OR"
			if(qbeRowOperators.isEmpty())
			{
				qbeRowOperators.add("");
			}
			else
			{
				qbeRowOperators.add("OR");
			}
		}

		numQbeRows = DEFAULT_NUM_QBE_ROWS;
		numInsertRows = 0;
		// The first insert row goes after the QBE rows. addInsertRow returns -1 without adding one
		// while a query is loading.
		if(insertsAllowed)
			addInsertRow();


		foreignValueExpression = new String[this.fieldInfo.length];
		isLookupColumn = new boolean[this.fieldInfo.length];


		// Reset ordering members and statements that might have been set.
		sortColIxs.clear();
		sortDirections.clear();
		updateBuf.setLength(0);
		insertBuf.setLength(0);
		deleteBuf.setLength(0);

		// The cached INSERT text and prepared statement are dropped because the column list may
		// have changed.
		insPstmt = null;
	}


	// BEGIN SELECT METHODS

	/**
	 * For a freeform query, builds the base query that filters and ordering are appended to.
	 * Also stores the sort columns (by number) of its ORDER BY clause.
	 */
	protected void buildSelectSqlBaseForQuery(String selectSql)
	{
		selectBuf.setLength(0);

		// One scan to find both where and order by keywords, if present
		final int[] whereAndOrderByInts =
			SQLUtils.findMainWhereAndOrderByKeywordsIn(selectSql);

		// The ORDER BY clause is kept out of the base; getCompleteQueryString writes it again from
		// sortColIxs.
		final int posWhereKeyword = whereAndOrderByInts[0];
		final int posOrderByKeyword = whereAndOrderByInts[1];

		final int endPoint = (posOrderByKeyword == -1) ? selectSql.length() : posOrderByKeyword;

		if(posWhereKeyword != -1)
		{
			whereCondInSelectBase = true;

			final int afterWhere = posWhereKeyword + "WHERE".length();

			selectBuf.append(selectSql.substring(0, afterWhere));
			
			// The original condition is wrapped in parentheses so ANDed filters apply to all of
			// it. "WHERE x=1 OR y=2" becomes "WHERE ( x=1 OR y=2 ) ", and a filter then adds "AND
			// (filter)".
			selectBuf.append(" ( ");
			selectBuf.append(selectSql.substring(afterWhere, endPoint));
			selectBuf.append(" ) ");
		}
		else
		{
			whereCondInSelectBase = false;
			selectBuf.append(selectSql.substring(0, endPoint));
		}

		selectBaseLength = selectBuf.length();

		// Parse sort by columns, if any present
		if(posOrderByKeyword != -1)
		{
			final String orderByClause = selectSql.substring(posOrderByKeyword);

			final StringTokenizer tokenizer = new StringTokenizer(orderByClause, " \t\n\r,");

			try
			{
				while(tokenizer.hasMoreTokens())
				{
					final String token = tokenizer.nextToken();
					if(token.equalsIgnoreCase("ORDER") || token.equalsIgnoreCase("BY"))
						continue;

					// Only 1-based column numbers are understood, and the first other token stops
					// parsing. "ORDER BY 2, 1 DESC" stores indices 1 and 0, both ascending.
					final int colNumOneBased = Integer.parseInt(token);

					sortColIxs.add(colNumOneBased - 1);
					sortDirections.add(1);
				}
			}
			catch(NumberFormatException e)
			{
System.err.println(
	"Column number not understood when parsing ORDER BY clause: no more sort columns will be set."
);
			}
		}


		// Freeform query columns are never lookup columns, and such a query has no dynamic fields.
		for(int i = 0; i < fieldInfo.length; i++)
		{
			isLookupColumn[i] = false;
		}

		hasDynamicFieldsChildTable = KNOWN_NO;
	}

	/**
	 * Sets the base select statement to be used to load data later, selectBaseLength,
	 * whereCondInSelectBase, and the lookup flags of the columns.
	 */
	protected void buildSelectSqlBaseForTable()
	{
		selectBuf.setLength(0);
		StringBuffer joinBuf = new StringBuffer(500);

		selectBuf.append("SELECT ");
		boolean isFirstWrittenColumnInSelect = true;

		for(int i = 0; i < fieldInfo.length; i++)
		{
			if(isFirstWrittenColumnInSelect)
				isFirstWrittenColumnInSelect = false;
			else
				selectBuf.append(", ");

			// SELECT items are written in fieldInfo order so result positions match column
			// indices.
			String foreignTableReferenced = getForeignTableReferenced(i);
			if(foreignTableReferenced != null)/////Foreign column
			{
				String[] displayFields = 
					(mapTableToDisplayFields != null) 
					? (String[]) mapTableToDisplayFields.get(foreignTableReferenced)
					: null;

				// Only foreign columns with display fields become lookup columns; other foreign
				// columns read the raw key and add no join.
				if(displayFields != null)/////display field list given for the referenced table
				{
					isLookupColumn[i] = true;
					
					String foreignTableAlias = getForeignTableAlias(i);

					String valueExp = 
						buildForeignValueExpression(
							foreignTableAlias, displayFields, fieldInfo[i].primary_key_refd
						);

					selectBuf.append(valueExp);

					if(joinBuf.length() > 0)
					{
						joinBuf.append("\nAND ");
					}

					joinBuf.append("main.");
					joinBuf.append(fieldInfo[i].name);
					joinBuf.append(" = ");
					joinBuf.append(foreignTableAlias);
					joinBuf.append('.');
					// The (+) outer join keeps main rows whose key is null or has no match in the
					// referenced table.
					joinBuf.append(fieldInfo[i].primary_key_refd);

					// Oracle outer join syntax
					joinBuf.append("(+) ");
				}
				else
				{
					isLookupColumn[i] = false;
					selectBuf.append("main.");
					selectBuf.append(fieldInfo[i].name);
				}
			}
			else if(fieldInfo[i].is_dynamic)/////Value kept in the child table <table>_EXTRA
			{
				isLookupColumn[i] = false;

				hasDynamicFieldsChildTable = KNOWN_YES;

				// Child rows are joined on the single key column, so a dynamic field needs exactly
				// one key column.
				if(kColIxs.length != 1)
				{
					throw new IllegalArgumentException(
						"Error: Field "+fieldInfo[i].name+" is marked dynamic but main table has no single primary key"
					);
				}


				String foreignTableAlias = getForeignTableAlias(i);

				// Add column label to be retrieved from table
				selectBuf.append(foreignTableAlias);
				selectBuf.append(".value");

				if(joinBuf.length() > 0)
					joinBuf.append("\nAND ");

				final String fkName = fieldInfo[kColIxs[0]].name;
				joinBuf.append("main.");
				joinBuf.append(fkName);
				joinBuf.append(" = ");
				joinBuf.append(foreignTableAlias);
				joinBuf.append('.');
				joinBuf.append(fkName);

				// Joins on both the key and the field name, giving one child row per dynamic
				// field. The (+) keeps main rows that have no value for it.
				joinBuf.append("(+) AND ");
				joinBuf.append(foreignTableAlias);
				joinBuf.append(".name(+) = '");
				joinBuf.append(fieldInfo[i].name);
				joinBuf.append('\'');
			}// End if(dynamic)
			else if(fieldInfo[i].is_calculated)
			{
				isLookupColumn[i] = false;

				// Calculated columns are written as their expression, aliased calc_ plus the
				// column index, with no main. prefix.
				selectBuf.append(fieldInfo[i].name);
				selectBuf.append(" AS calc_");
				selectBuf.append(i);
			}
			else
			{
				isLookupColumn[i] = false;

				selectBuf.append("main.");
				selectBuf.append(fieldInfo[i].name);
			}
		}

		selectBuf.append("\n FROM ");
		selectBuf.append(tableName);
		selectBuf.append(" main ");
		// Include additional tables as needed for foreign fields
		for(int i = 0; i < fieldInfo.length; i++)
		{
			// FROM lists the same aliases the SELECT used; each lookup or dynamic column adds one
			// table.
			String lookupTable = getLookupTable(i);
			if(lookupTable != null)
			{
				selectBuf.append(',');
				selectBuf.append(lookupTable);

				selectBuf.append(' ');
				selectBuf.append(getForeignTableAlias(i));
			}
			else if(fieldInfo[i].is_dynamic)
			{
				selectBuf.append(',');

				// The _EXTRA table must be named as the main table, + _EXTRA
				selectBuf.append(tableName);
				selectBuf.append("_EXTRA ");

				selectBuf.append(getForeignTableAlias(i));
			}
		}

		// whereCondInSelectBase tells getCompleteQueryString to add filters with AND rather than a
		// new WHERE.
		if(joinBuf.length() > 0)
		{
			selectBuf.append("\nWHERE\n");
			selectBuf.append(joinBuf.toString());

			whereCondInSelectBase = true;
		}
		else
		{
			whereCondInSelectBase = false;
		}

		selectBaseLength = selectBuf.length();
	}

	/**
	 * Concatenates the display fields, separated by spaces unless next to a quoted literal,
	 * and appends ':' and the primary key column if one is given.  Field names are prefixed
	 * with the table alias, if non-null.
	 */
	public String buildForeignValueExpression(
		String tableAlias, String[] displayFields, String primaryKeyColumn
	)
	{
		StringBuffer valBuf = new StringBuffer(150);

		boolean isFirstExpr = true;
		boolean wasLastInQuotes = false;

		for(int k = 0; k < displayFields.length; k++)
		{
			String display = displayFields[k];

			// Display entries starting with a single quote are SQL literals, written as given with
			// no alias.
			boolean isLiteral = display.charAt(0) == '\'';

			if(isFirstExpr)
			{
				isFirstExpr = false;
			}
			else
			{
				// Next to a literal, parts are joined directly; between two fields a space is
				// added. {"LAST","FIRST"} gives a.LAST||' '||a.FIRST, and {"LAST","', '","FIRST"}
				// gives a.LAST||', '||a.FIRST.
				if( isLiteral || wasLastInQuotes)
					valBuf.append("||");
				else
					valBuf.append("||' '||");
			}

			if(isLiteral)
			{
				if(display.charAt(display.length() - 1) != '\'')
					System.err.println(
						"Error, display field "+display+
						" starts with a single quote but doesn't end with a quote."
					);
				else
					valBuf.append(display);
			}
			else
			{
				if(tableAlias != null)
				{
					valBuf.append(tableAlias);
					valBuf.append('.');
				}
				valBuf.append(displayFields[k]);
			}

			wasLastInQuotes = isLiteral;
		}


		// append the id after a colon
		if(primaryKeyColumn != null)
		{
			// The key follows a colon, which getRawFKStringFromForeignValue later splits at its
			// last occurrence.
			valBuf.append("||':'||");

			if(tableAlias != null)
			{
				valBuf.append(tableAlias);
				valBuf.append('.');
			}

			valBuf.append(primaryKeyColumn);
		}

		return valBuf.toString();
	}

	/**
	 * @param selectSql         parseSelectFieldsFromSQL() is used to parse the SELECT fields
	 * @param connection        Connection used to read the column metadata.
	 **/
	protected static Field[] createFieldInfoForQuery(String selectSql, Connection connection)
		throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			final ArrayList selectFields = SQLUtils.parseSelectFieldsFromSQL(selectSql);
			if(selectFields == null)
			{
				System.err.println(
					"SELECT fields not parsed, can't create field information for the query."
				);

				return null;
			}

			// For SELECT * the column names are taken from the metadata
			final boolean isSelectAll = 
				((selectFields.size() == 1) && selectFields.get(0).equals("*"));

			// For SELECT * the names come from the metadata. Otherwise the parsed select
			// expressions become the names, so their count must match the result's columns.
			stmt = connection.createStatement();

			final int[] ixs =
				SQLUtils.findMainWhereAndOrderByKeywordsIn(selectSql);

			// Everything from WHERE, or from ORDER BY when there is no WHERE, is cut off before
			// the false condition is appended.
			final int endSelectIx =
				(ixs[0] != -1)
					? ixs[0]
					: ((ixs[1] != -1) ? ixs[1] : selectSql.length());

			// WHERE 6 = 9 returns no rows, only the metadata
			StringBuffer sb = new StringBuffer();
			sb.append(selectSql.substring(0, endSelectIx));
			sb.append(" WHERE 6 = 9");

			rs = stmt.executeQuery(sb.toString());
			final ResultSetMetaData rsmd = rs.getMetaData();

			final int numColumns = rsmd.getColumnCount();

			final Field[] fieldInfo = new Field[numColumns];

			for(int col = 0; col < numColumns; col++)
			{
				final int oneBasedColIx = col + 1;

				try
				{
					fieldInfo[col] = new Field();
					fieldInfo[col].name = 
						isSelectAll
							? rsmd.getColumnName(oneBasedColIx)
							: (String) selectFields.get(col);
					fieldInfo[col].type = rsmd.getColumnType(oneBasedColIx);
					// Every query column is marked calculated: it is never editable, and QBE
					// conditions refer to it by name without main.
					fieldInfo[col].is_calculated = true;
					fieldInfo[col].is_known_to_be_not_nullable = false;
					fieldInfo[col].display_name = rsmd.getColumnLabel(oneBasedColIx);
					fieldInfo[col].length = rsmd.getColumnDisplaySize(oneBasedColIx);
					fieldInfo[col].is_dynamic = false;
					fieldInfo[col].is_key = false;
				}
				catch(SQLException e)
				{
					System.err.println(
						"Error getting info for column "+oneBasedColIx+" of query "+selectSql
					);
					return null;
				}
			}

			System.currentTimeMillis();

			return fieldInfo;
		}
		finally
		{
			try 
			{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				// Connection is kept open after query, not our responsibility to close
			}
			catch(SQLException e) 
			{
				System.err.println("Couldn't close database resources: "+e);
			}
		}
	}

	// END SELECT METHODS


	// BEGIN TableModel interface
	/** Returns 0 if a page is currently being loaded.  Use isQueryInProgress() to check on
	 * the loading.
	 **/
	public int getRowCount()
	{
		// While loading, the model reports no rows at all, QBE and insert rows included.
		if(loadingInProgress)
			return 0;
		else
			return pageData.size();
	}

	public int getColumnCount()
	{
		return fieldInfo.length;
	}

	public Object getValueAt(int row, int col)
	{
		return ((Object[]) pageData.get(row))[col];
	}

	public void setValueAt(Object value, int row, int col)
	{
		// A value of the wrong class in a data row is only reported; it is still stored.
		if(isDataRow(row) && value != null && ! getColumnClass(col).isInstance(value))
		{
			System.err.println(
				"Possible error(?), an "+value.getClass().getName()+" is being inserted into column "+
				getColumnName(col)+" which is of type "+getColumnClass(col).getName()
			);
		}
		
		if((value instanceof String))
		{
			// Strings are trimmed, empty strings are stored as null
			final String string = ((String) value).trim();
			value = (string.length() == 0) ? null : string;
		}

		((Object[]) pageData.get(row))[col] = value;
	}

	/** Returns the class of the values in the column, derived from its JDBC type.  Lookup
	 * columns hold Strings.
	 **/
	public Class getColumnClass(int column)
	{
		// Lookup columns hold display text, so they are Strings whatever the key's JDBC type.
		if(isLookupColumn(column))
		{
			if(stringClass == null)
				stringClass = classForName("[Ljava.lang.String;", false);

			return stringClass;
		}

		int type = fieldInfo[column].type;
		// Each class is loaded once and cached, and other methods compare against these with ==.
		// Types outside this list throw IllegalArgumentException.
		switch(type)
		{
			case Types.BIT:

				if(booleanClass == null)
					booleanClass = classForName("[Ljava.lang.Boolean;", false);

				return booleanClass;
			
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:

				if(integerClass == null)
					integerClass = classForName("[Ljava.lang.Integer;", false);

				return integerClass;

			case Types.BIGINT:

				if(longClass == null)
					longClass = classForName("[Ljava.lang.Long;", false);

				return longClass;
				
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				
				if(doubleClass == null)
					doubleClass = classForName("[Ljava.lang.Double;", false);

				return doubleClass;
			
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:

				if(dateClass == null)
					dateClass = classForName("[Ljava.util.Date;", false);

				return dateClass;
				
			case Types.DECIMAL:
			case Types.NUMERIC:

				if(bigDecimalClass == null)
					bigDecimalClass = classForName("[Ljava.math.BigDecimal;", false);

				return bigDecimalClass;

			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:

				if(stringClass == null)
					stringClass = classForName("[Ljava.lang.String;", false);

				return stringClass;

			default:
				throw new IllegalArgumentException(
					"Table "+tableName+" Unknown type in getColumnClass("+column+"): "+type
				);
		}
	}

	public String getColumnName(int column)
	{
		return fieldInfo[column].name;
	}

	public boolean isCellEditable(int row, int col)
	{
		// Order matters. QBE rows are editable in every column, even calculated ones. Insert rows
		// are editable in all but calculated columns. Data rows are editable only outside key
		// columns, and only if updates are allowed.
		if(isQbeRow(row))
			return true;

		// Calculated columns are never editable
		if(fieldInfo[col].is_calculated)
			return false;

		if(isInsertRow(row))
			return true;

		// Key columns of data rows are not editable
		if(isKColumn(col))
			return false;

		// Return true if updates actually enabled
		return updatesAllowed;
	}
	// END TableModel interface


	// BEGIN Get & Execute Query public methods
	public void doQuery()
	{
		if(generateQbeFilterFromQbeRows())
		{
			startLoading();
		}
	}

	public void startLoading()
	{
		final String completeQuery = getCompleteQueryString();

System.out.println("Executing query:\n\""+completeQuery+'"');

		final int newQueryId = 
			loadingThread.startNewQuery(
				completeQuery,
				getShouldCountTotalRecordsInResultSet()
			);

		this.fireTableDataChanged();

		this.fireQueryStarted(completeQuery, newQueryId);
	}

	public void stopLoading()
	{
		loadingThread.stopLoading();
	}

	public String getCompleteQueryString()
	{
		// reset the buffer to the base query
		selectBuf.setLength(selectBaseLength);

		// Truncating to selectBaseLength drops the filters and ORDER BY of the previous call.
		// Levels are added from the highest down, so the QBE filter at level 0 comes last. The
		// first filter opens a WHERE unless the base already has one.
		boolean noWhere = !whereCondInSelectBase;

		// Add all filters one at a time (one per level), ANDed together
		for(int i = dynamicFilters.size() - 1; i >= 0; i--)
		{
			String filter = null;
			if((filter = (String) dynamicFilters.get(i)) != null)
			{
				if(noWhere)
				{
					noWhere = false;
					selectBuf.append("\nWHERE\n");
				}
				else
				{
					selectBuf.append(" AND ");
				}

				// Filters are enclosed in parentheses, otherwise OR'd conditions
				// would not be limited by the other filters
				selectBuf.append('(');
				selectBuf.append(filter);
				selectBuf.append(')');
			}
		}

		// Add sort clauses
		if(sortColIxs.getSize() > 0)
		{
			selectBuf.append("\nORDER BY ");

			boolean is_first = true;
			for(int i = 0; i < sortColIxs.getSize(); i++)
			{
				if(is_first)
				{
					is_first = false;
				}
				else
				{
					selectBuf.append(',');
				}

				// ORDER BY uses 1-based column positions, which follow fieldInfo order: sort index
				// 0 becomes "1".
				selectBuf.append(sortColIxs.get(i) + 1);
				if(sortDirections.get(i) < 0)
				{
					selectBuf.append(' ');
					selectBuf.append("DESC");
				}
			}
		}

		return selectBuf.toString();
	}

	/**
	 * Builds the QBE filter from the QBE rows.  Fires a query failed event if a QBE value
	 * can not be understood.
	 * @return True if no errors in QBE occur, otherwise false.
	 */
	protected boolean generateQbeFilterFromQbeRows()
	{
		qbeBuf.setLength(0);

		boolean isFirstQbeRow = true;

		// Rows with no values add nothing, not even their operator. The operator of the first row
		// that contributes is never written.
		for(int row = 0; row < numQbeRows; row++)
		{
			boolean isFirstValueInRow = true;

			boolean closePlus1Parens = false;
			String operator = getQbeRowOperator(row);
			
			// An operator ending in "...)" closes one extra parenthesis after its row: "OR...)"
			// writes "OR(" before the row and "))" after it.
			if(operator.endsWith("...)"))
			{
				closePlus1Parens = true;
				operator = operator.substring(0, operator.length() - 4);
			}

			// Columns are visited last to first, so conditions appear in reverse column order,
			// joined by AND within a row.
			for(int col = fieldInfo.length - 1; col >= 0; col--)
			{
				String qbeValue = (String) getValueAt(row, col);
				if(qbeValue == null)
					continue;

				if(isFirstValueInRow)
				{
					if(isFirstQbeRow)
					{
						isFirstQbeRow = false;
					}
					else
					{
						// The operator sits between the previous row's ')' and this row's '(',
						// e.g. "(a = 1)OR(b = 2)". Operators carrying their own parentheses nest
						// groups of rows.
						qbeBuf.append(operator);
					}
					qbeBuf.append('(');

					isFirstValueInRow = false;
				}
				else
				{
					qbeBuf.append(" AND ");
				}


				// On the first value that can't be parsed the method returns before touching
				// dynamicFilters, so the previous QBE filter stays in place and no query is
				// started.
				final String errMsg = appendConditionForQbeValue(qbeValue, col, qbeBuf);
				if(errMsg != null)
				{
					fireQueryFailed(
						"The search text \""+qbeValue+"\" in column \""+
						getColumnDisplayName(col)+"\" (row "+(row + 1)+")\n could not be "+
						"understood.\n"+
						errMsg,
						-1
					);
					
					return false;
				}
			}

			if(! isFirstValueInRow)
			{
				qbeBuf.append(')');
				if(closePlus1Parens)
					qbeBuf.append(')');
			}
		}
		
		// The QBE filter text is also stored as its own description.
		if(qbeBuf.length() > 0)
		{
			final String filter = qbeBuf.toString();
			
			dynamicFilters.set(QBE_FILTER_LEVEL, filter);
			filterDescriptions.set(QBE_FILTER_LEVEL, filter);
		}
		else
		{
			dynamicFilters.set(QBE_FILTER_LEVEL, null);
			filterDescriptions.set(QBE_FILTER_LEVEL, null);
		}

		return true;
	}

	/**
	 * Appends the SQL condition for a QBE value to the buffer.
	 * @return Error string if parse error occurs, otherwise null
	 **/
	protected String appendConditionForQbeValue(String value, int col, StringBuffer sb)
	{
		String errStr = null;

		if(value == null)
			return null;

		String operator = null;
		int operatorLength = 0;
		// value is never empty here: setValueAt turns blank strings into null, and the caller
		// skips null values.
		final char firstChar = value.charAt(0);

		// A leading comparison operator, "like ", "not like " or "is ... null" is taken as the
		// operator of the condition
		if(firstChar == '=')
		{
			operatorLength = 1;
		}
		else if(firstChar == '>' || firstChar == '<')
		{
			// ">=", "<=" and "<>" are two character operators
			if(value.length() < 2)
				operatorLength = 1;
			else if(value.charAt(1) == '=' || ('<' == firstChar && value.charAt(1) == '>'))
				operatorLength = 2;
			else
				operatorLength = 1;
		}
		else if(firstChar == '!')
		{
			if(value.length() < 2)
			{
				operatorLength = 0;
			}
			else if(value.charAt(1) == '=')
			{
				operatorLength = 2;
			}
			else
				operatorLength = 0;
		}
		else if(value.length() >= 5 && value.regionMatches(true, 0, "like ", 0, 5))
		{
			// operatorLength stops before the space, which the trim below removes: "like ab%"
			// gives operator "like" and value "ab%".
			operatorLength = 4;
		}
		else if(value.length() >= 9 && value.regionMatches(true, 0, "not like ", 0, 9))
		{
			operatorLength = 8;
		}
		// Supports "IS NULL" or "IS NOT NULL"
		else if(value.regionMatches(true, 0, "is", 0, 2))
		{
			// "is" counts as an operator only if the value also ends in "null"; any other text
			// starting with "is" is a plain value.
			if(value.length() > 4 && value.regionMatches(true, value.length() - 4, "null", 0, 4))
				operatorLength = 2;
			else
				operatorLength = 0;
		}

		if(operatorLength > 0)
		{
			operator = value.substring(0, operatorLength).toLowerCase();

			if(value.length() > operatorLength)
				value = value.substring(operatorLength);
			else
				value = "";
		}

		value = value.trim();

		// After "is" the rest must be "null" or "not null" in any case, and it becomes the literal
		// NULL or NOT NULL.
		if("is".equals(operator))
		{
			final String nullTest = nullTestFor(value);
			if(nullTest == null)
				return "Only \"is null\" or \"is not null\" can be used here.";

			value = nullTest;
		}

		final Class colClass = getColumnClass(col);

		// Loads the cached classes before the identity comparisons below.
		if(stringClass == null)
			stringClass = classForName("[Ljava.lang.String;", false);
		if(dateClass == null)
			dateClass = classForName("[Ljava.util.Date;", false);
		if(integerClass == null)
			integerClass = classForName("[Ljava.lang.Integer;", false);
		if(longClass == null)
			longClass = classForName("[Ljava.lang.Long;", false);
		if(doubleClass == null)
			doubleClass = classForName("[Ljava.lang.Double;", false);
		if(bigDecimalClass == null)
			bigDecimalClass = classForName("[Ljava.math.BigDecimal;", false);


		if(colClass == stringClass)
		{
			String uVal = value.toUpperCase();

			// A value containing % or _ without an operator is taken as a like pattern
			boolean hasWildcard = "like".equals(operator);
			if(!hasWildcard && operator == null)
			{
				char[] tempName = uVal.toCharArray();
				for(int i = 0; i < tempName.length; i++)
				{
					if(tempName[i] == '%' || tempName[i] == '_')
					{
						hasWildcard = true;
						break;
					}
				}
			}

			if(isLookupColumn(col))
			{
				// A plain number in a numeric lookup column is compared to the key itself
				boolean lookupIsNumber = false;
				
				// Whole numbers without wildcards in a numeric lookup column match the stored key.
				// Any other text, including decimals, matches the display text.
				if(! hasWildcard && isJdbcTypeNumeric(fieldInfo[col].type))
				{
					try
					{
						Long.parseLong(uVal);
						lookupIsNumber = true;
					}
					catch(NumberFormatException e)
					{
					}
				}


				// "is null" and "is not null" test the key column itself rather than the display
				// text.
				if(lookupIsNumber || "is".equals(operator))
				{
					if(operator == null)
						operator = "=";

					sb.append("main");
					sb.append('.');
					sb.append(fieldInfo[col].name);

					sb.append(' ');
					sb.append(operator);
					sb.append(' ');
					sb.append(uVal);
				}
				// Otherwise the foreign display value is compared
				else
				{
					if(operator == null)
						operator = "like";

					sb.append("UPPER(");
					// Built once per column and without the key part, so the comparison sees only
					// the display text.
					if(foreignValueExpression[col] == null)
					{
						foreignValueExpression[col] =
							buildForeignValueExpression(
								getForeignTableAlias(col),
								getDisplayFieldsForReferencedTable(col),
								null
							);
					}
					sb.append(foreignValueExpression[col]);
					sb.append(") ");
					sb.append(operator);
					sb.append(' ');
					sb.append('\'');

					// Text without wildcards under the default "like" matches anywhere: "smi"
					// gives UPPER(...) like '%SMI%'. Both sides are upper-cased, so the match
					// ignores case.
					if(operator.equals("like") && ! hasWildcard)
					{
						sb.append('%');
						sb.append(escapeQuotes(uVal));
						sb.append('%');
					}
					else
					{
						sb.append(escapeQuotes(uVal));
					}

					sb.append('\'');
				}
			}
			else
			{
				if(operator == null)
					operator = "like";
				
				// Dynamic values come from the joined _EXTRA alias, not from main.
				if(fieldInfo[col].is_dynamic)
				{
					if(! operator.equals("is"))
						sb.append("UPPER(");

					sb.append(getForeignTableAlias(col));
					sb.append(".value ");

					if(! operator.equals("is"))
						sb.append(") ");
				}
				else
				{
					if(! operator.equals("is"))
						sb.append("UPPER(");

					if(!fieldInfo[col].is_calculated)
					{
						sb.append("main.");
					}
					sb.append(fieldInfo[col].name);

					if(! operator.equals("is"))
						sb.append(") ");
					else
						sb.append(' ');
				}

				sb.append(operator);
				
				// For "is", uVal is already NULL or NOT NULL and goes in unquoted.
				if(operator.equals("is"))
				{
					sb.append(' ');
					sb.append(uVal);
				}
				else
				{
					sb.append(" '");
					if(operator.equals("like") && !hasWildcard)
					{
						// Without wildcards of its own the value may match anywhere
						sb.append('%');
						sb.append(escapeQuotes(uVal));
						sb.append('%');
					}
					else
					{
						sb.append(escapeQuotes(uVal));
					}
					sb.append('\'');
				}
			}
		}
		else if(colClass == dateClass)
		{
			String format = null;
			String truncFormat = null;
			
			String uVal = value.trim();

			if(operator == null)
				operator = "=";

			// A date needs a recognised format unless the test is for null.
			if(! operator.equals("is"))
			{
				format = guessDateFormatString(uVal);
				if(format == null)
					return "Invalid date: \""+uVal+'"';
			}


			// "=" compares only to the precision typed. A value with hours but no minutes compares
			// TRUNC(col,'HH24'), and a value with seconds compares the full date. Other operators
			// always compare the full date.
			if(operator.equals("="))
			{
				// Compare only to the precision given in the value
				boolean hasHour = false;
				boolean hasMinutes = false;
				boolean hasSeconds = false;

				if(format.indexOf("HH") >= 0)
				{
					hasHour = true;
					if(format.indexOf("MI") >= 0)
					{
						hasMinutes = true;
						if(format.indexOf("SS") >= 0)
						{
							hasSeconds = true;
						}
					}
				}

				if(!hasHour)
					truncFormat = "'DD'";
				else if(!hasMinutes)
					truncFormat = "'HH24'";
				else if(!hasSeconds)
					truncFormat = "'MI'";
			}
			
			
			// Truncate date where needed
			if(truncFormat != null)
				sb.append("TRUNC(");

			if(!fieldInfo[col].is_calculated)
			{
				sb.append("main.");
			}
			sb.append(fieldInfo[col].name);

			if(truncFormat != null)
			{
				sb.append(',');
				sb.append(truncFormat);
				sb.append(')');
			}

			// append operator & value
			sb.append(' ');
			sb.append(operator);

			sb.append(' ');
			if(operator.equals("is"))
			{
				sb.append(uVal);
			}
			else
			{
				// The value is passed to TO_DATE together with the format found by
				// guessDateFormatString.
				sb.append("TO_DATE");
				sb.append('(');
				sb.append('\'');
				sb.append(escapeQuotes(uVal));
				sb.append('\'');

				sb.append(',');
				sb.append(' ');

				sb.append('\'');
				sb.append(format);
				sb.append('\'');
				sb.append(')');
			}
		}
		else if(
			colClass == integerClass || colClass == longClass ||
			colClass == doubleClass || colClass == bigDecimalClass
		)
		{
			String uVal = value.trim();

			boolean hasWildcard = false;
			boolean valueHasWildcard = false;

			if("like".equals(operator))
			{
				hasWildcard = true;
			}
			// A % or _ in a number forces a text match whatever operator was typed.
			if(uVal.indexOf('%') != -1 || uVal.indexOf('_') != -1)
			{
				hasWildcard = true;
				valueHasWildcard = true;
				if((operator != null) && ! operator.equals("like"))
				{
System.err.println(
	"Warning from DatabaseTableModel.appendConditionForQbeValue(): "+
	"value \""+uVal+"\" should not be used with operator \""+operator+"\" in a numeric column.\n"+
	"Operator is treated as \"like\"."
);
				}
			}
			
			
			// "12" with "like" gives TO_CHAR(main.COL) like '%12%', while "1%" is used as typed.
			if(hasWildcard)
			{
				// Numbers are matched as text
				sb.append("TO_CHAR(");

				if(!fieldInfo[col].is_calculated)
				{
					sb.append("main.");
				}
				sb.append(fieldInfo[col].name);

				sb.append(") like '");

				if(!valueHasWildcard)
					sb.append('%');
				sb.append(escapeQuotes(uVal));
				if(!valueHasWildcard)
					sb.append('%');
				sb.append('\'');
			}
			else
			{
				if(operator == null)
					operator = "=";

				// The value is only checked to parse as a Double. It is written unquoted as typed,
				// e.g. ">=10" gives main.COL >= 10.
				if(!(operator.equals("is")))
				{
					try
					{
						new Double(uVal);
					}
					catch(NumberFormatException e)
					{
						return "Invalid number: \""+uVal+'"';
					}
				}
				// end check of numerical entry

				if(!fieldInfo[col].is_calculated)
				{
					sb.append("main.");
				}
				sb.append(fieldInfo[col].name);

				sb.append(' ');
				sb.append(operator);
				sb.append(' ');
				sb.append(uVal);
			}
		}
		else
		{
			System.err.println(
				"Unhandled column type in appendConditionForQbeValue(): "+colClass
			);
			// Columns of any other class, such as Boolean, make the whole QBE filter fail.
			errStr = "Program can't yet handle boolean (true/false) column values.";
		}

		return errStr;
	}

	// END Get & Execute Query public methods

	// BEGIN QueryListener Methods

	/**
	 * Notifies the query listeners that a query has been interrupted.
	 */
	protected void fireQueryInterrupted(String queryString, int queryId)
	{
		queryEvent.description = queryString;
		queryEvent.queryId = queryId;

		// Listeners are called from last to first, so one that removes itself during the call
		// doesn't cause another to be skipped. The shared queryEvent is cleared afterwards, so its
		// fields are valid only during the call.
		for(int i = queryListeners.size() - 1; i >= 0; i--)
		{
			((QueryListener) queryListeners.get(i)).queryInterrupted(queryEvent);
		}
		
		queryEvent.description = null;
		queryEvent.queryId = -1;
	}

	/**
	 * Notifies the query listeners that a query has been launched.
	 */
	protected void fireQueryStarted(String description, int queryId)
	{
		queryEvent.description = description;
		queryEvent.queryId = queryId;

		for(int i = queryListeners.size() - 1; i >= 0; i--)
		{
			((QueryListener) queryListeners.get(i)).queryStarted(queryEvent);
		}
		
		queryEvent.description = null;
		queryEvent.queryId = -1;
	}

	/**
	 * Notifies the query listeners that a query has finished.
	 */
	protected void fireQueryFinished(String description, int queryId)
	{
		queryEvent.description = description;
		queryEvent.queryId = queryId;

		for(int i = queryListeners.size() - 1; i >= 0; i--)
		{
			((QueryListener) queryListeners.get(i)).queryFinished(queryEvent);
		}
		
		queryEvent.description = null;
		queryEvent.queryId = -1;
	}

	/**
	 * Notifies the query listeners that a query has failed.
	 */
	protected void fireQueryFailed(String description, int queryId)
	{
		queryEvent.description = description;
		queryEvent.queryId = queryId;

		for(int i = queryListeners.size() - 1; i >= 0; i--)
		{
			((QueryListener) queryListeners.get(i)).queryFailed(queryEvent);
		}
		
		queryEvent.description = null;
		queryEvent.queryId = -1;
	}

	/**
	 * Notifies the query listeners that counting the records of the query has finished.
	 */
	protected void fireRecordCountingFinished()
	{
		queryEvent.description = null;
		queryEvent.queryId = -1;
		
		for(int i = queryListeners.size() - 1; i >= 0; i--)
		{
			((QueryListener) queryListeners.get(i)).recordCountingFinished(queryEvent);
		}
	}

	public void addQueryListener(QueryListener qL)
	{
		queryListeners.add(qL);
	}

	public void removeQueryListener(QueryListener qL)
	{
		queryListeners.remove(qL);
	}

	/** Returns the last completed query string.
	 */
	public String getLastCompletedSQLQuery()
	{
		return lastCompletedSQLQuery;
	}
	// END QueryListener Methods


	// BEGIN DBData interface

	public String getSQLForInsertingRow(int row, Statement stmt)
		throws SQLException
	{
		// The column list is built once and kept in insertBuf up to insertBufBaseLength; later
		// calls rebuild only the VALUES part. Columns are walked last to first in both parts so
		// names and values line up.
		if(insertBuf.length() == 0)
		{
			insertBuf.append("INSERT INTO ");
			insertBuf.append(tableName);
			insertBuf.append(" ( ");

			boolean isFirstColumnInInsert = true;
			for(int col = fieldInfo.length - 1; col >= 0; col--)
			{
				if(fieldInfo[col].is_calculated || fieldInfo[col].is_dynamic)
					continue;

				if(isFirstColumnInInsert)
					isFirstColumnInInsert = false;
				else
					insertBuf.append(',');

				insertBuf.append(fieldInfo[col].name);
			}

			insertBuf.append(" ) ");

			insertBuf.append("VALUES");
			insertBuf.append("( ");

			// Keep the column part for later rows
			insertBufBaseLength = insertBuf.length();
		}
		else
		{
			insertBuf.setLength(insertBufBaseLength);
		}
		
		// Add values from table (included null values).
		boolean isFirstValueInValue = true;
		for(int col = fieldInfo.length - 1; col >= 0; col--)
		{
			if(fieldInfo[col].is_calculated || fieldInfo[col].is_dynamic)
				continue;

			if(isFirstValueInValue)
				isFirstValueInValue = false;
			else
				insertBuf.append(',');

			// Null values of columns with a generating sequence get the next sequence value
			final Object valueObj = getValueAt(row, col);
			Object outValObj = null;
			String seqName = null;
			// Unlike doInserts, the sequence value drawn here is not written back into the row.
			if(valueObj == null && (seqName = getGeneratingSequence(col)) != null)
			{
				String queryString = "SELECT "+seqName+".nextval FROM dual";
				ResultSet rs = stmt.executeQuery(queryString);
				rs.next();

				outValObj = rs.getObject(1);
			}// end if(null sequence value)
			else
			{
				outValObj = valueObj;
			}

			insertBuf.append(getValueFormattedForDatabase(outValObj, col));

		}// end columns

		insertBuf.append(" )");

		return insertBuf.toString();
	}

	/**
	 * Inserts the given rows in batches within one transaction.  If a batch fails, the rows
	 * from that batch on are inserted one at a time (and rolled back) to report the failing row.
	 **/
	public void doInserts(int[] rowIxs) throws SQLException
	{
		// Nothing is inserted while a query is loading, and the call returns without error.
		if(isQueryInProgress())
			return;

		boolean allRowsInserted = false;
		int batchStartPos = 0;

		try
		{
			// Built once and reused until initColumnDependentMembers clears it. Its parameters
			// follow fieldInfo order and skip calculated and dynamic columns, the same skip the
			// binding loop below applies.
			if(insPstmt == null)
			{
				StringBuffer queryBuf = new StringBuffer(500);

				queryBuf.append("INSERT INTO ");
				queryBuf.append(tableName);
				queryBuf.append(" ( ");

				int colWriteIx = 0;

				boolean isFirstColumnInInsert = true;

				for(int col = 0; col < fieldInfo.length; col++)
				{
					if(fieldInfo[col].is_calculated || fieldInfo[col].is_dynamic)
						continue;

					if(isFirstColumnInInsert)
						isFirstColumnInInsert = false;
					else
						queryBuf.append(',');

					colWriteIx++;

					queryBuf.append(fieldInfo[col].name);
				}

				queryBuf.append(" ) ");
				queryBuf.append("VALUES");
				queryBuf.append("( ");

				for(int i = 0; i < colWriteIx; i++)
				{
					if(i == 0)
						queryBuf.append('?');
					else
						queryBuf.append(",?");
				}

				queryBuf.append(')');

				insPstmt = dbConn.prepareStatement(queryBuf.toString());
			}

			// Everything from here to commit is one transaction. The finally block restores
			// autocommit whether or not it succeeds.
			dbConn.setAutoCommit(false);

			Statement seqStmt = dbConn.createStatement();
			int nextRowIxsIx = 0;

			// Rows go out in batches of at most MAX_INSERTS_PER_BATCH: 250 rows give batches of
			// 100, 100 and 50. batchStartPos records where the current batch began for the catch
			// block. The do-while runs once even for an empty rowIxs, hence the size check before
			// executeBatch.
			do
			{
				batchStartPos = nextRowIxsIx;

				for(
					; 
					(nextRowIxsIx < rowIxs.length) && 
						((nextRowIxsIx - batchStartPos) < MAX_INSERTS_PER_BATCH);
					nextRowIxsIx++
				)
				{
					final int currRow = rowIxs[nextRowIxsIx];

					int pstmtParamIndex = 1;

					for(int col = 0; col < fieldInfo.length; col++)
					{
						if(fieldInfo[col].is_calculated || fieldInfo[col].is_dynamic)
							continue;

						final Object valueObj = getValueAt(currRow, col);
						Object outValObj = null;

						String seqName = null;
						// A null value in a column with a generating sequence takes the sequence's
						// next value. Storing it back into the row lets
						// insertDynamicFieldValueChildRecordsForRow write the same key into the
						// child rows.
						if(valueObj == null && (seqName = getGeneratingSequence(col)) != null)
						{
							ResultSet rs = seqStmt.executeQuery("SELECT "+seqName+".nextval FROM dual");
							rs.next();

							outValObj = rs.getObject(1);
							// kept in the row, which the dynamic field child records refer to
							((Object[]) pageData.get(currRow))[col] = outValObj;

						}// end if(null sequence value)
						else if(isLookupColumn(col))
						{
							// Lookup cells hold display text, a colon, then the key; only the key
							// is bound, as a BigDecimal for numeric key columns. A cell value
							// without a colon makes getRawFKStringFromForeignValue throw
							// IllegalArgumentException, which is not caught here.
							String valObjString = (String) valueObj;
							String rawValFkString = getRawFKStringFromForeignValue(valObjString);

							if(rawValFkString == null || rawValFkString.trim().length() == 0)
								outValObj = null;
							else
								outValObj = 
									(isJdbcTypeNumeric(fieldInfo[col].type))
										? (Object) new BigDecimal(rawValFkString)
										: (Object) rawValFkString;
									
						}// end if(isLookupColumn(col))
						else// not lookup column
						{
							outValObj = valueObj;
						}// end lookup column/else

						// Only DATE columns are converted; the value is then bound as
						// java.sql.Date under the column's JDBC type.
						if((outValObj instanceof Timestamp) && fieldInfo[col].type == Types.DATE)
						{
							System.err.println(
								"\n\n*********************************\n"+
								"Working around Oracle's problem of returning Timestamp from "+
								"ResultSet.getObject() while at the same time not allowing that "+
								"Timestamp in PreparedStatement.setObject().\n"+
								"TIME INFORMATION WILL BE TRUNCATED!"+
								"*********************************\n\n"
							);

							outValObj = new Date(((Timestamp) outValObj).getTime());
						}

						insPstmt.setObject(pstmtParamIndex++, outValObj, fieldInfo[col].type);
					}// end columns in row for/each

					insPstmt.addBatch();
				}// end for

				System.out.println("Executing batch of "+(nextRowIxsIx - batchStartPos)+" inserts");

				if(nextRowIxsIx - batchStartPos > 0)
				{
					insPstmt.executeBatch();
				}

				insPstmt.clearBatch();
			}
			while(nextRowIxsIx != rowIxs.length);

			if(seqStmt != null)
				seqStmt.close();

			// Insert dynamic field values
			Statement extraInsertStmt = dbConn.createStatement();
			// Child rows for dynamic fields are written only after every main row is in, inside
			// the same transaction.
			for(int rowIxsIx = 0; rowIxsIx < rowIxs.length; rowIxsIx++)
			{
				final int currRow = rowIxs[rowIxsIx];
				
				insertDynamicFieldValueChildRecordsForRow(currRow, extraInsertStmt);
			}
			extraInsertStmt.close();

			allRowsInserted = true;

			dbConn.commit();
		}
		catch(SQLException e)
		{
			try
			{
				dbConn.rollback();
			}
			catch(SQLException rbe)
			{
				System.err.println(
					"Uh-oh:  Could not rollback transaction in DatabaseTableModel2.doInserts(), got exception: "+rbe+
					"\nOriginal exception that led to rollback attempt was: "+e
				);
				throw rbe;
			}// end catch

			if(e instanceof BatchUpdateException)
			{
				int currRow = 0;

				// Insert the rows one at a time to find the bad row
				dbConn.setAutoCommit(false);
				// Rows already bound in the batch loop keep the sequence values stored into them
				// there, so the literal INSERTs reuse those values instead of drawing new ones.
				Statement stmt = dbConn.createStatement();
				try
				{
					// Starts at the first row of the batch that failed. Rows of earlier batches
					// were also undone by the rollback above, but this pass only locates the bad
					// row and is itself rolled back.
					for(int i = batchStartPos; i < rowIxs.length; i++)
					{
						currRow = rowIxs[i];
				
						stmt.executeUpdate(getSQLForInsertingRow(currRow, stmt));
						
						insertDynamicFieldValueChildRecordsForRow(currRow, stmt);
					}
				}
				catch(SQLException e2)
				{
					// Reports the failing row as its 1-based position among the insert rows: with
					// the first insert row at page index 51, a failure on row 53 reads "On insert
					// row 3". The finally block below still rolls back everything inserted in this
					// pass.
					throw new BatchUpdateException(
						"On insert row "+(currRow - getFirstInsertRowIndex() + 1)+
						": \n"+e2.getMessage(),
						new int[0]
					);
				}
				finally
				{
					try
					{
						dbConn.rollback();
					}
					catch(SQLException rbe)
					{
						System.err.println(
							"Uh-oh:  Could not rollback transaction (trying to find bad row) in " 
							+"DatabaseTableModel2.doInserts(), got exception: "+rbe+
							"\nOriginal exception that led to rollback attempt was: "+e
						);
						throw rbe;
					}

					if(stmt != null)
					{
						try
						{
							stmt.close();
						}
						catch(SQLException e2)
						{
						}
					}
				}// end finally

				// Every remaining row went in on its own, so the original batch exception is
				// rethrown unchanged.
				throw e;
			}// end if(BatchUpdateException)
			else if(allRowsInserted)
			{
				System.err.println(
					"Could not commit transaction in DatabaseTableModel2.doInserts(): "+
					e
				);
			}
			else 
			{
				System.err.println(
					"Programming error in DatabaseTableModel2.doInsertRows(): sql exception is not a "+
					"BatchUpdateException so there must be a programming (or connection) error.  "+
					"Exception was: "+e
				);
			}

			throw e;
		}
		finally
		{
			try
			{
				dbConn.setAutoCommit(true);
			}
			catch(SQLException e)
			{
				System.err.println("Error: Couldn't restore autocommit in doInserts(): "+e);
			}

			if(insPstmt != null)
			{
				insPstmt.clearBatch();
			}
		}// end finally
	}

	/**
	 * Inserts child records for the dynamic fields of the row that have a non-null value.
	 * Requires a single key column in the main table.
	 * @param row  Index in pageData
	 * @param stmt  Statement to run this in
	 **/
	protected void insertDynamicFieldValueChildRecordsForRow(
		int row, Statement stmt
	) throws SQLException
	{
		for(int col = fieldInfo.length - 1; col >= 0; col--)
		{
			if(fieldInfo[col].is_dynamic)
			{
				final String currDynamicFieldValue = (String) getValueAt(row, col);
				
				if(currDynamicFieldValue != null)
				{
					// Child rows carry the first key column's value, formatted as an SQL literal.
					final int kColumnIndex = kColIxs[0];
					final String pkName = fieldInfo[kColumnIndex].name;
					
					final String pkValFormatted = 
						getValueFormattedForDatabase(getValueAt(row, kColumnIndex), kColumnIndex);
					final String escapedValue = escapeQuotes(currDynamicFieldValue);
					final String fieldName = escapeQuotes(fieldInfo[col].name);

					final String insertSql = 
						"INSERT INTO "+tableName+"_EXTRA ("+pkName+", name, value) VALUES"+
							"("+pkValFormatted+
							", '"+fieldName+"'"+
							", '"+escapedValue+"')";

					stmt.executeUpdate(insertSql);
				}// End if dynamic value present
			}// End if(dynamic field)
		}// End for all columns
	}

	public void doUpdate(int row) throws SQLException
	{
		doUpdate(row, -1);
	}

	/**
	 *
	 * @param row        Must be the index into pageData where the row lies (aka row #)
	 * @param column     If -1 is specified, update data in all columns, otherwise just that
	 *                   column.
	 **/
	public void doUpdate(int row, int column) throws SQLException
	{
		if(!isDataRow(row))
			throw new IllegalArgumentException("Row "+row+" is not a data row");

		boolean is_first_val = true;

		final int firstColumnToUpdate = (column == -1) ? 0 : column;
		final int lastColumnToUpdate = (column == -1) ? (fieldInfo.length - 1) : column;

		String updateMainRecordQuery = null;
		int currDbCol = -1;
		updateBuf.setLength(0);

		try
		{
			// Calculated and dynamic columns are left out of the main UPDATE; dynamic ones are
			// handled by the child-table loop below. With column != -1 the loop covers just that
			// one column.
			for(currDbCol = lastColumnToUpdate; currDbCol >= firstColumnToUpdate; currDbCol--)
			{
				if(fieldInfo[currDbCol].is_calculated || fieldInfo[currDbCol].is_dynamic)
					continue;

				if(is_first_val)
				{
					is_first_val = false;

					updateBuf.append("UPDATE ");
					updateBuf.append(tableName);

					updateBuf.append(" SET ");
				}
				else
				{
					updateBuf.append(',');
				}

				updateBuf.append(fieldInfo[currDbCol].name);
				
				updateBuf.append(" = ");

				updateBuf.append(getValueFormattedForDatabase(getValueAt(row, currDbCol), currDbCol));
			}
		}
		catch(IllegalArgumentException e)
		{
			// Formatting throws IllegalArgumentException for a lookup value without a colon or for
			// an unsupported type. currDbCol still names the column being formatted.
			throw new SQLException("Bad value in column \""+fieldInfo[currDbCol].name+'"');
		}

		// The main record is only updated if there are columns of the main table to update
		if(updateBuf.length() > 0)
		{
			updateBuf.append("\nWHERE ");
			appendRowIdentity(updateBuf, row, null);

			updateMainRecordQuery = updateBuf.toString();
		}


		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			// No transaction is opened here. The main update and each child statement run under
			// the connection's current autocommit setting.
			stmt = dbConn.createStatement();
			
			// Do main update first, then the child records of dynamic fields.
			if(updateMainRecordQuery != null)
			{
				System.out.println("Executing update: \n\""+updateMainRecordQuery+'"');
				stmt.executeUpdate(updateMainRecordQuery);
			}
			
			for(currDbCol = lastColumnToUpdate; currDbCol >= firstColumnToUpdate; currDbCol--)
			{
				if(! fieldInfo[currDbCol].is_dynamic)
					continue;
				
				updateBuf.setLength(0);
				final String currDynamicFieldValue = (String) getValueAt(row, currDbCol);
				
				final int kColumnIndex = kColIxs[0];
				final String pkName = fieldInfo[kColumnIndex].name;
				
				final String pkValFormatted = 
					getValueFormattedForDatabase(getValueAt(row, kColumnIndex), kColumnIndex);
				final String fieldName = escapeQuotes(fieldInfo[currDbCol].name);

				if(currDynamicFieldValue != null)
				{
					final String escapedValue = escapeQuotes(currDynamicFieldValue);

					// Try an update first, in case the child record exists
					updateBuf.append("UPDATE ");
					updateBuf.append(tableName);
					updateBuf.append("_EXTRA SET value = '");
					updateBuf.append(escapedValue);
					updateBuf.append("' WHERE ");
					updateBuf.append(pkName);
					updateBuf.append(" = ");
					updateBuf.append(pkValFormatted);
					updateBuf.append(" AND name = '");
					updateBuf.append(fieldName);
					updateBuf.append('\'');

					final String updateExtraQuery = updateBuf.toString();
					System.out.println("Trying to update child record:\n"+updateExtraQuery);
					
					// Zero rows updated means no child row exists yet for this key and field name.
					if(stmt.executeUpdate(updateExtraQuery) == 0)
					{
						// No child record yet, insert one
						updateBuf.setLength(0);
						updateBuf.append("INSERT INTO ");
						updateBuf.append(tableName);
						updateBuf.append("_EXTRA (");
						updateBuf.append(pkName);
						updateBuf.append(", name, value) VALUES");
						updateBuf.append('(');
						updateBuf.append(pkValFormatted);
						updateBuf.append(", '");
						updateBuf.append(fieldName);
						updateBuf.append("', '");
						updateBuf.append(escapedValue);
						updateBuf.append("')");

						final String insertExtraQuery = updateBuf.toString();

						System.out.println("Child UPDATE failed, OK trying"+"INSERT:\n"+insertExtraQuery);
						stmt.executeUpdate(insertExtraQuery);
						System.out.println("Child INSERT succeeded.");
					}
				}// end - we have an non-null value for the current dynamic field
				else
				{
					// A null value removes the child record
					updateBuf.append("DELETE FROM ");
					updateBuf.append(tableName);
					updateBuf.append("_EXTRA WHERE ");
					updateBuf.append(pkName);
					updateBuf.append(" = ");
					updateBuf.append(pkValFormatted);
					updateBuf.append(" AND name = '");
					updateBuf.append(fieldName);
					updateBuf.append('\'');
					
					try
					{
						stmt.executeUpdate(updateBuf.toString());
					}
					catch(SQLException e)
					{
System.err.println(
	"Delete of child record failed in DatabaseTableModel2.doUpdate():\n"+
	updateBuf.toString()
);
					}
				}// end - dynamic field assigned null value
			}// end for(fieldInfo[] is_dynamic).

		}// end try run update on main record and any child records of dynamic fields
		finally
		{
			try
			{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
			}
			catch(SQLException e) 
			{
			}
		}
	}// end method doUpdate

	public void doDelete(int row) throws SQLException
	{
		if(! isDataRow(row))
		{
			throw new IllegalArgumentException(row+" is not a data row.");
		}


		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			dbConn.setAutoCommit(false);
			stmt = dbConn.createStatement();

			// Child records of dynamic fields are deleted first
			if(hasDynamicFieldsChildTable == UNKNOWN)
			{
				// The probe result is cached in hasDynamicFieldsChildTable, so the probe query
				// runs at most once per model.
				checkHasDynamicFieldsChildTable();
			}

			// Child rows are keyed by the first key column only, matching how they are inserted.
			if(hasDynamicFieldsChildTable == KNOWN_YES)
			{
				deleteBuf.setLength(0);
				int pkColumn = kColIxs[0];
				String pkName = fieldInfo[pkColumn].name;
				String pkValFormatted = 
					getValueFormattedForDatabase(getValueAt(row, pkColumn), pkColumn);

				deleteBuf.append("DELETE FROM ");
				deleteBuf.append(tableName);
				deleteBuf.append("_EXTRA WHERE ");
				deleteBuf.append(pkName);
				deleteBuf.append(" = ");
				deleteBuf.append(pkValFormatted);

				String deleteString = deleteBuf.toString();
				System.out.println("Executing delete: \n\""+deleteString+'"');

				stmt.executeUpdate(deleteString);
			}

			deleteBuf.setLength(0);
			deleteBuf.append("DELETE FROM ");
			deleteBuf.append(tableName);
			deleteBuf.append("\nWHERE ");

			appendRowIdentity(deleteBuf, row, null);

			String deleteQuery = deleteBuf.toString();
			System.out.println("Executing delete: \n\""+deleteQuery+'"');

			int rcdsDeleted = stmt.executeUpdate(deleteQuery);

			// The child deletes and the main delete share one transaction, so a count other than
			// one also undoes the child deletes.
			if(rcdsDeleted == 1)
			{
				discardDeletedRowData(row);
				
				dbConn.commit();
				System.out.println("...Committed deletes");
			}
			else
			{
				// Exactly one record must be deleted, otherwise the delete is rolled back
				System.err.println(
					"WARNING in DatabaseTableModel.doDelete("+row+") : executeUpdate() "+
					"returned "+rcdsDeleted
				);
				System.err.println(
					"Delete query was :\""+deleteQuery+'"'
				);
				dbConn.rollback();
			}
		}
		catch(SQLException e)
		{
			System.err.println("------------------------");
			System.err.println(
				"Rolling back DELETE transaction due to SQL exception:"
			);
			System.err.println(e);
			System.err.println("------------------------");
			dbConn.rollback();
			throw e;
		}
		finally
		{
			try
			{
				dbConn.setAutoCommit(true);

				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
			}
			catch(SQLException e) 
			{
			}
		}
	}

	protected void discardDeletedRowData(int row)
	{
		// Removing the row shifts every later data and insert row up by one.
		pageData.remove(row);
		fireTableRowsDeleted(row, row);
	}

	/**
	 * Checks whether the child table <table>_EXTRA with name and value columns can be queried.
	 **/
	protected void checkHasDynamicFieldsChildTable()
	{
		Statement stmt = null;
		try
		{
			stmt = dbConn.createStatement();
			
			stmt.executeQuery(
				"SELECT name,value FROM "+tableName+"_EXTRA WHERE 6 = 9"
			);
			
			hasDynamicFieldsChildTable = KNOWN_YES;
		}
		// Thrown for instance if user doesn't have permission, or table doesn't exist
		catch(SQLException e)
		{
			hasDynamicFieldsChildTable = KNOWN_NO;
		}
		finally
		{
			try
			{
				if(stmt != null) stmt.close();
			}
			catch(SQLException e)
			{
				System.err.println(e);
			}
		}
	}

	public void appendRowIdentity(StringBuffer sb, int row, String recordPrefix)
	{
		boolean isFirstKey = true;

		sb.append('(');

		// Key columns are ANDed in reverse order inside one pair of parentheses, e.g. (B = 'x' AND
		// A = 3). recordPrefix, if given, qualifies each name.
		for(int k = kColIxs.length - 1; k >= 0; k--)
		{
			int col = kColIxs[k];
			if(isFirstKey)
				isFirstKey = false;
			else
				sb.append(" AND ");

			if(recordPrefix != null)
			{
				sb.append(recordPrefix);
				sb.append('.');
			}
			sb.append(fieldInfo[col].name);

			String pkValFormatted =
				getValueFormattedForDatabase(getValueAt(row, col), col);
			// getValueFormattedForDatabase gives the bare word NULL only for a null value, since a
			// string "NULL" comes back quoted. "= NULL" matches no row in SQL, so null keys are
			// tested with IS NULL.
			if(pkValFormatted.equals("NULL"))
			{
				sb.append(" is NULL");
			}
			else
			{
				sb.append(" = ");
				sb.append(pkValFormatted);
			}
		}

		sb.append(')');
	}

	/**
	 * Asks the loading thread to load the next page.
	 *
	 * @return True if the next page is being loaded, false otherwise.
	 **/
	public boolean nextPage()
	{
		final int newQueryId;
		
			// Without a live loading thread, or when it returns -1, no event is fired and false is
			// returned.
			if(loadingThread != null && loadingThread.isAlive())
			{
				newQueryId = loadingThread.nextPage();
	
				if(newQueryId != -1)
				{
					fireTableDataChanged();
					fireQueryStarted("next page", newQueryId);
				}
			}
			else
			{
				newQueryId = -1;
			}
			
		return (newQueryId != -1);
	}

	/**
	 * Asks the loading thread to load the previous page.
	 *
	 * @return       True if the previous page is being loaded, false otherwise.
	 **/
	public boolean previousPage()
	{
		final int newQueryId;

			if(loadingThread != null && loadingThread.isAlive())
			{
				newQueryId = loadingThread.prevPage();

				if(newQueryId != -1)
				{
					fireTableDataChanged();
					fireQueryStarted("prev page", newQueryId);
				}
			}
			else
			{
				newQueryId = -1;
			}
		
		return (newQueryId != -1);
	}


	/**
	 * Formats a value as an SQL literal; never returns null.
	 * @param colIx              Index of column, required so type can be fetched.
	 */
	protected String getValueFormattedForDatabase(Object value, int colIx)
	{
		Class valClass = null;
		
		if(stringClass == null)
			stringClass = classForName("[Ljava.lang.String;", false);
		if(dateClass == null)
			dateClass = classForName("[Ljava.util.Date;", false);

		// Lookup cells are reduced to their key: numeric keys go in unquoted, others quoted as
		// strings.
		if(isLookupColumn(colIx))
		{
			String rawValObj = (String) value;
			value = getRawFKStringFromForeignValue(rawValObj);

			if(isJdbcTypeNumeric(fieldInfo[colIx].type))
			{
				if(numberClass == null)
					numberClass = classForName("[Ljava.lang.Number;", false);

				valClass = numberClass;
			}
			else
			{
				valClass = stringClass;
			}
		}
		else
		{
			valClass = getColumnClass(colIx);
		}


		String outVal = null;
		// Null becomes the bare word NULL; appendRowIdentity depends on this exact text.
		if(value == null)
		{
			outVal = "NULL";
		}
		else if(valClass == stringClass)
		{
			// Quote-escape.
			outVal = '\''+escapeQuotes((String) value)+'\'';
		}
		else if(valClass == dateClass)
		{
			// Dates, times and timestamps all go through TO_DATE, precise to the second.
			outVal = sqlDateFromDateObject((java.util.Date) value);
		}
		else
		{
			// Numbers and booleans are written unquoted with toString().
			outVal = value.toString();
		}


		return outVal;
	}

	/**
	 * Throws for JDBC types outside these lists, so lookup key columns must use one of them.
	 */
	protected boolean isJdbcTypeNumeric(int jdbcType)
	{
		switch(jdbcType)
		{
			case Types.CHAR:
			case Types.DATE:
			case Types.VARCHAR:
			case Types.BIT:
			case Types.LONGVARCHAR:
			case Types.TIME:
			case Types.TIMESTAMP:
				
				return false;
			
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			
			case Types.BIGINT:
			
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			
				return true;

			default:
				throw new IllegalArgumentException("Unsupported column type in isJdbcTypeNumeric(): "+jdbcType);
		}
	}

	public int getJdbcColumnType(int column)
	{
		return fieldInfo[column].type;
	}

	/**
	 * Returns the key part of a lookup column value, which follows its last colon.
	 * @param rawValObj  The value of a lookup column: display text, colon, then the key.
	 * @return       The key, or null if there is none.
	 **/
	protected String getRawFKStringFromForeignValue(String rawValObj)
	{
		String outVal = null;
		if(rawValObj != null)
		{
			// The last colon is used, so display text may itself contain colons. "A:B:42" gives
			// "42", "abc:" gives null, and text with no colon throws IllegalArgumentException.
			int colonIx = rawValObj.lastIndexOf(':');

			if(colonIx == -1)
				throw new IllegalArgumentException("Bad value passed in getRawFKStringFromForeignValue(): \""+rawValObj+'"');

			if(colonIx == (rawValObj.length() - 1))
				outVal = null;
			else
				outVal = rawValObj.substring(colonIx + 1);
		}

		if(outVal != null && outVal.length() == 0)
			outVal = null;

		return outVal;
	}
	// END DBData interface


	public boolean isInsertRow(int row)
	{
		boolean result = false;

		// pageData holds QBE rows, then data rows, then insert rows. With 1 QBE row, 10 data rows
		// and 2 insert rows, rows 1 to 10 are data rows and 11 and 12 are insert rows.
		if(numInsertRows > 0 && row >= (pageData.size() - numInsertRows) && row < pageData.size())
		{
			result = true;
		}

		return result;
	}

	public boolean isQbeRow(int row)
	{
		boolean result = false;

		if(row >= 0 && row < numQbeRows)
		{
			result = true;
		}

		return result;
	}

	public boolean isDataRow(int row)
	{
		boolean result = false;

		if(row >= numQbeRows && row < (pageData.size() - numInsertRows))
		{
			result = true;
		}

		return result;
	}

	public boolean isFkColumn(int col)
	{
		boolean result = false;

		if(getForeignTableReferenced(col) != null)
		{
			result = true;
		}

		return result;
	}

	public boolean isLookupColumn(int col)
	{
		return isLookupColumn[col];
	}

	/**
	 * Returns the referenced table of a lookup column, or null if the column is not a
	 * lookup column.
	 **/
	public String getLookupTable(int col)
	{
		return isLookupColumn(col) ? getForeignTableReferenced(col) : null;
	}

	/**
	 * @return null if it is not a foreign column
	 **/
	public String getForeignTableReferenced(int col)
	{
		return fieldInfo[col].foreign_table_refd;
	}

	/**
	 * This is primary key in foreign table.
	 **/
	public String getPrimaryKeyReferenced(int col)
	{
		return fieldInfo[col].primary_key_refd;
	}

	public String[] getDisplayFieldsForReferencedTable(int col)
	{
		String table = getForeignTableReferenced(col);
		String[] outVal = null;
		if(table != null && mapTableToDisplayFields != null)
		{
			outVal = (String[]) mapTableToDisplayFields.get(table);
		}

		return outVal;
	}

	/** Returns the alias "ft_" + column name used for the joined table of a lookup or dynamic
	 * column, or null for other columns.
	 **/
	public String getForeignTableAlias(int col)
	{
		// Lookup and dynamic columns each get their own alias from the column name, so several can
		// join the same table.
		if(getLookupTable(col) == null && !fieldInfo[col].is_dynamic)
			return null;

		return "ft_"+getColumnName(col);
	}

	public boolean isKColumn(int col)
	{
		return fieldInfo[col].is_key;
	}

	public boolean isKnownToBeNotNullable(int col)
	{
		return fieldInfo[col].is_known_to_be_not_nullable;
	}

	public boolean isCalculatedColumn(int col)
	{
		return fieldInfo[col].is_calculated;
	}

	public int getFieldLength(int col)
	{
		return fieldInfo[col].length;
	}

	public int getColumnType(int col)
	{
		return fieldInfo[col].type;
	}

	public String getColumnDisplayName(int col)
	{
		return fieldInfo[col].display_name;
	}

	/** True while a query is loading.
	 **/
	public boolean isQueryInProgress()
	{
		return loadingInProgress;
	}


// The *Filter* methods use 0 based indexing for the user filters.

/**
 * Returns the user filter at the given level.
 */
public String getFilter(int level)
{
	return (String) dynamicFilters.get(firstUserFilterIndex + level);
}

/**
 * Returns the description for the user filter at the given level.
 **/
public String getFilterDescription(int level)
{
	return (String) filterDescriptions.get(firstUserFilterIndex + level);
}

/**
 * Returns the qbe filter, with possible null return if none is defined.
 **/
public String getQbeFilter()
{
	return (String) dynamicFilters.get(QBE_FILTER_LEVEL);
}

/**
 * Returns the descrption for the qbe filter, with possible null return if none is defined.
 **/
public String getQbeFilterDescription()
{
	return (String) filterDescriptions.get(QBE_FILTER_LEVEL);
}

/**
 * Sets the filter at the specified index, with a description, replacing any existing filter.
 */
public void setFilter(int level, String filter, String description)
{
	// User levels sit after firstUserFilterIndex, so level 0 is list index 2. Missing levels are
	// filled with nulls: with 20 entries, level 25 (index 27) adds 8.
	level += firstUserFilterIndex;
	
	// make sure all levels up to this one exist
	for(int i = (level - dynamicFilters.size() + 1); i > 0; i--)
	{
		dynamicFilters.add(null);
		filterDescriptions.add(null);
	}

	// A blank filter is stored as no filter
	if(filter != null && filter.trim().length() == 0)
		filter = null;

	dynamicFilters.set(level, filter);
	filterDescriptions.set(level, description);
}

/**
 * Sets the specifed filter, with no description.  If filter is blank or empty "", it is
 * taken to mean there is no filter.
 */
public final void setFilter(int level, String filter)
{
	setFilter(level, filter, null);
}

/**
 * Returns the Query By Example Operator (the way chained filter rows are ORd and ANDed
 * together) associated with the given 0-based row index.
 */
public String getQbeRowOperator(int rowNum)
{
	return (String) qbeRowOperators.get(rowNum);
}

/**
 * Changes the Query By Example Operator associated with the given row.
 */
public void setQbeRowOperator(int rowNum, String operator)
{
	if(operator == null)
		operator = "";

	if(!(operator instanceof String))
	{
		System.err.println(
			"Bad argument to setQbeRowOperator() : \""+operator+'"'
		);

		throw new IllegalArgumentException();
	}

	qbeRowOperators.set(rowNum, operator);
}

/**
 * Returns the operators that can be used between Query By Example rows.
 * @see #setQbeRowOperator(int, String)
 */
public String[] getPossibleQbeRowOperators()
{
	return POSSIBLE_QBE_OPERATORS;
}

/**
 * Returns null if no generating sequence is available for the column.
 */
public String getGeneratingSequence(int col)
{
	return fieldInfo[col].generating_sequence;
}

/**
 * Returns the number of records fetched per page interval.
 */
public int getPageSize()
{
	return pageSize;
}

/**
 * Sets the number of records to be fetched per page interval.
 */
public void setPageSize(int pageSize)
{

System.out.println("page size being set to "+pageSize);
	this.pageSize = pageSize;
}

public void setOrderByColumns(IntVector orderColumns, IntVector orderDirections)
{
	sortColIxs.clear();

	sortDirections.clear();

	if(orderColumns != null)
	{
		for(int i = 0; i < orderColumns.getSize(); i++)
		{
			sortColIxs.add(orderColumns.get(i));

			if(orderDirections != null)
			{
				// orderDirections, if given, must have at least as many entries as orderColumns;
				// without it every column sorts ascending.
				sortDirections.add(orderDirections.get(i));
			}
			else
			{
				sortDirections.add(1);
			}
		}
	}
}

/**
 * @param howMany           how many QBE rows to have in the table model.
 * @return                  False if a query is in progress, otherwise true.
 */
public boolean setNumberOfQbeRows(int howMany)
{
	if(isQueryInProgress())
		return false;

	int prevNumQbeRows = numQbeRows;

	if(howMany > prevNumQbeRows)
	{
		// add rows after the existing qbe rows
		for(int i = howMany - prevNumQbeRows - 1; i >= 0; i--)
		{
			// New QBE rows go right after the existing ones and before the data rows, so data and
			// insert row indices shift up. Going from 1 to 3 rows inserts indices 1 and 2.
			pageData.add(prevNumQbeRows, new Object[fieldInfo.length]);

			if(qbeRowOperators.isEmpty())
			{
				qbeRowOperators.add("");
			}
			else
			{
				// Added rows get "AND", while initColumnDependentMembers gives extra default rows
				// "OR".
				qbeRowOperators.add("AND");
			}
		}

		numQbeRows = howMany;

		fireTableRowsInserted(prevNumQbeRows, numQbeRows - 1);
	}
	else if(howMany < numQbeRows)
	{
		// Rows are removed from the end of the QBE block.
		while(numQbeRows > howMany)
		{
			numQbeRows--;
			pageData.remove(numQbeRows);
			qbeRowOperators.remove(numQbeRows);
		}

		fireTableRowsDeleted(numQbeRows, prevNumQbeRows - 1);
	}
	// size is the same, so don't change.

	return true;
}

/**
 * Adds a Query By Example row.
 *
 * @return                 The index of the new row added, or -1 if one could not
 *                         be added because a query is in progress
 */
public int addQbeRow()
{
	int outVal = -1;

	if(setNumberOfQbeRows(getNumberOfQbeRows() + 1))
	{
		outVal = getNumberOfQbeRows() - 1;
	}

	return outVal;
}

/**
 * Removes a Query By Example row.
 *
 * @return            True if the Qbe was removed, or False if it could not
 *                    be removed because a query is in progress.
 * @throws            IllegalArgumentException
 *                    if <qc>rowIndex</qc> is not a Qbe filter row index
 *
 **/
public boolean removeQbeRow(int rowIndex)
{
	if(!isQbeRow(rowIndex))
	{
		throw new IllegalArgumentException(rowIndex+" not a qbe row");
	}

	if(isQueryInProgress())
		return false;

	// Operators stay aligned with their rows because both lists lose the same index.
	numQbeRows--;
	qbeRowOperators.remove(rowIndex);
	pageData.remove(rowIndex);

	fireTableRowsDeleted(rowIndex, rowIndex);

	return true;
}

/** 
 * Adds an insert row at the end of the page.
 * @return                 Returns the index of the new row, or -1 if one could not
 *                         be created.
 */
public int addInsertRow()
{
	if(! insertsAllowed || isQueryInProgress())
		return -1;

	// Insert rows are always appended after all other rows.
	pageData.add(new Object[fieldInfo.length]);
	
	int outVal = pageData.size() - 1;
	numInsertRows++;

	fireTableRowsInserted(outVal, outVal);

	return outVal;
}


/**
 * Removes an insert row.
 *
 * @return            True if the insert row was removed, or False if it could not
 *                    be removed because a query is in progress.
 * @throws            IllegalArgumentException
 *                    if <qc>rowIndex</qc> is not an insert row index
 */
public boolean removeInsertRow(int rowIndex) throws IllegalArgumentException
{
	if(!isInsertRow(rowIndex))
		throw new IllegalArgumentException(rowIndex+" not an insert row");
	
	if(isQueryInProgress())
		return false;

	pageData.remove(rowIndex);
	numInsertRows--;

	fireTableRowsDeleted(rowIndex, rowIndex);

	return true;
}

/**
 * The row will be cleared of all previous data in all columns on the row.
 */
public void clearRow(int row)
{
	Object[] rowValues = (Object[]) pageData.get(row);
	
	for(int col = fieldInfo.length - 1; col >= 0; col--)
	{
		rowValues[col] = null;
	}
	
	fireTableRowsUpdated(row, row);
}

/**
 * Returns the number of QBE rows at the start of the table model.
 */
public int getNumberOfQbeRows()
{
	return numQbeRows;
}

/**
 * Returns the number of insert rows at the end of the table model.
 */
public int getNumberOfInsertRows()
{
	return numInsertRows;
}

/**
 * Returns the number of user filter levels.
 */
public int getNumberOfFilterLevels()
{
	return dynamicFilters.size() - firstUserFilterIndex;
}

/**
 * @return          The index of the first data row, or -1 if there are no data rows.
 */
public int getFirstDataRowIndex()
{
	if(pageData.size() > numQbeRows + numInsertRows)
		return numQbeRows;

	return -1;
}

/**
 * @return           The index of the last data row, or -1 if there are no data rows.
 */
public int getLastDataRowIndex()
{
	int pageDataLength = getRowCount();
	int outVal = 
		pageDataLength > (getNumberOfQbeRows() + numInsertRows)
			? pageDataLength - 1 - numInsertRows
			: -1;
	
	return outVal;
}

/**
 * @return         The index of the first insert row, or -1 if there are no insert rows.
 */
public int getFirstInsertRowIndex()
{
	return (numInsertRows == 0) ? -1 : pageData.size() - numInsertRows;
}

/**
 * @return         The index of the last insert row, or -1 if there are no insert rows.
 */
public int getLastInsertRowIndex()
{
	return (numInsertRows == 0) ? -1 : pageData.size() - 1;
}

/**
 * @return         The index of the first QBE row, or -1 if there are no QBE rows.
 */
public int getFirstQbeRowIndex()
{
	// Evaluates to 0 when there are QBE rows and to -1 otherwise.
	return (numQbeRows > 0 ? 1 : 0) - 1;
}

/**
 * @return         The index of the last QBE row, or -1 if there are no QBE rows.
 */
public int getLastQbeRowIndex()
{
	return numQbeRows > 0 ? numQbeRows - 1 : -1;
}

/**
 * Returns the number in the result set of the first row on the page.
 */
public int getFirstRowNumberInResultSet()
{
	return firstRowNumInRS;
}

/**
 * Adds a dynamic column to the table being modeled.  Not possible for a freeform query
 * or while a query is in progress.
 *
 * @param columnName    Name to use for both the label and column name of the dynamic
 *                      column being added.
 * @return              The index of the new column, or -1.
 */
public int addDynamicColumn(String columnName)
{
	if(dataSourceType != TABLE_DATASOURCE || isQueryInProgress())
		return -1;
	
	Field[] newFieldInfo = new Field[fieldInfo.length + 1];
	
	for(int i = fieldInfo.length - 1; i >= 0; i--)
	{
		newFieldInfo[i] = fieldInfo[i];
	}
	
	newFieldInfo[fieldInfo.length] = 
		new Field(
			columnName, columnName, Types.VARCHAR, 255,
			false, true, false, null, null, null
		);
	
	// initColumnDependentMembers clears the sort lists, so they are copied first and put back
	// afterwards. Page data, QBE values and insert rows are reset by it.
	final IntVector savedSortColIxs = (IntVector) sortColIxs.clone();
	final IntVector savedSortDirs = (IntVector) sortDirections.clone();
	
	initColumnDependentMembers(newFieldInfo);
	
	buildSelectSqlBaseForTable();
	
	// Restore sorting columns
	sortColIxs.clear();
	sortDirections.clear();
	
	for(int i = 0; i < savedSortColIxs.getSize(); i++)
	{
		sortColIxs.add(savedSortColIxs.get(i));
		sortDirections.add(savedSortDirs.get(i));
	}
	
	return fieldInfo.length - 1;
}

/**
 * Returns the option bits of this table.
 */
public int getOptions()
{
	return tableOptions;
}

/**
 * Returns the table name.
 */
public String getTableName()
{
	return tableName;
}

/**
 * @return Connection to use on this table.
 **/
public Connection getConnection()
{
	return dbConn;
}

/** Gets value of field
 * If true, counts the total number of records that can be returned from the query, regardless
 * of page boundaries.
 **/
public boolean getShouldCountTotalRecordsInResultSet()
{
	return shouldCountTotalRecordsInResultSet;
}

/** Sets value of field
 * If true, counts the total number of records that can be returned from the query, regardless
 * of page boundaries.
 **/
public void setShouldCountTotalRecordsInResultSet(
	boolean shouldCountTotalRecordsInResultSet
)
{
	this.shouldCountTotalRecordsInResultSet = shouldCountTotalRecordsInResultSet;
}

/** True means the user can try to go to the next page, but there may be no more data.
 **/
public boolean moreRecordsMaybeAvailableOnNextPage()
{
	return moreRecordsMaybeAvailableOnNextPage;
}

public long totalRecordsInResultSet()
{
	return totalRecordsInResultSet;
}

/** Starts a thread counting the records of the last completed query, replacing any counting
 * thread still running.
 **/
public void launchResultsCountingQueryAsync()
{
	final String completeQueryString = getLastCompletedSQLQuery();

	if(completeQueryString != null && !isQueryInProgress())
	{
		// A counting thread still running is interrupted before its replacement starts.
		if(rcdsCountingThread != null)
		{
			rcdsCountingThread.interrupt();
		}

		rcdsCountingThread = new RecordCountingThread(this, completeQueryString);
		rcdsCountingThread.start();
	}
	else
	{
System.err.println("Warning: No last query or query is in progress: request to launch record counting query will be ignored.");
	}
}

	public boolean isRowEmpty(int row)
	{
		boolean isRowEmpty = true;

		for(int col = fieldInfo.length - 1; col >= 0; col--)
		{
			if(getValueAt(row, col) != null)
			{
				isRowEmpty = false;
				break;
			}
		}

		return isRowEmpty;
	}

// Helper methods
/** Returns "NULL" or "NOT NULL" for the text following an "is" operator, or null if the
 * text is neither.
 */
private static String nullTestFor(String value)
{
	// Accepts exactly "null" or "not null", in any case and with any spacing.
	final StringTokenizer tokenizer = new StringTokenizer(value);
	final int numTokens = tokenizer.countTokens();

	if(numTokens == 1 && tokenizer.nextToken().equalsIgnoreCase("null"))
		return "NULL";

	if(numTokens == 2 && tokenizer.nextToken().equalsIgnoreCase("not")
		&& tokenizer.nextToken().equalsIgnoreCase("null"))
		return "NOT NULL";

	return null;
}

protected String escapeQuotes(String i_sValue)
{
	// Each single quote is doubled, so "it's" becomes "it''s". Text with no quote is returned as
	// is, without touching the buffer shared by all calls.
	int posQuote = i_sValue.indexOf('\'');
	if(posQuote == -1)
	{
		return i_sValue;
	}
	
	escapeQuotesBuf.setLength(0);
	int posCopied = 0;
	while(posQuote != -1)
	{
		// Includes the replaced character as we go
		escapeQuotesBuf.append(i_sValue.substring(posCopied, posQuote + 1));
		// Inserts the escape character
		escapeQuotesBuf.append('\'');

		posCopied = posQuote + 1;
		posQuote = i_sValue.indexOf('\'', posCopied);
	}
	
	// Copy the rest after the last quote
	if(posCopied < i_sValue.length())
	{
		escapeQuotesBuf.append(i_sValue.substring(posCopied, i_sValue.length()));
	}
	
	return escapeQuotesBuf.toString();
}

/** Returns an Oracle TO_DATE expression for the date, precise to the second. */
protected String sqlDateFromDateObject(java.util.Date date)
{
	// Uses workCalendar's time zone. Every field but the year is padded to two digits, so 9:05:03
	// becomes 09:05:03.
	workCalendar.setTime(date);

	int month = workCalendar.get(Calendar.MONTH) + 1;
	String monthString = 
		(month < 10) ? "0"+month : String.valueOf(month);

	int day = workCalendar.get(Calendar.DAY_OF_MONTH);
	String dayString =
		(day < 10) ? "0"+day : String.valueOf(day);

	int hours24 = workCalendar.get(Calendar.HOUR_OF_DAY);
	String hours24String = 
		(hours24 < 10) ? "0"+hours24: String.valueOf(hours24);

	int minutes = workCalendar.get(Calendar.MINUTE);
	String minutesString = 
		(minutes < 10) ? "0"+minutes : String.valueOf(minutes);

	int seconds = workCalendar.get(Calendar.SECOND);
	String secondsString = 
		(seconds < 10) ? "0"+seconds : String.valueOf(seconds);

	return "TO_DATE('"+workCalendar.get(Calendar.YEAR)+
		'-'+monthString+
		'-'+dayString+
		' '+hours24String+
		':'+minutesString+
		':'+secondsString+
		"', 'YYYY-MM-DD HH24:MI:SS')";
}

/** Guesses an Oracle date format for the value from the position of its first separator
 * and the number of colons after a space; returns null if no format is found.
 */
protected String guessDateFormatString(String dateString)
{
	String outVal = null;
	int dashPos = -1;
	char sep;
	// Values shorter than 8 characters, or with no '-' or '/' at index 2 or 4, have no format, and
	// the method returns null.
	if(dateString.length() >= 8)
	{
		if((sep = dateString.charAt(2)) == '-' || sep == '/')
		{
			dashPos = 2;
		}
		else if((sep = dateString.charAt(4)) == '-' || sep == '/')
		{
			dashPos = 4;
		}
		
		if(dashPos != -1)
		{
			// The format reuses the separator typed, so values with '/' get YYYY/MM/DD.
			char dashVar = sep;
			if(dashPos == 4)
			{
				// YYYY-MM-DD
				outVal = "YYYY"+dashVar+"MM"+dashVar+"DD";
			}
			else// 2
			{
				// YY-MM-DD
				outVal = "YY"+dashVar+"MM"+dashVar+"DD";
			}
			
			// Time precision follows the colons after the first space: none gives HH24, one gives
			// HH24:MI, two give HH24:MI:SS.
			int spacePos = dateString.indexOf(' ');
			if(spacePos != -1)
			{
				int colonCount = 0;
				for(int i = spacePos + 1; i < dateString.length(); i++)
				{
					if(dateString.charAt(i) == ':')
						colonCount++;
				}
				if(colonCount == 2)
					outVal += " HH24:MI:SS";
				else if(colonCount == 1)
					outVal += " HH24:MI";
				else
					outVal += " HH24";
			}
		}
	}
	
	return outVal;
}

// END Helpers

	public void disposeReferencingThreads()
	{
		loadingThread.exit();
	}


	static Class classForName(String name, boolean includeArrayArgs)
	{
		try
		{
			// Array descriptors such as "[Ljava.lang.String;" are loaded, then reduced to their
			// component type unless includeArrayArgs is set.
			Class returnClass = Class.forName(name);
			if(! includeArrayArgs)
				returnClass = returnClass.getComponentType();
			
			return returnClass;
		}
		catch(ClassNotFoundException e)
		{
			String s = e.getMessage();
			throw new NoClassDefFoundError(s);
		}
	}


	public DatabaseTableModel2(
		String dataSourceCode, Field[] fieldInfo, Map mapTableToDisplayFields,
		int options, int pageSize, Connection connection
	)
	throws SQLException
	{
		// A data source starting with "SELECT " after trimming, in any case, is a freeform query;
		// anything else is a table name.
		dataSourceType = 
			(dataSourceCode.trim().toUpperCase().startsWith("SELECT "))
				? FREEFORM_QUERY_DATASOURCE
				: TABLE_DATASOURCE;
		
		tableName = 
			(dataSourceType == TABLE_DATASOURCE) ? dataSourceCode.toUpperCase() : "SQL Query";

		dbConn = connection;

		// -1 selects the default option bits. The bits read below are 4 for inserts, 2 for updates
		// and 0x8000 for counting total records.
		if(options != -1)
			tableOptions = options;
		// default options
		else
			tableOptions = 37775;

		// Inserts and updates are never allowed on a freeform query
		if(dataSourceType == FREEFORM_QUERY_DATASOURCE)
		{
			tableOptions &= ~4;
			tableOptions &= ~2;
		}


		insertsAllowed = (tableOptions & 4) != 0;
		updatesAllowed = (tableOptions & 2) != 0;

		setShouldCountTotalRecordsInResultSet((tableOptions & 0x8000) != 0);
		totalRecordsInResultSet = (-1);

		// A page size of zero or less falls back to 5000.
		if(pageSize <= 0)
		{
			this.pageSize = 5000;
		}
		else
		{
			this.pageSize = pageSize;
		}

		// With Integer.MAX_VALUE, the capacity sum 1 + pageSize + INSERT_ROWS_TYPICAL_MAX would
		// overflow to a negative int, which ArrayList rejects.
		if(this.pageSize != Integer.MAX_VALUE)
		{
			// Room for a page plus a qbe row and insert rows
			pageData = new ArrayList(1 + this.pageSize + INSERT_ROWS_TYPICAL_MAX);
		}
		else
		{
			pageData = new ArrayList(1 + 1);
		}


		qbeRowOperators = new ArrayList(1);


		loadingThread = new LoadingThread(this);
		loadingThread.start();


		// Filter levels are pre-filled with nulls so set() works by index. filterDescriptions
		// copies those nulls, keeping both lists the same size.
		dynamicFilters = new ArrayList(INITIAL_FILTERS_SIZE);
		// Initialize items so that filters may be set via index
		for(int i = INITIAL_FILTERS_SIZE - 1; i >= 0; i--)
		{
			dynamicFilters.add(null);
		}
		// Maintained in synch with dynamicFilters
		filterDescriptions = new ArrayList(dynamicFilters);
		// Level 0 holds the QBE filter
		firstUserFilterIndex = 2;

		this.mapTableToDisplayFields = mapTableToDisplayFields;
	

		sortColIxs = new IntVector(10);

		sortDirections = new IntVector(10);


		selectBuf = new StringBuffer(500);

		escapeQuotesBuf = new StringBuffer(200);
		
		qbeBuf = new StringBuffer(500);

		updateBuf = new StringBuffer();

		deleteBuf = new StringBuffer();

		insertBuf = new StringBuffer();

		queryEvent = new QueryEvent(this);
		queryListeners = new ArrayList(5);


		workCalendar = Calendar.getInstance();

		// Not yet known for a table, a freeform query has no dynamic fields
		hasDynamicFieldsChildTable =
			(dataSourceType == TABLE_DATASOURCE) ? UNKNOWN : KNOWN_NO;

		// Column information is needed before the base SELECT is built; a freeform query without
		// it reads it from the database.
		Field[] temp = fieldInfo;
		if(dataSourceType == FREEFORM_QUERY_DATASOURCE && temp == null)
		{
			temp = createFieldInfoForQuery(dataSourceCode, dbConn);
			if(temp == null)
				throw new IllegalArgumentException(
					"Couldn't create field information for passed sql: "+dataSourceCode
				);
		}
		// initColumnDependentMembers relies on pageData, qbeRowOperators, the sort lists and the
		// SQL buffers created above.
		initColumnDependentMembers(temp);


		// The build methods need kColIxs and the isLookupColumn array set up by
		// initColumnDependentMembers.
		if(dataSourceType == TABLE_DATASOURCE)
		{
			buildSelectSqlBaseForTable();
		}
		else
		{
			buildSelectSqlBaseForQuery(dataSourceCode);
		}
	}// End constructor

}// End class DatabaseTableModel2
