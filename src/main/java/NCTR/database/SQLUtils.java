/*
 * Gathers static SQL helpers. Two exporters run a query and write its rows either as delimited
 * text or, through a class loaded by reflection, as an Excel workbook. A set of string scanners
 * picks apart a SELECT statement. The scanners rest on indexOfNextTopLevelAppearanceOf, which
 * skips text inside parentheses and quotes; removeComments, the keyword finders,
 * parseSelectFieldsFromSQL and countStarQueryFrom all build on it. Neither exporter closes the
 * stream it is given.
 */
package NCTR.database;

import NCTR.util.ProgressUpdater;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class just gathers together some SQL utility/helper methods.
 */
public class SQLUtils {
    private static final boolean DEBUG = false;

    // interface for output value handling...
    public interface ValueProcessor {
        /**
         * Lets a caller rewrite each value before it is written. Row is the 1-based record number
         * and column the 0-based position within colNums.
         */
        public Object processValue(Object value, int inRow, int column);
    }

    /**
     * Exports the results of the query to a plain-text file (comma-separated, tab-separated, etc.).
     */
    public static void exportSQLResultsPlainText(String sqlQuery,
                                                 Connection con,
                                                 String[] colNames,
                                                 int[] colNums,
                                                 BufferedWriter fos,
                                                 String separator,
                                                 DateFormat dateFormat,
                                                 ValueProcessor valueProcessor,
                                                 final ProgressUpdater progressUpdater)
            throws SQLException, IOException {
        Statement stmt = null;

        try {
            stmt = con.createStatement();

            ResultSet rs = stmt.executeQuery(sqlQuery);

            // Get the column numbers and names
            //
            ResultSetMetaData rsmd = null;

            // With no column numbers, every result column is exported in order; for example, a
            // three-column result gives {1, 2, 3}.
            if (colNums == null) {
                rsmd = rs.getMetaData();

                colNums = new int[rsmd.getColumnCount()];

                for (int i = 0; i < colNums.length; i++)
                    colNums[i] = i + 1;
            }

            // Returning here still runs the finally block, so the statement is closed and the
            // writer flushed.
            if (progressUpdater != null && progressUpdater.isCanceled()) return;

            // With null column names no header line is written.
            if (colNames != null) {
                boolean firstPass = true;

                for (int col = 0; col < colNames.length; col++) {
                    if (firstPass) {
                        firstPass = false;
                    } else {
                        fos.write(separator);
                    }

                    fos.write(colNames[col]);
                }

                fos.write('\n');
            }

            int row = 1;

            while (rs.next()) {
                // Post progress only every 10th row.
                if ((row % 10) == 0) {
                    if (progressUpdater != null) {
                        if (progressUpdater.isCanceled()) return;

                        progressUpdater.post("Exported: " + row + " rows");
                    }
                }

                boolean firstPass = true;

                for (int col = 0; col < colNums.length; col++) {
                    Object obj = rs.getObject(colNums[col]);

                    if (firstPass) {
                        firstPass = false;
                    } else {
                        fos.write(separator);
                    }

                    if (valueProcessor != null)
                        obj = valueProcessor.processValue(obj, row, col);

                    if (obj != null) {
                        String str;

                        if (obj instanceof java.util.Date) {

                            str = dateFormat.format((java.util.Date) obj);
                        } else {
                            str = obj.toString();
                        }

                        // Empty strings write nothing. For other text only the first character of
                        // the separator is replaced; with "," the value "x,y\nz" becomes "x y z".
                        if (str.length() > 0) {
                            // Replace line breaks and the separator character with spaces
                            // so that each record stays on one line.
                            fos.write(str.replace('\r', ' ')
                                    .replace('\n', ' ')
                                    .replace(separator.charAt(0), ' '));
                        }
                    }
                }

                fos.write('\n');
                row++;
            }
        } finally {
            // Closing the statement also closes its ResultSet under JDBC. A failure here is only
            // logged, so it cannot replace an exception already in flight.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    System.err.println("Closing statement: " + e);
                }
            }

            try {
                // The writer is flushed but not closed; the caller owns it.
                fos.flush();
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }

