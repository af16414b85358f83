package NCTR.sql.swing.database;

import NCTR.util.IntVector;

import java.sql.SQLException;

import javax.swing.table.AbstractTableModel;

/**
* This table model provides the necessary capabilities for DBTables (also, DBComboBoxModel).
*
*/
public abstract class DatabaseTableModel extends AbstractTableModel {

    public abstract int getOptions();

    // -------------------------------------------------------------------------

    public abstract String getTableName();

    /**
    * Returns the database connection currently in use by this TableModel.
    *
    */
    public abstract java.sql.Connection getConnection();

    public abstract void setOrderByColumns(IntVector vec_order, IntVector vec_descending);

    /*
    * returns the current filter clause for the level 'levelIx'
    *
    */
    public abstract String getFilter(int levelIx);

    /*
    * returns the current filter clause description for the level 'levelIx'
    *
    */
    public abstract String getFilterDescription(int levelIx);

    /*
    * Sets the current filter clause to be applied for the level 'rix'
    *
    */
    public abstract void setFilter(int rix, String filterClause);

    /*
    * Sets (or clears) the current filter clause operator to apply (if any) to
    * the filter for the level 'rix'
    * (only valid for QbeTableModel instances) If 'op' is null, then
    * we leave the existing value untouched.
    *
    */
    public abstract void setFilter(int rix, String filterClause, String op);

    /*
    * Returns the Query-By-Example filter.
    * This is only distinct from 'getFilter' when this is a QbeTableModel and
    * when the filter clause differs in wording from the visible version
    * (for fields like boolean or timestamp).
    * This is the filter clause that will ultimately be applied to the query.
    *
    * @see #getQbeFilterDescription
    */
    public abstract String getQbeFilter();

    /*
    * Returns the Query-By-Example filter description (as previously typed in by the user).
    * This is the "friendlier" version of the filter, which avoids
    * extraneous fields (as for boolean or timestamp).
    *
    * @see #getQbeFilter
    */
    public abstract String getQbeFilterDescription();

    /*
    * Initializes the table model to the point where it can return data.
    *
    */
    public abstract void startLoading();

    /*
    * Shuts down any threads referencing the table model, including
    * the one used to load data (if currently active)
    *
    */
    public abstract void stopLoading();

    /*
    * Asks the model to perform the query it is configured for.
    *
    */
    public abstract void doQuery();

    /*
    * Increases the first row number viewable in the table (if supported), and requeries.
    *
    * If false, then the most recent results should still be available in the data vector.
    *
    */
    public abstract boolean nextPage();

    /*
    * Decreases the first row number viewable in the table (if supported), and requeries.
    *
    * The most recent results should still be available in the data vector,
    * if false is returned from this method.
    */
    public abstract boolean previousPage();

    /*
    * Returns true if the table model is currently querying the database. You may be be interested
    * to know this state if you need to control the default cursor appearance, for example.
    *
    */
    public abstract boolean isQueryInProgress();

    /**
    * Add an instance of a QueryListener to this table model
    *
    */
    public abstract void addQueryListener(QueryListener lsnr);

    /**
    * Remove a previously added QueryListener from this table model
    *
    */
    public abstract void removeQueryListener(QueryListener lsnr);

    /*
    * Returns the the last 'completed' SQL SELECT statement used by the table model.
    *
    */
    public abstract String getLastCompletedSQLQuery();

    /*
    * Deletes a single database record from the source table.
    *
    *
    * @param rix index relative to the current database table model at which to delete a record.
    */
    public abstract void doDelete(int rix) throws SQLException;

    /*
    * Inserts a set of records into the source view
    *
    * @param insert_rixs relative to this model for the records to be inserted.
    *
    */
    public abstract void doInserts(int[] insert_rixs) throws SQLException;

    /*
    * Applys changes to a set of records and columns in the current database View
    *
    * @param upd_rix the index of the update source row
    *
    */
    public abstract void doUpdate(int upd_rix) throws SQLException;

    /*
    * Applys changes to a cell in the current database View.
    *
    * @param upd_rix the index of the update source row
    * @param col a valid edit-column index.
    *
    */
    public abstract void doUpdate(int upd_rix, int col) throws SQLException;

