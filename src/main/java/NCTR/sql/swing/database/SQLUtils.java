package NCTR.sql.swing.database;

import NCTR.util.ProgressUpdater;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Static helpers for exporting query results and for locating the main FROM, WHERE and ORDER BY
 * keywords in SQL text by plain string search.
 */
public class SQLUtils
{
	/** cache of WHERE and ORDER BY SQL query clause locations in strings */
	protected static HashMap sqlParsingCache;

	/** cache of various reflection data to avoid multiple lookups when exporting to Excel format */
	static Class resultSetClassCache, stringArrayClassCache, intArrayClassCache, outputStreamClassCache,
		progressUpdaterClassCache;

	/**
	 * Export SQL query results into plain text file including column headers and string
	 * representations of objects (generally via <code>toString()</code>).
	 * Note that you can (and should) run this method in its own thread as it can be slow.
	 * @param sqlQuery						SQL query for which to export results
	 * @param dbConnection					current database connection
	 * @param colNames						a string array containing names of columns that you want to include in the output.
	 * 										Can be <code>null</code> if you don't want column headers included.
	 * @param modelColNums					array of result set column indexes to include in this export
	 * @param  writer 						<code>BufferedWriter</code> where data will be written
	 * @param  separatorStr					String that will separate fields in output (can be just 1 character)
	 * @param dateFormat					format used for any <code>java.util.Date</code> objects that are found in the <code>ResultSet</code>
	 * @param progressUpdater       used to check for cancellation and to report export progress
	 * @throws SQLException			if there is an error during export
	 * @throws IOException			if there is an error writing to <code>writer</code>
	 */
	public static void exportSQLResultsPlainText (String sqlQuery, Connection dbConnection, String[] colNames, int[] modelColNums,
		BufferedWriter writer, String separatorStr, DateFormat dateFormat, ProgressUpdater progressUpdater)
		throws SQLException, IOException
	{
		Statement sqlStatement = null;
		String curValStr;

		try
		{
			
			sqlStatement = dbConnection.createStatement();
			ResultSet resultSet = sqlStatement.executeQuery(sqlQuery);
			// Cancellation is checked, and progress posted, only when an updater is given.
			if (progressUpdater != null && progressUpdater.isCanceled())
				return;

			// write column header names
			if (colNames != null)
			{
				boolean firstFieldInRow = true;
				for (int k = 0; k < colNames.length; k++)
				{
					if (firstFieldInRow)
						firstFieldInRow = false;
					else writer.write(separatorStr);

					writer.write(colNames[k]);
				}
				writer.write('\n');
			}

			// write data
			int i = 1;
			// Row counter i starts at 1, so progress is posted and cancellation checked on rows
			// 10, 20, 30 and so on.
			while (resultSet.next())
			{
				boolean firstFieldInRow = true;

				// update export progress
				if (progressUpdater != null && i % 10 == 0)
				{
					if (progressUpdater.isCanceled())
						return;
					else progressUpdater.post("Exported: " + i + " rows");
				}

				// write a single "line"
				int modelIx;
				for (int k = 0; k < modelColNums.length; k++)
				{
					modelIx = modelColNums[k];
					Object curVal = resultSet.getObject(modelIx);                       // get value of next field

					if (firstFieldInRow)
						firstFieldInRow = false;
					else writer.write(separatorStr);

					// A null field and an empty string both produce nothing between the
					// separators, so the two cannot be told apart in the output.
					if (curVal != null)
					{
						if (curVal instanceof Date)
							curValStr = dateFormat.format((Date)curVal); 		// dates are written using the given format
						else curValStr = curVal.toString();
						if (curValStr.length() > 0)
							writer.write(curValStr);
					}
				}
				writer.write('\n');
				i++;		  // update export progress
			}
		}
		finally 							 // close stuff in case there was an error
		{
			// Closing the statement also closes its result set; a close failure is only logged so
			// it cannot hide an earlier exception.
			if (sqlStatement != null)
				try { sqlStatement.close(); }
				catch (Exception e) { System.err.println("Closing statement: " + e); }
		}
	}

