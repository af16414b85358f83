/*
 * Runs an SQL update file through ProcessSqlUpdateFile against a new H2 database, then runs a
 * query file through ProcessSqlQueryFile against that same database and checks what it prints. The
 * update file's second INSERT spans two lines, so the test only passes if statements are read up
 * to their semicolon.
 */
package NCTR.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class ProcessSqlFilesTest {

  @Test
  public void updateFileBuildsWhatQueryFilePrints() throws Exception {
    // The nanoTime suffix gives each run its own database directory, so CREATE TABLE T never meets
    // a table left by an earlier run.
    File dir = new File(System.getProperty("java.io.tmpdir"), "psf" + System.nanoTime());
    dir.mkdirs();
    String url = "jdbc:h2:" + new File(dir, "db").getAbsolutePath();
    File upd = write(new File(dir, "upd.sql"),
        "CREATE TABLE T (ID INT, NAME VARCHAR(20));\nINSERT INTO T VALUES (1, 'one');\n"
        + "INSERT INTO T VALUES (2,\n'two');\n");
    ProcessSqlUpdateFile.main(new String[] {upd.getPath(), "org.h2.Driver", url, "sa", ""});
    File qry = write(new File(dir, "qry.sql"),
        "# config\norg.h2.Driver\n" + url + ";USER=sa\nSELECT ID, NAME FROM T ORDER BY ID;\n");
    String out = captured(qry);
    assertTrue(out, out.contains("1 one \n2 two \n--- 2 rcds returned ---"));
  }

  static File write(File f, String text) throws Exception {
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  static String captured(File qry) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      ProcessSqlQueryFile.main(new String[] {qry.getPath()});
    } finally {
      System.setOut(old);
    }
    // System.out is restored in finally even if main throws. Carriage returns are stripped so the
    // expected "\n" text also matches where println writes "\r\n".
    return buf.toString().replace("\r", "");
  }
}
