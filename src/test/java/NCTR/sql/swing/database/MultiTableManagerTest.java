/*
 * Drives the table editor end to end against a freshly created demo database. Before each test,
 * openDemo makes a new database URL, a connection and a MultiTableManager built from the schema
 * XML, and closeWindows disposes the windows afterwards. Tests open tables through open, which
 * waits until the table's query is no longer in progress. They then act on the Swing components
 * through Gui.onEdt, Gui.later and Gui.call, and check both the widgets and the rows read back
 * through db. Dialogs raised by Gui.later actions are closed with Gui.answer, whose returned
 * message text is asserted, and menus and frames are found by their visible text and title.
 */
package NCTR.sql.swing.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import NCTR.DemoDb;
import NCTR.Gui;
import jxl.Sheet;
import jxl.Workbook;

/** The table editor program's jobs, on the demo database and the shipped schema. */
public class MultiTableManagerTest {

  /**
   * A relative path, so it resolves against the working directory; the tests must run from the
   * project root, and both openDemo and schemaFile read it.
   */
  static final String SCHEMA = "src/main/resources/demo/demo-schema.xml";
  // EMP columns
  static final int ENAME = 1, JOB = 2, SALARY = 4, DEPT = 5, PHONE = 6;

  /**
   * Set anew before each test by openDemo; db and schemaFile use it, so checks read the same
   * database the manager edits.
   */
  String url;
  Connection con;
  /**
   * Reassigned partway through foreignKeyComboFillsSearchesAndTakesTheLookupTablesRows, after
   * which open works on the new manager.
   */
  MultiTableManager mtm;

  @Before
  public void openDemo() throws Exception {
    url = DemoDb.create();
    con = DemoDb.connect(url);
    // This manager gets the open connection con directly, while the command-line constructor tests
    // instead rewrite the URL inside the XML with schemaFile.
    mtm = new MultiTableManager(new RuntimeXMLLoadedSchema(new FileReader(SCHEMA)), con, true, new HashMap());
  }

  @After
  public void closeWindows() throws Exception {
    // JUnit runs this after every test, failed ones included, so frames left by one test cannot be
    // matched by frame lookups in the next.
    Gui.disposeWindows();
  }

  TableEditScroller open(String table, String opts) throws Exception {
    // The scroller is returned from Gui.call, and idle then blocks until the table's first query
    // ends, so callers see loaded rows.
    TableEditScroller sc = Gui.call(() -> mtm.addTable(table, opts, true));
    idle(sc.getTable());
    return sc;
  }

  static void idle(TableEdit te) throws Exception {
    // Polls until isQueryInProgress turns false; whatever limit Gui.await applies decides what
    // happens when a query never ends.
    Gui.await(() -> !te.isQueryInProgress());
  }

  static void query(TableEdit te) throws Exception {
    // Starts the query through Gui.onEdt and then waits, so the caller reads results only after
    // loading has stopped.
    Gui.onEdt(te::doQuery);
    idle(te);
  }

  /**
   * Reads one model column over the data rows only, from getFirstDataRowIndex to
   * getLastDataRowIndex inclusive; filter rows and insert rows fall outside that range.
   */
  static List<Object> column(TableEdit te, int col) throws Exception {
    return Gui.call(() -> {
      List<Object> values = new ArrayList<Object>();
      // The r != -1 test gives an empty list when the first data row index is -1, that is, when
      // the table holds no data rows.
      for (int r = te.getFirstDataRowIndex(); r != -1 && r <= te.getLastDataRowIndex(); r++)
        values.add(te.getValueAt(r, col));
      return values;
    });
  }

  static int rowOf(TableEdit te, String ename) throws Exception {
    // Absolute row index of the first data row whose ENAME equals ename; for a name not shown,
    // indexOf gives -1, so the result is getFirstDataRowIndex() - 1.
    return te.getFirstDataRowIndex() + column(te, ENAME).indexOf(ename);
  }

  /**
   * Matches the menu by its exact text and then looks up the item by label with Gui.find; returns
   * null when no menu has that text.
   */
  static JMenuItem menuItem(JMenuBar bar, String menu, String item) {
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (bar.getMenu(i).getText().equals(menu))
        return Gui.find(bar.getMenu(i), JMenuItem.class, item);
    return null;
  }

