package NCTR.database;

import NCTR.util.AsyncAction;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains methods for loading query results into an in-memory
 * list of cell data. This is either used to do the iteration
 * through the result set or it can be used to get the results
 * from a preexisting result set.
 *
 */
class DataLoadingTask extends AsyncAction {
    
    /**
     * SQL String for executing the query. This is used for queries where this
     * data loading task is responsible for creating the results for a new query.
     */
    private String sqlQuery;
    
    /**
     * Connection to db. This is allowed to be unspecified when the result set
     * is given instead.
     */
    private ConnectAbility connectAbility;
    
    /**
     * Specifies whether caller wants a result set that allows
     * cursor movement in any direction.
     */
    private boolean allowBackPaging;

    /**
     * Specifies whether to count all rows in the result set. This
     * is a performance issue because it requires scrolling to the
     * end of the result set.
     */
    private boolean countTotalRecordsInResultSet;
    
    /** One of the following: "first page", "next page", "prev page"*/
    private String pageDirection;
    
    /** For prev page requests, this tells how many data rows the current
     *  page holds; it is used to scroll the result set back.
     */
    private int prevNumDataRcds;
    
    /**
     * Result set from which data will be retrieved. The loading thread is
     * allowed to create it if a query is provided. For prev page requests,
     * this is the old result set from which data will be reloaded.
     */
    private ResultSet resultSet;

    /** Statement that is allocated during execution of a new query. */
    private Statement loadingStatement;

    /**
     * ID of this query. We can reject results from a query whose ID
     * is not the latest issued query.
     */
    public int queryId;
    
    /** List of insert rows, which are processed after the others. */
    private List savedInsertRows;
    
    /** Meta data information about the fields in the queried table. */
    private Field fieldInfo[];
    
    /** Maximum number of data records to load. */
    private int pageSize;
    
    /** List that will be filled with 1d row arrays. This will not contain
     *  insert rows, but at the end of loading the insert rows will be
     *  appended.  */
    private ArrayList pageData;
    
    /** If an exception occurred, it is here. */
    private Exception loadingException;
     
    /** Number of QBE rows located at beginning of pageData. */
    private int numQbeRows;

    /** Number of rows used for data inserts put at the end of pageData. */
    private int numInsertRows;

    /**
     * 0-based row number of first row in pageData, which is also (1-based)
     * one less than the scrolled position of the result set for this page's queried data.
     */
    private long firstRowNumInPageData;

    /**
     * True if the loading thread was interrupted.
     * Once the thread is interrupted, it should exit.
     */
    private boolean wasInterrupted;
    
    /** True if some possibility that more records are available. */
    private boolean moreRecordsMaybeAvailableOnNextPage;

    /**
     * How many rows to load before we see if we were interrupted.
     */
    private static final int CHECK_INTERRUPTED_EVERY_HOW_MANY_ROWS = 50;


    /*=========================================================================
    / DataLoadingTask() Constructor.
    /========================================================================*/
    /**
     * Constructor for performing execution of a new query to be used
     * to create working rows for the QBE display.
     * @param sqlQuery   Query to execute
     * @param connectAbility  Creates database connections.
     * @param pageSize   Maximum number of data records to load.
     * @param fieldInfo  Information about the fields we are to retrieve.
     * @param allowBackPaging  Whether the result set must be scrollable.
     * @param qbeRows    Some rows that will precede those in the result set.
     * @param savedInsertRows  Insert rows appended after the loaded data.
     * @param countTotalRecordsInResultSet  Whether to count all records.
     * @param query_id   An ID used to determine if stored result set has been superseded.
     */
    public DataLoadingTask(String sqlQuery, ConnectAbility connectAbility,
                           int pageSize, Field[] fieldInfo, boolean allowBackPaging,
                           List qbeRows, List savedInsertRows,
                           boolean countTotalRecordsInResultSet, int query_id) {
        this.sqlQuery = sqlQuery;
        this.countTotalRecordsInResultSet = countTotalRecordsInResultSet;
        this.connectAbility = connectAbility;
        this.pageSize = pageSize;
        this.fieldInfo = fieldInfo;
        this.allowBackPaging = allowBackPaging;
        this.queryId = query_id;
        // A new query is always treated as a forward load from the start of a fresh result set.
        this.pageDirection = "next page";
        
        // An unlimited page size cannot be used to presize the list, since the sum could overflow;
        // a capacity of 500 is used instead.
        int totalSize = (this.pageSize != Integer.MAX_VALUE ?
                         qbeRows.size() + this.pageSize + savedInsertRows.size() : 500);
        this.pageData = new ArrayList(totalSize);
        this.pageData.addAll(qbeRows);
        this.numQbeRows = qbeRows.size();
        this.savedInsertRows = savedInsertRows;
    } // end DataLoadingTask constructor
    
