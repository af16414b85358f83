package NCTR.sql.swing.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.SwingUtilities;

/**
 * Single worker that runs page loads off the event thread and publishes results back on it through
 * invokeLater.
 */
class LoadingThread extends Thread
{
	/**
	 * The kinds of loads which can be requested of the <code>LoadingThread</code> in the submitRequest method.
	 */
	private static final int PREV_PAGE = -1;
	private static final int NEXT_PAGE = 1;

	private static final int CHECK_INTERRUPTED_EVERY_HOW_MANY_ROWS = 500;

	private DatabaseTableModel2 dbtm2;
	private String queryString;
	private ResultSet resultSet;
	private int  loadingDirection;
	private boolean shouldLaunchRecordCount;

	private int queryId;

	private final Statement loadingStmt;
	private boolean stopRunning;

	/**
	 * Any load in progress is interrupted first, and the old result set is closed before a new
	 * query replaces it.
	 */
	public int startNewQuery(String query, boolean launchRecordCount)
	{
		stopLoading();
		synchronized (this)
			{
				if (resultSet != null)
					{
						try { resultSet.close(); } catch (SQLException e) {}
						resultSet = null;
					}
				this.submitRequest(query, NEXT_PAGE, launchRecordCount);
			}
		// The returned id lets callers match the later finished, failed or interrupted event with
		// this request.
		return queryId;
	}

	public void stopLoading()
	{
		if (dbtm2.loadingInProgress)
			this.interrupt();
	}

	public int nextPage()
	{
		// A return of -1 means no request was submitted: loading is busy, nothing was queried, or
		// the set is exhausted.
		if (dbtm2.loadingInProgress)
			return -1;

		if (this.resultSet != null) {
			try {
				if (this.resultSet.isAfterLast()) {
					return -1;
				}
			} catch (SQLException se) {
				System.err.println(se);
				return -1;
			}
		}
		else { // Not executed yet; abandon
			return -1;
		}

		synchronized (this)
			{
				this.submitRequest(null, NEXT_PAGE, false);
			}
		return queryId;
	}

	public int prevPage()
	{
		if (dbtm2.loadingInProgress)
			return -1;

		if (this.resultSet != null)
			{
				synchronized (this)
					{
						this.submitRequest(null, PREV_PAGE, false);
					}
				return queryId;
			}
		else
			return -1;
	}

	public void exit()
	{
		this.stopLoading();
		synchronized (this) {
			// The flag is set under the lock before notify, so a waiting run loop sees it on
			// waking and leaves.
			stopRunning = true;
			notify();
			dbtm2 = null;
		}
	}