    /**
     * Exports the results of the query to an Excel spreadsheet.
     */
    public static void exportSQLResultsToExcel(String sqlQuery,
                                               Connection con,
                                               String[] colNames,
                                               int[] colNums,
                                               OutputStream oos,
                                               String separator,
                                               DateFormat dateFormat,
                                               final ProgressUpdater progressUpdater)
            throws SQLException, IOException,
            ClassNotFoundException, InstantiationException, IllegalAccessException,
            SecurityException, NoSuchMethodException,
            InvocationTargetException {
        Statement stmt = null;

        stmt = con.createStatement();

        java.sql.ResultSet rs = stmt.executeQuery(sqlQuery);

        if (progressUpdater != null && progressUpdater.isCanceled()) return;

        // The Excel writer is loaded by name through reflection, so this
        // class has no compile-time dependency on it.

        if (progressUpdater != null)
            progressUpdater.post("Loading Excel-writing package...", 0);

        // The delegate is loaded by name and created through its no-argument constructor, so a
        // missing class surfaces here as ClassNotFoundException.
        Class c = Class.forName("NCTR.database.ExcelWriterDelegate"); // fully qualified
        Object excelWriter = c.newInstance();

        // The lookup needs the exact parameter types ResultSet, String[], int[], OutputStream and
        // ProgressUpdater, in that order. The args array below must match them one for one.
        Method m = c.getMethod("writeExcelOutput",
                new Class[]{
                        resultSetClass == null ? resultSetClass = classForName("java.sql.ResultSet") : resultSetClass,
                        stringArrayClass == null ? stringArrayClass = classForName("[Ljava.lang.String;") : stringArrayClass,
                        intArrayClass == null ? intArrayClass = classForName("[I") : intArrayClass,
                        outputStreamClass == null ? outputStreamClass = classForName("java.io.OutputStream") : outputStreamClass,
                        progressUpdaterClass == null ? progressUpdaterClass = classForName("NCTR.util.ProgressUpdater") : progressUpdaterClass
                }
        );

        Object[] args = new Object[]{
                rs, colNames, colNums, oos, progressUpdater
        };

        if (progressUpdater != null)
            progressUpdater.post("Exporting data");

        // Any exception thrown inside the delegate reaches the caller wrapped in
        // InvocationTargetException.
        m.invoke(excelWriter, args); // ...Finally, call the method
    }

    /**
     * Lazily cached Class objects, so later exports skip the by-name loads.
     */
    private static Class resultSetClass;
    private static Class stringArrayClass;
    private static Class intArrayClass;
    private static Class outputStreamClass;
    private static Class progressUpdaterClass;

    /**
     * Returns the field expressions of the top-level SELECT list, each cut at its first top-level
     * space. Example: "SELECT DISTINCT a, f(b, c) AS x, 'p,q' FROM t" yields [a, f(b, c), 'p,q'].
     * After comments are removed the text must begin with SELECT, since its first six characters
     * are dropped unchecked.
     */
    public static ArrayList parseSelectFieldsFromSQL(String sql)
            throws ParseException {
        String select = null;

        try {
            ArrayList v = new ArrayList(20);
            sql = removeComments(sql).trim();

            // Without a top-level FROM the index is -1 and substring throws. The catch below turns
            // that, like any failure, into a ParseException.
            int fromIndex = findMainFromKeywordIn(sql);
            select = sql.substring("SELECT".length(), fromIndex).trim();
            String test = select.toUpperCase();

            if (test.matches("(?s)^ALL\\s.*"))
                select = select.substring("ALL ".length()).trim();
            else if (test.matches("(?s)^DISTINCT\\s.*"))
                select = select.substring("DISTINCT ".length()).trim();

            int start = -1, next = -1;

            // Each top-level comma ends a field; commas inside function calls or quoted strings
            // stay within their field.
            while ((next = indexOfNextTopLevelAppearanceOf(",", select, start + 1)) != -1) {
                v.add(fieldNameFromFieldSpec(select.substring(start + 1, next).trim()));
                start = next;
            }

            v.add(fieldNameFromFieldSpec(select.substring(start + 1).trim()));

            return v;
        } catch (Throwable t) {
            throw new ParseException("Couldn't parse select fields: \"" + select + "\"", 0);
        }
    }

    /**
     * Newline and then tab are tried only when no top-level space exists, and text with none of
     * them comes back whole. For example, "t.col alias" gives "t.col".
     */
    public static String fieldNameFromFieldSpec(String field) {
        int i = indexOfNextTopLevelAppearanceOf(" ", field, 0);
        if (i == -1) i = indexOfNextTopLevelAppearanceOf("\n", field, 0);
        if (i == -1) i = indexOfNextTopLevelAppearanceOf("\t", field, 0);
        return (i != -1) ? field.substring(0, i).trim() : field;
    }