    /*===========================================================================
    / DataLoadingTask() Constructor.
    /==========================================================================*/
    /**
     * Constructor for an existing result set scrolling to a new page.
     *
     * @param pageDirection  "first page" "next page" "prev page"
     * @param resultSet     Determines the data for this page. The result set
     *                      comes just before, at the very beginning of, or
     *                      just after the page of data that is to be obtained.
     * @param prevNumDataRcds Number of data records on the current page, used
     *                       for scrolling back on prev page requests.
     * @param pageSize      How many new records to try loading.
     * @param fieldInfo Information about the fields we will be retrieving.
     * @param qbeRows  Rows to be inserted before the new page of data.
     * @param savedInsertRows  Saved insert rows.
     * @param query_id   An ID used to determine if stored result set has been superseded.
     */
    public DataLoadingTask(String pageDirection, ResultSet resultSet,
                           int prevNumDataRcds, int pageSize, Field[] fieldInfo,
                           List qbeRows, List savedInsertRows, int query_id) {
        this.pageDirection = pageDirection;
        this.prevNumDataRcds = prevNumDataRcds;
        this.resultSet = resultSet;
        this.pageSize = pageSize;
        this.fieldInfo = fieldInfo;
        this.queryId = query_id;
        // Scrolling an existing result set never recounts its rows.
        this.countTotalRecordsInResultSet = false;
        int totalSize = (this.pageSize != Integer.MAX_VALUE ?
                         qbeRows.size() + this.pageSize + savedInsertRows.size() : 500);
        this.pageData = new ArrayList(totalSize);
        this.pageData.addAll(qbeRows);
        this.numQbeRows = qbeRows.size();
        this.savedInsertRows = savedInsertRows;
    } // end DataLoadingTask constructor
    
    /*=========================================================================
    / doWork()
    /========================================================================*/
    public void doWork() {
        boolean loadSucceeded = false;
        try {
            
            // Acquire the result set we'll be getting data from. If a query
            // was given, create a new result set; otherwise use the given one.
            if (sqlQuery != null) {
                this.loadingStatement = createStatementForLoadingData();
                resultSet = loadingStatement.executeQuery(sqlQuery);

            // It's a previous page request. In this case, we reload from the
            // current result set by scrolling backward.
            } else if (pageDirection == "prev page") {
                if (pageSize == Integer.MAX_VALUE) {
                    // With an unlimited page, a previous page means reloading everything from the
                    // start.
                    resultSet.beforeFirst();
                } else {
                    // Nothing to scroll back if the result set is already
                    // before the first row.
                    if (!resultSet.isBeforeFirst()) {
                        if (resultSet.isAfterLast()) {
                            // Don't try to relative if there are no rows.
                            if (resultSet.last()) {
                                // After the end, last() places the cursor on the final row. Moving
                                // back by the current page's row count plus a page size lands just
                                // before the previous page; for example, with 7 rows shown and a
                                // page size of 10, it moves back 17 rows.
                                resultSet.relative(-prevNumDataRcds - pageSize);
                            }
                        } else {
                            // The cursor is just past the current full page, so moving back two
                            // page sizes lands just before the previous page. A move past the
                            // start leaves the cursor before the first row.
                            resultSet.relative(-2 * pageSize);
                        }
                    }
                }
            }

            // Load the rows into an ArrayList.  The first 'numQbeRows'
            // records will remain static, so this method only appends a page
            // of new records beginning at that point in the ArrayList and then
            // adds the insert rows at the very end.
            this.firstRowNumInPageData = resultSet.getRow() + 1;
            // The limit counts the QBE rows already in pageData, so exactly pageSize data rows are
            // added on top of them.
            int numToLoad = pageSize != Integer.MAX_VALUE
                ? (numQbeRows + pageSize) : Integer.MAX_VALUE;
            int colCnt = this.fieldInfo.length;
            int tempRowNum = this.numQbeRows;
            // interrupted() also clears the thread's interrupt flag, so the state is kept in
            // wasInterrupted for callers.
            this.wasInterrupted = Thread.currentThread().interrupted();
            while (!this.wasInterrupted && tempRowNum < numToLoad && resultSet.next()) {
                // Interrupts are checked only every 50 rows to limit overhead, and the row being
                // fetched is still finished.
                if (tempRowNum % CHECK_INTERRUPTED_EVERY_HOW_MANY_ROWS == 0 &&
                    Thread.currentThread().interrupted()) {
                    this.wasInterrupted = true;
                }
                Object[] newRow = new Object[colCnt];

                for (int fieldNum = 0; fieldNum < colCnt; fieldNum++) {
                    Object obtainedObj = resultSet.getObject(fieldNum + 1);
                    // Only non-null BLOB columns are wrapped, so a null BLOB stays null and the
                    // editor shows it as empty.
                    if (this.fieldInfo[fieldNum].type == Types.BLOB &&
                        obtainedObj != null) {
                        newRow[fieldNum] = new BlobCellValue((Blob)obtainedObj);
                    } else {
                        newRow[fieldNum] = obtainedObj;
                    }
                }
                pageData.add(newRow);
                tempRowNum++;
            }
            // A full page stops before next() runs past the end, so this reports more rows
            // possible even when none remain.
            this.moreRecordsMaybeAvailableOnNextPage = !resultSet.isAfterLast();
            pageData.addAll(savedInsertRows);
            this.numInsertRows = savedInsertRows.size();
            loadSucceeded = true;

        } catch (Exception ex) {
            this.loadingException = ex;
            // On any failure, the insert rows are still appended so the layout stays QBE rows,
            // then data, then insert rows. The exception is kept for the caller rather than
            // thrown.
            if (!loadSucceeded) {
                // Do this to at least add the insert rows to keep the currently
                // set data intact and everyone satisfied.
                pageData.addAll(savedInsertRows);
                this.numInsertRows = savedInsertRows.size();
            }
        }
    } // end doWork