    /*
    * Returns a short display string name associated with the column at index 'col'
    *
    * @param col a column index associated with this table model
    */
    public abstract String getColumnDisplayName(int col);

    /*
    * Returns a Jdbc column type description (from java.sql.Types) for the column at index 'col'.
    *
    * @param col a column index associated with this table model
    */
    public abstract int getJdbcColumnType(int col);

    /*
    * Returns 'true' if col column has been marked as primary key
    *
    * @param col a column index associated with this table model
    */
    public abstract boolean isKColumn(int col);

    /*
    * Returns 'true' if col column is a foreign key reference
    *
    * @param col a column index associated with this table model
    */
    public abstract boolean isFkColumn(int col);

    /*
    * Returns 'true' if col column is a validating lookup column,
    * i.e. whose value is valid for a field in the underlying
    * table(s)
    *
    * @param col a column index associated with this table model
    */
    public abstract boolean isLookupColumn(int col);

    /**
    * @return null if the column is not a lookup column
    */
    public abstract String getLookupTable(int col);

    /**
    * Returns foreign tablename referenced by column at index col, or if not applicable, null.
    */
    public abstract String getForeignTableReferenced(int col);
    /**
    * Returns foreign primary key referenced by column at index col, or if not applicable, null.
    */
    public abstract String getPrimaryKeyReferenced(int col);

    /**
    * Returns foreign table alias used by column at index col, or if not applicable, null.
    */
    public abstract String getForeignTableAlias(int col);
    /**
    * Return a String[] with the display fields in the foreign table referenced by column at 'col'
    */
    public abstract String[] getDisplayFieldsForReferencedTable(int col);

    /**
     * The arguments are meant to come from getForeignTableAlias,
     * getDisplayFieldsForReferencedTable and getPrimaryKeyReferenced for the same column, each of
     * which is null where the column has no foreign reference.
     */
    public abstract String buildForeignValueExpression(String foreignTableAlias,
			    String[] displayFields, String primaryKey);

    /*
    * Returns the maximum length of the value allowed for the column at 'col'
    */
    public abstract int getFieldLength(int col);

    /*
    * Returns 'true' if col column is a calculated column,
    * (i.e., the values are computed from table fields and
    * not assignable
    *
    * @param col a column index associated with this table model
    */
    public abstract boolean isCalculatedColumn(int col);

    /*
    * Returns 'false' if col column is known to be nullable
    *
    * @param col a column index associated with this table model
    */
    public abstract boolean isKnownToBeNotNullable(int col);

    /*
    * Returns a numeric field's associated sequence for the column at 'col'
    */
    public abstract String getGeneratingSequence(int col);

    /*
    * Returns the page size currently in use (if the table model supports paging)
    *
    */
    public abstract int getPageSize();

    /*
    * Sets the page size -- you may want to call doQuery() subsequently to have this take effect.
    *
    * @param mrs The new page size, if the table model supports paging; ignored otherwise
    *
    */
    public abstract void setPageSize(int mrs);

    /*
    * Returns 'true' if the row at 'rix' is a Query-By-Example row
    *
    */
    public abstract boolean isQbeRow(int rix);

    /*
    * Returns 'true' if the row at 'rix' is an insert row, i.e., the data (if any)
    * in that row is to be added to the database when requested.
    *
    */
    public abstract boolean isInsertRow(int rix);

    /*
    * Returns 'true' if the row at 'rix' is an ordinary row, i.e., the data (if any)
    * in that row is to be displayed normally
    *
    */
    public abstract boolean isDataRow(int rix);

    /*
    * returns the number of filter levels for this object
    *
    */
    public abstract int getNumberOfFilterLevels();

    /*
    * Returns the number of Query-By-Example rows active in this table model.
    *
    */
    public abstract int getNumberOfQbeRows();

    /*
    * Returns the number of insert rows active in this table model. If this is "1+"
    * the table is in "insert" mode.
    *
    */
    public abstract int getNumberOfInsertRows();

