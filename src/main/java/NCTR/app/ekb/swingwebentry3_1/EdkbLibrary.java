package NCTR.app.ekb.swingwebentry3_1;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The EDKB client's database session: one auto-commit connection shared by its panels, opened on
 * first use from the system properties "edkb.jdbc.driver" (the JDBC driver class, optional),
 * "edkb.jdbc.url", and optionally "edkb.jdbc.user" and "edkb.jdbc.password".
 */
public class EdkbLibrary {

    private static Connection connection;

    public static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            try {
                if (System.getProperty("edkb.jdbc.driver") != null) {
                    Class.forName(System.getProperty("edkb.jdbc.driver"));
                }
            } catch (ClassNotFoundException e) {
                throw new SQLException("JDBC driver not found: " + e.getMessage());
            }
            connection = DriverManager.getConnection(System.getProperty("edkb.jdbc.url"),
                System.getProperty("edkb.jdbc.user"), System.getProperty("edkb.jdbc.password"));
            connection.setAutoCommit(true);
        }
        return connection;
    }
}
