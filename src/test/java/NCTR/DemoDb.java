package NCTR;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import NCTR.util.ProcessSqlUpdateFile;

/** A fresh copy of the demo database, built by the project's own ProcessSqlUpdateFile. */
public class DemoDb {

  static int count;

  public static String create() throws Exception {
    // The counter gives each call its own in-memory database name, so every caller starts from
    // freshly loaded demo data.
    String url = "jdbc:oraclestandin:mem:demo" + (++count) + ";DB_CLOSE_DELAY=-1";
    ProcessSqlUpdateFile.main(new String[] {"src/main/resources/demo/demo.sql", "oraclestandin.Driver", url, "sa", "sa"});
    return url;
  }

  public static Connection connect(String url) throws Exception {
    return DriverManager.getConnection(url, "sa", "sa");
  }

  /** The connection, adding what each call returns (its statements among them) to made. */
  public static Connection tracking(Connection con, List made) {
    return (Connection) Proxy.newProxyInstance(DemoDb.class.getClassLoader(), new Class[] {Connection.class},
        (proxy, m, args) -> {
          // Every method's result is recorded in call order, null included, so made.get(0) is
          // whatever the first call returned.
          Object r = m.invoke(con, args);
          made.add(r);
          return r;
        });
  }

  /** The first column of the query's first row, or null when there is none. */
  public static Object first(String url, String sql) throws Exception {
    Connection c = connect(url);
    try {
      Statement st = c.createStatement();
      ResultSet rs = st.executeQuery(sql);
      // Only the first row is read; any further rows are ignored.
      return rs.next() ? rs.getObject(1) : null;
    } finally {
      c.close();
    }
  }
}