    /*=========================================================
    /  createStatementForLoadingData() method
    /========================================================*/
    protected Statement createStatementForLoadingData() throws SQLException {
        Statement statement;
        if (allowBackPaging) {
            // Scrolling back needs a scrollable cursor; read-only is enough because edits are not
            // made through the result set.
            statement = connectAbility.getConnection().createStatement(
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        } else {
            // Without back-paging, the default forward-only cursor is used, so previous-page
            // requests need a fresh query.
            statement = connectAbility.getConnection().createStatement();
        }
        // Fetch rows from the database in batches of 100.
        statement.setFetchSize(100);
        return statement;
    } // end createStatementForLoadingData


    /*===================================================================
    / pageData()
    /===================================================================*/
    /**
     * Get the table data that this object loaded.
     */
    public ArrayList pageData() {
        return this.pageData;
    }

    /*===================================================================
    / numQbeRows()
    /===================================================================*/
    /**
     * Get the number of static QBE rows that were put at the beginning
     * of our page data.
     */
    public int numQbeRows() {
        return this.numQbeRows;
    }

    /*===================================================================
    / numInsertRows()
    /===================================================================*/
    /**
     * Get the number of insert rows that were put at the end of our
     * page data.
     */
    public int numInsertRows() {
        return this.numInsertRows;
    }

    /*===================================================================
    / executedQuery()
    /===================================================================*/
    /**
     * Get the sql query that we executed.
     */
    public String executedQuery() {
        return this.sqlQuery;
    }

    /*===================================================================
    / queryId()
    /===================================================================*/
    /**
     * Get the id of the query result.
     */
    public int queryId() {
        return this.queryId;
    }

    /*===================================================================
    / processedResultSet()
    /===================================================================*/
    /**
     * Get the result set that was used for loading data.
     */
    public ResultSet processedResultSet() {
        return resultSet;
    }

    /*===================================================================
    / loadingException()
    /===================================================================*/
    /**
     * If there was a loading exception then this method returns
     * the exception.
     */
    public Exception loadingException() {
        return this.loadingException;
    }

    /*===================================================================
    / firstRowNumInPageData()
    /===================================================================*/
    /**
     * Get the result set row number (starting with 1, not 0) of the
     * first data record in our pageData, as the row headers show it.
     */
    public long firstRowNumInPageData() {
        return this.firstRowNumInPageData;
    }

    /*===================================================================
    / wasInterrupted()
    /===================================================================*/
    /**
     * Returns true if we received an interrupt signal.
     */
    public boolean wasInterrupted() {
        return wasInterrupted;
    }

    /*===================================================================
    / moreRecordsMaybeAvailableOnNextPage()
    /===================================================================*/
    /**
     * Return true if some possibility that there were more records 
     * that were available after the last record returned from
     * the database.  Specifically, this is true if the result set
     * was not positioned after its last row when loading ended.
     */
    public boolean moreRecordsMaybeAvailableOnNextPage() {
        return moreRecordsMaybeAvailableOnNextPage;
    }

    /*===================================================================
    / countTotalRecordsInResultSet()
    /===================================================================*/
    /**
     * Returns value indicating whether to find the number of records
     * in the result set. This is always false when scrolling
     * an existing result set.
     */
    public boolean countTotalRecordsInResultSet() {
        return countTotalRecordsInResultSet;
    }

    /*===================================================================
    / pageDirection()
    /===================================================================*/
    /**
     * Return the page direction passed to the loading task, or
     * "next page" for a new query.
     */
    public String pageDirection() {
        return pageDirection;
    }	
}
