package NCTR.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class that reads a file containing statements in SQL SELECT query language
 * and executes them against a JDBC database connection.
 *
 */
public class ProcessSqlQueryFile {

  public static void main(String[] args) throws Exception {

    // Takes one argument (the SQL file also holds the config) or two (the SQL file, then a
    // separate config file).
    if (args.length < 1 || args.length > 2) {
      System.err.println("Usage: java [-cp etc] ProcessSqlFile filename [jdbc_connnect_config_path]");
      System.exit(1);}

    String config_path;
    boolean no_config;
    BufferedReader in  = null;
    Statement stmt = null;

    if (args.length == 2) {
      config_path = args[1];  // arglist should be [filename jdbc_connect_config_path]
      no_config = false;
    } else {
      config_path = args[0];  // the sql file also holds the connect config
      no_config = true;}

    in  = new BufferedReader(new FileReader(config_path));

    String drivername = null;
    String connect_string = null;

    // read the driver name and the connect string, each from the next line
    // that is neither empty nor a "#" comment
    while ( (drivername = in.readLine().trim()).startsWith("#") || drivername.length() == 0) {}
    while ( (connect_string = in.readLine().trim()).startsWith("#") || connect_string.length() == 0) {}

    // Loads the JDBC driver class named in the config so that DriverManager can find it.
    Class.forName(drivername);
    Connection dbconn = DriverManager.getConnection(connect_string);
    stmt = dbconn.createStatement();

    // with a separate config file the statements come from the first argument;
    // otherwise keep reading the same file after the config lines
    if (!no_config){
      in.close();
      in  = new BufferedReader(new FileReader(args[0]));}

    // hold in temp buffer until psql stmt terminates in ";" token
    StringBuffer stmts = new StringBuffer();

    String line;

    while ((line = in.readLine()) != null) {

      // trim leading & trailing whitespace from input line
      line = line.trim();
      // Lines accumulate, joined by newlines, until one ends with ";". That means a semicolon must
      // end a line to close a statement.
      stmts.append(line).append('\n');

      if (line.endsWith(";")) {
        // Removes the trailing ";\n". For example, "SELECT 1;\n" becomes "SELECT 1".
        stmts.setLength( stmts.length() - 2 );  // get rid of ";\n";
        System.out.println("Processing: " + '"' + stmts.toString() + '"');

        try {
          ResultSet rslt = stmt.executeQuery(stmts.toString());

          ResultSetMetaData rsmd = rslt.getMetaData();
          int  field_cnt = rsmd.getColumnCount();

          int rcd_cnt = 0;
          while (rslt.next()) {
            rcd_cnt++;

            for (int i = 1; i <= field_cnt; i++) {
              String field_val = (rslt.getString(i));
              System.out.print(field_val); System.out.print(" ");}

            System.out.println();}
          System.out.println("--- " + rcd_cnt + " rcds returned ---");}

        catch (SQLException e) {
          // A failed query is reported and skipped, and processing continues with the next
          // statement.
          System.out.println("Error: " + e.getMessage());}

        System.out.println("\n\n");
        // Text after the last ";" is never executed. The connection is not closed explicitly.
        stmts.setLength(0);}}
    in.close();}}
