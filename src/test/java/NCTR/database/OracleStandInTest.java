package NCTR.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import NCTR.DemoDb;

/** The four Oracle forms the stand-in answers, each through the project's own model code. */
public class OracleStandInTest {

  static String url;
  static ConnectAbility ca;

  @BeforeClass
  public static void buildDemo() throws Exception {
    url = DemoDb.create();
    ca = new ConnectAbility(DemoDb.connect(url), url, "sa", "sa");
  }

  static Field[] empFields() {
    return new Field[] {
      new Field("EMP_ID", "Id", Types.NUMERIC, 10, true, false, true, "EMP_SEQ", null, null),
      new Field("ENAME", "Name", Types.VARCHAR, 40, true, false, false, null, null, null),
      new Field("HIRED", "Hired", Types.DATE, 20, false, false, false, null, null, null),
      new Field("DEPT_ID", "Dept", Types.NUMERIC, 10, false, false, false, null, "DEPT", "DEPT_ID"),
      new Field("PHOTO", "Photo", Types.BLOB, 0, false, false, false, null, null, null)};
  }

  static DefaultDatabaseTableModel empModel() throws SQLException {
    Map lookups = new HashMap();
    lookups.put("DEPT", new String[] {"DNAME"});
    DefaultDatabaseTableModel m = new DefaultDatabaseTableModel("EMP", empFields(), lookups, 34191, 100, ca);
    m.setOrderByColumns(NCTR.util.IntVector.singleton(0), NCTR.util.IntVector.singleton(1));
    return m;
  }

  static void query(final DefaultDatabaseTableModel m) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() { m.doQueryAndWaitForCompletion(); }
    });
  }

  @Test
  public void lookupColumnIsAnOuterJoin() throws Exception {
    DefaultDatabaseTableModel m = empModel();
    query(m);
    assertEquals(11, m.getNumberOfDataRows());
    int first = m.getFirstDataRowIndex();
    assertEquals("ACCOUNTING:1", m.getValueAt(first, 3));
    // MILLER has no department, and is still listed
    assertEquals("MILLER", m.getValueAt(first + 10, 1));
    Object millerDept = m.getValueAt(first + 10, 3);
    assertTrue(String.valueOf(millerDept), millerDept == null || ":".equals(millerDept));
  }

  @Test
  public void dateEqualityTruncatesToTheDay() throws Exception {
    DefaultDatabaseTableModel m = empModel();
    m.setValueAt("1981/12/03", m.getFirstQbeRowIndex(), 2);
    query(m);
    assertEquals(2, m.getNumberOfDataRows());
    m.setValueAt("1981/11/17 9", m.getFirstQbeRowIndex(), 2);
    query(m);
    assertEquals("KING", m.getValueAt(m.getFirstDataRowIndex(), 1));
  }

  @Test
  public void blobFileIsWrittenThroughTheLocator() throws Exception {
    File f = File.createTempFile("photo", ".bin");
    byte[] bytes = "not really a photo".getBytes();
    FileOutputStream out = new FileOutputStream(f);
    out.write(bytes);
    out.close();
    DefaultDatabaseTableModel m = empModel();
    query(m);
    int row = m.getFirstDataRowIndex() + 1;
    assertNull(m.getValueAt(row, 4));
    m.setValueAt(new BlobCellValue(f), row, 4);
    m.doUpdate(row);
    query(m);
    BlobCellValue stored = (BlobCellValue) m.getValueAt(row, 4);
    InputStream in = stored.getBlobValueAsStream();
    byte[] read = new byte[100];
    int n = in.read(read);
    byte[] got = new byte[n];
    System.arraycopy(read, 0, got, 0, n);
    assertArrayEquals(bytes, got);
  }

  @Test
  public void deleteOfParentWithChildrenSaysChildRecordFound() throws Exception {
    Field[] dept = {
      new Field("DEPT_ID", "Id", Types.NUMERIC, 10, true, false, true, null, null, null),
      new Field("DNAME", "Name", Types.VARCHAR, 40, true, false, false, null, null, null)};
    DefaultDatabaseTableModel m = new DefaultDatabaseTableModel("DEPT", dept, null, 34191, 100, ca);
    m.setOrderByColumns(NCTR.util.IntVector.singleton(0), NCTR.util.IntVector.singleton(1));
    query(m);
    try {
      m.doDelete(m.getFirstDataRowIndex(), null);
      fail("department 1 has employees");
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("ORA-02292") >= 0 && e.getMessage().indexOf("child record") >= 0);
    }
    m.doDelete(m.getLastDataRowIndex(), null); // OPERATIONS has none
    Connection c = DemoDb.connect(url);
    assertEquals(3, ((Number) DemoDb.first(url, "SELECT count(*) FROM DEPT")).intValue());
    c.close();
  }
}