    /**
     * Finds pattern at or after start outside any parentheses or quotes, or returns -1. It scans
     * from start, counting parenthesis depth and toggling single- and double-quote state, up to
     * the raw match. If all three are zero there, that match is returned; otherwise scanning
     * continues until they are, and the search restarts from that point. Example: "," in
     * "f(a,b),c" from 0: the raw match at 3 lies at depth 1, depth returns to zero at 6, and the
     * retry returns 6.
     */
    public static int indexOfNextTopLevelAppearanceOf(String pattern, String string, int start) {
        if (start < string.length()) {
            int index, pos;

            if ((index = string.indexOf(pattern, start)) != -1) {
                int[] nesting = new int[]{0, 0, 0};

                for (pos = start; pos < string.length(); pos++) {
                    if (nesting[0] > 0 || nesting[1] > 0 || nesting[2] > 0 || pos < index) {
                        char ch = string.charAt(pos);

                        // Track parenthesis depth and whether we are inside
                        // a single- or double-quoted string.
                        switch (ch) {
                            // Parentheses inside quotes leave the depth unchanged, and each quote
                            // kind is ignored inside the other.
                            case '(':
                                if (nesting[1] == 0 && nesting[2] == 0) nesting[0]++;
                                break;
                            case ')':
                                if (nesting[1] == 0 && nesting[2] == 0) nesting[0]--;
                                break;
                            case '\'':
                                if (nesting[2] == 0) nesting[1] = (nesting[1] == 0 ? 1 : 0);
                                break;
                            case '\"':
                                if (nesting[1] == 0) nesting[2] = (nesting[2] == 0 ? 1 : 0);
                                break;
                        }
                    } else break;
                }

                return (pos == string.length()) ? -1 : ((pos == index) ? index : indexOfNextTopLevelAppearanceOf(pattern, string, pos));
            } else return -1;
        } else return -1;
    }

    public static String removeComments(String s) {
        int start = indexOfNextTopLevelAppearanceOf("/*", s, 0);

        if (start == -1) return s;

        // Comment markers inside quotes are ignored; inside the comment quotes mean nothing. An
        // unterminated comment leaves the text unchanged.
        int end = ((start + 2) < s.length()) ? s.indexOf("*/", start + 2) : -1;

        if (end == -1) return s;

        return removeComments(s.substring(0, start) + " " + s.substring(end + 2));
    }

    /**
     * Case-insensitive search for keyword as a whole word at top level: a match needs whitespace
     * directly before and after, so "FROMX" or a FROM at the very end is skipped. Returns the
     * index found in the uppercased text, or -1. Example: "select x from t" gives 9.
     */
    public static int findKeywordAtTopLevelIn(String keyword, String s) {
        final String word = keyword.toUpperCase();
        final String q = s.toUpperCase();
        int index = -1;
        final int wordEnd = word.length();

        while ((index = indexOfNextTopLevelAppearanceOf(word, q, index + 1)) != -1) {
            int beginIndex = index;
            int endIndex = index + wordEnd;

            // Must be preceded by whitespace to be a keyword
            if (Character.isWhitespace(q.charAt(beginIndex - 1)))
                // ...and followed by whitespace
                if (endIndex < q.length() &&
                        Character.isWhitespace(q.charAt(endIndex)))
                    break;
        }

        return index;
    }

    public static int findMainFromKeywordIn(String sql) {
        return findKeywordAtTopLevelIn("FROM", sql);
    }

    public static int findMainWhereKeywordIn(String sql) {
        return findKeywordAtTopLevelIn("WHERE", sql);
    }

    public static int findMainOrderByKeywordIn(String sql) {
        return findKeywordAtTopLevelIn("ORDER", sql);
    }

    /**
     * Builds a record-count query from the main FROM up to the top-level ORDER. Example: "SELECT a
     * FROM t WHERE b = 1 ORDER BY a" gives "SELECT count(*) FROM t WHERE b = 1 ". It returns null
     * without a top-level FROM.
     */
    public static String countStarQueryFrom(String sql) {
        int fromIndex = findMainFromKeywordIn(sql);
        int orderIndex = findMainOrderByKeywordIn(sql);

        if (fromIndex == -1) {
            return null;
        }

        final String starQuery = sql.substring(fromIndex,
                (orderIndex != -1) ? orderIndex : sql.length());

        return "SELECT count(*) " + starQuery;
    }


    /**
     * True when any field, such as "*" or "t.*", ends in a star; null entries are skipped.
     */
    public static boolean selectFieldsContainStarPattern(List v) {
        for (int i = v.size() - 1; i >= 0; i--) {
            String item = (String) v.get(i);

            if (item != null && item.endsWith("*")) return true;
        }

        return false;
    }

    /**
     * Strips everything up to and including the first ".".
     */
    public static String chopSchemaFromFront(String tableName) {
        // Examples: "s.t" gives "t" and "a.b.c" gives "b.c". "t.", a name without a dot, and null
        // come back unchanged.
        int index = tableName != null ? tableName.indexOf('.') : -1;
        if (index != -1 && index != tableName.length() - 1) {
            tableName = tableName.substring(index + 1);
        }
        return tableName;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy cache fields
     * above can call this inline.
     */
    static private Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
