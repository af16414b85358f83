package NCTR.database;

import NCTR.util.IntVector;

import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.table.AbstractTableModel;

/** A cousin of {@link javax.swing.table.TableModel} that is used by {@link DbTable}
*/
public abstract class DatabaseTableModel
    extends AbstractTableModel
{
    /**
     * Returns the model's options packed into a single int.
     */
    public abstract int getOptions(); 
    
    abstract public String getTableName();

    /**
     * Returns this class' ConnectAbility
     */
    abstract public ConnectAbility getConnectAbility();

    /**
     * Sets the sort order for several columns at once. Ranks use the same 1..n scale that
     * getSortRankForColumn reports.
     */
    abstract public void setOrderByColumns(IntVector sortColumns,IntVector sortRanks);
    
    /**
     * sortingMode takes the values that getSortingForColumn returns: ascending, descending or
     * none.
     */
    abstract public void setSortingForColumn(int columnIndex,int sortingMode);
    
    /**
     * Returns {@link SortingModesDisplay#ASCENDING ascending},
     * {@link SortingModesDisplay#DESCENDING descending} or
     * {@link SortingModesDisplay#NONE none}.
     */
    abstract public int getSortingForColumn(int columnIndex);

    /**
     * Returns the number of columns that should be sorted on
     */
    abstract public int getNumberOfSortColumns();

    /**
     * Returns the rank of the specified column in the sort order, 0 <
     * r <= n, or -1 if no sort is enabled on that column
     */
    abstract public int getSortRankForColumn(int columnIndex);

    /**
     * For columns whose contents are compared with filter expressions,
     * returns the filter for the specified column, otherwise null.
     */
    abstract public String getFilter(int column);

    /**
     * Returns a description of the filter set with setFilter(), if
     * any.
     */
    abstract public String getFilterDescription(int column);

    /**
     * Associates a filter expression to the specified column.
     */
    abstract public void setFilter(int column,String filter);

    /**
     * Associates a filter expression to the specified column, and
     * allows for the provision of a text string describing the filter
     * (which can be used in narrative descriptions of the current
     * record set).
     */
    abstract public void setFilter(int column,String filter,String filterDescription);

    /**
     * Returns a filter expression based on the contents of the currently
     * configured Query-by-Example pattern.
     */    
    abstract public String getQbeFilter();

    /**
     * Narrative text for the current QBE filter, in the same way getFilterDescription pairs with
     * setFilter.
     */
    abstract public String getQbeFilterDescription();

    /**
     * Fires off a query using the current query parameters.
     * <p>
     * This method is asynchronous. To wait until the query is completed,
     * use {@link #doQueryAndWaitForCompletion()}.
     **/
    abstract public void launchQuery();    

    /**
     * Stops, if possible, any query in progress.
     */
    abstract public void stopQuery();

    /** 
     * Issues the query and waits for completion.
     * Use launchQuery() if you do not want to wait for completion.
     */
    abstract public void doQueryAndWaitForCompletion();    
    
    /**
     *  Moves to the next / previous page of results.
     **/
    abstract public boolean nextPage();
    
    /**
     * Counterpart of nextPage, whose comment covers both directions.
     */
    abstract public boolean previousPage();
    
    /**
    *   Returns true if and only if a previously launched Query is still
    *   running.
    *   @see #launchQuery
    *   @see #stopQuery
    **/
    abstract public boolean isQueryInProgress();

    /** Registers some Object to be informed of state changes of the
     * currently running query.
     **/
    abstract public void addQueryListener(QueryListener listener);
    /** Unregisters some Object from being informed of state changes
     * of currently running queries.
     **/
    abstract public void removeQueryListener(QueryListener listener);

    /**
     * Returns the SQL text of the query that has been most recently
     * completed against the DBMS.
     */    
    abstract public String getLastCompletedSQLQuery();

    /**
     Delete the tuple at the specified row in the table model.
     @param rowIx the position (i.e. row index) of the tuple in the model.
     @exception SQLException if a problem occurs during the change in the database 
    **/
    abstract public void doDelete(int rowIx,Connection conn) throws SQLException;
    
    /**
     Commits the 'inserts' to the database, and refreshes the
     corresponding rows in the table model.
     @param indices the rows in the table model carrying newly inserted records.
     @exception SQLException if a problem happened during the commit.
    **/
    abstract public void doInserts(int[] indices,Connection connection) throws SQLException;
    
    
    /**
     Does an update (only if required) on the tuples at the specified
     rows in the model. Does nothing if the tuples shouldn't be 
     updated.
     @param rowIx the row in the table model.
     @exception SQLException if a problem occurs during the commit in the database 
    **/
    abstract public void doUpdate(int rowIx) throws SQLException;
    
    /**
     * Column-level variant of doUpdate(int). rowIx and colIx are model indices, not view indices.
     */
    abstract public void doUpdate(int rowIx,int colIx) throws SQLException;
    
    /**
     @return the column index (between 0..colCount-1) corresponding
     to the specified internal column name.
     **/
    abstract public int getColumnIndex(String columnInternalName);

    /**
     * Returns the cell as the model holds it. rIx and cIx are model indices, as for getValueAt.
     */
    abstract public Object getRawValueAt(int rIx, int cIx);

    /**
     * Returns the name of the table column displayed to the user to
     * describe the col at index colIx.  
     */
    abstract public String getColumnDisplayName(int colIx);
    
    /**
     * Returns the SQL datatype of the data in colIx as the
     * corresponding java.sql.Types will name it; see
     * java.sql.Types.
     */
    abstract public int getJdbcColumnType(int colIx);
    
    /**
     * Returns true iff table-level code knows that the passed
     * column is a key column -- one which is useful to choose
     * to limit a table to a set of rows with similar values
     * therein.
     */
    abstract public boolean isKColumn(int c);
    /**
     * Returns true iff table-level code knows that the passed
     * column is a foreign-key column -- one which contains
     * database keys (pointers) to rows in other tables or in
     * the same table.
     */
    abstract public boolean isFkColumn(int c);
    /**
     * Returns true iff table-level code knows that the passed
     * column is suitable to be shown to the user as an exact
     * equality constraint in the so-called QBE row.
     */
    abstract public boolean isLookupColumn(int c);
    /**
     * Returns true iff table-level code knows that the passed
     * column should be hidden when being displayed to users.
     */
    abstract public boolean isHiddenColumn(int c);
    /**
     * Returns the name of the DB table used as lookup for the
     * column, or null if none can be found.
     */
    abstract public String getLookupTable(int colIx);
    /**
     * Returns the table in which the key column at a passed column
     * index is a primary key.
     */
    abstract public String getForeignTableReferenced(int colIx);

    /**
     * Returns (a) column name(s) whose values in the foreign table
     * referenced are used to form the key which refers to a possible
     * tuple in that table.
     */
    abstract public String getPrimaryKeyReferenced(int colIx);

    /**
     * Returns the alias used for the foreign table referenced by the
     * column at colIx.
     */
    public abstract String getForeignTableAlias(int colIx);

    /**
     * Returns a list of foreign table fields to be displayed.
     */
    abstract public String[] getDisplayFieldsForReferencedTable(int colIx);

    /**
     * Returns an expression like: table.field || ' ' || table.field, 
     * to use as an expression in a query to derive the value that 
     * should be displayed in the foreign column for a key field.
     * Should not be called if getForeignTableReferenced returns null.
     * Make sure the table name used is the table alias name as
     * specified by {@link #getForeignTableAlias}
     */
    abstract public String buildForeignValueExpression(String expr,String[] displayFields,String tableAlias);

    /**
     * Declared length of the column's field, for the column at model index colIx.
     */
    abstract public int getFieldLength(int colIx);
    
    /**
     * True if the column's values are derived rather than stored as entered.
     */
    abstract public boolean isCalculatedColumn(int c);

    /**
     * Returns true if the model knows that the column may not hold
     * null values.
     */
    abstract public boolean isKnownToBeNotNullable(int c);

    abstract public String getGeneratingSequence(int colIx);
    
    /**
     * Returns the maximum number of records that should be returned
     * by the query.
     **/
    abstract public int getPageSize();
    
    /**
     * Sets the cap that getPageSize reports, which is the maximum number of records one query
     * returns.
     */
    abstract public void setPageSize(int size);
    
    /**
     * Checks if the row is a QBE row that the user acts on to specify the
     * query conditions.
     */
    abstract public boolean isQbeRow(int r);

    /**
     * Returns true if the specified row is a new inserted row (i.e. not yet in the db).
     */
    abstract public boolean isInsertRow(int r);
    
    /**
     * The main row space holds QBE rows, data rows and insert rows. The getFirst/Last...RowIndex
     * methods give the bounds of each band, and this tells whether i lies in the data band.
     */
    abstract public boolean isDataRow(int i);

    /**
     * Number of filter levels the model applies to the record set.
     */
    abstract public int getNumberOfFilterLevels();

    /**
     * Size of the QBE band. addQbeRow, removeQbeRow and setNumberOfQbeRows change it.
     */
    abstract public int getNumberOfQbeRows();

    /**
     * Size of the insert band. addInsertRow and removeInsertRow change it.
     */
    abstract public int getNumberOfInsertRows();

    /**
     * Returns whether the QBE band now has n rows.
     */
    abstract public boolean setNumberOfQbeRows(int n);

    /**
     * Adds an empty QBE row.
     *
     * @see #addInsertRow
     * @see #removeQbeRow
     * @see #removeInsertRow
     **/
    abstract public int addQbeRow();
    
    /** Removes the QBE row at the given index.
     * @see #getNumberOfQbeRows
     * @see #setNumberOfQbeRows
     **/
    abstract public boolean removeQbeRow(int rIx);

    /** Allows for adding (a) new insert row(s).
      *
      * @see #getNumberOfInsertRows
      * @see #setNewInsertRowDefaultValue
      * @see #clearNewInsertRowDefaultValues
      * @see #removeInsertRow
      * @see #addQbeRow
      * @see #removeQbeRow
      **/
    abstract public int addInsertRow();

    /** Allows for setting a default value for a new insert row at a
      * passed column index.
      *
      * @see #getNumberOfInsertRows
      * @see #addInsertRow
      * @see #clearNewInsertRowDefaultValues
      * @see #removeInsertRow
      **/
    abstract public void setNewInsertRowDefaultValue(int colIx,Object value);
    
    /**
     * Removes any new-value specification for pending row insertions.
     **/
    abstract public void clearNewInsertRowDefaultValues();

    /** Allows for removing (a) previously inserted insert row(s).
      * @see #getNumberOfInsertRows
      * @see #setNewInsertRowDefaultValue
      * @see #clearNewInsertRowDefaultValues
      * @see #addInsertRow
      **/
    abstract public boolean removeInsertRow(int rIx);

    /**
     * Each QBE row carries an operator. setQbeRowOperator should be given one of the strings from
     * getPossibleQbeRowOperators.
     */
    abstract public String getQbeRowOperator(int qbeRowIx);
    abstract public void setQbeRowOperator(int qbeRowIx,String op);
    abstract public String[] getPossibleQbeRowOperators();
    
    /** Returns the index of the first (in the main rows space) real (i.e. non QBE) dataRow **/
    abstract public int getFirstDataRowIndex();
    /** Returns the index of the last (in the main rows space) real (i.e. non QBE) dataRow **/
    abstract public int getLastDataRowIndex();
    /** Returns the index of the first (in the main rows space) QBE row **/
    abstract public int getFirstQbeRowIndex();
    /** Returns the index of the last (in the main rows space) QBE row **/
    abstract public int getLastQbeRowIndex();
    /** Returns the index of the first (in the main rows space) Insert row **/
    abstract public int getFirstInsertRowIndex();
    /** Returns the index of the last (in the main rows space) Insert row **/
    abstract public int getLastInsertRowIndex();
    
    /**
     * Returns the absolute record number in the resultset of the
     * *data* row currently appearing as the first row of the model.
     **/
    abstract public long getFirstRowNumberInResultSet();
    
    /**
     * Returns whether the total number of records in the result set
     * should be counted.
     **/
    abstract public boolean getShouldCountTotalRecordsInResultSet();
    
    /**
     * Turns counting of the full result set on or off. Counting needs an extra query beyond the
     * paged one.
     */
    abstract public void setShouldCountTotalRecordsInResultSet(boolean doCountRcds);

    /**
     * Returned as a long because a result set may hold more rows than an int can count.
     */
    abstract public long totalRecordsInResultSet();
    
    /**
     * Returns without waiting. The total becomes visible through totalRecordsInResultSet once
     * counting finishes.
     */
    abstract public void launchResultsCountingQueryAsync();

    /**
     * Returns true if another page may be added to the DatabaseTableModel.
     **/
    abstract public boolean moreRecordsMaybeAvailableOnNextPage();
    
    /**
     * Returns true if the row holds no data.
     * 
     * @param ix The row in the model to be checked...
     * @return true if row has not data
    */    
    abstract public boolean isRowEmpty(int ix);                            

    /**
     * Empties the cells of row r, which is an index in the main row space.
     */
    abstract public void clearRow(int r);    

    /**
     * Appends text that identifies the row at actRow to sb. Date values in it are written with
     * dateFormat.
     */
    abstract public void appendRowIdentity(StringBuffer sb,int actRow,String dateFormat);
}
