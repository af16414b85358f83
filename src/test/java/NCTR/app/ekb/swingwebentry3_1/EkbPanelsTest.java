/*
 * Exercises the compound-data client's panels against an in-memory demo database that is built
 * once for the whole class. The class setup points EdkbLibrary at that database through system
 * properties and keeps one shared connection, so rows one test inserts stay visible to later
 * tests. Panel work runs on the Swing event thread through Gui. Steps that open a modal dialog are
 * started with Gui.later and answered from the test thread with Gui.answer. experiments() loads
 * the experiment table into a TableEdit and also fills a name-to-column map, which is the pair
 * IndivPanel's fillCmpExpInfo takes.
 */
package NCTR.app.ekb.swingwebentry3_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import NCTR.DemoDb;
import NCTR.Gui;
import NCTR.database.ConnectAbility;
import NCTR.database.Field;
import NCTR.database.TableEdit;

/** The compound-data client's panels, on the demo database through EdkbLibrary's connection. */
public class EkbPanelsTest {

  /**
   * The order matters: experiments() makes the first two entries NUMERIC and the rest VARCHAR, and
   * sets the key-position flag only on index 0, so reordering this array changes the field types.
   */
  static final String[] EXPERIMENT_COLUMNS = {"ID", "ENDPOINT_VALUE", "ENDPOINT_NAME", "ASSAY_NAME",
    "ASSAY_CLASS_NAME", "ACTIVITY_CATEGORY", "SPECIES_STRAIN", "TITLE", "LAB_UNIVERSITY", "AUTHORS",
    "JOURNAL", "VOLUME_NUMBER", "START_PAGE", "YEAR"};

  /**
   * Static because the database is created once in the class setup and shared by every test
   * method.
   */
  static String url;
  static Connection con;

  @BeforeClass
  public static void connect() throws Exception {
    url = DemoDb.create();
    // The test relies on getConnection taking its URL and account from these properties, so they
    // are set before the call below.
    System.setProperty("edkb.jdbc.url", url);
    System.setProperty("edkb.jdbc.user", "sa");
    System.setProperty("edkb.jdbc.password", "sa");
    con = EdkbLibrary.getConnection();
  }

  @AfterClass
  public static void closeWindows() throws Exception {
    // Frames opened by the tests, such as the chart's, stay up until this runs once after the last
    // test.
    Gui.disposeWindows();
  }

  /** Experiments of all compounds in a TableEdit, as the host program keeps them. */
  static TableEdit experiments(HashMap columns) throws Exception {
    // Each field gets width 200; index 0 is NUMERIC and flagged, index 1 is NUMERIC, and all later
    // ones are VARCHAR.
    Field[] fields = new Field[EXPERIMENT_COLUMNS.length];
    for (int i = 0; i < fields.length; i++)
      fields[i] = new Field(EXPERIMENT_COLUMNS[i], EXPERIMENT_COLUMNS[i], i < 2 ? Types.NUMERIC : Types.VARCHAR,
          200, false, false, i == 0, null, null, null);
    // Query-only editor with a page size of 100 over the class's shared connection.
    TableEdit te = new TableEdit("TKB.EXPERIMENT", fields, null, TableEdit.QUERIES_ALLOWED, 100, new ConnectAbility(con, url));
    // The query must finish before the column model is read, so that fillCmpExpInfo sees loaded
    // rows.
    te.doQueryAndWaitForCompletion();
    // Fills the caller's map in place, keyed by column name, with the TableColumn at the same
    // index.
    for (int i = 0; i < fields.length; i++)
      columns.put(EXPERIMENT_COLUMNS[i], te.getColumnModel().getColumn(i));
    return te;
  }