    /*
    * Sets the number of qbe rows active.
    * Returns 'false' if we had to shrink the active qbeRows to honor nUnits, true if no data was lost
    *
    */
    public abstract boolean setNumberOfQbeRows(int nUnits);

    /**
     * Counterpart of removeQbeRow(int). Row indexes from the getFirst/Last*RowIndex methods should
     * be read again after rows are added or removed.
     */
    public abstract int addQbeRow();

    /*
    * removes a qbe row at this row index.
    *
    * @param rix the row index to remove
    */
    public abstract boolean removeQbeRow(int rix);

    /**
     * Counterpart of removeInsertRow(int). Per getNumberOfInsertRows, one or more insert rows puts
     * the table in insert mode.
     */
    public abstract int addInsertRow();

    /*
    * removes a insert row at this row index.
    *
    * @param rix the row index to remove
    */
    public abstract boolean removeInsertRow(int rix);

    /*
    * Returns the boolean operatory, if any AND/OR, for the qbe row at 'rix'
    *
    * @param rix the qbe row index
    */
    public abstract String getQbeRowOperator(int rix);

    /**
     * opStr is paired with getQbeRowOperator and getPossibleQbeRowOperators for the same qbe row.
     */
    public abstract void setQbeRowOperator(int rix, String opStr);

    public abstract String[] getPossibleQbeRowOperators();

    /**
     * Bounds of the data rows, to be used together with isDataRow.
     */
    public abstract int getFirstDataRowIndex();

    public abstract int getLastDataRowIndex();

    /**
     * Bounds of the Query-By-Example rows, to be used together with isQbeRow.
     */
    public abstract int getFirstQbeRowIndex();

    public abstract int getLastQbeRowIndex();

    /**
     * Bounds of the insert rows, to be used together with isInsertRow.
     */
    public abstract int getFirstInsertRowIndex();

    public abstract int getLastInsertRowIndex();

    /**
     * Position of the first shown row within the whole result set. Per nextPage and previousPage,
     * this moves when paging.
     */
    public abstract int getFirstRowNumberInResultSet();

    /**
    * Gets whether the table model should "go get" an exact count of the total number of records in
    * this result set when query is done.
    *
    */
    public abstract boolean getShouldCountTotalRecordsInResultSet();

    /**
    * Sets whether the table model should "go get" an exact count of the total number of records in
    * this result set when query is done.
    *
    * @see #totalRecordsInResultSet
    * @see #moreRecordsMaybeAvailableOnNextPage
    * @see #launchResultsCountingQueryAsync
    */
    public abstract void setShouldCountTotalRecordsInResultSet(boolean value);

    /**
    * Returns a long value which is the total number of records returned in the currently active ResultSet.
    * This is semantics are similar to a separate COUNT(*) expression
    * qualified with the WHERE clause text on the current query, if any.
    *
    * @see #setShouldCountTotalRecordsInResultSet
    */
    public abstract long totalRecordsInResultSet();

    /**
    * Initiates a separate Thread to count the number of records that result from the current
    * query, so that totalRecordsInResultSet() may be called accurately at some later point in time
    *
    * @see #moreRecordsMaybeAvailableOnNextPage
    */
    public abstract void launchResultsCountingQueryAsync();

    /**
    * An "equivalent" method to launchResultsCountingQueryAsync + totalRecordsInResultSet, but an indication that there may
    * be more records cannot be considered a guarantee of it.
    *
    */
    public abstract boolean moreRecordsMaybeAvailableOnNextPage();

    /**
    * Callers needing to manually perform operations on /Insert/ or /Query/ rows will need to
    * check whether or not the row is blank to keep from producing or querying with
    * blank records.
    *
    */
    public abstract boolean isRowEmpty(int rix);

    /**
     * Works with isRowEmpty, which callers check so they do not insert or query with blank insert
     * or qbe rows.
     */
    public abstract void clearRow(int rix);

    public abstract void appendRowIdentity(StringBuffer buff, int rix, String separatorString);

    public abstract int addDynamicColumn(String colName);

    /**
     * Per stopLoading, the threads referencing a model include the loading thread. A record
     * counting thread also holds a reference to its model.
     */
    public abstract void disposeReferencingThreads();

}
