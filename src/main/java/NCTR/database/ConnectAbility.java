package NCTR.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Used to establish a connection to some database, so that the
 * database display classes can establish a connection.
 */
public class ConnectAbility {

    /**
     * Persistent connection to some database. If this is supplied, then it
     * is returned when any client asks for a connection. If this is null
     * then this data object does its own connecting.
     */
    Connection permanentConnection;

    /**
     * The connect string used for connecting to a database.
     */
    String connectString;

    /**
     * Name for login (if needed) to database.
     */
    String loginUser;
    
    /**
     * Password for login if needed.
     */
    String loginPassword;

    /*=========================================================
    / ConnectAbility() Constructor      Two args.
    /========================================================*/
    /**
     * Constructor. At least need the connection string, but better
     * to also provide permanent connection if we have one.
     */
    public ConnectAbility(Connection permanentConnection, String connectString) {
        this(permanentConnection, connectString, null, null);
    }

    /*=========================================================
    / ConnectAbility() Constructor      Four args.
    /========================================================*/
    /**
     * Constructor. At least need the connection string, but better
     * to also provide permanent connection if we have one or at least
     * login info if connect string requires it.
     */
    public ConnectAbility(Connection permanentConnection, String connectString,
                          String loginUser, String loginPassword) {
        // Only the connect string is required. A permanent connection or login details are
        // optional.
        if (connectString == null) {
            throw new IllegalArgumentException(
                    "Must pass connect string to ConnectAbility");
        }
        this.permanentConnection = permanentConnection;
        this.connectString = connectString;
        this.loginUser = loginUser;
        this.loginPassword = loginPassword;
    }

    /*=========================================================
    / getConnection()
    /========================================================*/
    /**
     * Get a connection to the database. If this instance has a persistent
     * connection set then return that. Otherwise ask for a new connection.
     */
    public Connection getConnection() throws SQLException {
        if (permanentConnection != null) {
            // The same shared connection is returned to every caller, so callers must not close
            // it.
            return permanentConnection;
        } else {
            return getNewConnection();
        }
    }

    /*=========================================================
    / setPermanentConnection()
    /========================================================*/
    /**
     * Set a connection to be returned when clients ask for one.
     */
    public void setPermanentConnection(Connection permConn) {
        permanentConnection = permConn;
    }
    
    /*=========================================================
    / getPermanentConnection()
    /========================================================*/
    /**
     * Get the connection, which will only be non-null if this object
     * is using a permanent connection.
     */
    public Connection getPermanentConnection() {
        return permanentConnection;
    }

    /*=========================================================
    / getNewConnection()
    /========================================================*/
    /**
     * Always get a new connection to the database, even if we have a
     * persistent connection.
     */
    public Connection getNewConnection() throws SQLException {
        // Login details are sent only if at least one of them is set; a user with a null password
        // is still passed through.
        if (loginUser == null && loginPassword == null) {
            return DriverManager.getConnection(this.connectString);
        } else {
            return DriverManager.getConnection(this.connectString, this.loginUser, this.loginPassword);
        }
    }
}
