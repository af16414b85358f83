package NCTR.app.ekb.swingwebentry3_1;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The EDKB client's database session: one auto-commit connection shared by its panels, opened on
 * first use from the system property "edkb.jdbc.url", and optionally "edkb.jdbc.user" and
 * "edkb.jdbc.password".
 */
public class EdkbLibrary {

    private static Connection connection;

    /**
     * Synchronized so that threads calling at the same time still open only one connection; every
     * later call returns that same object.
     */
    public static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("edkb.jdbc.url"),
                System.getProperty("edkb.jdbc.user"), System.getProperty("edkb.jdbc.password"));
            connection.setAutoCommit(true);
        }
        return connection;
    }
}