	/**
	 * Export SQL query results into Excel Binary format
	 * For details see {@link #exportSQLResultsPlainText exportSQLResultsPlainText}
	 */
	public static void exportSQLResultsToExcel (String sqlQuery, Connection dbConnection, String[] colNames, int[] modelColumnIxs,
		OutputStream outputStream, String separatorStr, DateFormat dateFormat, ProgressUpdater progressUpdater)
		throws SQLException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, InvocationTargetException
	{
		Object excelWriter = null; // concrete ExcelWriter that will be reflectively instantiated

		Statement sqlStatement = dbConnection.createStatement();
		try
		{
			ResultSet resultSet = sqlStatement.executeQuery(sqlQuery);
			if (progressUpdater != null && progressUpdater.isCanceled())
				return;

			if (progressUpdater != null)
				progressUpdater.post("Loading Excel-writing package...", 0);

			// Loaded by name so the Excel-writing classes are needed only when this export runs.
			excelWriter = Class.forName("NCTR.sql.swing.database.ExcelWriterDelegate").newInstance();

			
			// Each parameter type is looked up once and kept in a static field; the array names are
			// loaded and, for false, reduced to their component type, e.g. "[Ljava.sql.ResultSet;"
			// yields ResultSet.
			Class[] writeExcelOutputParamTypes = new Class[]
				{ resultSetClassCache != null ? resultSetClassCache : (resultSetClassCache = 			loadClass("[Ljava.sql.ResultSet;",false)),
				  stringArrayClassCache != null ? stringArrayClassCache : (stringArrayClassCache = loadClass("[Ljava.lang.String;",true)), 
				  intArrayClassCache != null ? intArrayClassCache : (intArrayClassCache = loadClass("[I",true)), 
				  outputStreamClassCache != null ? outputStreamClassCache : (outputStreamClassCache = 	loadClass("[Ljava.io.OutputStream;",false)),
				  progressUpdaterClassCache != null ? progressUpdaterClassCache : (progressUpdaterClassCache =loadClass("[LNCTR.util.ProgressUpdater;",false)) };
				  
			Method writeExcelOutputMethod = excelWriter.getClass().getMethod("writeExcelOutput", writeExcelOutputParamTypes); 
			Object[] methodCallParams = new Object[] { resultSet, colNames, modelColumnIxs, outputStream, progressUpdater };

			if (progressUpdater != null)
				progressUpdater.post("Exporting data");
			// Any exception from writeExcelOutput arrives wrapped in an InvocationTargetException.
			writeExcelOutputMethod.invoke(excelWriter, methodCallParams);
		}
		finally 							 // closing the statement closes its result set too
		{
			sqlStatement.close();
		}
	}

	
	/**
	 * Returns the tokens between SELECT and the top-level FROM, or null when the text does not
	 * start with SELECT or parsing throws.
	 */
	public static ArrayList parseSelectFieldsFromSQL (String sql)
	{
		try
		{
		ArrayList fieldNames = new ArrayList(20);						// list of field names to return
		StreamTokenizer sqlParser = new StreamTokenizer(new StringReader(sql));
	
		sqlParser.ordinaryChar(',');
		// Underscore is made a word character so names like MY_FIELD stay one token.
		sqlParser.wordChars('_','_');
	
		// check first word for SELECT
		sqlParser.nextToken(); 											// get the first token
		if (sqlParser.sval == null || !sqlParser.sval.equalsIgnoreCase("SELECT"))
			{ System.err.println("Expected SELECT instead of \"" + sqlParser.sval + "\" at beginning of SQL, can't parse fields list"); return null; }
	
		// skip SELECT-modifier keywords
		sqlParser.nextToken();
		String modifier = sqlParser.sval;
		// A leading DISTINCT, ALL or UNIQUE is dropped; any other token is pushed back to be read
		// as the first field.
		if (modifier == null || !modifier.equalsIgnoreCase("DISTINCT") && !modifier.equalsIgnoreCase("ALL") && !modifier.equalsIgnoreCase("UNIQUE"))
			sqlParser.pushBack();
	
		// loop until EOF or the FROM keyword
		for (int tokenType = sqlParser.nextToken(); tokenType != StreamTokenizer.TT_EOF; tokenType = sqlParser.nextToken())
		{
		if (tokenType == ',')
			continue;

		// For numbers and single symbols sval is null, so null entries can appear in the list.
		String token = sqlParser.sval;
	
		// if token is FROM we are done with field list
		if (token != null && token.equalsIgnoreCase("FROM") && tokenType != '\'' && tokenType != '\"')
			return fieldNames;
		else fieldNames.add(token);
		}
	
		return fieldNames;
		}
		catch (Throwable e) { System.err.println("Error parsing SELECT fields: " + e); e.printStackTrace(); return null; }
	}

	/**
	 * Find first occurrence of the "main/top-level" FROM keyword in the query.  A FROM keyword is considered
	 * to be a main FROM keyword if it is preceded and followed by whitespace
	 */
	public static int findMainFromKeywordIn (String sql)
	{
	sql = sql.toUpperCase();  					// case-insensitive parsing
	final String FROM_STR = "FROM";
	final String SELECT_STR = "SELECT";
	// The search begins just past where a leading SELECT would end, e.g. at index 7 for "SELECT a
	// FROM t".
	int fromKeywordIx = SELECT_STR.length();

	while ((fromKeywordIx = sql.indexOf(FROM_STR, fromKeywordIx + 1)) != -1)  // search for progressively "deeper" (later) "FROM" keywords
	{
		int postFromKeywordIx = fromKeywordIx + FROM_STR.length();
		// Requiring whitespace on both sides skips words such as FROMDATE or XFROM.
		if (Character.isWhitespace(sql.charAt(fromKeywordIx - 1)) && // is FROM keyword in a main query
			 postFromKeywordIx < sql.length() && Character.isWhitespace(sql.charAt(postFromKeywordIx)))
			break;
	}
	// An index of 0 or 1 cannot be a main FROM after SELECT and is reported as not found.
	if (fromKeywordIx == 0 || fromKeywordIx == 1)
		fromKeywordIx = -1;
	
	return fromKeywordIx;
	}

