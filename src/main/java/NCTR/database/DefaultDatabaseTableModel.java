package NCTR.database;

import NCTR.util.IntVector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Views a table or SELECT query as a Swing TableModel.  The rows held by the model
 * are the QBE (query by example) rows at the top, then the data rows loaded from the
 * database, then the insert rows at the bottom.  Columns which are foreign keys can be
 * lookup columns, whose displayed values are taken from the referenced table.
 */

public class DefaultDatabaseTableModel extends DatabaseTableModel
                              implements ActionListener
{
    final static boolean DEBUG = false;

    /**
     * Type of the data source: this table can either view the
     * columns in a table or the results of a SELECT query.
     */
    protected int dataSourceType;
    
    /**
     * Name of the base table upon which the methods
     * (insert, query, update, delete) operate.  Is a dummy
     * name for a table model based on a SQL query.
     */
    protected String			tableName;

    /**
     * The column information: instances of 'Field'.
     */
    protected Field[]			fieldInfo;	
    
    /**
     * Indicates whether or not a column is a 'lookup column',
     * i.e., the user sees something that isn't the actual
     * raw value in the database.
     */
    protected boolean[] isLookupColumn;
    
    /**
     * The foreign key expressions used when a foreign table
     * is involved in a search (QBE).  These are built
     * as they are needed.
     */
    protected String[] foreignValueExpression;


    /**
     * A combination of the options in QueryTableModel, like
     * whether to allow inserts, updates, etc.
     */
    protected int tableOptions;

    /**
     * Indicates whether paging is enabled.
     */
    protected boolean pagingEnabled;

    /**
     * Indicates whether or not paging backwards (to the prev page) is enabled.
     * Only relevant if 'pagingEnabled' is true.
     */
    protected boolean backPagingEnabled;

    /**
     * Indices of the key columns, needed to identify a row for updates
     * and deletion.
     */
    protected int[] kColIxs;

    /**
     * Maps modified key cells of data rows to the value they had in the
     * database, so that the old value is available to the WHERE clause
     * identifying the row.
     */
    protected Map cellIdToCurKeyValInDb;

    /**
     * The filters that get appended to the base SELECT query
     * to filter the data displayed (and put in pageData) at the
     * time a table or query is read.  The filter generated from the
     * QBE rows is at index 0, the user filter levels start at
     * 'firstUserFilterIndex'.
     */
    protected final List dynamicFilters;

    /**
     * The descriptions of each filter level in 'dynamicFilters'.
     */
    protected final List filterDescriptions;

    /**
     * The column indices by which to sort the data.
     */
    protected final IntVector sortColIxs;

    /**
     * Parallel to sortColIxs.  Positive for ascending, negative for descending.
     */
    protected final IntVector sortDirections;

    /**
     * Maps each foreign table name to the fields displayed for its values.
     */
    protected final Map mapTableToDisplayFields;

    /**
     * A list of listeners for Query events, that is, the start, interruption, or finish
     * of a data refresh operation.
     */
    protected final List queryListeners;

    /**
     * Shared QueryEvent object, to avoid too many allocations
     */
    protected final QueryEvent queryEvent;

    /**
     * Remembers if inserts are allowed.
     */
    protected final boolean insertsAllowed;
    
	/**
	 * Remembers whether updates are allowed, but won't be permitted to
	 * be turned on if there are no key columns.
	 */
	protected boolean updatesAllowed;
	

    /**
     * Indicates whether or not the total number of records
     * in the result set is required, in addition to the
     * set of records that should be visible per page, if
     * paging is enabled.
     */
    protected boolean shouldCountTotalRecordsInResultSet;
    
    /**
     * The total number of records in the result set of the last query,
     * or -1 if they haven't been counted.
     */
    protected long totalRecordsInResultSet;
    
    /**
     * Thread for counting total records in result set.
     */
    protected Thread rcdsCountingThread;

    /**
     * True if the query could return another page,
     * and false if the query could have no more matching rows
     * at the end of pageData.<br>
     * <b>This is just a best guess</b> in that it's possible
     * that the last record for the result set was returned.
     */
    protected boolean moreRecordsMaybeAvailableOnNextPage;


    /**
     * The rows currently held: the QBE rows first, then the rows loaded
     * from the database, then the insert rows.  Each element is an
     * Object[] of cell values.
     */
    protected ArrayList	pageData;

    /**
     * The max # of rows to fetch in a page.
     */
    protected int pageSize;

    /**
     * The number of QBE (filter) rows, which are at the top of pageData.
     */
    protected int numQbeRows;
    
    /**
     * The operator for the qbe rows, like "AND", ")AND", "OR".
     * Row i goes with this list's element at position i.
     */
    protected final List qbeRowOperators;

    /**
     * Number of rows currently being inserted into the table.
     * These are at the end of pageData.
     */
    protected int numInsertRows;

    /**
     * Value with which to start a new insert row, indexed by column.
     * This is typically null, meaning all fields should appear empty.
     */
    protected Object[] newInsertRowTemplate;
    
    /**
     * The record number of the first record read into
     * pageData from the last query, 0 means the first record.
     */
    protected long firstRowNumInPageData;

    /**
     * Provides the connections to the database.
     */
    protected final ConnectAbility connectAbility;

    /**
     * The task that loads in rows from the database in the background
     * while the user can interact with the table model in the UI.
     */
    protected DataLoadingTask dataLoader;

    /**
     * Remembers the result set as navigated by the class
     * for page fetching (forwards or backwards).
     */
    protected ResultSet processedResultSetForPaging;

    /**
     * An incrementing number used to identify the ordering between queries
     * (or whatever posts an event).
     */
    protected int lastQueryId;
    
     protected int stopLoadingRequestCount;

    /**
     * The base SELECT statement for the table or query, without the
     * filters and the ORDER BY clause.
     * @see #buildSelectSqlBaseForTable()
     */
    protected String selectBase;

    /**
     * 'true' if 'selectBase' already has a WHERE condition, meaning
     * that AND (not a WHERE clause) will be needed when appending the
     * first SQL "filter".
     */
    protected boolean whereCondInSelectBase;
    
    /**
     * Text of most recently completed query.  Meant to
     * be used for printing and analysis, not really for executing again.
     */
    protected String lastExecutedSQLQuery;

    /**
     * A calendar object for the internal use of subclasses.
     */
    protected Calendar workCalendar;

    /**
     * Index in 'dynamicFilters' of the first user filter level.
     */
    protected int firstUserFilterIndex;


    /**
     * Datasource is a database table.
     */
    protected static final int TABLE_DATASOURCE = 0;
    
    /**
     * Datasource is a free-form SQL query.
     */
    protected static final int FREEFORM_QUERY_DATASOURCE = 1;

     /**
     * Possible operators between QBE rows.
     */
    protected final static String[] POSSIBLE_QBE_OPERATORS = {
                                "AND", "OR", ")AND", "AND(",
                                ")AND(", "AND...)", ")OR", "OR(",
                                ")OR(", "OR...)" };


    /**
     * Page directions for the data loading task.
     */
    public static final String PREV_PAGE = "prev page";
    public static final String NEXT_PAGE = "next page";

    /**
     * The default number of filter levels to allocate in a new table model.
     */
    protected static final int INITIAL_FILTERS_SIZE = 20;

    /**
     * The index of the QBE filter in the list of filters.
     */
    protected static final int QBE_FILTER_LEVEL = 0;

    /**
     * Number of qbe rows to create.
     */
    public static final int DEFAULT_NUM_QBE_ROWS = 1;
	
	/**
	 * Typical # of rows that are being entered in one transaction.
	 */
	public static final int INSERT_ROWS_TYPICAL_MAX = 200;

	protected static final boolean USE_ORACLE_CONCAT_OPERATOR = true;

	/**
	 * The maximum number of rows inserted in one JDBC batch.
	 */
	protected static final int MAX_INSERTS_PER_BATCH = 100;

    /**
     * Build a view for a query or table with the specified options.
     *
     * @param dataSource a table name or a free-form,
     * valid SELECT statement for the database (based on the database's SQL dialect).
     * @param fields Information specifying what columns compose the data source (cf <tt>Field</tt>).
     * Must be non-null for a table; for a query, null means the information is read
     * from the database.
     * @param mapTableToDisplayFields maps each foreign table name to the fields
     * displayed for its values.
     * @param options a combination of the options in QueryTableModel, like
     * whether to allow inserts, updates, etc, or -1 for the default options.
     * @param pageSize number of records (maximum) in each 'page'.
     * @param connectAbility is where the table takes its database
     * connection from.
     * @exception SQLException can be thrown if the field information for a query
     * can't be read.
     */
    public DefaultDatabaseTableModel(String dataSource,
                              Field[] fields,
                              Map mapTableToDisplayFields,
                              int options,
                              int pageSize,
                              ConnectAbility connectAbility)
        throws SQLException
    {
        // If it doesn't start with "select", it's taken as a table name.
        this.dataSourceType = dataSource.trim().toUpperCase().startsWith("SELECT") ?
            FREEFORM_QUERY_DATASOURCE : TABLE_DATASOURCE;
		// Table names are upper-cased; a query gets the fixed dummy name instead.
		this.tableName = this.dataSourceType == TABLE_DATASOURCE ?
			dataSource.toUpperCase() : TableEdit.FREEFORM_QUERY_TABLE_NAME;
        this.connectAbility = connectAbility;
        // default options when -1 is given
        this.tableOptions = (options != -1) ?
            options : TableEdit.DEFAULT_OPTIONS;
        // A freeform query has no base table to write to, so these options are cleared whatever
        // was passed in.
        if (dataSourceType == FREEFORM_QUERY_DATASOURCE) {
            // inserts, updates and some other options are not applicable with a free-form query.
            this.tableOptions &= ~TableEdit.INSERTS_ALLOWED;
            this.tableOptions &= ~TableEdit.UPDATES_ALLOWED;
            this.tableOptions &= ~TableEdit.DELETES_ALLOWED;
            this.tableOptions &= ~TableEdit.KASCADE_DELETES_ALLOWED;
			this.tableOptions &= ~TableEdit.COUNT_TOTAL_RESULTS;
		}

        this.pagingEnabled = true;
        this.backPagingEnabled = pagingEnabled &&
            ((this.tableOptions & TableEdit.BACK_PAGING_ENABLED) != 0);
        this.insertsAllowed = ((this.tableOptions & TableEdit.INSERTS_ALLOWED) != 0);
		// May still be switched off by initColumnDependentMembers() if the table has no key
		// columns.
		this.updatesAllowed = ((this.tableOptions & TableEdit.UPDATES_ALLOWED) != 0);

		this.setShouldCountTotalRecordsInResultSet(
				((this.tableOptions & TableEdit.COUNT_TOTAL_RESULTS)
				 != 0));
        // -1 means not counted yet.
        this.totalRecordsInResultSet = -1;


        // A page size of zero or less gives the default.
        if (pageSize > 0)
            this.pageSize = pageSize;
        else
            this.pageSize = TableEdit.DEFAULT_PAGE_SIZE;

        // With a page size of Integer.MAX_VALUE the capacity sum would overflow int and make the
        // ArrayList constructor throw. Otherwise room is kept for one QBE row, a page and the
        // typical insert rows: 251 for a page size of 50.
        if (this.pageSize != Integer.MAX_VALUE) {
            this.pageData =
                new ArrayList(1 + this.pageSize + INSERT_ROWS_TYPICAL_MAX);
        }
		else {
            this.pageData = new ArrayList(2);
		}
        this.cellIdToCurKeyValInDb = new HashMap();

        this.qbeRowOperators = new ArrayList(DEFAULT_NUM_QBE_ROWS);

		// create the filters, initially with all null.
        this.dynamicFilters = new ArrayList(INITIAL_FILTERS_SIZE);
        // Preallocates the levels so set() works on any level below INITIAL_FILTERS_SIZE;
        // setFilter() adds more as needed.
        for (int i = INITIAL_FILTERS_SIZE - 1; i >= 0; i--)
            this.dynamicFilters.add(null);

        // Same size as dynamicFilters and all null, so the two lists stay parallel.
        this.filterDescriptions = new ArrayList(this.dynamicFilters);

        // User filter level 0 is at index 2 of dynamicFilters; the QBE filter is at index 0.
        this.firstUserFilterIndex = 1 + 1;

        // Must be set before buildSelectSqlBaseForTable() below, which decides the lookup columns
        // from it.
        this.mapTableToDisplayFields = mapTableToDisplayFields;

        this.sortColIxs = new IntVector(10);
        this.sortDirections = new IntVector(10);

        // note that there are no listeners at this point.
        this.queryEvent = new QueryEvent(this);
        this.queryListeners = new ArrayList(5);
        
        this.workCalendar = Calendar.getInstance();

        // For a table, fields must be given; a null reaches initColumnDependentMembers() and
        // throws.
        if ((dataSourceType == FREEFORM_QUERY_DATASOURCE) &&
            (fields == null)) {
            try {
                fields =
                    createFieldInfoForQuery(dataSource,
                                            this.connectAbility.
                                            getConnection());
            }
            catch (ParseException pe) {
                throw new SQLException("Couldn't parse the SQL for the query: " +
                                       dataSource +
                                       ".\nParse exception is " + pe.getMessage());
            }
        }

        // Must run before the select base is built: it sets fieldInfo, allocates isLookupColumn
        // and clears the sort columns, which buildSelectSqlBaseForQuery() then fills from ORDER
        // BY.
        initColumnDependentMembers(fields);

        this.selectBase =
            (dataSourceType == TABLE_DATASOURCE) ?
            buildSelectSqlBaseForTable() :
            buildSelectSqlBaseForQuery(dataSource);
    }

    /**
     * Sets up member data that depends on the columns being viewed
     * by the table model, which implies that this should be called
     * whenever the 'fieldInfo' member is set.
     * @param fields The column information.
     * @see #buildSelectSqlBaseForTable
     */
    protected void initColumnDependentMembers(Field[] fields)
    {
        this.fieldInfo = fields;
        if (this.fieldInfo == null)
            throw new IllegalArgumentException("Must pass in field information");

        // extract key column indices
        IntVector kIxs = new IntVector(5);

        for (int i = 0; i < this.fieldInfo.length; i++) {
            if (this.fieldInfo[i].is_key)
                kIxs.add(i);
        }
        this.kColIxs = kIxs.toArray();
        // Without a key column, getRowIdentity() can't identify a row, so updates are switched off
        // here even if requested.
        if (this.updatesAllowed) {
            // Updates need key columns to identify the rows.
            if (kColIxs.length == 0) {
                this.updatesAllowed = false;
                this.tableOptions &= ~TableEdit.UPDATES_ALLOWED;
                System.err.println("\n\n\n******************************\n" +
                                   "Warning: no key columns found for table " + tableName + ": " +
                                   "updates and deletes will not be allowed.\n" +
                                   "******************************\n\n\n");
            }
        }

		// Resets the rows to the default QBE rows plus, when inserts are allowed, one empty insert
		// row. Any loaded data rows are dropped.
		pageData.clear();

        qbeRowOperators.clear();
        for (int insertIx = (DEFAULT_NUM_QBE_ROWS - 1); insertIx >= 0;
            insertIx--) {
            pageData.add(new Object[this.fieldInfo.length]);
            // Row 0 gets "" because the first QBE row's operator is never written.
            if (qbeRowOperators.isEmpty()) 
                qbeRowOperators.add("");
            else
                qbeRowOperators.add("OR");
        }
        this.numQbeRows = DEFAULT_NUM_QBE_ROWS;
        this.numInsertRows = 0;

        if(this.insertsAllowed) {
            addInsertRow();
        }

        // isLookupColumn stays all false until one of the buildSelectSqlBase methods fills it.
        this.foreignValueExpression = new String[this.fieldInfo.length];
        isLookupColumn = new boolean[this.fieldInfo.length];

        this.sortColIxs.clear();
        this.sortDirections.clear();

    }

    /**
     * Builds the base SELECT statement for a view based on a freeform query.
     * The query's own WHERE condition is put in parentheses, and the column
     * numbers of its ORDER BY clause become the sort columns.<br>
     * On successful termination of this method, the member 'isLookupColumn' has been set.
     * @param query the SELECT statement of the data source.
     * @return the SELECT statement without the ORDER BY clause.
     */
    protected String buildSelectSqlBaseForQuery(String query)
    {
        StringBuffer selectStatement = new StringBuffer();
        // The query's WHERE condition is wrapped in parentheses so that filters appended with AND
        // apply to all of it, not just its last OR term. Example: "SELECT a,b FROM t WHERE x=1 OR
        // y=2 ORDER BY 2 DESC" gives "SELECT a,b FROM t WHERE ( x=1 OR y=2 ) ", with sort column
        // index 1 descending.
        int whereIx = SQLUtils.findMainWhereKeywordIn(query);
        int orderByIx = SQLUtils.findMainOrderByKeywordIn(query);
        int endIx = (orderByIx == -1) ? query.length() : orderByIx;
        if (whereIx != -1) {
            this.whereCondInSelectBase = true;
            int condStartIx = whereIx + "WHERE".length();
            selectStatement.append(query.substring(0, condStartIx));
            selectStatement.append(" ( ");
            selectStatement.append(query.substring(condStartIx, endIx));
            selectStatement.append(" ) ");
        }
        else {
            this.whereCondInSelectBase = false;
            selectStatement.append(query.substring(0, endIx));
        }

        // Only column numbers are understood after ORDER BY. The first other token, such as a
        // column name, stops parsing and keeps the sort columns read so far. ASC needs nothing,
        // since ascending is the default.
        if (orderByIx != -1) {
            String orderByClause = query.substring(orderByIx);
            StringTokenizer tokenizer = new StringTokenizer(orderByClause, " \t\n\r,");
            try {
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (token.equalsIgnoreCase("DESC")) // the direction of the column number before it
                        sortDirections.set(sortDirections.getSize() - 1, -1);
                    else if (!token.equalsIgnoreCase("ORDER") && !token.equalsIgnoreCase("BY") && !token.equalsIgnoreCase("ASC")) {
                        // The 1-based position becomes a 0-based column index.
                        int colNumber = Integer.parseInt(token);
                        sortColIxs.add(colNumber - 1);
                        sortDirections.add(1);
                    }
                }
            }
            catch (NumberFormatException nfe) {
                System.err.println("Column number not understood when parsing ORDER BY clause: " +
                                   "no more sort columns will be set.");
            }
        }

        // A freeform query never has lookup columns.
        for (int iCol = 0; iCol < fieldInfo.length; iCol++)
            isLookupColumn[iCol] = false;

        return selectStatement.toString();
    }

    /**
     * Builds the base SELECT statement for a table view, including the
     * display expressions and the outer joins for the lookup (FK) columns.<br>
     * On successful termination of this method, the member 'isLookupColumn' has been set.<br>
     * On entry, 'mapTableToDisplayFields' must already be set so we can tell what columns
     * are lookup (FK) columns or not.
     *
     * @return the SELECT statement without filters or ORDER BY clause.
	 * @see #buildSelectSqlBaseForQuery(String)
     */
    protected String buildSelectSqlBaseForTable()
    {
        StringBuffer selectStatement = new StringBuffer();
		StringBuffer whereBuf = new StringBuffer(500);

        // Example: table T with key ID, a lookup column DEPT_ID referring to DEPT (display fields
        // {"NAME"}, referenced key ID) and a calculated third column gives "SELECT main.ID,
        // ft_DEPT_ID.NAME||':'||ft_DEPT_ID.ID, <expr> AS calc_2\n FROM T main ,DEPT
        // ft_DEPT_ID\nWHERE\nmain.DEPT_ID = ft_DEPT_ID.ID(+) ".
        boolean first = true;
        selectStatement.append("SELECT ");

        // This loop is where we add in the extra information for the fk columns
		for (int iCol = 0; iCol < fieldInfo.length; iCol++) {
            if (first) first = false;
            else
                selectStatement.append(", ");

			// Find out if it's a fk referring to a table passed in
			String referencedTable = getForeignTableReferenced(iCol);
			String[] displayFields = null;
			if ((referencedTable != null) &&
				(mapTableToDisplayFields != null)) {
				displayFields = (String[])
					this.mapTableToDisplayFields.get(referencedTable);
			}
            // A column becomes a lookup column only when its referenced table has display fields
            // in the map; other FK columns show their raw value.
            if (displayFields != null)  {
                // add the display column for the FK column.
				// getLookupTable() will now return the foreign table for this column.
				isLookupColumn[iCol] = true;

				// Each lookup column gets its own alias, so two columns referring to the same
				// table join it separately. Lookup cells hold the display text, a colon and the
				// key, which getRawFKStringFromForeignValue() splits again.
				String alias = getForeignTableAlias(iCol);
				selectStatement.append(buildForeignValueExpression
									   (alias, displayFields,
										this.fieldInfo[iCol].primary_key_refd));

				// The (+) on the foreign side makes this an outer join, so rows whose FK is null
				// or unmatched are still returned.
				if (whereBuf.length() > 0)
					whereBuf.append("\nAND ");
				// outer join
				whereBuf.append("main.").
					append(this.fieldInfo[iCol].name).
					append(" = ").append(alias).append('.').
					append(this.fieldInfo[iCol].
						   primary_key_refd).append("(+) ");
			}
			else {
				isLookupColumn[iCol] = false;
                // A calculated column is written as its own expression, aliased calc_<index> so
                // every expression has a distinct name in the result.
                if ((referencedTable == null) && this.fieldInfo[iCol].is_calculated) {
                    selectStatement.append(this.fieldInfo[iCol].name).
                        append(" AS calc_").append(iCol);
                }
                else {
					// Now we're in the base table.
                    selectStatement.
                        append("main.").append(this.fieldInfo[iCol].name);
                }
			}
        }

        // Adding FROM for all fk tables.
        selectStatement.
            append("\n FROM ").append(this.tableName).append(" main ");
		// getLookupTable() reads isLookupColumn, so this loop must run after the one above has
		// filled it.
		for (int iCol = 0; iCol < fieldInfo.length; iCol++) {
			String foreignTable = getLookupTable(iCol);
            if (foreignTable != null) {
                selectStatement.append(',').
                    append(foreignTable).
					append(' ').
                    append(getForeignTableAlias(iCol));
			}
		}

		if (whereBuf.length() > 0) {
			selectStatement.append("\nWHERE\n");
			selectStatement.append(whereBuf.toString());
            // Tells getCompleteQueryString() to join filters with AND.
            this.whereCondInSelectBase = true;
        }
        else
            this.whereCondInSelectBase = false;

		return selectStatement.toString();
	}

    /**
     * Build the clause (SQL expression) which is used to display values from
	 * foreign (FK) table.  This clause will include any literal values that were surrounded
	 * by single quotes.
	 * @param tableAlias name for the foreign table used to qualify the columns, or null.
	 * @param displayFields a list of any strings that need to be appended and separated by spaces.
	 * These can be column names or literal values (surrounded by single quotes).
	 * @param primaryKeyField the referenced key column appended after a colon, or null.
	 */
    public String buildForeignValueExpression(String tableAlias, String[] displayFields,
											  String primaryKeyField)
    {
        StringBuffer exp = new StringBuffer(150);

        // Example: alias ft_X, display fields {"LAST", "', '", "FIRST"} and key ID give
        // ft_X.LAST||', '||ft_X.FIRST||':'||ft_X.ID. Two adjacent column names are separated by '
        // ', while literals are joined to their neighbours without a blank.
        boolean first = true;
        boolean lastTokenWasLiteral = false;
        for (int i = 0; i < displayFields.length; i++) {
            String displayFd = displayFields[i];

            // Each display field must be non-empty; a leading single quote marks a literal.
            boolean isLiteral = (displayFd.charAt(0) == '\'');
            if (!first) {
                // decide how to separate strings/columns we add.
                // never separate literal strings or chars.
                if (isLiteral || lastTokenWasLiteral)
                    exp.append("||");
                else
                    exp.append("||' '||");
            }
            else
                first = false;

            if (isLiteral) {
                // it's a literal string surrounded by single quotes
                if (displayFd.charAt(displayFd.length() - 1) != '\'')
                    System.err.println("Error, display field " + displayFd +
                                       " starts with a single quote but doesn't end with " +
                                       "a quote.");
                else
                    exp.append(displayFd);
            }
            else {
                // it's a column name
                if (tableAlias != null)
                    exp.append(tableAlias).append('.');
                exp.append(displayFields[i]);
            }
            lastTokenWasLiteral = isLiteral;
        }

		// The key follows the last colon, which lets getRawFKStringFromForeignValue() find it even
		// when the display text contains colons.
		if (primaryKeyField != null) {
			// add on ||':'||(alias.primary_key)
            exp.append("||':'||");
            if (tableAlias != null)
				exp.append(tableAlias).append('.');
			exp.append(primaryKeyField);
		}

		return exp.toString();
    }

    /**
     * Connects to the database and retrieves result set metadata from the
     * query, to build the field information for it.
     *
     * @param dataSource a valid SQL select statement for the database.
     * @param conn the connection to use.
     * @return the field information, or null if the SELECT fields couldn't be parsed.
     * @exception SQLException occured while retrieving data.
     */
    protected static Field[] createFieldInfoForQuery(String dataSource, Connection conn)
        throws SQLException, ParseException
    {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // Parse the field names.  If there is a "*", then we can't just take
            // these list as we don't know how many columns there are!
            ArrayList whatVect = SQLUtils.parseSelectFieldsFromSQL(dataSource);
            if (whatVect == null) {
                System.err.println("SELECT fields not parsed, can't create field information " +
                                   "for the query.");
                // A null return makes the constructor fail with IllegalArgumentException from
                // initColumnDependentMembers().
                return null;
            }
            boolean hasSelectAll = SQLUtils.selectFieldsContainStarPattern(whatVect);
            
            // Making the query to read the metadata of the fields.
            stmt = conn.createStatement();
            String testedSql;
            
            // The statement is cut at its main WHERE, or at ORDER BY when there is no WHERE. It is
            // then given a condition that is never true, so only the column metadata is fetched,
            // not rows.
            int orderByIx = SQLUtils.findMainOrderByKeywordIn(dataSource);
            int whereIx = SQLUtils.findMainWhereKeywordIn(dataSource);
            int lastMainClauseIx = -1;
            if (whereIx != -1) lastMainClauseIx = whereIx;
            else if (orderByIx != -1) lastMainClauseIx = orderByIx;
            else lastMainClauseIx = dataSource.length();
            
            testedSql = dataSource.substring(0, lastMainClauseIx) + 
            	" WHERE 6 = 9"; // should return no rows
            rs = stmt.executeQuery(testedSql);

            // Result set meta data.
            ResultSetMetaData rsmd = rs.getMetaData();

            int nbrCols = rsmd.getColumnCount();
            Field[] fields = new Field[nbrCols];

            for (int iCol = 0; iCol < nbrCols; iCol++) {
                int dbColIx = iCol + 1;
                fields[iCol] = new Field();
                // With "*" the parsed items don't match the columns one to one, so the database
                // names are used. Otherwise the select-list text is the name, so QBE conditions
                // repeat the expression.
                fields[iCol].name =
                    (hasSelectAll) ? rsmd.getColumnName(dbColIx) :
                                     (String) whatVect.get(iCol);
                fields[iCol].type = rsmd.getColumnType(dbColIx);
                // Loaded columns are calculated.
                fields[iCol].is_calculated = true;
				// Columns are marked calculated, so they are never prefixed with "main.", never
				// written by inserts or updates, and never edited.
				fields[iCol].is_known_to_be_not_nullable = false;
                fields[iCol].display_name = rsmd.getColumnName(dbColIx);
                fields[iCol].length = rsmd.getColumnDisplaySize(dbColIx);
				// No column is a key, so updates stay off for a query.
				fields[iCol].is_key = false;
            }
            return fields;
        }
        finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException e2) {
                System.err.println("Couldn't close database resources: " + e2);
            }
        }
    }

    /**
     * @return the number of rows in the underlying model, 0 while a query is in progress.
     */
    public int getRowCount()
    {
        // While a loader runs, pageData is about to be replaced, so the table shows no rows.
        // launchQuery() fires a data change so the table reads this.
        if (isQueryInProgress())
            return 0;
        else
            return pageData.size();
    }

    /**
     * Returns the number of columns in the model.
     */
    public int getColumnCount()
    {
        return this.fieldInfo.length;
    }

    /**
     * Returns the value for a specified column in a row in the model as an Object.
     * Null values are returned as null.
     * @param row The index of the row whose value is to be queried.
     * @param col The index of the column whose value is to be queried.
     */
    public Object getValueAt(int row, int col) {
        return ((Object[])pageData.get(row))[col];
    }
    
    /**
     * Sets the value for a specified column in a row in the model as an Object.
     * Strings are trimmed, and a String which is empty or contains only
     * whitespace is stored as null.
     * @param aValue The value to set the cell to.
     * @param row The index of the row to set the value in.
     * @param col The index of the column to set the value in.
     */
    public void setValueAt(Object aValue, int row, int col)
    {
        synchronized(pageData) {
            // Blank text becomes null, so an empty QBE cell adds no condition. An empty insert
            // cell is written as NULL or filled from its sequence.
            if (aValue instanceof String) {
                String str = ((String)aValue).trim();
                if (str.length() == 0) {
                    aValue = null;
                }
				else {
					aValue = str;
				}
            }

			// For a key cell of a data row, remember the value it had in the
			// database the first time it's changed.
            if (this.isKColumn(col) && this.isDataRow(row)) {

                // Only the first change is recorded, so after several edits the row is still found
                // by its database value. The cell is identified by its row array and column, not
                // by row index.
                PageDataCellIdentifier cellId =
 					new PageDataCellIdentifier((Object[]) pageData.get(row), col);
                if (cellIdToCurKeyValInDb.get(cellId) == null)
                    cellIdToCurKeyValInDb.put(cellId, this.getValueAt(row, col));
            }
            ((Object[])pageData.get(row))[col] = aValue;
        }
    }

 	/**
     * Gets the class of the data in the column according to the following rules:
	 * <ul>
	 * <li>Lookup columns have a String type, even if the raw value in the database is numeric;
	 * <li>date and time types return Date columns;
	 * <li>CHAR, VARCHAR and LONGVARCHAR return String columns;
	 * <li>TINYINT, SMALLINT and INTEGER return Integer, BIGINT returns Long;
	 * <li>FLOAT, REAL and DOUBLE return Double, NUMERIC and DECIMAL return BigDecimal;
	 * <li>BIT returns Boolean and BLOB returns BlobCellValue;
	 * <li>field types unknown to this method raise an IllegalArgumentException;
	 * </ul>
	 * @param col The index of the column.
	 *
     * @see javax.swing.JTable#getDefaultRenderer
	 */
    public Class getColumnClass(int col)
    {
        // Lookup cells hold the display text followed by ':' and the key, so they are Strings even
        // when the key is numeric.
        if (isLookupColumn(col))
            return String.class;
        else {
            int typ = this.fieldInfo[col].type;

            switch (typ) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return Date.class;

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return String.class;

            case Types.BLOB:
                return BlobCellValue.class;

            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
            	return Integer.class;
            case Types.BIGINT:
            	return Long.class;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            	return Double.class;
			case Types.NUMERIC:
			case Types.DECIMAL:
				return BigDecimal.class;
            case Types.BIT:
                return Boolean.class;
            // Callers such as valueAsSQLString() and appendConditionForQbeValue() also throw for
            // such a column.
            default:
                throw new IllegalArgumentException("Table " + tableName +
                                                   " Unknown type in getColumnClass(" + col + "): " + typ);
            }
        }
    }


    /**
     * Returns the name of the specified column.
     * @param columnIndex The index of the column.
     */
    public String getColumnName(int columnIndex)
    {
        return fieldInfo[columnIndex].name;
    }

    /**
     * QBE cells are editable except for blob columns; other cells are
     * editable if updates are allowed (insert rows: if inserts are) and the column isn't calculated.
     */
    public boolean isCellEditable(int row, int col)
    {
		// QBE cells hold search text for any type except blobs.
		if (this.isQbeRow(row)) {
			return (fieldInfo[col].type != Types.BLOB);
		}
		else {
			if (fieldInfo[col].is_calculated)
				return false;

			// Data rows need updates allowed; insert rows are also editable when only inserts are.
			return updatesAllowed || (insertsAllowed && isInsertRow(row));
		}
    }

    /**
     * Launch the query in the background.  If an exception is produced, it will
     * be reported to listeners indicating a query failure, this
     * class will not throw an exception.
     */
    public void launchQuery()
    {
        if (this.setQbeFilterWithQbeRowsContent()) {
            // The listener is removed before cancelling, so the old loader's completion never
            // replaces pageData.
            if (dataLoader != null) {
                dataLoader.removeActionListener(this);
                dataLoader.cancel(false);
            }

			String fullQuery = getCompleteQueryString();
			// The loader receives copies of the QBE and insert rows; the counts of both come back
			// from it in dataLoaderFinished().
			this.dataLoader =
				new DataLoadingTask(fullQuery, getConnectAbility(), pageSize,
									this.fieldInfo, backPagingEnabled,
									this.getQbeRows(), this.getInsertRows(),
									this.getShouldCountTotalRecordsInResultSet(),
									++lastQueryId);

			dataLoader.addActionListener(this);
            // Any count from an earlier query is dropped.
            this.totalRecordsInResultSet = -1;

            dataLoader.launchAsync();
			// With dataLoader set, getRowCount() now returns 0.
			fireTableDataChanged(); // let it be clear that a query is coming
			fireQueryStarted(fullQuery, this.lastQueryId);
        }
        else {
            // happens e.g. if the qbe rows have mismatched parentheses in them,
            // or if the text in the rows couldn't be understood.
            fireQueryFailed("Query rows are invalid, probably have mismatched " +
                            "parentheses in the operators (left of the row).", -1);
        }
    }

    /**
     * Similar to launchQuery(), but returns only when the query is completed.<br>
     * Can only be called from the Swing event thread!
     * @see #launchQuery()
     */
    public void doQueryAndWaitForCompletion() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("doQueryAndWaitForCompletion() can only be called " +
               "from the event dispatch thread");
        }
        if (this.setQbeFilterWithQbeRowsContent()) {
            String fullQuery = getCompleteQueryString();
            // A running background load is detached and cancelled so its result can't replace this
            // query's.
            if (dataLoader != null) {
                dataLoader.removeActionListener(this);
                dataLoader.cancel(false);
                dataLoader = null;
            }

            // The task isn't stored in dataLoader and gets no listener. So isQueryInProgress()
            // stays false while waiting, and the result is applied only by the call below.
            DataLoadingTask task = new DataLoadingTask(fullQuery, getConnectAbility(), pageSize,
                    this.fieldInfo, backPagingEnabled,
                    this.getQbeRows(), this.getInsertRows(),
                    this.getShouldCountTotalRecordsInResultSet(),
                    ++lastQueryId);

            totalRecordsInResultSet = -1;
            task.launchAsync();
            this.fireQueryStarted(fullQuery, this.lastQueryId);

            task.waitForCompletion();

            dataLoaderFinished(task);
        }
    }

    /**
     * Launch the loading of the next page from the result set
     * of the last query.
     * @return true if the loading was started.
     */
    public boolean nextPage()
    {
        // A page is fetched only when nothing is loading and the last load said more rows may
        // follow.
        if((dataLoader == null) && pagingEnabled &&
           moreRecordsMaybeAvailableOnNextPage) {

           dataLoader = new DataLoadingTask(NEXT_PAGE, processedResultSetForPaging,
                                             getNumberOfDataRows(),
                                             pageSize, this.fieldInfo,
                                             this.getQbeRows(), this.getInsertRows(),
                                             ++lastQueryId);


           dataLoader.addActionListener(this);
           dataLoader.launchAsync();
		   fireTableDataChanged(); // let it be clear that a query is coming
           fireQueryStarted(NEXT_PAGE, this.lastQueryId);
           return true;
        }
        return false;
    }

    /**
     * @see #nextPage
     */
    public boolean previousPage()
    {
        // Backwards paging only needs a result set kept from an earlier load.
        if((dataLoader == null) && pagingEnabled &&
            (processedResultSetForPaging != null)) {

            dataLoader = new DataLoadingTask(PREV_PAGE, processedResultSetForPaging,
                                              getNumberOfDataRows(),
                                              pageSize, this.fieldInfo,
                                              this.getQbeRows(), this.getInsertRows(),
                                              ++lastQueryId);

            dataLoader.addActionListener(this);
            dataLoader.launchAsync();
			fireTableDataChanged(); // let it be clear that a query is coming
            fireQueryStarted(PREV_PAGE, this.lastQueryId);
            return true;
        }
        return false;
    }

    /**
     * Called when the loading of rows started by the data loader is completed.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Find out what source was involved: it could be
        // the active dataLoader or not.
        DataLoadingTask dl = (DataLoadingTask) e.getSource();
        // Only the current loader's result is used; a loader replaced meanwhile is ignored.
        // dataLoader is cleared first so isQueryInProgress() is false while the rows are
        // installed.
        if (dl == this.dataLoader) {
            dataLoader = null;
            dataLoaderFinished(dl);
        }
    }

    protected void dataLoaderFinished(DataLoadingTask dl)
    {
        // pageData is replaced by the loader's list, not copied into. Code synchronising on the
        // old pageData object no longer guards the current rows.
        this.pageData = dl.pageData();
        this.numQbeRows = dl.numQbeRows();
        this.numInsertRows = dl.numInsertRows();
        this.firstRowNumInPageData = dl.firstRowNumInPageData();
        if (dl.executedQuery() != null)
            lastExecutedSQLQuery = dl.executedQuery();

		// Key values recorded for the previous rows no longer apply.
		cellIdToCurKeyValInDb.clear();

        this.moreRecordsMaybeAvailableOnNextPage =
            (pagingEnabled) ? dl.moreRecordsMaybeAvailableOnNextPage() : false;
        // The result set is kept open for nextPage() and previousPage(). Without paging it is
        // closed here, and any error while closing is ignored.
        if (pagingEnabled)
            processedResultSetForPaging = dl.processedResultSet();
        else {
            processedResultSetForPaging = null;
            try {
                dl.processedResultSet().close();
            }
            catch (Throwable e2) { }
        }
        // The table is refreshed before the listeners hear the outcome, so they see the new rows.
        fireTableDataChanged();

        // Listeners get the executed SQL, or the page direction for a page load.
        String qryDescrip = (dl.executedQuery() != null) ?
            dl.executedQuery() : dl.pageDirection();


        if (dl.wasInterrupted())
            fireQueryInterrupted(qryDescrip, dl.queryId());
        else if (dl.loadingException() != null) {
            System.err.println("The data loader reported the following exception:");
            dl.loadingException().printStackTrace();

            System.err.println("Query failed with exception " + dl.loadingException() + "\n:" +
                                       "The loading operation was:\n" + qryDescrip);
            System.err.println("numQbeRows = " + this.numQbeRows);
            System.err.println("numInsertRows = " + this.numInsertRows);
            System.err.println("pageData.size() = " + pageData.size());

            fireQueryFailed("An error occured during the query, of type " + dl.loadingException() +
                           ".\nThe specific error message is \"" + dl.loadingException().getMessage() +
                           "\nThis probably results from a programming error,\n"	+
                           "please report this to the support staff at Acme Research.",
                            dl.queryId());
        }
        else {
            // Counting and coalescing start only after a successful load, never after an
            // interruption or failure.
            this.fireQueryFinished(qryDescrip, dl.queryId());

            // kick off the slower counting query if needed.
            if (dl.countTotalRecordsInResultSet())
                launchResultsCountingQueryAsync();

            new ColumnCoalescingThread(this).start();
        }
    }

    /**
     * Interrupt the currently executing data loading.  Stopping a query
     * which was already canceled reverts to the old data.
     */
    public void stopQuery() {
        if (dataLoader != null) {
            // The first call cancels the loader. A second call, on a loader already canceled,
            // detaches it: its result is dropped and the previous pageData shows again, since
            // getRowCount() no longer returns 0.
            fireQueryInterrupted("user-canceled",
                                 dataLoader.queryId());

            if (!dataLoader.isCanceled())
                dataLoader.cancel(true);
            else {
                dataLoader.removeActionListener(this);
                fireQueryInterrupted("Query cancelled twice, reverting to old data",
                                          dataLoader.queryId());
                dataLoader = null;
                fireTableDataChanged();
            }
        }
    }

    /** Reduces memory consumption by de-duplicating equal cell values
     * in each column of the data rows, so that equal values share one object.
     * A HashMap is allocated for each column (except blob columns).
     */
    protected void coalesceEqualValuesInColumns()
    {
        // Locks pageData against edits while cells are replaced. This runs on the thread started
        // after a successful load.
        synchronized(pageData) {
            int nbrCellsCoalesced = 0;
            int firstDataRowIx = this.getFirstDataRowIndex();
            int lastDataRowIx = this.getLastDataRowIndex();
            // -1 when there are no data rows, or while a query is in progress (getRowCount() is
            // then 0).
            if (firstDataRowIx == -1)
                return;
            for (int col = this.fieldInfo.length - 1; col >= 0; col--) {
                if (this.fieldInfo[col].type == Types.BLOB)
                    continue;
                int nbrCellsCoalescedInCol = 0;
                // Maps each value to its first instance using equals() and hashCode(). Three equal
                // strings in a column end up as three references to the first one.
                Map encounteredValues =
                    new HashMap(lastDataRowIx - firstDataRowIx + 2);

                // only data rows, not QBE or insert rows
                for (int row = firstDataRowIx; row <= lastDataRowIx; row++) {
                    Object[] curRow = (Object[]) pageData.get(row);
                    Object valInCell = curRow[col];
                    if (valInCell != null) {
                        Object existingCellVal = encounteredValues.get(valInCell);
                        if (existingCellVal != null) {
                            curRow[col] = existingCellVal;
                            nbrCellsCoalescedInCol++;
                        }
                        else
                            encounteredValues.put(valInCell, valInCell);
                    }
                }
                nbrCellsCoalesced += nbrCellsCoalescedInCol;
            }
        }
    }

    /**
     * Returns the SQL statement to select all records matching
     * whatever filters are set, based on this table as a source.
     * 'selectBase' already holds the select part and a WHERE condition
     * if the base statement has one.
     */
    public String getCompleteQueryString()
    {
        StringBuffer fullStatement = new StringBuffer(selectBase);
        // True while the WHERE keyword still has to be written. When selectBase already has a
        // WHERE, filters are joined with AND instead.
        boolean foundFirstTextFilterCondition = !whereCondInSelectBase;

        // Levels are visited from the highest down, so user filters come before the QBE filter
        // (level 0) and null levels are skipped. Example: a selectBase without WHERE, QBE filter Q
        // and user level 0 filter U give "...\nWHERE\n(U) AND (Q)".
        for (int i = dynamicFilters.size() - 1; i >= 0; i--) {
            String filterTxt;
            if ((filterTxt = ((String)dynamicFilters.get(i))) != null) {
                if (foundFirstTextFilterCondition) {
                    fullStatement.append("\nWHERE\n");
                    foundFirstTextFilterCondition = false;
                }
                else
                    fullStatement.append(" AND ");
                fullStatement.append('(').append(filterTxt).append(')');
            }
        }

        if (sortColIxs.getSize() > 0) {
            fullStatement.append("\nORDER BY ");
            boolean first = true;
            for (int i = 0; i < sortColIxs.getSize(); i++) {
                if (first)
                    first = false;
                else
                    fullStatement.append(',');

                // ORDER BY uses 1-based positions in the select list, which has one expression per
                // field in field order. Sort indices {1, 0} with directions {1, -1} give "ORDER BY
                // 2,1 DESC".
                fullStatement.append(sortColIxs.get(i) + 1);
                if (sortDirections.get(i) < 0)
                    fullStatement.append(' ').append("DESC");
            }
        }

        return fullStatement.toString();
    }


    /**
     * Sets the first level query filter: filtering based on
     * the QBE rows.
     * @return true if the filter was constructed successfully,
     * or false if there was something wrong with the search parameters.
     */
    protected boolean setQbeFilterWithQbeRowsContent()
    {
        StringBuffer cond = new StringBuffer();
        // whether a row was already written, so that the row operator is needed
        boolean rowWritten = false;
        String qbeRowOper;
        int leftParens = 0, rightParens = 0;

        // Each QBE row with at least one non-empty cell becomes one parenthesised group. Its cells
        // are ANDed together, and each group is joined to the one before it by the later row's
        // operator. A row whose cells are all empty writes nothing, not even its operator.
        // Example: row 0 with "ab" in NAME, then row 1 with operator "OR" and "x" in CITY, gives
        // (UPPER(main.NAME) like '%AB%')OR(UPPER(main.CITY) like '%X%').
        for (int row = 0; row < this.numQbeRows; row++) {
            qbeRowOper = this.getQbeRowOperator(row);

            boolean needLeftParen = (qbeRowOper.indexOf('(') != -1);
            boolean needRightParen = (qbeRowOper.indexOf(')') != -1);

            // "...)" closes a parenthesis after the row's conditions
            boolean needAdditionalRightParen = qbeRowOper.endsWith("...)");
            // The "...)" suffix is cut off the operator text, and its parenthesis is written after
            // the row's conditions instead. So "AND...)" writes AND before the row and ')' after
            // it.
            if (needAdditionalRightParen)
                qbeRowOper = qbeRowOper.substring(0, qbeRowOper.length() - 4);

            boolean rowWasStarted = false;
            // Columns are visited from last to first, so within a row the rightmost column's
            // condition comes first in the SQL.
            for (int col = fieldInfo.length - 1; col >= 0; col--) {

                String colQbeValue = (String)getValueAt(row, col);
                if (colQbeValue != null) {

                    if (rowWasStarted)
                        cond.append(" AND ");
                    else {
                        // The first written row's operator is never used, because there is nothing
                        // before it to join. This is why row 0 is given "" as its operator.
                        if (rowWritten) {
                            cond.append(qbeRowOper);
                            // Parentheses are counted only for rows actually written, by whether
                            // the operator text contains '(' or ')'. An operator ending in "...)"
                            // still counts as a right parenthesis.
                            if (needLeftParen)
                                leftParens++;
                            if (needRightParen)
                                rightParens++;
                        }
                        else rowWritten = true;
                        cond.append('(');
                        rowWasStarted = true;
                    }

                    String problem =
                        appendConditionForQbeValue(colQbeValue, col, cond);

                    // The first value that can't be understood reports a failure to the listeners
                    // and abandons the whole filter, so the previous QBE filter stays in
                    // dynamicFilters.
                    if (problem != null) {
                        fireQueryFailed("The search text \"" + colQbeValue + "\" in " +
                                        "column \"" + getColumnDisplayName(col) + "\" " +
                                        "(row " + (1 + row) + ")\n could not be understood.\n" +
                                         problem, -1);
                        return false;
                    }

                }
            }

            if (rowWasStarted) {
                cond.append(')');
                if (needAdditionalRightParen) 
                    cond.append(')');
            }
        }
        // append some extra parentheses if we're in a bind
        while (rightParens < leftParens) {
            // Example: "AND(" on row 1 followed by "OR" on row 2 opens one parenthesis that no row
            // closes, so one ')' is appended here.
            cond.append(')');
            rightParens++;
        }

        // An empty condition stores null at the QBE level, which getCompleteQueryString() then
        // skips.
        if (cond.length() > 0) {
            String finalCond = cond.toString();
            dynamicFilters.set(QBE_FILTER_LEVEL, finalCond);
            filterDescriptions.set(QBE_FILTER_LEVEL, finalCond);
        }
        else {
            dynamicFilters.set(QBE_FILTER_LEVEL, null);
            filterDescriptions.set(QBE_FILTER_LEVEL, null);
        }

        // Reaching here means every non-empty QBE cell was understood.
        return true;
    }

    /**
     * Build a filter clause based on one <em>value</em> in a Qbe row.
     * The value may start with an operator like "=", "<", ">=", "!=",
     * "like ", "not like " or be "is ... null".
     *
     * @return the problem string in case something isn't understood, null if
     * the condition was appended.
     */
    protected String appendConditionForQbeValue(String origCondTxt, int columnIx, StringBuffer cond)
    {
        String problem = null;
        if (origCondTxt == null)
            return null;

        String operation = null, condTxt;
        boolean isLikeOperation = false;
        int operatorLength = 0;
        // Requires a non-empty value; setValueAt() stores blank text as null, so QBE cells reach
        // here non-empty. Recognised operators are "=", "<", ">", "<=", ">=", "<>", "!=", "like "
        // and "not like " (with the trailing blank, in any case), and "is" only when the rest is
        // "null" or "not null". Anything else, such as a lone "!" or "isaac", is taken entirely as
        // the value.
        char firstChar = origCondTxt.charAt(0);
        if (firstChar == '=')
            operatorLength = 1;
        else if ((firstChar == '>') || (firstChar == '<')) {
            if ((origCondTxt.length() >= 2) &&
              (origCondTxt.charAt(1) == '=' || ((firstChar == '<') && origCondTxt.charAt(1) == '>')))
                 operatorLength = 2;
              else
                operatorLength = 1;
        }
        else if (firstChar == '!') {
            if ((origCondTxt.length() >= 2) &&
                  (origCondTxt.charAt(1) == '=') )
                operatorLength = 2;
            else
                operatorLength = 0;
        }
        else if ((origCondTxt.length() >= 5) &&
                  origCondTxt.regionMatches(true, 0, "like ", 0, 5)) {
            // A length of 4 leaves the blank in the value, and the trim below removes it. For
            // example, "like a%" gives operation "like" and value "a%".
            operatorLength = 4;
            isLikeOperation = true;
        }
        else if ((origCondTxt.length() >= 9) &&
                  origCondTxt.regionMatches(true, 0, "not like ", 0, 9)) {
            operatorLength = 8;
            isLikeOperation = true;
        }
        else if (origCondTxt.regionMatches(true, 0, "is", 0, 2)) {
            // "is not null" gives operation "is" and value "not null", while "is nothing" falls
            // back to being a plain value.
            if ((origCondTxt.length() > 4) &&
                  origCondTxt.regionMatches(true, origCondTxt.length() - 4, "null", 0, 4) &&
                  origCondTxt.substring(2).matches("(?i)\\s*(not\\s+)?null")) {
                // it's "IS NULL" or "IS NOT NULL"
                operatorLength = 2;
            }
            else {
                operatorLength = 0;
            }
        }

        // The operation is lower-cased, so the later comparisons with "like", "is" and "=" accept
        // any case typed by the user.
        if (operatorLength > 0) {
            operation = origCondTxt.substring(0, operatorLength).toLowerCase();
            if (origCondTxt.length() > operatorLength)
                  condTxt = origCondTxt.substring(operatorLength);
            else condTxt = "";
        }
        else {
            // no operator, just the value
            condTxt = origCondTxt;
        }

        condTxt = condTxt.trim();
        Class colClass = getColumnClass(columnIx);

        if (colClass == String.class) {
            // String values are upper-cased and compared with UPPER(column), which makes string
            // searches case-insensitive.
            String innerCond = condTxt.toUpperCase();
            // For a lookup column the search runs on the foreign table's display expression, not
            // on the key. The exception is "is", which tests the main table's key column directly.
            if (isLookupColumn(columnIx)) {
                if ("is".equals(operation)) {
                    if (operation == null) operation = "=";
                    cond.append("main.").
                        append(fieldInfo[columnIx].name).append(' ').
                        append(operation).append(' ').append(innerCond);
                }
                else {
                    if (operation == null) operation = "like";

                    cond.append("UPPER(");
                    // The expression is built once per column and cached. It is built without the
                    // ":key" suffix, so typing a key number doesn't match through it.
                    if (foreignValueExpression[columnIx] == null) {
                        foreignValueExpression[columnIx] =
                            buildForeignValueExpression(this.getForeignTableAlias(columnIx),
                                                        this.getDisplayFieldsForReferencedTable(columnIx),
                                                        null);
                    }
                    cond.append(foreignValueExpression[columnIx]).
                        append(") ").
                        append(operation).append(" '");
                    // A value without an explicit "like" is matched anywhere in the text by
                    // surrounding it with '%'. Any '%' or '_' typed by the user is escaped with
                    // '`' so it matches literally; "a_b" becomes like '%A`_B%' {escape '`'}. With
                    // an explicit "like " the user's wildcards are kept as typed.
                    if (operation.equals("like") && !isLikeOperation) {
                        boolean censorSQLWildcards = (innerCond.indexOf('%')  != -1) ||
                                                      (innerCond.indexOf('_') != -1);
                        if (censorSQLWildcards) {
                            cond.append('%').
                                append(escapeQuotes(escapeSQLLikeExpressionWildcards(innerCond, '`'))).
                                append("%' {escape '`'}");
                        }
                        else cond.append('%').append(escapeQuotes(innerCond)).append('%').append('\'');
                    } 
                    else cond.append(escapeQuotes(innerCond)).append('\'');
                }
            }
            else { // not a lookup column but a string type.
                // Examples: "ab" gives UPPER(main.NAME) like '%AB%', "=ab" gives UPPER(main.NAME)
                // = 'AB', and "is null" gives main.NAME is NULL.
                if (operation == null) operation = "like";

                if (!operation.equals("is") )
                    cond.append("UPPER(");
                // Calculated columns are SELECT expressions, not columns under the main alias, so
                // they are written without "main.".
                if (!fieldInfo[columnIx].is_calculated)
                    cond.append("main.");
                cond.append(fieldInfo[columnIx].name);
                if (!operation.equals("is") )
                    cond.append(") ");
                else
                    cond.append(' ');
                cond.append(operation);
                if (operation.equals("is"))
                    cond.append(' ').append(innerCond);
                else {
                    cond.append(" '");
                    if (operation.equals("like") && !isLikeOperation) {

                        boolean censorSQLWildcards = (innerCond.indexOf('%')  != -1) ||
                                                      (innerCond.indexOf('_') != -1);
                        if (censorSQLWildcards) {
                            cond.append('%').
                                append(escapeQuotes(escapeSQLLikeExpressionWildcards(innerCond, '`'))).
                                append("%' {escape '`'}");
                        }
                        else cond.append('%').append(escapeQuotes(innerCond)).append('%').append('\'');

                    } else cond.append(escapeQuotes(innerCond)).append('\'');
                }
            }
        }
        else if (colClass == Date.class) {

            String dateFormat = null;
            String function = null;
            // Equality is the default for dates. "is" needs no date format, since its value is
            // NULL or NOT NULL.
            if (operation == null) operation = "=";
            if (!operation.equals("is")) {
                dateFormat = guessDateFormatString(condTxt);
                if (dateFormat == null)
                    return "Invalid date: \"" + condTxt + "\"";
            }
            // For "=", the column is truncated to the precision of the entered value, so a date
            // without a time matches any time on that day. Format "YYYY-MM-DD" gives
            // TRUNC(main.D,'DD') = TO_DATE('...', 'YYYY-MM-DD'). Hours and minutes truncate with
            // 'MI', and with seconds no TRUNC is used. Other operators compare the full value.
            if (operation.equals("=")) {
                boolean hasHoursInDate = false;
                boolean hasMinutesInDate = false;
                boolean hasSecondsInDate = false;
                // truncate the column to the precision of the entered date.
                if (dateFormat.indexOf("HH") >=0) {
                    hasHoursInDate = true;
                    if (dateFormat.indexOf("MI") >=0) {
                        hasMinutesInDate = true;
                        if (dateFormat.indexOf("SS") >=0) {
                            hasSecondsInDate = true;
                        }
                    }
                }
                if (!hasHoursInDate)
                    function = "'DD'";
                else if (!hasMinutesInDate)
                    function = "'HH24'";
                else if (!hasSecondsInDate)
                    function = "'MI'";
            }
            if (function != null) {
                cond.append("TRUNC(");
            }
            if (!fieldInfo[columnIx].is_calculated)
                cond.append("main.");
            cond.append(fieldInfo[columnIx].name);
            if (function != null) {
                cond.append(',').
                    append(function).append(')');
            }
            cond.append(' ').append(operation).append(' ');

            if (operation.equals("is")) 
                cond.append(condTxt);
            else {
                    cond.append("TO_DATE(").append('\'').
                        append(escapeQuotes(condTxt)).append("', '").
                        append(dateFormat).append("')");
            }
        }
        else if ((colClass == Integer.class) ||
             (colClass == Long.class) ||
             (colClass == Double.class) ||
             (colClass == BigDecimal.class) ) {

            // For numbers, a '%' or '_' in the value, or an explicit "like", turns the condition
            // into a text match on TO_CHAR(column). A wildcard in the value also overrides any
            // other operator, with a warning.
            boolean handleCondWithLike = false, asteriskWildcardInCondition = false;
            if ("like".equals(operation))
                handleCondWithLike = true;
            if ((condTxt.indexOf('%') != -1) ||
                (condTxt.indexOf('_') != -1)) {
                handleCondWithLike = true;
                asteriskWildcardInCondition = true;
                if (operation != null && !operation.equals("like")) {
                    System.err.println("Warning from DatabaseTableModel.appendConditionForQbeValue(): " +
                         "value \"" + condTxt +
                        "\" should not be used with operator \"" + operation +
                        "\" in a numeric column.\n" +
                        "Operator is treated as \"like\".");
                }
            }

            // Examples: ">=5" gives main.AMOUNT >= 5, and "12" gives main.AMOUNT = 12.
            if (!handleCondWithLike) {

                if (operation == null) operation = "=";

                if (!operation.equals("is")) {
                    // The value is written into the SQL unquoted, so only text that Double.valueOf
                    // accepts gets through. Anything else is reported as an invalid number.
                    try {
                        Double.valueOf(condTxt);
                    }
                    catch (NumberFormatException nfe) {
                        return "Invalid number: \"" + condTxt + "\"";
                    }
                }

                if (!fieldInfo[columnIx].is_calculated)
                    cond.append("main.");
                cond.append(fieldInfo[columnIx].name);
                cond.append(' ').append(operation).append(' ').append(condTxt);
            }
            else {

                // TO_CHAR(numericColumn) like ...
                cond.append("TO_CHAR(");
                if (!fieldInfo[columnIx].is_calculated)
                    cond.append("main.");
                cond.append(fieldInfo[columnIx].name).append(')').append(" ").
                    append("like").append(" '");

                // Example: "like 12" gives TO_CHAR(main.AMOUNT) like '%12%', while "1%" keeps the
                // user's wildcard and gives TO_CHAR(main.AMOUNT) like '1%'.
                if (!asteriskWildcardInCondition)
                    cond.append('%');
                cond.append(escapeQuotes(condTxt));
                if (!asteriskWildcardInCondition)
                    cond.append('%');
                cond.append('\'');
            }
        }
        else {
            // Boolean and blob columns end here, so a value in such a QBE cell makes the whole QBE
            // filter fail.
            System.err.println("Unhandled column type in appendConditionForQbeValue(): " +
                               colClass);
            return "Program can't yet handle boolean (true/false) column values.";
        }

        return problem;
    }


    /**
     * Notifies all of the registered query listeners that a query was interrupted.
     */
    protected void fireQueryInterrupted(String queryDescription,
                                             int queryId) {
        // The shared event is filled for the call and cleared afterwards, so listeners must not
        // keep it. Listeners are called from the last registered to the first.
        queryEvent.description = queryDescription;
        queryEvent.queryId = queryId;
        for (int i = queryListeners.size() - 1; i >= 0; i--) {
            ((QueryListener)queryListeners.get(i)).
                queryInterrupted(queryEvent);
        }
        queryEvent.description = null;
        queryEvent.queryId = -1;
    }

    /**
     * Notifies all of the registered query listeners that a query was started.
     */
    protected void fireQueryStarted(String queryDescription,
                                         int queryId) {
        queryEvent.description = queryDescription;
        queryEvent.queryId = queryId;
        for (int i = queryListeners.size() - 1; i >= 0; i--) {
            ((QueryListener)queryListeners.get(i)).
                queryStarted(queryEvent);
        }
        queryEvent.description = null;
        queryEvent.queryId = -1;
    }

    /**
     * Notifies all of the registered query listeners that a query finished.
     */
    protected void fireQueryFinished(String queryDescription,
                                         int queryId) {
        queryEvent.description = queryDescription;
        queryEvent.queryId = queryId;
        for (int i = queryListeners.size() - 1; i >= 0; i--) {
            ((QueryListener)queryListeners.get(i)).
                queryFinished(queryEvent);
        }
        queryEvent.description = null;
        queryEvent.queryId = -1;
    }

    /**
     * Notifies all of the registered query listeners that a query failed.
     */
    protected void fireQueryFailed(String exceptionDescr, int queryId) {
        queryEvent.description = exceptionDescr;
        queryEvent.queryId = queryId;
        for (int i = queryListeners.size() - 1; i >= 0; i--) {
            ((QueryListener)queryListeners.get(i)).queryFailed(queryEvent);
        }
        queryEvent.description = null;
        queryEvent.queryId = -1;
    }

    protected void fireRecordCountingFinished() {
        queryEvent.description = null;
        queryEvent.queryId = -1;

        for (int i = queryListeners.size() - 1; i >= 0; i--) {
            ((QueryListener)queryListeners.get(i)).recordCountingFinished(queryEvent);
        }
    }

    public void addQueryListener(QueryListener ql) {
        queryListeners.add(ql);
    }

    public void removeQueryListener(QueryListener ql) {
        queryListeners.remove(ql);
    }

     /** Returns the SQL of the most recently completed query, or null
	 * if there is none.  This is mostly used for printing and analysis.
     */
    public String getLastCompletedSQLQuery()
    {
        return lastExecutedSQLQuery;
    }

    /**
     * Insert the given rows into the table.  All non-calculated fields are
     * written; empty fields with a generating sequence get the next value
     * of the sequence.  Blob cells with file contents are written after
     * the insert.
     * @param rowIxs the UI row numbers to insert
     * @param cnt The connection to act on, or null to allocate and use
     * its own connection (which is then committed or rolled back).
     */
    public void doInserts(int[] rowIxs, Connection cnt)
        throws SQLException
    {
        if (isQueryInProgress()) {
            throw new RuntimeException("Can't insert rows while query is in progress");
        }

        // With a caller's connection nothing is committed or rolled back here; the caller owns the
        // transaction.
        boolean ownConnection = (cnt == null);


		if (cnt == null) {
            // Indicate that we need to close, too.
			cnt = connectAbility.getNewConnection();
        }

        PreparedStatement stmt = null;
        boolean success = false;

        try {

            int jdbcParamCount = 0;
			StringBuffer insCmd = new StringBuffer(500);

            insCmd.append("INSERT INTO ").append(tableName);
            insCmd.append(" ( ");

            boolean fst = true;
            // Calculated columns are left out. This loop and the binding loop below both visit the
            // other columns in index order, so the n-th '?' always gets the n-th written column.
            for (int col = 0; col < fieldInfo.length; col++) {
                if (fieldInfo[col].is_calculated)
                    continue;
				if (fst) {
                    fst = false;
				}
				else {
                    insCmd.append(',');
                }

				jdbcParamCount++;
                insCmd.append(fieldInfo[col].name);
            }

            insCmd.append(" ) VALUES( ");

            // Example: three written columns give "INSERT INTO T ( A,B,C ) VALUES( ?,?,? )".
            for (int col = 0; col < jdbcParamCount; col++) {
                if (col == 0)
                    insCmd.append('?');
				else
                    insCmd.append(",?");
			}
            insCmd.append(')');

            stmt = cnt.prepareStatement(insCmd.toString());

            // int[] {row, col} of the blob cells whose file contents are
            // written after the insert.
            List blobs = new ArrayList();

			if (ownConnection) {
                cnt.setAutoCommit(false);
            }
			
			Statement fkptGenStmt = null;
			
			// Rows are inserted in batches of at most MAX_INSERTS_PER_BATCH.
            int iRow = 0;
            // The loop runs at least once. With no rows the batch is empty, nothing executes, and
            // iRow equals rowIxs.length (0), which ends the loop.
            do {
                int rIxFirstNxtInsInTrns = iRow;
                // Example: 250 rows make batches of 100, 100 and 50.
                for (; (iRow < rowIxs.length) &&
					(iRow - rIxFirstNxtInsInTrns < MAX_INSERTS_PER_BATCH); iRow++) {
					int row = rowIxs[iRow];
					
					int jdbcParamIx = 1;
					for (int col = 0; col < this.fieldInfo.length; col++) {
						if (this.fieldInfo[col].is_calculated)
							continue;
						Object valObjToWrite = getValueAt(row, col);
						Object paramVal;
						// An empty cell with a generating sequence gets the next value, fetched
						// with "SELECT seq.nextval FROM dual". The value is also put into the cell
						// so getRowIdentity() can find the new row when its blob is written.
						if ((valObjToWrite == null) &&
							(this.getGeneratingSequence(col) != null)) {
							// The value is taken from the generating sequence.
							if (fkptGenStmt == null)
								fkptGenStmt = cnt.createStatement();
							
							String valGenQry = "SELECT " + getGeneratingSequence(col) +
								".nextval FROM dual";
							
							ResultSet keyRS = fkptGenStmt.executeQuery(valGenQry);
							keyRS.next();
							paramVal = keyRS.getObject(1);
							// kept in the row, which identifies it when its blob file is written
							setValueAt(paramVal, row, col);
						}
						else if ((this.fieldInfo[col].type == Types.BLOB) &&
								 (valObjToWrite != null) &&
								 (((BlobCellValue) valObjToWrite).getFileValue() != null)) {
							// the file contents are written after the insert.
							paramVal = null;
							// A blob given as a file is inserted as NULL here, and filled after
							// the batch has run and the row exists.
							blobs.add(new int[] {row, col});
						}
						else paramVal = getRawValueAt(row, col);
						
						try {
							// Timestamps and NULL dates are bound with setTimestamp(); everything
							// else uses setObject() with the column's JDBC type.
							if ((paramVal instanceof Timestamp) ||
								(paramVal == null && fieldInfo[col].type == Types.DATE)) {
								stmt.setTimestamp(jdbcParamIx++, (Timestamp)paramVal);
							}
							else {
								stmt.setObject(jdbcParamIx++, paramVal, fieldInfo[col].type);
							}
						}
						catch(Throwable e) {
							// Any failure while binding is rethrown as an SQLException naming the
							// column, the value and its class.
							String erMsg = "Error while trying to set field \"" +
								fieldInfo[col].name + "\" to value " + paramVal +
								(paramVal == null ? "" : " of " + paramVal.getClass()) +
								" , where the JDBC type for the column is " +
								jdbcTypeToString(fieldInfo[col].type);
							System.err.println(erMsg);
							throw new SQLException(erMsg);
						}
					}
					
					stmt.addBatch();
				}
                // Now execute the batch.
				if (iRow - rIxFirstNxtInsInTrns > 0)
					stmt.executeBatch();
				
                // Blobs: write the file contents for the rows of this batch.
				if (blobs.size() > 0) {
					// For each blob: set the column to EMPTY_BLOB(), select it FOR UPDATE to lock
					// the row and get the new blob, then write the file into it. Exactly one row
					// must match the identity, otherwise the whole insert fails.
					Statement blobWriteStmt = cnt.createStatement();

					for (int col = 0; col < blobs.size(); col++) {
						int[] fileRowCol = (int[]) blobs.get(col);
						int row = fileRowCol[0];
						int tableColumnIx = fileRowCol[1];
						
						File blobFile = ((BlobCellValue) getValueAt(row, tableColumnIx)).getFileValue();

						String rowIdentity = getRowIdentity(row, null);
						
						int blobWriteUpdCt = blobWriteStmt.executeUpdate
							("UPDATE " + tableName +
							 " SET " + fieldInfo[tableColumnIx].name +
							 " = EMPTY_BLOB() WHERE " + rowIdentity);

						if (blobWriteUpdCt != 1)
							throw new SQLException("Woa, setting an EMPTY_BLOB()" +
												   " before writing data from file" +
												   "effected " + blobWriteUpdCt + " record(s)" +
												   " (should have been 1)! Row" +
												   " identity was \"" + rowIdentity + "\"" +
												   ". Aborting updates, changes will be" +
												   " rolled back.");

						ResultSet rsBlob =
							blobWriteStmt.executeQuery
							("SELECT " + fieldInfo[tableColumnIx].name +
							 " FROM " + tableName +
							 " WHERE " + rowIdentity + " FOR UPDATE");
						if (!rsBlob.next())
							throw new SQLException("Couldn't retrieve empty " +
												   "blob value for writing file" +
												   " contents for row with identity \"" +
												   rowIdentity + "\"");

						Blob blob = rsBlob.getBlob(1);

						BlobCellValue bcv = new BlobCellValue(blob);
						bcv.writeFileToBlob(blobFile);
					}
				} // have blob values to write contents for
				
				// Only the blobs of this batch are written; the lists are reset for the next
				// batch.
				stmt.clearBatch();
				blobs.clear();
			} while (iRow != rowIxs.length);
			
			if (fkptGenStmt != null)
                fkptGenStmt.close();

			if (ownConnection) {
                cnt.commit();
                success = true;
			}
			
			return;
		}
        catch(IOException e) {
            System.err.println("I/O error while trying to write file contents to blob");
            throw new SQLException("I/O error while trying to write file contents to blob: " +
                                   e.getMessage());
        }
        finally {
			// With its own connection, anything short of the commit above is rolled back.
			if (ownConnection && cnt != null) {
                if (!success)
                    cnt.rollback();
                cnt.close();
            }
            if (stmt != null)
                stmt.close();
		}
	}

    /**
     * Save all of the columns of the row to the database.
     */
	public void doUpdate(int row) throws SQLException
	{
		doUpdate(row, -1);
    }
	
	/**
	 * Launch a transaction to save the given column of the
	 * row to the database, or all of its columns if columnIx is -1.
	 */
	public void doUpdate(int row, int columnIx) throws SQLException
	{
		if (!isDataRow(row))
			throw new IllegalArgumentException("Row " + row + " is not a data row");

		Connection conn = null;
		// Always true: this method always takes its own connection and commits it.
		boolean ownConnection = true;
		boolean success = false;
		PreparedStatement updateStmt = null;

		// Example: columnIx 2 updates only column 2, while -1 updates columns 0 to length-1.
		int firstParamIx = columnIx;
		int lastParamIx = columnIx; // inclusive

		if (columnIx == -1) {
			lastParamIx = fieldInfo.length - 1;
			firstParamIx = 0;
		}
		
		try {
			if (conn == null) {
				conn = connectAbility.getNewConnection();
				conn.setAutoCommit(false);
            }
            int nbrColsInUpdate = 0;
            StringBuffer updateCmd = new StringBuffer(500);

            ArrayList jdbcParams = new ArrayList();

            StringBuffer blobCols = new StringBuffer();
            List files = new ArrayList();
            List tableColIxs = new ArrayList();
            List newBlobValues = new ArrayList();

			// Columns go from last to first, skipping calculated ones. Example: with NAME (0) and
			// key ID (1) changed from 5 to 6, the SQL is "UPDATE T SET ID = ?,NAME = ?\nWHERE (ID
			// = 5)". The WHERE clause uses the value still in the database.
			for (int col = lastParamIx; col >= firstParamIx; col--) {
				Object cellVal = getValueAt(row, col);
				
                if (!this.fieldInfo[col].is_calculated) {
                    if (nbrColsInUpdate == 0) {
						updateCmd.append("UPDATE ");
						updateCmd.append(tableName).	
                            append(" SET ");
					}
                    else updateCmd.append(',');
                    updateCmd.append(this.fieldInfo[col].name);
					updateCmd.append(" = ");

                    // A blob given as a file is set to EMPTY_BLOB() and filled after the UPDATE.
                    // It takes no '?', so jdbcParams stays in step with the parameter indices.
                    if ((this.fieldInfo[col].type == Types.BLOB) &&
                        (cellVal != null) &&
                        (((BlobCellValue) cellVal).getFileValue() != null)) {
                        BlobCellValue bcv = (BlobCellValue) cellVal;
                        
                        updateCmd.append("EMPTY_BLOB()");

                        if (blobCols.length() != 0) blobCols.append(',');
                        blobCols.append(this.fieldInfo[col].name);
                        files.add(bcv.getFileValue());
                        tableColIxs.add(new Integer(col));
                    }
                    else {
                        updateCmd.append('?');
                        
                        Object updParamVal = getRawValueAt(row, col);
                        jdbcParams.add(new Object[] {updParamVal, new Integer(col)});
                    }
                    nbrColsInUpdate++;
                }
			}

            if (nbrColsInUpdate > 0) {
                updateCmd.append("\nWHERE ").append(getRowIdentity(row, null));
                updateStmt =
                    conn.prepareStatement(updateCmd.toString());

                for (int iJdbcPrm = 1; iJdbcPrm <= jdbcParams.size(); iJdbcPrm++) {
                    Object[] vals = (Object[]) jdbcParams.get(iJdbcPrm - 1);
                    Object updParamVal = vals[0];
                    int col = ((Integer)vals[1]).intValue();

                    if ((updParamVal instanceof Timestamp) ||
                        (updParamVal == null && fieldInfo[col].type == Types.DATE)) {
                        updateStmt.setTimestamp
                            (iJdbcPrm, (Timestamp)updParamVal);
                    }
                    else {
                        updateStmt.setObject
                            (iJdbcPrm, updParamVal, fieldInfo[col].type);
                    }
                }
                updateStmt.executeUpdate();
                updateStmt.close();
            }

            // blobCols and files are filled in the same order, so column col+1 of this SELECT is
            // the blob for files[col]. FOR UPDATE locks the row while the files are written.
            if (files.size() > 0) {
                // Write the file contents into the emptied blobs.
                Statement blobReplStmt = conn.createStatement();

                StringBuffer blobSQL = new StringBuffer(300);
                blobSQL.append("SELECT ");
                blobSQL.append(blobCols.toString());
                blobSQL.append(" FROM ").
                    append(this.tableName).
                    append(" WHERE ").
                    append(getRowIdentity(row, null));

                blobSQL.append("\nFOR UPDATE");
				ResultSet rsBlob = blobReplStmt.executeQuery(blobSQL.toString());
                
                if (!rsBlob.next())
                    throw new SQLException("Couldn't retrieve row for filling blobs in doUpdate().  " +
                                           "Query was: " + blobSQL.toString());

                for (int col = 0; col < files.size(); col++) {
                    File updFile = (File) files.get(col);

                    Blob blob = rsBlob.getBlob(col + 1);
                    BlobCellValue bcv = new BlobCellValue(blob);
                    bcv.writeFileToBlob(updFile);
                    newBlobValues.add(new Object[] {bcv, tableColIxs.get(col)});
                }
            }

			// Cells get the new blob values, and the recorded key values are dropped, only after
			// the commit succeeds. On failure the cells keep the file and the old key values for
			// another attempt.
			if (ownConnection) {
                conn.commit();
                success = true;

                // Put the new blob values into the cells.
                for (int i = 0; i < newBlobValues.size(); i++) {
                    Object[] vals = (Object[]) newBlobValues.get(i);
                    BlobCellValue blobVal = (BlobCellValue) vals[0];
                    int col = ((Integer) vals[1]).intValue();
                    setValueAt(blobVal, row, col);
                }

                // Purge the 'known current key cell value' for the key columns,
                // since the database now holds the values of the cells.
                for (int col = lastParamIx; col >= firstParamIx; col--) {
                    if (isKColumn(col)) {
                        PageDataCellIdentifier cellId = new PageDataCellIdentifier((Object[]) pageData.get(row), col);
                        if (cellIdToCurKeyValInDb.containsKey(cellId)) 
                            cellIdToCurKeyValInDb.remove(cellId);
                    }
                }
            }
		}
		catch (IOException ioe) {
			throw new SQLException("IOException while writing to blob: " +
								   ioe.getMessage());
		}
		finally {
			if (ownConnection && conn != null) {
                if (!success)
                    conn.rollback();
                conn.close();
            }
			else if (updateStmt != null)
				updateStmt.close();
        }

	}

    /**
     * Delete the record at the specified row index, identified by its key columns.
     * The row is also removed from the table model.
     * @param row The user row to delete.
     * @param connection The connection to use, or null to use a new one.
     * @exception SQLException some troubles occured.
     * @exception IllegalArgumentException row indicated is not a data row.
     */
    public void doDelete(int row, Connection connection) throws SQLException
    {
        if (!this.isDataRow(row))
            throw new IllegalArgumentException(row + " is not a data row.");
		// Locks pageData so the row index can't shift between the DELETE and the removal below.
		synchronized(pageData) {
            boolean ownConnection = (connection == null);

            Statement delStmt = null;
            boolean success = false;

            try {
                if (connection == null) {
                    connection = connectAbility.getNewConnection();
                    connection.setAutoCommit(false);
                }

                delStmt = connection.createStatement();

                StringBuffer delCmd = new StringBuffer();
                delCmd.append("DELETE FROM ").
                    append(this.tableName).append("\nWHERE ");

                String whereCond = getRowIdentity(row, null);
                delCmd.append(whereCond);

                String stmtTxt = delCmd.toString();
                int nbrRecsUpdated = delStmt.executeUpdate(stmtTxt);
                // The row leaves the model only when exactly one record was deleted; any other
                // count rolls back this method's own transaction.
                if (nbrRecsUpdated == 1) {
                    pageData.remove(row);
                    fireTableRowsDeleted(row, row);

                    if (ownConnection)
                        connection.commit();
                }
                else {
                    System.err.println("WARNING in DatabaseTableModel.doDelete(" + row +
                                       ") : executeUpdate() returned " + nbrRecsUpdated);
                    System.err.println("Delete query was :\"" + stmtTxt + "\"");
                    if (ownConnection)
                        connection.rollback();
                }
            }
            catch (SQLException e) {
                if (ownConnection) {
                    System.err.println("------------------------");
                    System.err.println("Rolling back DELETE transaction due to SQL exception:");
                    System.err.println(e);
                    System.err.println("------------------------");
                    connection.rollback();
                }
                throw e;
            }
            finally {
                try {
                    if (ownConnection && connection != null) {
                        connection.close();
                    }
                }
                catch(SQLException e2) {
                    System.err.println(e2);
                }
            }
        } // vector/table model mutex needed.
	}

    /**
     * Get a row identity string (restriction specifying which row we're talking
	 * about) for the row provided, for row updates and row deletes: a condition
	 * on the key columns of the row, using the values they have in the database.
	 */
    public String getRowIdentity(int row, String tableDotAlias)
    {
        StringBuffer restriction = new StringBuffer(100);
        appendRowIdentity(restriction, row, tableDotAlias);
        return restriction.toString();
	}

	/**
	 * Appends the row identity restriction to the string buffer provided.
	 * @see #getRowIdentity(int, String)
	 */

	public void appendRowIdentity(StringBuffer restriction, int row,
								  String tableDotAlias)
	{
        boolean first = true;
        restriction.append('(');

        // The column index is set for each key column below.
        PageDataCellIdentifier cellId = new PageDataCellIdentifier((Object[])pageData.get(row), -1);

		// Example: key columns ID (0) and CODE (2) holding 5 and 'A' give "(CODE = 'A' AND ID =
		// 5)", or "(m.CODE = 'A' AND m.ID = 5)" with tableDotAlias "m". Keys are written from the
		// last to the first.
		for (int i = kColIxs.length - 1; i >= 0; i--) {
            int fldIx = kColIxs[i];

            if (first)
                first = false;
            else
				restriction.append(" AND ");


			if (tableDotAlias != null)
				restriction.append(tableDotAlias).append('.');

            restriction.append(this.fieldInfo[fldIx].name);

            // we get what was in the DB before the cell was modified, or
            // if we haven't yet modified it, the cell value.
            cellId.cix = fldIx;
            // One identifier is reused for every key column by changing its column; it is only
            // used for lookups, never stored. Only data rows have recorded database values, so
            // insert rows always use the cell.
            Object colVal = this.isDataRow(row) ? cellIdToCurKeyValInDb.get(cellId) : null;
            if (colVal == null)
                colVal = getValueAt(row, fldIx);

            String valToAddInSql = valueAsSQLString(colVal, fldIx);
            // A NULL key is written as "is NULL", because "= NULL" matches no row in SQL.
            if (valToAddInSql.equals("NULL"))
                restriction.append(" is NULL");
            else restriction.append(" = ").append(valToAddInSql);
		}
		restriction.append(')');
	}

    /**
     * Returns the index of the column with the given name.
     * The column name check is case sensitive.
     * @param colName The column name to seek in the model.
     * @return the column number or -1 if nothing matched.
     */
    public int getColumnIndex(String colName)
    {
        for (int i = 0; i < fieldInfo.length; i++) {
            if (fieldInfo[i].name.equals(colName))
                return i;
        }
        return -1;
    }

    /**
     * Get the value in a cell as an object, for use in feeding
     * prepared statements, not for display on the screen.
     * For lookup columns this is the raw foreign key value, and for
     * blob columns the Blob.
     * @param row Row of the cell.
     * @param col Column of the cell.
     */
    public Object getRawValueAt(int row, int col) {
		if (isQbeRow(row))
			throw new IllegalArgumentException("Raw value requested for Qbe cell");
		
		Object dbVal = getValueAt(row, col);
		Object rawVal = null;
        if (isLookupColumn(col)) {
            // Example: "Sales:42" gives 42 as a BigDecimal for a numeric key, or "42" for a text
            // key; "Sales:" gives null.
            String rawFkVal = getRawFKStringFromForeignValue((String) dbVal);

            if (rawFkVal == null || rawFkVal.trim().length() == 0)
                rawVal = null;
            else {
                if (isJdbcTypeNumeric(this.fieldInfo[col].type)) {
					rawVal = new BigDecimal(rawFkVal);
				}
				else
					rawVal = rawFkVal;  // string
            }
        }
        else if (this.fieldInfo[col].type == Types.BLOB) {
            if (dbVal == null) rawVal = null;
            else {
                // Callers must handle a blob given as a file themselves, as doInserts() and
                // doUpdate() do before calling here.
                if (((BlobCellValue) dbVal).getFileValue() != null) {
                    throw new IllegalArgumentException
                        ("getRawValueAt(): " +
                         "No way to represent BlobCellValue" +
                         " with file contents as Blob " +
                         "parameter value for a prepared statement");
                }
                rawVal = ((BlobCellValue) dbVal).getBlobValue();
            }
        }
        else {
            rawVal = dbVal;
        }
		
		return rawVal;
	}

    protected String valueAsSQLString(Object valObj, int columnIx)
    {
        // Returns an SQL literal: NULL, a quoted string with quotes doubled, a {ts ...} timestamp,
        // or a number's toString(), which goes in unquoted. For a lookup column only the key after
        // the last colon is used.
        Class valClass = null;
        if (this.isLookupColumn(columnIx)) {
            valObj = getRawFKStringFromForeignValue((String)valObj);
            if (isJdbcTypeNumeric(this.fieldInfo[columnIx].type)) {
                valClass = Number.class;
            }
            else {
                valClass = String.class;
            }
        } else valClass = this.getColumnClass(columnIx);

        String valTxt = null;
        if (valObj == null) {
            valTxt = "NULL";
        } else if (valClass == String.class) {
            valTxt = "'" + escapeQuotes((String)valObj) + "'";
        } else if (valClass == Date.class) {
            valTxt = sqlTimeStampFromDate((java.util.Date) valObj);
        }
        else {
            valTxt = valObj.toString();
        }
        return valTxt;
    }
	
	/**
	 * @return the name of the jdbc column type (a value of java.sql.Types).
	 */
	protected String jdbcTypeToString(int columnSqlType)
	{
		String typeName;
		switch (columnSqlType) {
		case Types.BIT:
			typeName = "BIT";
			break;
		case Types.TINYINT:
			typeName = "TINYINT";
			break;
		case Types.SMALLINT:
			typeName = "SMALLINT";
			break;
		case Types.INTEGER:
			typeName = "INTEGER";
			break;
		case Types.BIGINT:
			typeName = "BIGINT";
			break;
		case Types.FLOAT:
			typeName = "FLOAT";
			break;
		case Types.REAL:
			typeName = "REAL";
			break;
		case Types.DOUBLE:
			typeName = "DOUBLE";
			break;
		case Types.NUMERIC:
			typeName = "NUMERIC";
			break;
		case Types.DECIMAL:
			typeName = "DECIMAL";
			break;
		case Types.CHAR:
			typeName = "CHAR";
			break;
		case Types.VARCHAR:
			typeName = "VARCHAR";
			break;
		case Types.LONGVARCHAR:
			typeName = "LONGVARCHAR";
			break;
		case Types.DATE:
			typeName = "DATE";
			break;
		case Types.TIME:
			typeName = "TIME";
			break;
		case Types.TIMESTAMP:
			typeName = "TIMESTAMP";
			break;
        case Types.BLOB:
            typeName = "BLOB";
			break;
		default:
			typeName = "Unknown jdbc type: " + columnSqlType;
		}
		
		return typeName;
	}
	
	/**
	 * @return true if the jdbc column type is numeric.
	 * @exception IllegalArgumentException for types not handled here.
	 */
    protected boolean isJdbcTypeNumeric(int columnSqlType)
	{
		boolean isNum = false;
		// BLOB and any other unlisted type throw, so a lookup column must have one of these types.
		switch (columnSqlType) {
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.REAL:
			isNum = true;
			break;
		case Types.BIT:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			isNum = false;
			break;
			
		default:
			throw new IllegalArgumentException("Unsupported column type in isJdbcTypeNumeric(): " +
											   columnSqlType);
		}
		
		return isNum;
	}
	
    public int getJdbcColumnType(int columnIx)
	{
		return fieldInfo[columnIx].type;
    }

	/**
	 * Extract the raw foreign key value from a lookup column value.  It is the
	 * part after the last colon of the foreign value string.
	 *
	 * @return the raw value string, or null if the colon separating the foreign key from
	 * the display string is the last character.
	 * @exception IllegalArgumentException if the value contains no colon.
	 */
    protected String getRawFKStringFromForeignValue(String foreignColValueStr)
	{
		// Example: "A:B:7" gives "7", "Sales:" gives null and null gives null; text without a
		// colon throws.
		String rv = null;
		if (foreignColValueStr != null) {
			// search from the right as the key follows this last divider ':'
			int colonIx = foreignColValueStr.lastIndexOf(':');
			if (colonIx == -1)
				throw new IllegalArgumentException
                    ("Bad value passed in getRawFKStringFromForeignValue(): \"" +
                     foreignColValueStr + "\"");

			if (colonIx == foreignColValueStr.length() - 1)
				rv = null;
			else
				rv = foreignColValueStr.substring(colonIx + 1);
        }
		if ((rv != null) && (rv.length() == 0))
			rv = null;

		return rv;
	}

    public boolean isInsertRow(int rowIx)
	{
        // pageData layout: QBE rows in [0, numQbeRows), then data rows up to size - numInsertRows,
        // then insert rows to the end. One QBE row, three data rows and one insert row give QBE 0,
        // data 1 to 3, insert 4.
        return
            (numInsertRows > 0) &&
            (rowIx >= (pageData.size() - numInsertRows)) &&
            (rowIx < pageData.size());
    }

    public boolean isQbeRow(int rowIx)
	{
        return (0 <= rowIx) && (rowIx < this.numQbeRows);
	}

    public boolean isDataRow(int rowIx)
	{
        return (rowIx >= this.numQbeRows) &&
            (rowIx < pageData.size() - this.numInsertRows);
	}

	/**
	 * @return true if and only if this is a column which is a foreign key to
	 * another table.
	 * @see #getForeignTableReferenced(int)
	 */

    public boolean isFkColumn(int colIx)
	{
        return (getForeignTableReferenced(colIx) != null);
	}

	/**
	 * @return true only if the column is one whose values are
	 * looked up (a foreign table is seen and the PK is substituted with descriptive
	 * values).
	 */
    public boolean isLookupColumn(int colIx)
	{
        return isLookupColumn[colIx];
	}

	public boolean isHiddenColumn(int colIx)
	{
        return (this.fieldInfo[colIx].is_hidden);
	}

	/**
	 * @return the table that is the source for foreign values displayed in lookup columns,
	 * and null otherwise.
	 * @see #getForeignTableReferenced(int)
	 */
    public String getLookupTable(int colIx)
	{
        return (isLookupColumn(colIx)) ? getForeignTableReferenced(colIx) : null;
	}

	/**
	 * @return the foreign table referenced if this is a foreign key column, or null.
	 */
    public String getForeignTableReferenced(int colIx)
	{
        return this.fieldInfo[colIx].foreign_table_refd;
	}

	public String getPrimaryKeyReferenced(int colIx)
	{
        return this.fieldInfo[colIx].primary_key_refd;
	}

	public String[] getDisplayFieldsForReferencedTable(int colIx)
	{
		String referencedTable = getForeignTableReferenced(colIx);
		String[] displayFields = null;
		
		if ((referencedTable != null) &&
			(mapTableToDisplayFields != null)) {
			displayFields = (String[])
				this.mapTableToDisplayFields.get(referencedTable);
		}

		return displayFields;
	}

	public String getForeignTableAlias(int colIx)
	{
		String alias = null;
		if (getLookupTable(colIx) != null) {
			// Matches the alias used in buildSelectSqlBaseForTable(), so QBE conditions can refer
			// to the joined table.
			alias = "ft_" + getColumnName(colIx);
        }
		return alias;
	}

    public boolean isKColumn(int colIx)
	{
        return (this.fieldInfo[colIx].is_key);
	}

	/**
	 * @return true if the column is known not to accept NULL values.
	 */
    public boolean isKnownToBeNotNullable(int colIx)
	{
        return (this.fieldInfo[colIx].is_known_to_be_not_nullable);
	}

	/**
	 * @return true if the column is a calculated expression in SELECT clauses
	 * rather than a column of the database table.
	 */
    public boolean isCalculatedColumn(int colIx)
	{
        return (this.fieldInfo[colIx].is_calculated);
	}

    public int getFieldLength(int col)
	{
        return this.fieldInfo[col].length;
	}

    public int getColumnType(int colIx)
	{
        return this.fieldInfo[colIx].type;
	}

    public String getColumnDisplayName(int colIx)
	{
        return this.fieldInfo[colIx].display_name;
	}

    public boolean isQueryInProgress() {
        return dataLoader != null;
    }

    /**
     * Return the user-provided SQL for narrowing down the
     * possible set of records, not including the Qbe fields.<br>
     * Returns the condition only, not the entire statement.
     */
    public String getFilter(int level)
	{
        // Level 0 is at dynamicFilters index firstUserFilterIndex. A level beyond the list's size
        // throws IndexOutOfBoundsException.
        return (String)dynamicFilters.get(firstUserFilterIndex + level);
    }

    /**
     * Get a caption describing the content of the filter.
     * @see #getFilter
     */
    public String getFilterDescription(int level)
    {
        return (String )filterDescriptions.get(firstUserFilterIndex + level);
    }

    public String getQbeFilter()
    {
        return (String)dynamicFilters.get(QBE_FILTER_LEVEL);
    }

    public String getQbeFilterDescription() {
        return (String)filterDescriptions.get(QBE_FILTER_LEVEL);
    }

    /**
     * Sets a user filter, a WHERE condition on the data.
     * @param level the user filter level, from 0 up; more levels are added as needed.
     * @param filter the SQL condition, null or blank for none.
     * @param descr a description of the filter.
     */
    public void setFilter(int level, String filter, String descr)
    {
        int actualIx = firstUserFilterIndex + level;
        // Grows both lists to reach the level. Level 20 with 20 entries adds 3 nulls so index 22
        // exists.
        for (int i = actualIx - dynamicFilters.size() + 1; i > 0; i--) {
            dynamicFilters.add(null);
            filterDescriptions.add(null);
        }
        // Blank text counts as no filter, so getCompleteQueryString() skips the level.
        if (filter != null && (filter.trim().length() == 0))
            filter = null;

        dynamicFilters.set(actualIx, filter);
        filterDescriptions.set(actualIx, descr);
    }

    /**
     * @see #setFilter(int, String, String)
     */
    public final void setFilter(int level, String filter)
    {
        this.setFilter(level, filter, null);
    }
    public String getQbeRowOperator(int qbeRowIx)
	{
		return (String )qbeRowOperators.get(qbeRowIx);
    }

	/**
	 * Assigns one of the constant strings describing the conjunction
	 * of OR and AND and parentheses.
	 */
	public void setQbeRowOperator(int qbeRowIx, String newOper)
	{
        if (newOper == null)
            newOper = "";
        
        if (!(newOper instanceof String)) {
            System.err.println("Bad argument to setQbeRowOperator() : \"" +
                               newOper + "\"");
            throw new IllegalArgumentException();
        }
        qbeRowOperators.set(qbeRowIx, newOper);
    }

    /**
     * The list of possible values that a Qbe row operator can take on.
     * Don't modify the return contents!
     */
    public String[] getPossibleQbeRowOperators()
	{
		return POSSIBLE_QBE_OPERATORS;
    }


    public String getGeneratingSequence(int col) {
        return fieldInfo[col].generating_sequence;
    }

    /**
     * Get the number of rows per page.
     * @see #setPageSize
     */
    public int getPageSize()
	{
        return pageSize;
    }

    /**
     * Set the number of rows per page.
     * @see #getPageSize
     */
    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    /**
     * Get the number of table columns we're sorting (descending or ascending)
     * when fetching results from the database.
     */
    public int getNumberOfSortColumns() {
        return sortColIxs.size();
    }

	/**
	 * Sets the sort columns; blob columns are skipped.
	 * @param sortDirs either
	 * null or a vector with the same # of elements as colIxs (null meaning that
	 * ascending order is used for all);
	 */
    public void setOrderByColumns(IntVector colIxs, IntVector sortDirs)
    {
        sortColIxs.clear();
        sortDirections.clear();
        if (colIxs != null) {
            for (int i = 0; i < colIxs.getSize(); i++) {
                int colIx = colIxs.get(i);
                // sortDirs is read at the same position as colIxs, so skipping a blob keeps
                // directions paired with their columns.
                if (this.fieldInfo[colIx].type != Types.BLOB) {
                    sortColIxs.add(colIx);
                    if (sortDirs != null) {
                        sortDirections.add(sortDirs.get(i));
                    }
                    else sortDirections.add(1);
                }
            }
        }
    }

    public void setSortingForColumn(int col, int direction)
    {
        if (getColumnClass(col) == BlobCellValue.class) {
            throw new IllegalArgumentException("Can't sort by blob column");
        }
        
        // Direction 0 removes the column. A new column is appended and so has the lowest rank; an
        // existing one keeps its rank.
        int oldColIx = sortColIxs.indexOf(col);
        if (oldColIx != -1) {
            if (direction == 0) {
                sortColIxs.removeAt(oldColIx);
                sortDirections.removeAt(oldColIx);
            }
            else sortDirections.set(oldColIx, direction);
        }
        else if (direction != 0) {
            sortColIxs.add(col);
            sortDirections.add(direction);
        }
	}

    public int getSortingForColumn(int col)
	{
        int ix = sortColIxs.indexOf(col);
        return (ix != -1) ? sortDirections.get(ix) : 0;
    }

    /**
     * Get the sort rank for the specified column: 1 for the first sort
     * column, 2 for the second and so on, 0 if the column isn't sorted.
     */
    public int getSortRankForColumn(int colIx)
    {
        int ix = sortColIxs.indexOf(colIx);
        // indexOf returns -1 for an unsorted column, giving 0.
        return ix + 1;
    }

    /**
     * @return copies of the qbe rows, from the first qbe row to the last one,
     * so that changes to these aren't reflected in the cells.
     * Returns an empty list if no qbe rows are present.
     */
    public List getQbeRows()
    {
        List qbeRows = new ArrayList(this.numQbeRows);
        if (this.numQbeRows > 0) {
            for (int row = getFirstQbeRowIndex(); row <= getLastQbeRowIndex(); row++) {
                // clone() copies the row array only; the cell values themselves are shared.
                qbeRows.add(((Object[])pageData.get(row)).clone());
            }
        }
        return qbeRows;
    }

	/**
	 * @return copies of the insert rows, so that changes to these aren't
	 * reflected in the cells.
	 */
    public List getInsertRows()
    {
        List insertRows = new ArrayList(this.numInsertRows);
        if (this.numInsertRows > 0) {
            for (int row = getFirstInsertRowIndex(); row <= getLastInsertRowIndex(); row++) {
                insertRows.add(((Object[])pageData.get(row)).clone());
            }
        }
        return insertRows;
	}

    /**
     * Adds empty qbe rows or removes the last qbe rows to get the given number.
     * @return true if the number of qbe rows was set, or false if a query is in progress
     */
    public boolean setNumberOfQbeRows(int newNumQbeRows)
    {
        synchronized(pageData) {
            // Refused during a query, because the loader works on copies of the QBE rows and
            // pageData will be replaced.
            if (isQueryInProgress())
                return false;
            int oldNbrQbeRows = this.numQbeRows;
            if (newNumQbeRows > oldNbrQbeRows) {
                for (int i = newNumQbeRows - oldNbrQbeRows - 1; i >= 0; i--) {
                    // New rows go right after the existing QBE rows, before the data rows. They
                    // join with "AND", unless the operator list is empty.
                    pageData.add(oldNbrQbeRows, new Object[fieldInfo.length]);
                    if (qbeRowOperators.isEmpty()) 
                        qbeRowOperators.add("");
                    else
                        qbeRowOperators.add("AND");
                }
                this.numQbeRows = newNumQbeRows;
                fireTableRowsInserted(oldNbrQbeRows, this.numQbeRows - 1);
            }
            else if (newNumQbeRows < this.numQbeRows) {
                // Rows are removed from the end, together with their operators.
                while (this.numQbeRows > newNumQbeRows) {
                    this.numQbeRows--;
                    pageData.remove(this.numQbeRows);
                    qbeRowOperators.remove(this.numQbeRows);
                }
                fireTableRowsDeleted(this.numQbeRows, oldNbrQbeRows-1);
            }

            return true;
        }
    }

    public int addQbeRow()
    {
        int rv;
        if (setNumberOfQbeRows(this.getNumberOfQbeRows() + 1))
            rv = this.getNumberOfQbeRows() - 1;
        else
            rv = -1;
        return rv;
    }

    public boolean removeQbeRow(int rowIx)
    {
        synchronized(pageData) {
            if (this.isQbeRow(rowIx) == false)
                throw new IllegalArgumentException(rowIx + " not a qbe row");
            if (isQueryInProgress() == false) {
                this.numQbeRows--;
                // The operator is removed with its row so the lists stay parallel. After removing
                // row 0, the next row's operator becomes the first and is ignored.
                this.qbeRowOperators.remove(rowIx);
                pageData.remove(rowIx);
                fireTableRowsDeleted(rowIx, rowIx);
                return true;
            }
            return false;
        }
    }

    public int addInsertRow()
    {
        synchronized(pageData) {
            // Returns -1 when inserts aren't allowed or a query is running.
            if (this.insertsAllowed && !isQueryInProgress()) {
                Object[] newRow = new Object[this.fieldInfo.length];

                // The template is copied into a new array so insert rows don't share one array.
                if (this.newInsertRowTemplate != null) {
                    for (int i = fieldInfo.length - 1; i>=0; i--)
                        newRow[i] = newInsertRowTemplate[i];
                }

                pageData.add(newRow);
                int lastRow = pageData.size() - 1;

                this.numInsertRows++;
                fireTableRowsInserted(lastRow, lastRow);
                return lastRow;
            }
            return -1;
        }
    }

    /**
     * Sets the default value in given column for
     * all new insert rows starting now.
     */
    public void setNewInsertRowDefaultValue(int columnIx, Object newValue)
    {
        if (newInsertRowTemplate == null)
            newInsertRowTemplate = new Object[fieldInfo.length];
        newInsertRowTemplate[columnIx] = newValue;
    }

    /**
     * Resets the default values for all
     * future insert rows to empty.
     */
    public void clearNewInsertRowDefaultValues()
    {
        this.newInsertRowTemplate  = null;
    }

    public boolean removeInsertRow(int rowIx) throws IllegalArgumentException
    {
        synchronized(pageData) {
            if (this.isInsertRow(rowIx) == false)
                throw new IllegalArgumentException(rowIx + " not an insert row");
            if (isQueryInProgress() == false) {
                pageData.remove(rowIx);
                this.numInsertRows--;
                fireTableRowsDeleted(rowIx, rowIx);
                return true;
            }
            return false;
        }
    }

    /**
     * Empties the cells of a row.  Insert rows are reset to the
     * default values, if any are set.
     */
    public void clearRow(int rowIx) {
        synchronized(pageData) {
            Object[] rowWithVals = (Object[]) pageData.get(rowIx);
            // Only insert rows get template values; QBE and data rows become all null.
            if ((isInsertRow(rowIx)) && (newInsertRowTemplate != null)) {
                for (int col = this.fieldInfo.length - 1; col >= 0; col--)
                    rowWithVals[col] = newInsertRowTemplate[col];
            }
            else {
                for (int col = fieldInfo.length - 1; col >= 0; col--)
                    rowWithVals[col] = null;
            }
            fireTableRowsUpdated(rowIx, rowIx);
        }
    }

    public int getNumberOfQbeRows()
    {
        return numQbeRows;
    }
    public int getNumberOfInsertRows()
    {
        return numInsertRows;
    }

    /**
     * How many user filter levels are there?
     */
    public int getNumberOfFilterLevels()
    {
        // 18 initially: 20 preallocated minus the 2 slots before the first user level.
        return this.dynamicFilters.size() - this.firstUserFilterIndex;
    }

    public int getNumberOfDataRows()
    {
        int lastDataRowIx = this.getLastDataRowIndex();
        if (lastDataRowIx == -1)
            return 0;
        else
            return lastDataRowIx - getFirstDataRowIndex() + 1;
    }

    public int getFirstDataRowIndex() {
        // Uses getRowCount(), so this is -1 while a query is in progress.
        if (getRowCount() > this.numQbeRows + numInsertRows)
            return numQbeRows;
        else return -1;
    }

    public int getLastDataRowIndex() {
        int rc = this.getRowCount();
        if (rc > getNumberOfQbeRows() + numInsertRows)
            return rc - 1 - numInsertRows;
        else return -1;
    }

     public int getFirstInsertRowIndex() {
         if (numInsertRows == 0)
             return -1;
         return  pageData.size() - numInsertRows;
     }

     public int getLastInsertRowIndex() {
         if (numInsertRows == 0)
             return -1;
         return pageData.size() - 1;
     }

     public int getFirstQbeRowIndex() {
         return (numQbeRows > 0) ? 0 : -1;
     }

     public int getLastQbeRowIndex() {
         return (numQbeRows > 0) ? numQbeRows - 1 : -1;
     }

     public long getFirstRowNumberInResultSet()  {
         return firstRowNumInPageData;
     }

	 public int getOptions()
	 {
		 return tableOptions;
	 }

	 public String getTableName()
	 {
		 return tableName;
	 }


    /*
     * Get the class that is used to talk to the database
     * for this table model.
     */
    public ConnectAbility getConnectAbility() {
        return connectAbility;
    }

    /**
     * @return true when the total number of records in the result set
     * should be counted after a query.
     */
     public boolean getShouldCountTotalRecordsInResultSet() {
        return shouldCountTotalRecordsInResultSet;
    }
    public void setShouldCountTotalRecordsInResultSet(boolean shouldCountTotalRecordsInResultSet) {
        this.shouldCountTotalRecordsInResultSet = shouldCountTotalRecordsInResultSet;
    }


    public boolean moreRecordsMaybeAvailableOnNextPage() {
        return moreRecordsMaybeAvailableOnNextPage;
    }

    public long totalRecordsInResultSet() {
        return totalRecordsInResultSet;
    }

    /**
     * Starts counting the records of the last completed query in a
     * background thread, interrupting a counting thread still running.
     * @see #totalRecordsInResultSet
     */
    public void launchResultsCountingQueryAsync()
    {
        String lastQry = this.getLastCompletedSQLQuery();
		// Must have a query to run and not have one running.
        if ((lastQry != null) && !this.isQueryInProgress()) {
            // A counting thread still running for an earlier query is interrupted and replaced.
            if (rcdsCountingThread != null)
                rcdsCountingThread.interrupt();
            rcdsCountingThread = new RecordCountingThread(this, lastQry);
            rcdsCountingThread.start();
        }
        else
            System.err.println("Warning: No last query or query is in progress: request to launch "
                               + "record counting query will be ignored.");
    }

    /**
     * Returns true if all of the cells in the row rowIx
     * are null.
     */
    public boolean isRowEmpty(int rowIx)
    {
        boolean isEmpty = true;
        for (int col = fieldInfo.length - 1; col >= 0; col--) {
            if (getValueAt(rowIx, col) != null) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Escapes the SQL 'like' wildcards '%' and '_' in the text.
     * @param escChar the character (e.g. `) to put right before each wildcard.
     */
    protected String escapeSQLLikeExpressionWildcards(String str, char escChar) {

        // Example with '`': "50%_x" gives "50`%`_x". replaceAll() treats '\' and '$' in the
        // replacement specially, so escChar must be neither.
        return str.
            replaceAll("%", String.valueOf(escChar) + '%').
            replaceAll("_", String.valueOf(escChar) + '_');
    }


    /**
     * Makes sure quotes don't cause SQL syntax errors, by doubling
     * each single quote.
     */
    protected String escapeQuotes(String text)
    {
        // Example: it's gives it''s.
        return text.replaceAll("'", "''");
    }

    /**
     * @return the date in JDBC timestamp escape syntax, like {ts 'YYYY-MM-DD HH:MM:SS'}.
     */
    public static final String sqlTimeStampFromDate(java.util.Date date)
    {
        // Uses the default time zone. Each field is padded to two digits, so month 3 becomes "03",
        // and milliseconds are dropped.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String month = "" + (cal.get(Calendar.MONTH) + 1);
        if (month.length() == 1) month = "0" + month;
        String day = "" + cal.get(Calendar.DATE);
        if (day.length() == 1) day = "0" + day;
        String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
        if (hour.length() == 1) hour = "0" + hour;
        String minute = "" + cal.get(Calendar.MINUTE);
        if (minute.length() == 1) minute = "0" + minute;
        String second = "" + cal.get(Calendar.SECOND);
        if (second.length() == 1) second = "0" + second;
        return
            "{ts '" + cal.get(Calendar.YEAR) + "-" + month + "-" + day + " " +
            hour + ":" + minute + ":" + second + "'}";
    }


  /**
     * Try to guess whether a date has been entered as
     * YY/MM/DD or YYYY/MM/DD (with '/' or '-' as separator),
     * possibly followed by a time.
     * @param cond The text of the user-entered date.
     * @return a date format that can be used in a TO_DATE() call,
     * or null if the format couldn't be guessed.
     */
    protected String guessDateFormatString(String cond)
    {
        String dateFormat = null;

        int separatorIx = -1;
        // Texts shorter than 8 characters are never taken as dates. A '/' or '-' at index 2 means
        // a 2-digit year, at index 4 a 4-digit year; the second separator is assumed to be the
        // same.
        if (cond.length() >= 8) {
            char sepChar = cond.charAt(2);
            if (sepChar == '/' || sepChar == '-')
                separatorIx = 2;
            else {
                sepChar = cond.charAt(4);
                if (sepChar == '/' || sepChar == '-')
                    separatorIx = 4;
            }

            if (separatorIx != -1) {
                char sepChar2 = sepChar;
                if (separatorIx == 4) {
                    dateFormat =
                        "YYYY" + sepChar2 + "MM" + sepChar2 + "DD";
                }
                else {
                    dateFormat = "YY" + sepChar2 + "MM" + sepChar2 + "DD";
                }

                // Colons after the first blank set the time precision: two give HH24:MI:SS, one
                // HH24:MI, none HH24. A 4-digit-year date with hours and minutes gives "YYYY-MM-DD
                // HH24:MI".
                int blankIx = cond.indexOf(' ');
                if (blankIx != -1) {
                    int colonCount = 0;
                    for (int i = blankIx + 1; i < cond.length(); i++) {
                        if (cond.charAt(i) == ':')
                            colonCount++;
                    }
                    if (colonCount == 2)
                        dateFormat += " HH24:MI:SS";
                    else if (colonCount == 1)
                        dateFormat += " HH24:MI";
                    else
                        dateFormat += " HH24";
                }
            }
        }
        return dateFormat;
    }

}
