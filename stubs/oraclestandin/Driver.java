/*
 * STAND-IN for an Oracle database server, which cannot run here. Not Oracle's code.
 *
 * A JDBC driver for URLs "jdbc:oraclestandin:<h2 url rest>" (for instance
 * "jdbc:oraclestandin:./demo/demo" or "jdbc:oraclestandin:mem:demo;DB_CLOSE_DELAY=-1"), registered
 * when this class loads (DriverManager loads it through META-INF/services). It hands every call on to H2 in Oracle mode and makes four things work as
 * Oracle does, which H2 alone refuses:
 *  1. outer joins written "a.x = alias.y(+)" in a comma-separated FROM list: answered as LEFT JOINs;
 *  2. TRUNC(date, 'DD' | 'HH24' | 'MI');
 *  3. EMPTY_BLOB(), then "SELECT col ... FOR UPDATE" whose getBlob returns an oracle.sql.BLOB
 *     locator: what is written through it ends up in that row's column (see LocatorBlob);
 *  4. a delete refused because child rows exist fails with "ORA-02292 ... child record found".
 */
package oraclestandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

  public static final String URL_PREFIX = "jdbc:oraclestandin:";

  static {
    try {
      DriverManager.registerDriver(new Driver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    String h2Url = "jdbc:h2:" + url.substring(URL_PREFIX.length()) + ";MODE=Oracle;NON_KEYWORDS=VALUE,YEAR";
    Connection h2 = new org.h2.Driver().connect(h2Url, info);
    return (Connection) wrap(h2, Connection.class, h2, null);
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL_PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 1; }

  public int getMinorVersion() { return 0; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  static Object wrap(Object target, Class type, Connection h2, String sql) {
    return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[] {type},
                                  new Handler(target, h2, sql));
  }

  /** Translates the SQL handed to connections and statements, and wraps what they return. */
  static class Handler implements InvocationHandler {
    final Object target;
    final Connection h2;
    String sql; // a statement's (translated) SQL; for a result set, the table selected for update

    Handler(Object target, Connection h2, String sql) {
      this.target = target;
      this.h2 = h2;
      this.sql = sql;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      if (args != null && args.length > 0 && args[0] instanceof String
          && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")
              || name.equals("nativeSQL"))) {
        args[0] = translate((String) args[0]);
        if (!(target instanceof ResultSet))
          sql = (String) args[0];
      }
      // Only a single-table SELECT with WHERE and FOR UPDATE yields an oracle.sql.BLOB here; other
      // queries return H2's own Blob, while Oracle's driver returns its BLOB type for any query.
      if (target instanceof ResultSet && name.equals("getBlob") && sql != null) {
        String col = args[0] instanceof String ? (String) args[0]
            : ((ResultSet) target).getMetaData().getColumnName(((Integer) args[0]).intValue());
        Blob b = ((ResultSet) target).getBlob(col);
        return b == null ? null : new LocatorBlob(h2, sql, col, ((ResultSet) target).getObject("_ROWID_"), b);
      }
      Object result;
      try {
        result = m.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw oracleError(e.getCause());
      }
      Class rt = m.getReturnType();
      if (result != null && rt.isInterface() && (Statement.class.isAssignableFrom(rt)))
        return wrap(result, rt, h2, args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null);
      if (result instanceof ResultSet && rt == ResultSet.class)
        return wrap(result, ResultSet.class, h2, forUpdateTable(sql));
      return result;
    }
  }

  static Throwable oracleError(Throwable t) {
    if (t instanceof SQLException && ((SQLException) t).getErrorCode() == 23503) {
      Matcher m = Pattern.compile("\"([^\":]+):").matcher(t.getMessage());
      String constraint = m.find() ? m.group(1) : "";
      // Oracle names the constraint as OWNER.NAME; here it is only the name taken from H2's
      // message, or empty when none is found.
      SQLException ora = new SQLException("ORA-02292: integrity constraint (" + constraint
                                          + ") violated - child record found", "23000", 2292);
      ora.initCause(t);
      return ora;
    }
    return t;
  }

  private static final Pattern EMPTY_BLOB = Pattern.compile("(?i)\\bEMPTY_BLOB\\s*\\(\\s*\\)");
  private static final Pattern TRUNC = Pattern.compile("(?i)\\bTRUNC\\s*\\(");
  private static final Pattern OUTER = Pattern.compile("(\\w+)\\.\\w+\\s*\\(\\+\\)");

  private static final Pattern FOR_UPDATE = Pattern.compile(
      "(?is)\\s*SELECT\\s.*?\\sFROM\\s+([\\w.$#]+)(\\s+\\w+)?\\s+WHERE\\s.*\\sFOR\\s+UPDATE\\s*");

  /** The table of a single-table "SELECT ... FOR UPDATE" (whose locators can be written), else null. */
  static String forUpdateTable(String sql) {
    if (sql == null)
      return null;
    Matcher m = FOR_UPDATE.matcher(sql);
    return m.matches() ? m.group(1) : null;
  }

  /** Rewrites the Oracle forms that H2 refuses into ones it runs with the same meaning. */
  public static String translate(String sql) {
    if (sql.indexOf("(+)") >= 0)
      sql = outerJoins(sql);
    sql = truncs(sql);
    sql = EMPTY_BLOB.matcher(sql).replaceAll("X''");
    if (forUpdateTable(sql) != null) {
      // the row id lets a written locator find its row
      int from = findTop(sql, "FROM", 0);
      // Unlike Oracle, the result set then has one more column, _ROWID_, after the selected ones.
      sql = sql.substring(0, from) + ", _ROWID_ " + sql.substring(from);
    }
    return sql;
  }

  private static final String[] CLAUSE_ENDS = {"ORDER BY", "GROUP BY", "HAVING", "FOR UPDATE", "UNION"};

  /** FROM T main ,FT a WHERE main.x = a.y(+) AND f  becomes  FROM T main LEFT JOIN FT a ON main.x = a.y WHERE f */
  static String outerJoins(String sql) {
    int from = findTop(sql, "FROM", 0);
    int where = findTop(sql, "WHERE", from);
    if (from < 0 || where < 0)
      return sql;
    int end = sql.length();
    for (int i = 0; i < CLAUSE_ENDS.length; i++) {
      int e = findTop(sql, CLAUSE_ENDS[i], where);
      if (e >= 0 && e < end)
        end = e;
    }
    List items = splitTop(sql.substring(from + 4, where), ",");
    List conds = splitTop(sql.substring(where + 5, end), "AND");
    List kept = new ArrayList();
    List joins = new ArrayList(); // {alias, item, conditions}
    for (int i = 0; i < conds.size(); i++) {
      String c = ((String) conds.get(i)).trim();
      Matcher m = OUTER.matcher(c);
      if (!m.find()) {
        kept.add(c);
        continue;
      }
      String alias = m.group(1);
      c = c.replace("(+)", "");
      String[] join = null;
      for (int j = 0; j < joins.size(); j++)
        if (((String[]) joins.get(j))[0].equalsIgnoreCase(alias))
          join = (String[]) joins.get(j);
      if (join == null) {
        for (int j = 0; j < items.size() && join == null; j++) {
          String item = ((String) items.get(j)).trim();
          String[] words = item.split("\\s+");
          if (words[words.length - 1].equalsIgnoreCase(alias)) {
            join = new String[] {alias, item, c};
            items.remove(j);
          }
        }
        if (join == null)
          return sql; // not a form this stand-in knows
        joins.add(join);
      } else
        join[2] += " AND " + c;
    }
    StringBuffer buf = new StringBuffer(sql.substring(0, from + 4)).append(' ');
    for (int i = 0; i < items.size(); i++)
      buf.append(i > 0 ? ", " : "").append(((String) items.get(i)).trim());
    for (int i = 0; i < joins.size(); i++) {
      String[] join = (String[]) joins.get(i);
      buf.append("\nLEFT JOIN ").append(join[1]).append(" ON ").append(join[2]);
    }
    for (int i = 0; i < kept.size(); i++)
      buf.append(i > 0 ? "\nAND " : "\nWHERE ").append(kept.get(i));
    return buf.append(' ').append(sql.substring(end)).toString();
  }

  /** TRUNC(d, 'DD' | 'HH24' | 'MI') becomes DATE_TRUNC('DAY' | 'HOUR' | 'MINUTE', d) */
  static String truncs(String sql) {
    Matcher m = TRUNC.matcher(sql);
    int start = 0;
    while (m.find(start)) {
      int close = closingParen(sql, m.end());
      List args = splitTop(sql.substring(m.end(), close), ",");
      start = m.end();
      if (args.size() != 2)
        continue;
      String fmt = ((String) args.get(1)).trim().toUpperCase();
      // Oracle also accepts other formats, such as 'MM' and 'YYYY', and a one-argument TRUNC; this
      // stub rewrites none of those.
      String unit = fmt.equals("'DD'") ? "DAY" : fmt.equals("'HH24'") ? "HOUR" : fmt.equals("'MI'") ? "MINUTE" : null;
      if (unit == null)
        continue;
      String repl = "DATE_TRUNC('" + unit + "', " + ((String) args.get(0)).trim() + ")";
      sql = sql.substring(0, m.start()) + repl + sql.substring(close + 1);
      start = m.start() + repl.length();
      m = TRUNC.matcher(sql);
    }
    return sql;
  }

  /** Index of the ')' closing the '(' just before open, outside quotes. */
  static int closingParen(String s, int open) {
    int depth = 1;
    boolean quoted = false;
    for (int i = open; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'')
        quoted = !quoted;
      else if (!quoted && c == '(')
        depth++;
      else if (!quoted && c == ')' && --depth == 0)
        return i;
    }
    return s.length();
  }

  /** Index of the keyword (words apart by any white space) outside quotes and parentheses, or -1. */
  static int findTop(String s, String keyword, int from) {
    boolean word = Character.isLetter(keyword.charAt(0));
    Pattern kw = Pattern.compile(word ? "(?i)" + keyword.replace(" ", "\\s+") + "\\b" : Pattern.quote(keyword));
    int depth = 0;
    boolean quoted = false;
    for (int i = Math.max(from, 0); i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'')
        quoted = !quoted;
      else if (!quoted && c == '(')
        depth++;
      else if (!quoted && c == ')')
        depth--;
      else if (!quoted && depth == 0
               && (!word || i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '_')
               && kw.matcher(s).region(i, s.length()).lookingAt())
        return i;
    }
    return -1;
  }

  /** Splits at the separator (a word or a character) where it stands outside quotes and parentheses. */
  static List splitTop(String s, String sep) {
    List parts = new ArrayList();
    int last = 0;
    for (int i = findTop(s, sep, 0); i >= 0; i = findTop(s, sep, last)) {
      parts.add(s.substring(last, i));
      last = i + sep.length();
    }
    parts.add(s.substring(last));
    return parts;
  }
}