  @Test
  public void indivPanelShowsACompoundItsStructureAndExperimentReferences() throws Exception {
    // Building and filling on the event thread inside Gui.call keeps Swing access on one thread
    // and returns the finished panel.
    IndivPanel panel = Gui.call(() -> {
      IndivPanel p = new IndivPanel(new Dimension(900, 700));
      p.fillCmpInfo(con, 1);
      p.fillCmpSynonym(con, 1, "Estradiol");
      HashMap columns = new HashMap();
      p.fillCmpExpInfo(experiments(columns), columns, 1);
      return p;
    });
    assertEquals("50-28-2", panel.getCasLabel().getText());
    assertEquals("C18H24O2", panel.getFormulaLabel().getText());
    assertEquals("Estradiol\nEstradiol\nOestradiol\n", panel.getNameTextArea().getText());
    JLabel structure = Gui.find(panel.struc_panel, JLabel.class, null);
    assertEquals(300, structure.getIcon().getIconWidth());

    JTable table = Gui.find(panel.expPanel, JTable.class, null);
    // Compound 1 has two experiment rows, and column 2 joins the endpoint name and its value with
    // '='.
    assertEquals(2, table.getRowCount());
    assertEquals("logRPP=1.5", table.getValueAt(1, 2));
    // Started with later because clicking the button editor in column 4 opens a modal bibliography
    // dialog, which would block Gui.call.
    Gui.later(() -> {
      table.editCellAt(1, 4);
      ((AbstractButton) table.getEditorComponent()).doClick();
    });
    // Answering with OK dismisses the dialog and hands back its message text for the checks below.
    String bibliography = Gui.answer(JOptionPane.OK_OPTION);
    assertTrue(bibliography, bibliography.contains("Authors: Soto AM\n") && bibliography.contains("Year: 1995"));

    Gui.onEdt(() -> {
      HashMap columns = new HashMap();
      panel.fillCmpExpInfo(experiments(columns), columns, 3); // a compound with no experiment
    });
    assertEquals(0, Gui.find(panel.expPanel, JTable.class, null).getRowCount());

    // This row sets no ENDPOINT_VALUE, so the cell shows the name and '=' with nothing after it.
    // The row remains in the shared database for later tests.
    con.createStatement().executeUpdate("INSERT INTO TKB.EXPERIMENT (EXP_ID, ID, ENDPOINT_NAME) VALUES (4, 2, 'logRBA')");
    Gui.onEdt(() -> {
      HashMap columns = new HashMap();
      panel.fillCmpExpInfo(experiments(columns), columns, 2); // its second experiment has no value
    });
    assertEquals("logRBA=", Gui.find(panel.expPanel, JTable.class, null).getValueAt(1, 2));

    // Thirty synonym rows for CORPID 4, so the name list grows taller than its scroll pane.
    for (int i = 0; i < 30; i++) // a compound with many names and no structure
      con.createStatement().executeUpdate("INSERT INTO TKB.COMPOUND (CORPID, SYNONYMS) VALUES (4, 'Name " + i + "')");
    Gui.onEdt(() -> {
      panel.fillCmpInfo(con, 4);
      panel.fillCmpSynonym(con, 4, "Many");
    });
    // A compound without a structure leaves no label in the structure panel.
    assertNull(Gui.find(panel.struc_panel, JLabel.class, null));
    assertTrue(panel.getNameTextArea().getPreferredSize().height > panel.getNameScrollPane().getPreferredSize().height);
  }

  /**
   * Wraps one value in a Vector, the per-compound value list the chart's hashtables hold.
   */
  static Vector values(float v) {
    Vector vec = new Vector();
    vec.addElement(new Float(v));
    return vec;
  }

  @Test
  public void activityChartShowsChosenCompoundsValuesOnClickAndPrints() throws Exception {
    // Two compounds have ER Binding values and one has an MCF-7 value, which gives three bars (2 +
    // 1).
    Hashtable binding = new Hashtable();
    binding.put("Estradiol", values(2f));
    binding.put("Bisphenol A", values(-2.1f));
    Hashtable escreen = new Hashtable();
    escreen.put("Estradiol", values(1.5f));
    Hashtable assays = new Hashtable();
    assays.put("ER Binding", binding);
    assays.put("MCF-7 Escreen", escreen);
    Hashtable ids = new Hashtable();
    ids.put("Estradiol", new Integer(1));
    ids.put("Bisphenol A", new Integer(2));
    Gui.onEdt(() -> {
      VBChartPanel chart = new VBChartPanel();
      assertTrue(chart.initChart(assays, ids));
      JFrame frame = new JFrame("chart");
      frame.getContentPane().add(chart);
      frame.pack();
      frame.setVisible(true);
      assertEquals(3, chart.itemsVec.size());
      // The label includes the unit in parentheses and a trailing space, so it is matched exactly.
      assertTrue(Arrays.asList(chart.xLabels).contains("ER Binding (logRBA) "));
      // Restricting to one compound leaves its single value, so one bar remains.
      chart.chartUpdate(new String[] {"Bisphenol A"});
      assertEquals(1, chart.itemsVec.size());
      Item bar = (Item) chart.itemsVec.elementAt(0);
      // The null is cast to select the MouseEvent overload. A point one pixel inside the bar
      // selects it, and a click at the origin clears the selection.
      chart.mouseDown((MouseEvent) null, bar.getX() + 1, bar.getY() + 1);
      assertSame(bar, chart.showItem);
      chart.mouseDown((MouseEvent) null, 0, 0);
      assertNull(chart.showItem);
      BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
      // Only page index 0 exists; index 5 reports NO_SUCH_PAGE.
      assertEquals(Printable.PAGE_EXISTS, chart.print(page.createGraphics(), new PageFormat(), 0));
      assertEquals(Printable.NO_SUCH_PAGE, chart.print(page.createGraphics(), new PageFormat(), 5));
    });
  }