	/**
	 * Convert a String containing a SQL query to one designed to count the number of records
	 * contained in the query result set.  <br>
	 * Note that currently this method does NOT do full string parsing for the query, it only looks
	 * for the word "FROM" and ignores other code.  As such the returned query may be invalid if there
	 * is a "FROM" keyword before the main "FROM" clause.  The main ORDER BY clause is dropped, since
	 * its column numbers refer to the original select list.
	 * @param originalQuery SQL query to convert
	 * @return SQL query to retrieve number of records in original query; or <code>null</code> if the SQL query
	 * 	doesn't have the "FROM" keyword (and thus would be invalid anyway)
	 */
	public static String countStarQueryFrom (String originalQuery)
	{
	int fromKeywordIx = findMainFromKeywordIn(originalQuery);  // get index of the *main* "FROM" keyword
	int orderByKeywordIx = findMainWhereAndOrderByKeywordsIn(originalQuery)[1];
	
	if (fromKeywordIx == -1) 							// no main "FROM" keyword
		return null;
	else return "SELECT count(*) " + originalQuery.substring(fromKeywordIx,
		orderByKeywordIx > fromKeywordIx ? orderByKeywordIx : originalQuery.length());
	}

	/**
	 * Empirically search for main "WHERE" and "ORDER BY" keywords and return indices for them in the String.
	 * @param sql SQL String to parse
	 * @return array containing index of main WHERE keyword (or -1 if not found); followed
	 * by index of main ORDER BY keyword (or -1 if not found)
	 */
	public static int[] findMainWhereAndOrderByKeywordsIn (String sql)
	{
	// check cache to see if query WHERE and ORDER BY clauses have already been found
	if (sqlParsingCache != null)
	{
		// A cached array is returned as is, so callers share and must not modify it.
		int[] clauseLocations = (int[])sqlParsingCache.get(sql);
		if (clauseLocations != null)
			return clauseLocations;
	}

	// The original text is kept as the cache key because sql is upper-cased next.
	String cacheKey = sql;
	sql = sql.toUpperCase(); // case-insensitive parsing
	int whereKeywordIx, postOrderKeywordIx, orderByKeywordIx;
	final String WHERE_STR = "WHERE";
	final String ORDER_STR = "ORDER";
	final String BY_STR = "BY";

	// find WHERE keyword
	// the rightmost "WHERE" with whitespace before and after it is taken as the main one
	whereKeywordIx = sql.length() - WHERE_STR.length(); 				// start at far right "deepest" part of query
	// Scans right to left so the last whitespace-bounded WHERE wins; the loop ends at index 1 or
	// below, and those values count as not found.
	while ((whereKeywordIx = sql.lastIndexOf(WHERE_STR, whereKeywordIx - 1)) > 1)
		if (Character.isWhitespace(sql.charAt(whereKeywordIx - 1)) && // is WHERE keyword in main query string
			Character.isWhitespace(sql.charAt(whereKeywordIx + WHERE_STR.length())))
			break;
	if (whereKeywordIx == 0 || whereKeywordIx == 1)
		whereKeywordIx = -1;


	// find ORDER BY keyword
	// (structured in a similar manner to WHERE parsing above)
	// see if "ORDER" keyword is present and if it is, check if "BY" keyword follows it (after some whitespace);
	// if it does, we have found main "ORDER BY"
	orderByKeywordIx = sql.length() - ORDER_STR.length();
	while ((orderByKeywordIx = sql.lastIndexOf(ORDER_STR, orderByKeywordIx - 1)) > 1)
	{
		postOrderKeywordIx = orderByKeywordIx + ORDER_STR.length();
		if (Character.isWhitespace(sql.charAt(orderByKeywordIx - 1)) &&
			Character.isWhitespace(sql.charAt(postOrderKeywordIx)))
		{
		int possibleByKeywordIx = sql.indexOf(BY_STR, postOrderKeywordIx + 1);
		if (possibleByKeywordIx != -1)
			if (sql.substring(postOrderKeywordIx + 1, possibleByKeywordIx + BY_STR.length() + 1).trim().equals(BY_STR))
				break;
		}
	}
	if (orderByKeywordIx == 0 || orderByKeywordIx == 1)
		orderByKeywordIx = -1;

	int[] keywordIxs = new int[] { whereKeywordIx, orderByKeywordIx };

	// cache parsing for this SQL string
	if (sqlParsingCache == null)
		sqlParsingCache = new HashMap();
	sqlParsingCache.put(cacheKey, keywordIxs);

	return keywordIxs;
	}

	/** Load a class by name; unless <code>keepArrayClass</code> is set, the component type of the named array class is returned */
	static Class loadClass (String partialClassName, boolean keepArrayClass)
	{
	try { 
		Class c = Class.forName(partialClassName); 
		if (!keepArrayClass)
			return c.getComponentType();
		else return c;
		
	} catch (ClassNotFoundException e) {
		String m = e.getMessage(); throw new NoClassDefFoundError(m); }

}
}