	public synchronized void run()
	{
		// A query set before start is run at once, without waiting for a notify.
		boolean skip_wait = queryString != null;
		// The id of the last request run; an interrupt with a newer one pending runs it.
		int run_qid = skip_wait ? -1 : queryId;

		main_loop:
		/*
		 * The thread stops through the stopRunning flag, checked whenever it wakes up from waiting.
		 */
		while (true) {
			if (!skip_wait) {
				try {
					wait();
					if (stopRunning) {
						break main_loop;
					}
				}
 				catch (InterruptedException ie) {
					if (stopRunning) {
						break main_loop;
					}
					else if (queryId == run_qid) {
						continue main_loop;
					}
				}
			}
			else {
				// skip_wait is a flag for the first iteration only.
				skip_wait = false;
			}
			// Clear any pending interruption before loading
			this.interrupted();

			System.out.println("Page size is " + dbtm2.pageSize);

			Exception se = null;
			boolean was_interrupted = false;

			final int my_qid;

			int firstRecordToLoad = dbtm2.numQbeRows,
				lastRecordToLoad,
				firstRowNumInRS = 0;

			int numInserts = dbtm2.numInsertRows;
			// Rows between the QBE rows and the inserted rows; used below to back up when the
			// result set is past its end.
			int numRowsInMissingRecordsArea = dbtm2.pageData.size() - dbtm2.numQbeRows - numInserts;

			boolean more_rcds_maybe_available_on_next_page = false;

			/*
			 * Pull newly inserted recs out and save (they are at the end).
			 */
			Object[][] insert_recs = null;
			if (numInserts > 0) {
				insert_recs = new Object[numInserts][];
				int first_insert_space_num = dbtm2.pageData.size() - numInserts;
				for (int i = (numInserts-1); i >= 0; i--) {
					// Removing from the highest index down keeps the lower indices valid during
					// removal.
					insert_recs[i] = (Object[])dbtm2.pageData.remove(first_insert_space_num+i);
				}
			}

			try {
				long startTime = 0;
				/*
				 * If a query string was submitted, we know that we're at the first page.
				 */
				if (queryString != null) {
					ResultSet candidate_rs;
					startTime = System.currentTimeMillis();
					System.out.println(queryString);

					candidate_rs = loadingStmt.executeQuery(queryString);
					resultSet = candidate_rs;
				}
				else { // Flipping page here
					if (loadingDirection == PREV_PAGE) {
						// With an unbounded page the whole set is one page, so going back always
						// restarts from the top.
						if (dbtm2.pageSize == Integer.MAX_VALUE) {
							resultSet.beforeFirst();
						}
						else if (!resultSet.isBeforeFirst()) {
							if (resultSet.isAfterLast()) { // Handle case wherein we're beyond end of recordset--move
								// back one page only
								if (resultSet.last()) {
									// From the last row, this steps back over the rows just shown
									// and one more page.
									resultSet.relative(-numRowsInMissingRecordsArea -dbtm2.pageSize);
								}
							}
							else {
								// The cursor sits after the current page, so two page sizes back
								// lands before the previous page.
								resultSet.relative(-2 * dbtm2.pageSize);
							}
						}
					}
				}

				// getRow() is 0 before the first row, so the first loaded row is numbered 1.
				firstRowNumInRS = resultSet.getRow()+1;

				int numColumns = dbtm2.fieldInfo.length;
				lastRecordToLoad = (dbtm2.pageSize == Integer.MAX_VALUE ? Integer.MAX_VALUE : firstRecordToLoad + dbtm2.pageSize);

				/*
				 * Only rows already present in the page data are reused; the rest are appended.
				 */
				int recs_to_load_readjusted = Math.min(dbtm2.pageData.size(), lastRecordToLoad);

				/**
				 * The last next() call of a ResultSet will tell if another next() call
				 * is possible.
				 */
				boolean has_one_more = true;
				/*
				 * Last record read, which we'll use to "compress" the dbtm2.pageData by using the same object for identical, repeated values.
				 */
				Object[] last_rec_read = null;

				// Takes care of reading existing records, simply modifying objects already in record set
				while (firstRecordToLoad < recs_to_load_readjusted
							 && (has_one_more = resultSet.next())) {

					/*
					 * Take advantage of this to check if we've been interrupted.
					 */
					if (((firstRecordToLoad % CHECK_INTERRUPTED_EVERY_HOW_MANY_ROWS) == 0)
							&& this.interrupted()) {
						was_interrupted = true;
						break;
					}

					// We put the ResultSet's data into our record set, using last object reference to represent the current object
					// if it is equal.
					Object[] recread = (Object[])dbtm2.pageData.get(firstRecordToLoad);
					// getObject() is used because of NULL handling -- otherwise (for primitive types) we can't tell
					for (int i = 1; i <= numColumns; i++) {
						Object field_obj = resultSet.getObject(i);

						// Equal String or Number values reuse the previous row's object, sharing
						// memory between repeated values.
						if ((field_obj != null)
								&& ((field_obj instanceof String) || (field_obj instanceof Number))
								&& (last_rec_read != null)
								&& (field_obj.equals(last_rec_read[i-1]))) {
							recread[i-1] = last_rec_read[i-1];
						}
						else {
							recread[i-1] = field_obj;
						}
					}
					last_rec_read = recread;

					++firstRecordToLoad;
				} // End while reading DB

				// If next() returned false in the first loop, calling next() again is skipped.
				if (has_one_more && !was_interrupted) {
					// Append new records until the page is full or the set ends
					while (firstRecordToLoad < lastRecordToLoad
								 && resultSet.next()) {
						if (((firstRecordToLoad % CHECK_INTERRUPTED_EVERY_HOW_MANY_ROWS) == 0)
								&& this.interrupted()) {
							was_interrupted = true;
							break;
						}

						// Add new record
						Object[] arr_to_insert = new Object[numColumns];
						for (int i = 1; i <= numColumns; i++) {
							// getObject() is used because of NULL handling -- otherwise (for primitive types)
							// we can't tell
							Object field_obj = resultSet.getObject(i);

							if ((field_obj != null)
									&& ((field_obj instanceof String) || (field_obj instanceof Number))
									&& (last_rec_read != null)
									&& (field_obj.equals(last_rec_read[i-1]))) {
								arr_to_insert[i-1] = last_rec_read[i-1];
							}
							else {
								arr_to_insert[i-1] = field_obj;
							}
						}
						last_rec_read = arr_to_insert;
						dbtm2.pageData.add(arr_to_insert);
						++firstRecordToLoad;
					}
				}

				System.out.println("Query finished in " + (System.currentTimeMillis() - startTime) + " ms.");

				more_rcds_maybe_available_on_next_page = !resultSet.isAfterLast();
			}
			catch (Exception e) {
				se = e;

				// Close previous RS on failure.
				if (resultSet != null) {
					try { resultSet.close(); } catch (SQLException sqle) {}
					resultSet = null;
				}
			}

			// Remove rows left over from the previous load beyond the rows just read
			int j = dbtm2.pageData.size()-1;
			// Rows past the last one loaded are dropped, whether the load succeeded, failed or was
			// interrupted.
			while (j >= firstRecordToLoad) {
				dbtm2.pageData.remove(j--);
			}

			/*
			 * Readd insert recs at very end of record set if there are any.
			 */
			if (insert_recs != null) {
				for (int i = 0; i < numInserts; i++) {
					dbtm2.pageData.add(insert_recs[i]);
				}
			}

			/*
             * Copy of corresponding local variables so we don't have to access member variables asynchronously
             * w/this LoadingThread's further execution.
			 */
			final int first_row_num_in_rs = firstRowNumInRS;
			// This is reused as the result set number of the last loaded row, e.g. first 51 and 50
			// rows loaded gives 100.
			lastRecordToLoad = firstRowNumInRS + (dbtm2.pageData.size() - numInserts - dbtm2.numQbeRows)-1;
			final Exception sql_exception = se;
			final boolean query_was_interrupted = was_interrupted;
			// Values are copied into finals because the thread may start a new load before the
			// posted task runs.
			my_qid = queryId;
			run_qid = my_qid;
			final String compl_msg = (queryString == null) ?
					((loadingDirection == NEXT_PAGE) ? "next page" : "previous page") :
					queryString;
			final boolean more_rcds_available = more_rcds_maybe_available_on_next_page;
			final boolean should_launch_rcd_count = shouldLaunchRecordCount;
			SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						// Another query has been submitted, and loading thread has moved on, or it was
						// exited; immediate abandon before any changes.
						if (queryId != my_qid || dbtm2 == null) return;

						dbtm2.firstRowNumInRS = first_row_num_in_rs;

						if (queryString != null) {
							// We may well have failed or were interrupted, etc.
							// Regardless, new query, so we undeclare how many records we have (and make the new query we got
							// our results for the lastCompleted one)
							dbtm2.totalRecordsInResultSet = -1;
							dbtm2.lastCompletedSQLQuery = queryString;
						}

						dbtm2.moreRecordsMaybeAvailableOnNextPage = more_rcds_available;

						// Cleared only on the event thread, so the paging guards stay blocked
						// until the results are published.
						dbtm2.loadingInProgress = false;

						dbtm2.fireTableDataChanged();

						if (query_was_interrupted) {
							dbtm2.fireQueryInterrupted(compl_msg, my_qid);
						}
						else if (sql_exception != null) {
							sql_exception.printStackTrace();
							System.err.println("Query failed with exception " + sql_exception + "\n" +
												 ":The sql was:\n" + compl_msg);
							dbtm2.fireQueryFailed("An error occured during the query, of type "
											   + sql_exception + ".\n"
											   + "The specific error message is \"" + sql_exception.getMessage() + "\n"
											   + "This probably results from a programming error,\n"
									   + "please report this to the support staff at Example Labs.", my_qid);
						}
						else {
							dbtm2.fireQueryFinished(compl_msg, my_qid);
							if (should_launch_rcd_count) {
								dbtm2.launchResultsCountingQueryAsync();
							}
						}
					} // End run
				});
		}
	}

	/**
	 * Submit request for page loading.  Synchronize on LoadingThread before calling this function.
	 */
	protected final void submitRequest(String select_query, int navDirection, boolean doResultsCountingQueryAfter)
	{
		queryString = select_query;
		loadingDirection = navDirection;
		shouldLaunchRecordCount = doResultsCountingQueryAfter;
		dbtm2.loadingInProgress = true;
		// Each request raises the id, which voids results of earlier requests still waiting to be
		// published.
		++queryId;
		this.notify();
	}

	public LoadingThread(DatabaseTableModel2 dbtm2) throws SQLException
	{
		this.dbtm2 = dbtm2;

		// With this option bit set the statement is scrollable, which the previous-page moves
		// need.
		if ((dbtm2.tableOptions & 0x10000) != 0) {
			// Scrollable query, loaded in pages, navigable at will
			loadingStmt = dbtm2.dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		else {
			// One time only--no page navigation available
			loadingStmt = dbtm2.dbConn.createStatement();
		}

		this.stopRunning = false;
	}
}