  @Test
  public void textBrowserPagesThroughAndSavesTextPages() throws Exception {
    TextChildBrowser browser = Gui.call(() -> new TextChildBrowser(null, "TKB.TEXT_PAGE", false, 1, true));
    assertEquals("Abstract: estradiol binds the estrogen receptor.", browser.textArea.getText());
    Gui.onEdt(() -> {
      // Takes the component at index 1 in the parent of the first button found in the spinner; the
      // checks below show it moving forward one page per click.
      AbstractButton next = (AbstractButton) Gui.find(browser.pageSpinner, AbstractButton.class, null).getParent().getComponent(1);
      next.doClick();
      assertEquals("Methods: competitive binding assay.", browser.textArea.getText());
      next.doClick();
      // Page 3 starts empty. Saving it twice must leave the row count at 3, which shows that the
      // second save changed the row rather than adding another.
      assertEquals("", browser.textArea.getText());
      browser.textArea.setText("Results: page three.");
      browser.saveButton.doClick();
      browser.textArea.setText("Results: page 3.");
      browser.saveButton.doClick();
    });
    // DemoDb.first opens its own connection, so it sees only what the browser has stored in the
    // database.
    assertEquals("Results: page 3.", DemoDb.first(url, "SELECT TEXT FROM TKB.TEXT_PAGE WHERE PAGE_NUMBER = 3"));
    assertEquals(3L, ((Number) DemoDb.first(url, "SELECT count(*) FROM TKB.TEXT_PAGE")).longValue());
  }

  @Test
  public void utilsReadSqlFillTempTablesAndEscapeQuotes() throws Exception {
    // Up to 10 rows are read, each row's first column becoming one list element, in query order.
    ArrayList users = Utils.getArrayListFromSql(con, "SELECT NETWORK_ID FROM SHARED.USERDIR ORDER BY 1", 10);
    assertEquals(Arrays.asList("ASMITH", "BJONES", "JDOE"), users);
    con.createStatement().executeUpdate("CREATE TABLE TMP_IDS (ID NUMBER)");
    String[] ids = new String[1200];
    for (int i = 0; i < ids.length; i++)
      ids[i] = String.valueOf(i);
    List made = new ArrayList();
    // The proxy records everything the connection's methods return, so the first entry is the
    // statement insertIntoTempTable created, which must be closed afterward.
    Connection tracked = DemoDb.tracking(con, made);
    Utils.insertIntoTempTable("TMP_IDS", ids, tracked);
    assertTrue(((Statement) made.get(0)).isClosed());
    // The distinct count of 1200 shows that every id was inserted once, with none lost or
    // repeated.
    assertEquals(1200L, ((Number) DemoDb.first(url, "SELECT count(DISTINCT ID) FROM TMP_IDS")).longValue());
    assertEquals("O''Hara", Utils.escapeQuotes("O'Hara"));
    // Builds the SQL from the escaped name and the date text that sqlDateFromDateObject produces
    // for the current time, and expects exactly one matching employee.
    assertEquals(1L, ((Number) DemoDb.first(url, "SELECT count(*) FROM EMP WHERE ENAME = '"
        + Utils.escapeQuotes("KING") + "' AND HIRED < " + Utils.sqlDateFromDateObject(new java.util.Date()))).longValue());
  }

  @Test
  public void imageIconsLoad() throws Exception {
    // Reflection finds every public no-argument method returning ImageIcon. Each icon must be 16
    // wide, and adding or removing such a method changes the expected count of 38.
    int loaded = 0;
    for (Method m : ImageIcons.class.getMethods())
      if (m.getReturnType() == ImageIcon.class && m.getParameterTypes().length == 0) {
        assertEquals(m.getName(), 16, ((ImageIcon) m.invoke(null)).getIconWidth());
        loaded++;
      }
    assertEquals(38, loaded);
    assertNotNull(ImageIcons.getCircleIcon(4));
    // A height of -1 is what ImageIcon reports when its image has no known size.
    assertFalse(ImageIcons.getCircleIcon(2).getIconHeight() == -1);
  }
}
