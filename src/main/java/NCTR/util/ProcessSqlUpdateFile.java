package NCTR.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class that reads a file containing statements in SQL UPDATE/DELETE/CREATE/DROP/etc,
 * data manipulation and language (DDL, DML) statements and executes them against a 
 * JDBC database connection.
 *
 */
public class ProcessSqlUpdateFile {

  public static void main(String[] args) throws Exception {

    // Expects 5 arguments, or 6 when "-rollback_on_error" comes first. The "filename" in the usage
    // text is not a separate argument.
    if (args.length < 5 || args.length > 6) {
      System.err.println("Usage: java [-cp etc] ProcessSqlUpdateFile [-rollback_on_error filename] " +
          "sql_file jdbc_driver jdbc_connect_str jdbc_user jdbc_password");
      System.exit(1);}

    int i = 0;
    boolean rollback_on_err = false;
    
    if (args[i].equals("-rollback_on_error")) {
      rollback_on_err = true; i++;}
    
    String sql_filename   = args[i++];  // arglist should be sql_file jdbc_driver jdbc_connect_str jdbc_user jdbc_password
    String drivername     = args[i++];  
    String connect_string = args[i++]; 
    String user           = args[i++]; 
    String passwd         = args[i++]; 

    Class.forName(drivername);
    Connection dbconn = DriverManager.getConnection(connect_string, user, passwd);

    // With autocommit off, every statement is part of one transaction, so a single rollback can
    // undo all of them.
    if (rollback_on_err) dbconn.setAutoCommit(false);

    Statement stmt = dbconn.createStatement();

    BufferedReader in  = new BufferedReader(new FileReader(sql_filename));

    // hold in temp buffer until psql stmt terminates in ";" token
    StringBuffer stmts = new StringBuffer();

    String line;

    while ((line = in.readLine()) != null) {

      // trim leading & trailing whitespace from input line
      line = line.trim();
      stmts.append(line).append('\n');

      if (line.endsWith(";")) {
        // Removes the trailing ";\n" before execution, for example "DROP TABLE t;\n" becomes "DROP
        // TABLE t".
        stmts.setLength( stmts.length() - 2 );  // get rid of ";\n";
        String sql_stmt = stmts.toString().trim();
        System.out.println("Processing: " + '"' + sql_stmt + '"');

        try {
          int updt_cnt = stmt.executeUpdate(stmts.toString().trim()); 
          System.out.println("Success: " + updt_cnt + " rows effected.");
        } catch (SQLException e) {
          // Without the flag, each statement autocommits and errors are only reported, so earlier
          // changes remain.
          if (! rollback_on_err) {
            System.out.println("Error: " + e.getMessage());
          } else {
            System.out.println("Error: " + e.getMessage());
            System.out.print("Rolling back all changes...");
            dbconn.rollback();
            System.out.println("done");
            // Exits with status 1 straight after the rollback, so the final commit is never
            // reached.
            System.exit(1);}}

        System.out.println("\n\n");
        stmts.setLength(0);}}

    // all statements succeeded, so keep the changes of the transaction
    if (rollback_on_err) dbconn.commit();}}