  /**
   * Returns the first showing JFrame whose title is exactly title; hidden or disposed frames are
   * skipped, so after a close it yields null.
   */
  static JFrame frame(String title) {
    for (Window w : Window.getWindows())
      if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle()))
        return (JFrame) w;
    return null;
  }

  /**
   * Reads through DemoDb.first on url rather than through con, so the check sees what the editor
   * committed to the database.
   */
  Object db(String sql) throws Exception {
    return DemoDb.first(url, sql);
  }

  File schemaFile() throws Exception {
    // Copies the shipped schema to a temp file with its connection URL replaced by this test's
    // url, so a manager built from command-line arguments opens the same database.
    File f = File.createTempFile("schema", ".xml");
    String xml = new String(Files.readAllBytes(new File(SCHEMA).toPath()), "UTF-8");
    Files.write(f.toPath(), xml.replace("jdbc:oraclestandin:./demo/demo", url).getBytes("UTF-8"));
    return f;
  }

  @Test
  public void startOpensAWindowPerTableWithNewTableMenu() throws Exception {
    String xml = schemaFile().getPath();
    // Arguments are the schema path followed by table specs of the form NAME:options; both windows
    // are then found by their titles.
    MultiTableManager m = Gui.call(() -> new MultiTableManager(new String[] {xml, "EMP:l", "DEPT:-nx"}));
    JFrame emp = frame("EMP");
    JFrame dept = frame("DEPT");
    // EMP, opened with option 'l', shows row headers, a drop filter controller and a Query button.
    assertNotNull(Gui.find(emp, TableEditScroller.class, null).getRowHeadersTable());
    assertNotNull(Gui.find(emp, DnDFilterController.class, null));
    assertNotNull(Gui.find(emp, AbstractButton.class, "Query"));
    assertNull(menuItem(dept.getJMenuBar(), "New-Table", "EMP"));
    assertNull(menuItem(emp.getJMenuBar(), "New-Table", "DEPT")); // hidden by 'x'
    // Clicking EMP in EMP's New-Table menu opens a second EMP window, which brings the manager to
    // three tables.
    Gui.onEdt(() -> menuItem(emp.getJMenuBar(), "New-Table", "EMP").doClick());
    assertEquals(3, m.getTables().size());
  }

  @Test
  public void virtualDesktopAddsTablesFromItsPopupMenu() throws Exception {
    String xml = schemaFile().getPath();
    // With -v the tables open as internal frames of the manager's desktop pane, so they are
    // counted with getAllFrames instead of found by frame title.
    MultiTableManager m = Gui.call(() -> new MultiTableManager(new String[] {"-v", xml, "EMP:l", "DEPT"}));
    assertEquals(2, m.getDesktopPane().getAllFrames().length); // DEPT with the default options
    Gui.onEdt(() -> Gui.find(m.popupMenu, JMenuItem.class, "DEPT").doClick());
    assertEquals(3, m.getDesktopPane().getAllFrames().length);
    assertEquals("DEPT", m.getDesktopPane().getAllFrames()[0].getTitle());
  }

  @Test
  public void queryByExampleRowsCombineWithTheirOperators() throws Exception {
    TableEditScroller sc = open("EMP", "");
    TableEdit te = sc.getTable();
    Gui.onEdt(() -> {
      // Row 0 is the first filter row; a second filter row joined with OR asks for JOB = MANAGER
      // or a JOB matching 'cle', and the upper-left corner button runs the query.
      te.setValueAt("MANAGER", 0, JOB);
      menuItem(te.getMenuBar(), "Edit", "Add new filter row").doClick();
      te.setQbeRowOperator(1, "OR");
      te.setValueAt("cle", 1, JOB);
      ((AbstractButton) sc.getCorner(ScrollPaneConstants.UPPER_LEFT_CORNER)).doClick();
    });
    idle(te);
    // The next check shows the managers alone are three, so the 'cle' row adds three more rows to
    // reach 6.
    assertEquals(6, column(te, ENAME).size());

    // Adding a salary condition to filter row 1 narrows that row only, leaving the OR with row 0
    // in place.
    Gui.onEdt(() -> te.setValueAt("> 2900", 1, SALARY));
    query(te);
    assertEquals(3, column(te, ENAME).size()); // managers, or clerks earning over 2900: none

    // An unparsable value in the SALARY filter brings up a message containing 'could not be';
    // Gui.later leaves the event thread free so Gui.answer can close it with OK.
    Gui.onEdt(() -> te.setValueAt("lots", 0, SALARY));
    Gui.later(te::doQuery);
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("could not be"));

    Gui.onEdt(() -> {
      te.setValueAt(null, 0, SALARY);
      // An operator with an unmatched parenthesis makes the query itself fail, and the generic
      // query error dialog appears.
      te.setQbeRowOperator(1, "OR(");
    });
    Gui.later(te::doQuery);
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("error occured during the query"));
  }

  @Test
  public void pagesThroughAndCountsResults() throws Exception {
    TableEditScroller sc = open("EMP", "bp");
    TableEdit te = sc.getTable();
    // The prompt for the limit is answered with 4, so each page holds four rows.
    Gui.later(() -> menuItem(te.getMenuBar(), "View", "Limit number of records returned initially").doClick());
    Gui.answer("4");
    // Sorting on column 0, EMP_ID, fixes the order the pages follow: KING, with key 1, comes
    // first.
    Gui.onEdt(() -> te.advanceColumnSorting(0));
    query(te);
    assertEquals(4, column(te, ENAME).size());
    // The last row header reads '.. of ?' until a count has been run.
    assertEquals(".. of ?", sc.getRowHeadersTable().getValueAt(te.getLastDataRowIndex(), 0));
    Gui.onEdt(() -> sc.nextButton.doClick());
    idle(te);
    assertEquals("MARTIN", column(te, ENAME).get(0));
    // The second page starts at the fifth row, and its header is numbered 5.
    assertEquals("5", sc.getRowHeadersTable().getValueAt(te.getFirstDataRowIndex(), 0));
    Gui.onEdt(() -> sc.prevButton.doClick());
    idle(te);
    assertEquals("KING", column(te, ENAME).get(0));
    // Clicking the last row header, the cell that showed '.. of ?', launches the count; the test
    // then waits for the total of 11.
    Gui.onEdt(() -> {
      JTable headers = sc.getRowHeadersTable();
      headers.dispatchEvent(new MouseEvent(headers, MouseEvent.MOUSE_CLICKED, 0, 0, 5,
        headers.getCellRect(te.getLastDataRowIndex(), 0, true).y + 2, 1, false));
    });
    Gui.await(() -> te.totalRecordsInResultSet() == 11);
    assertEquals(".. of 11", sc.getRowHeadersTable().getValueAt(te.getLastDataRowIndex(), 0));

    // a new query while the last load's results still wait for the event thread
    DatabaseTableModel2 model = te.dbTableModel;
    LoadingThread loader = model.loadingThread;
    String sql = model.getLastCompletedSQLQuery();
    CountDownLatch edt = new CountDownLatch(1);
    // The latch blocks the event thread, so the results of the first startNewQuery cannot be
    // delivered and the loader is left waiting with them.
    Gui.later(edt::await);
    loader.startNewQuery(sql, false);
    // The sleep and the WAITING poll give the loader time to run the query and park while the
    // event thread stays blocked.
    Thread.sleep(300);
    while (loader.getState() != Thread.State.WAITING)
      Thread.sleep(10);
    // Holding the loader's monitor, the test interrupts it and posts the second query before the
    // loader can act on the interrupt; countDown then frees the event thread, and the test waits
    // for loadingInProgress to clear.
    synchronized (loader) { // the new query's interrupt reaches the waiting worker before its request
      loader.interrupt();
      Thread.sleep(100);
      loader.startNewQuery(sql, false);
    }
    edt.countDown();
    Gui.await(() -> !model.loadingInProgress);

    CustomVerticalScrollBarModel bar = new CustomVerticalScrollBarModel();
    bar.setRowHeight(20);
    assertTrue(Gui.reportsANewMaximumInTheSameRow(bar));
  }

  @Test
  public void headerClicksSortTheNextQuery() throws Exception {
    TableEditScroller sc = open("EMP", "l");
    TableEdit te = sc.getTable();
    Gui.onEdt(() -> {
      // The x coordinate is three pixels inside SALARY's header rectangle, so each of the three
      // clicks lands on that column.
      int x = te.getTableHeader().getHeaderRect(SALARY).x + 3;
      for (int i = 0; i < 3; i++) // select, ascending, descending
        te.getTableHeader().dispatchEvent(new MouseEvent(te.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, x, 3, 1, false));
    });
    // Entry 0 of sortDirections is the first sort column's direction; -1 means descending after
    // the third click.
    assertEquals(-1, te.sortDirections.get(0));
    query(te);
    // In descending salary order KING comes first and SMITH is the eleventh and last of the 11
    // rows.
    assertEquals("KING", column(te, ENAME).get(0));
    assertEquals("SMITH", column(te, ENAME).get(10));
    Gui.onEdt(() -> sc.countRcdsButton.doClick()); // the count query drops the ORDER BY
    Gui.await(() -> te.totalRecordsInResultSet() == 11);
  }

  @Test
  public void insertRowsAreInsertedWithSequenceKeysThenRequeried() throws Exception {
    TableEdit te = open("EMP", "lr").getTable();
    Gui.onEdt(() -> {
      // Insert rows follow the data rows, starting at getFirstInsertRowIndex.
      int row = te.getFirstInsertRowIndex();
      assertTrue(te.isCellEditable(row, ENAME));
      te.setValueAt("NEW1", row, ENAME);
      // The DEPT cell takes the form NAME:key, here key 3, which is the DEPT_ID checked
      // afterwards.
      te.setValueAt("SALES:3", row, DEPT);
      // PHONE is stored in EMP_EXTRA, keyed by the new row's EMP_ID.
      te.setValueAt("555-0199", row, PHONE);
      menuItem(te.getMenuBar(), "Edit", "Add new insert row").doClick();
      te.setValueAt("NEW2", row + 1, ENAME);
      // 'Insert All' stores both insert rows, NEW2 with only a name, and then requeries.
      Gui.find(te.getToolBarsPanel(), AbstractButton.class, "Insert All").doClick();
    });
    idle(te);
    // The 11 original rows plus the 2 inserted give 13, and one empty insert row remains
    // afterwards.
    assertEquals(13, column(te, ENAME).size());
    assertEquals(1, te.getRowCount() - te.getFirstInsertRowIndex());
    // The test expects the key sequence to give NEW1 the key 100, which also keys its EMP_EXTRA
    // row.
    assertEquals(new BigDecimal(100), db("SELECT EMP_ID FROM EMP WHERE ENAME = 'NEW1'"));
    assertEquals(new BigDecimal(3), db("SELECT DEPT_ID FROM EMP WHERE ENAME = 'NEW1'"));
    assertEquals("555-0199", db("SELECT VALUE FROM EMP_EXTRA WHERE EMP_ID = 100"));
  }

  @Test
  public void editedRowIsStoredOnLeavingItAndTurnsRedWhenRefused() throws Exception {
    TableEdit te = open("EMP", "l").getTable();
    int king = rowOf(te, "KING");
    Gui.onEdt(() -> {
      te.setRowSelectionInterval(king, king);
      // Editing a cell records its row in rowNeedingUpdateIx; selecting another row stores the
      // edit and resets the index to -1.
      te.setValueAt(new BigDecimal(6000), king, SALARY);
      assertEquals(king, te.rowNeedingUpdateIx);
      te.setRowSelectionInterval(king + 1, king + 1);
      assertEquals(-1, te.rowNeedingUpdateIx);
    });
    // compareTo ignores scale, so 6000 and a stored 6000.00 count as equal.
    assertEquals(0, new BigDecimal(6000).compareTo((BigDecimal) db("SELECT SALARY FROM EMP WHERE ENAME = 'KING'")));

    // Leaving the row with a null ENAME makes the store fail; the error dialog is answered with
    // OK, and the row is kept in failedUpdateRowIxs.
    Gui.onEdt(() -> te.setValueAt(null, king + 1, ENAME));
    Gui.later(() -> te.setRowSelectionInterval(king, king));
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("could not be stored"));
    assertTrue(te.failedUpdateRowIxs.contains(king + 1));
  }

  @Test
  public void deletesConfirmedRowsAndCascadesThroughTheHandler() throws Exception {
    // DEPT is opened with options 'lk'.
    TableEdit te = open("DEPT", "lk").getTable();
    Gui.onEdt(() -> te.setRowSelectionInterval(te.getLastDataRowIndex(), te.getLastDataRowIndex()));
    Gui.later(() -> Gui.find(te.getToolBarsPanel(), AbstractButton.class, "Delete").doClick());
    // The confirmation names the number of selected rows and is answered YES.
    assertTrue(Gui.answer(JOptionPane.YES_OPTION).contains("DELETE the 1 selected"));
    // Deleting the last data row leaves three data rows.
    Gui.await(() -> te.getLastDataRowIndex() == te.getFirstDataRowIndex() + 2);

    // The first department still has employees, so its delete is refused with a message about a
    // child record.
    Gui.onEdt(() -> te.setRowSelectionInterval(te.getFirstDataRowIndex(), te.getFirstDataRowIndex()));
    Gui.later(te::deleteSelectedRowsOrComplain);
    Gui.answer(JOptionPane.YES_OPTION);
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("child record"));

    final List<Object> cascaded = new ArrayList<Object>();
    // With a handler whose confirmCascadeDeletes returns true, cascadeDeleteFor runs for each
    // selected row, here removing that department's employees through the given connection before
    // the row itself can go.
    te.setCascadeDeleteHandler(new CascadeDeleteHandler() {
      public void cascadeDeleteFor(TableEdit t, int rix, Connection c) throws SQLException {
        // Column 0 of a DEPT row holds its DEPT_ID, which the handler uses as the key for the
        // employees to remove.
        cascaded.add(t.getValueAt(rix, 0));
        c.createStatement().executeUpdate("DELETE FROM EMP WHERE DEPT_ID = " + t.getValueAt(rix, 0));
      }
      public boolean confirmCascadeDeletes(TableEdit t) {
        return true;
      }
    });
    Gui.later(te::deleteSelectedRowsOrComplain);
    Gui.answer(JOptionPane.YES_OPTION);
    Gui.await(() -> te.getLastDataRowIndex() == te.getFirstDataRowIndex() + 1);
    assertEquals(1, cascaded.size());
    // Two EMP rows belonged to the deleted department, so 11 - 2 = 9 remain.
    assertEquals(9L, ((Number) db("SELECT count(*) FROM EMP")).longValue());
    assertEquals(2L, ((Number) db("SELECT count(*) FROM DEPT")).longValue());
  }

  @Test
  public void foreignKeyComboFillsSearchesAndTakesTheLookupTablesRows() throws Exception {
    // EMP opens with option 'f'; DEPT is opened afterwards, and the combo in EMP's DEPT column
    // takes DEPT's table as its lookup table.
    TableEdit emp = open("EMP", "lf").getTable();
    TableEdit dept = open("DEPT", "l").getTable();
    FkComboBox combo = (FkComboBox) emp.getColumnModel().getColumn(DEPT).getCellEditor();
    assertSame(dept, combo.getLookupTable());
    // The items load in the background, so the test waits for all five before it checks them.
    Gui.await(() -> combo.getItemCount() == 5);
    // cellValueFromString turns a display name into the NAME:key form the cell holds.
    assertEquals("RESEARCH:2", combo.cellValueFromString("RESEARCH"));

    int smith = rowOf(emp, "SMITH");
    Gui.onEdt(() -> {
      dept.setRowSelectionInterval(dept.getFirstDataRowIndex(), dept.getFirstDataRowIndex() + 1);
      // REPLACE refills the combo from the two DEPT rows selected; the test expects RESEARCH:2 at
      // item index 2.
      combo.fillFromLookupTable(dept.getSelectedRows(), FkComboBox.REPLACE, true);
      assertEquals("RESEARCH:2", combo.getItemAt(2));
      emp.setRowSelectionInterval(smith, smith);
      // Editing SMITH's DEPT cell, choosing item 1 and then leaving the row stores DEPT_ID 1.
      emp.editCellAt(smith, DEPT);
      combo.setSelectedIndex(1);
      combo.stopCellEditing();
      emp.setRowSelectionInterval(smith - 1, smith - 1);
    });
    assertEquals(new BigDecimal(1), db("SELECT DEPT_ID FROM EMP WHERE ENAME = 'SMITH'"));
    // Closing the lookup table through the manager detaches it from the combo.
    Gui.onEdt(() -> mtm.removeTable(dept));
    assertNull(combo.getLookupTable());

    String xml = new String(Files.readAllBytes(new File(SCHEMA).toPath()), "UTF-8"); // DEPT_ID without lookup
    // Removing the display-field-list element leaves DEPT_ID as plain keys; the new manager reuses
    // con.
    mtm = new MultiTableManager(new RuntimeXMLLoadedSchema(new StringReader(xml.replaceAll("<display-field-list>.*</display-field-list>", ""))), con, true, new HashMap());
    TableEdit plain = open("EMP", "l").getTable();
    FkComboBox keys = Gui.call(() -> new FkComboBox(plain, DEPT, true));
    Gui.await(() -> keys.getItemCount() == 5);
    Gui.onEdt(() -> {
      // Handing the combo the cell's current value selects the matching key, here 1 from the
      // update made above.
      keys.getTableCellEditorComponent(plain, plain.getValueAt(smith, DEPT), true, smith, DEPT);
      assertEquals("1", String.valueOf(keys.getSelectedItem()));
    });
  }

  @Test
  public void droppedRowsFilterAlongTheFkPath() throws Exception {
    TableEdit emp = open("EMP", "l").getTable();
    TableEdit dept = open("DEPT", "l").getTable();
    DnDFilterController empDrop = Gui.find(frame("EMP"), DnDFilterController.class, null);
    Gui.onEdt(() -> {
      int research = dept.getFirstDataRowIndex() + 1;
      dept.setRowSelectionInterval(research, research);
      // With a DEPT row selected, a click on EMP's drop controller filters EMP by that row;
      // mouseClicked is passed null as its event.
      empDrop.mouseClicked(null);
    });
    idle(emp);
    // The selected department has three employees.
    assertEquals(3, column(emp, ENAME).size());
    // The filter appears as a button labeled after its originating table, and its 'describe' and
    // 'remove' commands go through actionPerformed.
    FilterButton button = Gui.find(empDrop, FilterButton.class, "DEPT");
    Gui.later(() -> button.actionPerformed(new ActionEvent(button, 0, "describe")));
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("Originating table: DEPT"));
    Gui.onEdt(() -> button.actionPerformed(new ActionEvent(button, 0, "remove")));
    query(emp);
    // With the filter removed, a new query returns all 11 rows.
    assertEquals(11, column(emp, ENAME).size());
  }

  @Test
  public void exportsDisplayedSelectedOrAllRowsAsTextOrExcel() throws Exception {
    TableEdit te = open("EMP", "l").getTable();
    StringWriter page = new StringWriter();
    // With ';' as the separator and the header line first, 11 rows give 12 lines.
    te.exportCurrentPagePlainText(page, ";", false, true);
    String[] lines = page.toString().split("\n");
    assertEquals(12, lines.length);
    assertTrue(lines[0].startsWith("EMP_ID;ENAME;JOB;HIRED"));
    assertTrue(lines[1], lines[1].startsWith("1;KING;PRESIDENT;1981/11/17 9:30:00;5000;ACCOUNTING;"));

    File all = File.createTempFile("all", ".txt");
    // Format 0 with ',' and the false flag writes 11 lines, one per row with no header line; the
    // file is written in the background, so the test polls it.
    Gui.onEdt(() -> te.exportAllDataAsync(all, 0, ",", false));
    Gui.await(() -> Files.readAllLines(all.toPath()).size() == 11);

    File xls = File.createTempFile("all", ".xls");
    Gui.onEdt(() -> {
      // Moving SALARY to view position 0 makes the export follow the displayed column order:
      // SALARY first, EMP_ID next, ENAME third at index 2.
      te.moveColumn(SALARY, 0);
      te.exportAllDataAsync(xls, 1, "", true);
    });
    Gui.await(() -> xls.length() > 0);
    // The file can be non-empty before writing ends, so a short sleep comes before jxl reads it.
    Thread.sleep(300);
    Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
    assertEquals("SALARY", sheet.getCell(0, 0).getContents());
    assertEquals("5000", sheet.getCell(0, 1).getContents());
    assertEquals("KING", sheet.getCell(2, 1).getContents());

    File selected = File.createTempFile("sel", ".xls");
    Gui.onEdt(() -> te.setRowSelectionInterval(te.getFirstDataRowIndex() + 1, te.getFirstDataRowIndex() + 1));
    Gui.later(() -> menuItem(te.getMenuBar(), "Input/Output", "Export to file").doClick());
    Gui.await(() -> Gui.chooser() != null);
    Gui.onEdt(() -> {
      JFileChooser fc = Gui.chooser();
      // The dialog's accessory chooses selected rows and Excel format; the one selected row,
      // BLAKE, gives a header plus one row on a sheet named after the table.
      Gui.find(fc.getAccessory(), AbstractButton.class, "Selected rows only").setSelected(true);
      Gui.find(fc.getAccessory(), AbstractButton.class, "Excel Spreadsheet").setSelected(true);
      fc.setSelectedFile(selected);
      fc.approveSelection();
    });
    Gui.await(() -> selected.length() > 0);
    sheet = Workbook.getWorkbook(selected).getSheet(0);
    assertEquals("EMP", sheet.getName());
    assertEquals("BLAKE", sheet.getCell(2, 1).getContents());
    assertEquals(2, sheet.getRows());

    List made = new ArrayList();
    // DemoDb.tracking records the statements made on the wrapped connection, so the test can check
    // that the Excel export closed its statement.
    Connection tracked = DemoDb.tracking(con, made);
    StringWriter text = new StringWriter(); // no progress updater
    // Null is passed for the progress arguments, so this export runs with no progress updater.
    SQLUtils.exportSQLResultsPlainText("SELECT ENAME FROM EMP", con, null, new int[] {1}, new BufferedWriter(text), ";", null, null);
    SQLUtils.exportSQLResultsToExcel("SELECT ENAME FROM EMP", tracked, null, new int[] {1}, new ByteArrayOutputStream(), "", null, null);
    assertTrue(((Statement) made.get(0)).isClosed());
  }

  @Test
  public void controlCCopiesSelectedRows() throws Exception {
    TableEdit te = open("EMP", "l").getTable();
    Gui.onEdt(() -> {
      te.setRowSelectionInterval(te.getFirstDataRowIndex(), te.getFirstDataRowIndex() + 1);
      te.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK))
        .actionPerformed(new ActionEvent(te, ActionEvent.ACTION_PERFORMED, "Copy"));
    });
    // The copied text holds tab-separated columns, one line per selected row.
    String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertEquals(2, copied.split("\n").length);
    assertTrue(copied.startsWith("1\tKING\tPRESIDENT\t"));
  }

  @Test
  public void closingSavesThePendingRowOrIsRefused() throws Exception {
    TableEdit te = open("EMP", "l").getTable();
    Frame frame = frame("EMP");
    int king = rowOf(te, "KING");
    // A null ENAME cannot be stored, so the close is refused after the error is answered with OK,
    // and the table stays registered.
    Gui.onEdt(() -> te.setValueAt(null, king, ENAME));
    Gui.later(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    Gui.answer(JOptionPane.OK_OPTION);
    assertTrue(Gui.call(frame::isShowing));
    assertTrue(mtm.getTables().contains(te));

    Gui.onEdt(() -> {
      // Once the name is valid, closing stores the row, hides the frame and removes the table from
      // the manager.
      te.setValueAt("REX", king, ENAME);
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    });
    assertFalse(Gui.call(frame::isShowing));
    assertFalse(mtm.getTables().contains(te));
    assertEquals("REX", db("SELECT ENAME FROM EMP WHERE EMP_ID = 1"));
  }

  @Test
  public void publicCallsAddQueriesTablesAndReadOptionFiles() throws Exception {
    // addQuery opens the SQL in a window titled 'SQL Query'; ORDER BY 2 sorts by salary, so CLARK,
    // the lowest salary above 2000, comes first.
    TableEdit te = Gui.call(() -> mtm.addQuery("SELECT ENAME, SALARY FROM EMP WHERE SALARY > 2000 ORDER BY 2").getTable());
    assertEquals("SQL Query", te.getTableName());
    assertNull(Gui.find(te.getToolBarsPanel(), AbstractButton.class, "Delete")); // a query has no key to delete by
    assertNotNull(frame("SQL Query"));
    query(te);
    assertEquals("CLARK", column(te, 0).get(0));
    Gui.onEdt(te::launchResultsCountingQueryAsync);
    // Five employees earn more than 2000.
    Gui.await(() -> te.totalRecordsInResultSet() == 5);

    assertNotNull(Gui.call(() -> mtm.addTable("dept")));
    File opts = File.createTempFile("opts", ".txt");
    // Lines starting with '#' and blank lines are skipped, and names are keyed in upper case, so
    // dept maps under DEPT.
    Files.write(opts.toPath(), "# tables\nEMP:lc\n\ndept:-u\n".getBytes());
    Map map = MultiTableManager.createTableOptionsMapFromFile(opts);
    assertEquals("lc", map.get("EMP"));
    assertEquals("-u", map.get("DEPT"));
    // A line with no ':' makes the whole file invalid, and the method returns null.
    Files.write(opts.toPath(), "EMP\n".getBytes());
    assertNull(MultiTableManager.createTableOptionsMapFromFile(opts));
  }
}
