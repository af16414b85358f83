/*
 * Drives TableEdit through the jobs a caller relies on: query by example, paging, sorting, hiding
 * columns, dittos, inserts, updates, deletes with cascades, clipboard, import, export, printing,
 * lookup combos, blob cells and cell editors. Each test gets a fresh in-memory database. The EMP
 * editor is built by show(), which places it in a frame through TableEditScroller on the event
 * thread and then queries. settle() waits for both the query and the row count to finish, because
 * the count's table event ends edits and selections. Values are read on the event thread by
 * column(), or straight from the database by db(), which uses its own connection.
 */
package NCTR.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import NCTR.DemoDb;
import NCTR.Gui;
import jxl.Sheet;
import jxl.Workbook;

/** The table editor component's jobs, as a caller joins it, on the demo database. */
public class TableEditTest {

  /**
   * View column indexes in the order of empFields. Index 0 is EMP_ID, and hiding a column shifts
   * the indexes that follow it.
   */
  static final int ENAME = 1, HIRED = 2, SALARY = 3, DEPT = 4, PHOTO = 5;

  /**
   * Instance fields, so each test starts with them unset. te and scroller are assigned inside
   * event-thread lambdas, which cannot assign locals.
   */
  String url;
  ConnectAbility ca;
  TableEdit te;
  TableEditScroller scroller;

  @Before
  public void connect() throws Exception {
    // DemoDb numbers each URL, so every test gets its own database, and inserts or deletes in one
    // test never reach another.
    url = DemoDb.create();
    ca = new ConnectAbility(DemoDb.connect(url), url, "sa", "sa");
  }

  @After
  public void closeWindows() throws Exception {
    Gui.disposeWindows();
  }

  /**
   * EMP_ID draws from EMP_SEQ. DEPT_ID refers to DEPT.DEPT_ID, which is why its cells hold values
   * of the form "SALES:3", the department name followed by its id.
   */
  static Field[] empFields() {
    return new Field[] {
      new Field("EMP_ID", "Id", Types.NUMERIC, 10, true, false, true, "EMP_SEQ", null, null),
      new Field("ENAME", "Name", Types.VARCHAR, 10, true, false, false, null, null, null),
      new Field("HIRED", "Hired", Types.DATE, 20, false, false, false, null, null, null),
      new Field("SALARY", "Salary", Types.NUMERIC, 7, false, false, false, null, null, null),
      new Field("DEPT_ID", "Dept", Types.NUMERIC, 10, false, false, false, null, "DEPT", "DEPT_ID"),
      new Field("PHOTO", "Photo", Types.BLOB, 0, false, false, false, null, null, null)};
  }

  /** An EMP editor in a frame, as a caller builds it; ordered by id and queried. */
  TableEdit show(int options, int pageSize) throws Exception {
    // DNAME is the text shown for each DEPT reference, in front of the id.
    Map lookups = new HashMap();
    lookups.put("DEPT", new String[] {"DNAME"});
    Gui.onEdt(() -> {
      te = new TableEdit("EMP", empFields(), lookups, options, pageSize, ca);
      JFrame frame = new JFrame("EMP");
      scroller = new TableEditScroller(te);
      scroller.embedIn(frame);
      frame.setSize(900, 500);
      frame.setVisible(true);
      // Ordering by EMP_ID keeps the row order fixed, so the first data row is always employee 1.
      te.setOrderByColumns(new int[] {0}, null);
    });
    query();
    return te;
  }

  void query() throws Exception {
    // launchQuery returns before the rows arrive, so settle() has to wait for them.
    Gui.onEdt(te::launchQuery);
    settle();
  }

  /** Waits for the query, and for its count, whose table event ends edits and selections. */
  void settle() throws Exception {
    // A total of -1 means the count is still running. When counting is turned off there is no
    // count to wait for.
    Gui.await(() -> !te.isQueryInProgress() && (te.dbTableModel.totalRecordsInResultSet() != -1
        || !te.dbTableModel.getShouldCountTotalRecordsInResultSet()));
  }

  List<Object> column(int col) throws Exception {
    return Gui.call(() -> {
      List<Object> values = new ArrayList<Object>();
      // The rows above getFirstDataRowIndex hold query-by-example values. A first index of -1
      // means there are no data rows, and the list stays empty.
      for (int r = te.getFirstDataRowIndex(); r != -1 && r <= te.getLastDataRowIndex(); r++)
        values.add(te.getValueAt(r, col));
      return values;
    });
  }

  Object db(String sql) throws Exception {
    return DemoDb.first(url, sql);
  }

  /** Whether this process holds the file open. */
  static boolean isOpen(File f) throws Exception {
    // Linux only: each entry in /proc/self/fd is a link to a file this process holds open,
    // compared here with the file's real path.
    for (File fd : new File("/proc/self/fd").listFiles())
      try {
        if (Files.readSymbolicLink(fd.toPath()).equals(f.toPath().toRealPath()))
          return true;
      } catch (NoSuchFileException e) { // closed meanwhile
      }
    return false;
  }

  /**
   * The content is written as bytes in the platform's default charset, into a new temp file.
   */
  static File file(String content) throws Exception {
    File f = File.createTempFile("tableedit", ".txt");
    Files.write(f.toPath(), content.getBytes());
    return f;
  }

  @Test
  public void queriesByExampleInAScrollerAndStops() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS | TableEdit.LOAD_INITIALLY, 100);
    assertEquals(100, te.dbTableModel.getPageSize());
    assertTrue(te.isOptionOn(TableEdit.LOAD_INITIALLY));
    // The demo EMP table holds 11 employees, all loaded because the page size is 100.
    assertEquals(11, column(ENAME).size());
    Gui.onEdt(() -> {
      // The conversion context has to be set before cellValueFromString can turn text into a value
      // for that cell.
      StringToCellValueConverter dates = (StringToCellValueConverter) te.getCellEditor(0, HIRED);
      dates.setConversionContext(te, 0, HIRED);
      te.setValueAt(dates.cellValueFromString("12/03/1981"), 0, HIRED); // as "1981/12/03"
      // Runs the Ctrl-Q action with the hire date now in the example row; two demo employees share
      // that date.
      te.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK))
        .actionPerformed(new ActionEvent(te, 0, TableEdit.QUERY_CMD));
    });
    Gui.await(() -> !te.isQueryInProgress());
    assertEquals(2, column(ENAME).size());

    Gui.onEdt(() -> {
      // Clears the example and stops the query at once. The wait then ends only after the buttons
      // are reset, with Query enabled and Stop disabled.
      te.setValueAt(null, 0, HIRED);
      te.launchQuery();
      te.stopQuery();
    });
    Gui.await(() -> !te.isQueryInProgress() && te.queryButton.isEnabled());
    assertFalse(te.stopQueryButton.isEnabled());

    // A non-number in the numeric SALARY example gets an error dialog whose message names the
    // text. It is started with later because the dialog is modal.
    Gui.onEdt(() -> te.setValueAt("plenty", 0, SALARY));
    Gui.later(te::launchQuery);
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("plenty"));
  }

  @Test
  public void pagesAndCountsTheResults() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 5);
    // A page size of 5 shows 5 rows, while the count of all 11 arrives separately.
    assertEquals(5, column(ENAME).size());
    Gui.await(() -> te.dbTableModel.totalRecordsInResultSet() == 11);
    Gui.onEdt(() -> scroller.nextButton.doClick());
    Gui.await(() -> !te.isQueryInProgress());
    assertEquals("ALLEN", column(ENAME).get(0));
    // The next page starts at result row 6, counted from 1, so it shows rows 6 to 10.
    assertEquals(6L, te.getFirstRowNumberInResultSet());

    // With 20-pixel rows, the helper's value of 40 sits in row 2.
    CustomVerticalScrollBarModel bar = new CustomVerticalScrollBarModel();
    bar.setRowHeight(20);
    assertTrue(Gui.reportsANewMaximumInTheSameRow(bar));
  }

  @Test
  public void freeformQueryKeepsItsDescendingOrderAndItsFieldsPastACommentWithAQuote() throws Exception {
    // A free-form SELECT with no field list; the editor takes its columns and its sorting from the
    // SQL itself.
    Gui.onEdt(() -> te = new TableEdit("SELECT ENAME, SALARY FROM EMP ORDER BY 2 DESC, 1",
        null, null, TableEdit.QUERIES_ALLOWED, 100, ca));
    query();
    // Sorting is read from the ORDER BY: -1 marks column 1 as descending and 1 marks column 0 as
    // ascending.
    assertEquals(-1, te.dbTableModel.getSortingForColumn(1));
    assertEquals(1, te.dbTableModel.getSortingForColumn(0));
    assertEquals(Arrays.asList("KING", "FORD", "JONES"), column(0).subList(0, 3));
    // The apostrophe inside the comment must not be read as the start of a string literal, or the
    // field list would be lost.
    assertEquals(Arrays.asList("ENAME", "SALARY"), SQLUtils.parseSelectFieldsFromSQL("SELECT /* the boss's pay */ ENAME, SALARY FROM EMP"));
  }

  @Test
  public void sortsHidesUnhidesDittosAndSizesColumns() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 100);
    Gui.onEdt(() -> {
      // Clears the id ordering so that the header clicks alone decide the sort.
      te.setOrderByColumns(new int[0], null);
      int x = te.getTableHeader().getHeaderRect(SALARY).x + 3;
      for (int i = 0; i < 3; i++) // select, ascending, descending
        te.mouseClicked(new MouseEvent(te.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, x, 3, 1, false));
    });
    query();
    // After the descending salary sort, the highest-paid employee comes first.
    assertEquals("KING", column(ENAME).get(0));

    Gui.onEdt(() -> {
      te.getColumnModel().getSelectionModel().setSelectionInterval(HIRED, HIRED);
      // Hiding HIRED takes the count from 6 to 5. The selection is cleared, so it does not fall on
      // SALARY, which has moved into index 2.
      te.actionPerformed(new ActionEvent(te, 0, TableEdit.HIDE_COLUMN_CMD));
      assertEquals(5, te.getColumnCount());
      assertTrue(te.getColumnModel().getSelectionModel().isSelectionEmpty()); // not on SALARY now
      // The test calls getMenuBar before it uses hiddenColsMenu.
      te.getMenuBar();
      // Unhiding puts HIRED back at index 2.
      te.hiddenColsMenu.getItem(0).doClick();
      assertEquals(6, te.getColumnCount());
      assertEquals("HIRED", te.getColumnModel().getColumn(HIRED).getIdentifier());

      // Size-to-fit must recompute the same preferred width the column had before it was shrunk to
      // 5.
      int width = te.getColumnModel().getColumn(ENAME).getPreferredWidth();
      te.getColumnModel().getColumn(ENAME).setPreferredWidth(5);
      te.actionPerformed(new ActionEvent(te, 0, TableEdit.SIZE_COLS_TO_FIT_DATA_CMD));
      assertEquals(width, te.getColumnModel().getColumn(ENAME).getPreferredWidth());
    });
  }

  @Test
  public void dittosMarkARepeatedValue() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 100);
    Gui.onEdt(() -> {
      DefaultTableCellRenderer r = new DefaultTableCellRenderer();
      int first = te.getFirstDataRowIndex();
      te.setDittosMode(true);
      te.prepareRenderer(r, first + 5, DEPT); // ALLEN below MARTIN, both SALES
      assertEquals("  \"", r.getText());
      te.prepareRenderer(r, first + 3, DEPT); // JONES below CLARK
      assertEquals("RESEARCH:2", r.getText());
    });
  }

  @Test
  public void insertsUpdatesAndDeletesRows() throws Exception {
    // REQUERY_AFTER_INSERTING_ALL reloads the table after the inserts, so the check waits through
    // settle() and then expects 11 + 2 = 13 rows.
    show(TableEdit.DEFAULT_OPTIONS | TableEdit.REQUERY_AFTER_INSERTING_ALL, 100);
    File photo = file("a picture");
    Gui.onEdt(() -> {
      // New values go into the insert rows below the data. The department is given as "NAME:ID".
      int row = te.getFirstInsertRowIndex();
      te.setValueAt("NEW1", row, ENAME);
      te.setValueAt("SALES:3", row, DEPT);
      te.setValueAt(new BlobCellValue(photo), row, PHOTO); // with a sequence key
      int king = te.getFirstDataRowIndex();
      te.setRowSelectionInterval(king, king);
      te.actionPerformed(new ActionEvent(te, 0, TableEdit.DUPLICATE_ROWS_CMD)); // Ctrl-D
      assertEquals("KING", te.getValueAt(row + 1, ENAME));
      // The duplicated row keeps the name but leaves the key empty, so the sequence supplies a new
      // id on insert.
      assertNull(te.getValueAt(row + 1, 0));
      te.setValueAt("KING2", row + 1, ENAME);
      te.actionPerformed(new ActionEvent(te, 0, TableEdit.INSERT_ALL_CMD));
    });
    settle();
    assertEquals(13, column(ENAME).size());
    // The demo sequence hands out 100 first, for the first row inserted.
    assertEquals(new BigDecimal(100), db("SELECT EMP_ID FROM EMP WHERE ENAME = 'NEW1'"));
    assertNotNull(db("SELECT PHOTO FROM EMP WHERE ENAME = 'NEW1'"));
    // KING2 was duplicated from employee 1, so it keeps department 1.
    assertEquals(new BigDecimal(1), db("SELECT DEPT_ID FROM EMP WHERE ENAME = 'KING2'"));

    Gui.onEdt(() -> {
      // Toggles update mode on. Editing a data row marks it as needing an update, and moving the
      // selection to another row writes it, which the salary check then reads back.
      te.actionPerformed(new ActionEvent(te, 0, TableEdit.TOGGLE_UPDATE_MODE_CMD));
      int king = te.getFirstDataRowIndex();
      te.setRowSelectionInterval(king, king);
      te.setValueAt(new BigDecimal(6000), king, SALARY);
      assertEquals(king, te.rowNeedingUpdateIx);
      te.setRowSelectionInterval(king + 1, king + 1);
    });
    assertEquals(0, new BigDecimal(6000).compareTo((BigDecimal) db("SELECT SALARY FROM EMP WHERE EMP_ID = 1")));

    int blake = te.getFirstDataRowIndex() + 1;
    // Blanking ENAME, a field created with its first flag set, makes the update fail when the
    // selection leaves the row. The modal failure message needs later and answer, and the row
    // index is recorded among the failed rows.
    Gui.onEdt(() -> te.setValueAt(null, blake, ENAME));
    Gui.later(() -> te.setRowSelectionInterval(blake - 1, blake - 1));
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("failed"));
    assertTrue(te.failedUpdateRowIxs.contains(blake));

    // The last data row is KING2, the highest id. The confirmation names one selected row, and
    // afterward 12 rows remain, so last minus first is 11.
    Gui.onEdt(() -> te.setRowSelectionInterval(te.getLastDataRowIndex(), te.getLastDataRowIndex()));
    Gui.later(te::deleteSelectedRowsOrComplain);
    assertTrue(Gui.answer(JOptionPane.YES_OPTION).contains("DELETE the 1 selected"));
    Gui.await(() -> te.getLastDataRowIndex() - te.getFirstDataRowIndex() == 11);
    assertNull(db("SELECT EMP_ID FROM EMP WHERE ENAME = 'KING2'"));

    // show() replaces te with an editor that allows inserts but not updates, so insert rows are
    // editable and data rows are not.
    show(TableEdit.QUERIES_ALLOWED | TableEdit.INSERTS_ALLOWED, 100); // inserts without updates
    assertTrue(Gui.call(() -> te.isCellEditable(te.getFirstInsertRowIndex(), ENAME)));
    assertFalse(Gui.call(() -> te.isCellEditable(te.getFirstDataRowIndex(), ENAME)));
  }

  @Test
  public void deleteOfAReferencedRowCascadesThroughTheCallersHandler() throws Exception {
    Field[] dept = {
      new Field("DEPT_ID", "Id", Types.NUMERIC, 10, true, false, true, null, null, null),
      new Field("DNAME", "Name", Types.VARCHAR, 40, true, false, false, null, null, null)};
    Gui.onEdt(() -> {
      // The department table, with cascade deletes allowed and update mode on.
      te = new TableEdit("DEPT", dept, null, TableEdit.DEFAULT_OPTIONS | TableEdit.KASCADE_DELETES_ALLOWED, 100, ca);
      te.setOrderByColumns(new int[] {0}, null);
      te.setUpdateModeActive(true);
    });
    query();
    Gui.onEdt(() -> te.setRowSelectionInterval(te.getFirstDataRowIndex(), te.getFirstDataRowIndex()));
    Gui.later(te::deleteSelectedRowsOrComplain);
    // The first YES answers the delete confirmation. The second dialog reports that the department
    // is still referenced, because no cascade handler is set yet.
    Gui.answer(JOptionPane.YES_OPTION);
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("has data attached"));

    // The handler deletes the department's employees on the editor's connection before the
    // department row goes. Its confirm method returns true, so no further question is asked.
    te.setCascadeDeleteHandler(new CascadeDeleteHandler() {
      public void cascadeDeleteFor(TableEdit t, int rix, Connection c) throws SQLException {
        c.createStatement().executeUpdate("DELETE FROM EMP WHERE DEPT_ID = " + t.getValueAt(rix, 0));
      }
      public boolean confirmCascadeDeletes(TableEdit t) {
        return true;
      }
    });
    Gui.later(te::deleteSelectedRowsOrComplain);
    Gui.answer(JOptionPane.YES_OPTION);
    // Three departments remain afterward.
    Gui.await(() -> te.getLastDataRowIndex() - te.getFirstDataRowIndex() == 2);
    assertEquals(9L, ((Number) db("SELECT count(*) FROM EMP")).longValue());
  }

  @Test
  public void copiesAndPastesCellValuesAndCopiesRows() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 100);
    Gui.onEdt(() -> {
      // Called before the paste check box and radio buttons are used.
      te.getMenuBar();
      int row = te.getFirstInsertRowIndex();
      te.setValueAt("NEW7", row, ENAME);
      te.changeSelection(row, ENAME, false, false);
      te.copy();
      te.addInsertRow();
      te.addInsertRow();
      te.setRowSelectionInterval(row + 1, row + 2);
      te.pasteAutoIncrementNumbersCheck.setSelected(true);
      // With auto-increment on, pasting NEW7 into two rows raises the trailing number once per
      // row, giving NEW8 and NEW9.
      te.paste();
      assertEquals("NEW8", te.getValueAt(row + 1, ENAME));
      assertEquals("NEW9", te.getValueAt(row + 2, ENAME));
      te.pasteAutoIncrementNumbersCheck.setSelected(false);
      te.pasteAppendRadioButton.setSelected(true);
      te.setRowSelectionInterval(row + 1, row + 1);
      // Append mode adds the clipboard text after the cell's text, and prepend mode puts it in
      // front, as the two checks show.
      te.paste();
      assertEquals("NEW8NEW7", te.getValueAt(row + 1, ENAME));
      te.pastePrependRadioButton.setSelected(true);
      te.paste();
      assertEquals("NEW7NEW8NEW7", te.getValueAt(row + 1, ENAME));

      te.setRowSelectionInterval(te.getFirstDataRowIndex(), te.getFirstDataRowIndex() + 1);
      // Copies the selected rows' values in the selected column, headed by the column's label,
      // each line ending in a newline.
      te.clipboardHandler.actionPerformed(new ActionEvent(te, 0, ClipboardHandler.COPY_SEL_ROWS_COL_CMD));
    });
    assertEquals("Name\nKING\nBLAKE\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
  }

  @Test
  public void importsADelimitedFileAsInsertRows() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 100);
    // A pipe-delimited file with a header line. The ids are empty, WARD has no hire date, and
    // departments are given by name only.
    File in = file("ID|NAME|HIRED|SALARY|DEPT|PHOTO\n|ADAMS|01/12/1983|1100|RESEARCH|\n|WARD||1250.5|SALES|\n");
    Gui.onEdt(() -> te.userImportFromFile(in, null, true, '|', true));
    int first = te.getFirstInsertRowIndex();
    assertEquals("ADAMS", te.getValueAt(first, ENAME));
    assertEquals(new BigDecimal("1250.5"), te.getValueAt(first + 1, SALARY));
    // The department name is looked up and becomes "NAME:ID".
    assertEquals("SALES:3", te.getValueAt(first + 1, DEPT));
    Gui.onEdt(te::insertAll);
    assertEquals(new BigDecimal(2), db("SELECT DEPT_ID FROM EMP WHERE ENAME = 'ADAMS'"));
  }

  @Test
  public void exportsTheHeaderOnlyWhenAskedAndValuesUnderTheirHeaders() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 100);
    StringWriter page = new StringWriter();
    // Exports the current page with ';' and no header. The photo column is empty, so each line
    // ends with a separator.
    te.exportCurrentPagePlainText(page, ";", false, false, te.getDateTimeFormatter());
    assertTrue(page.toString().startsWith("1;KING;11/17/1981 9:30:00;5000;ACCOUNTING;\n"));

    File text = File.createTempFile("all", ".txt");
    Gui.onEdt(() -> te.exportAllDataAsync(text, 0, ",", false));
    // Eleven lines, one per employee, means no header line was written.
    Gui.await(() -> Files.readAllLines(text.toPath()).size() == 11);
    assertTrue(Files.readAllLines(text.toPath()).get(0).startsWith("1,KING,"));

    File xls = File.createTempFile("all", ".xls");
    Gui.onEdt(() -> {
      te.getColumnModel().getSelectionModel().setSelectionInterval(HIRED, HIRED);
      te.actionPerformed(new ActionEvent(te, 0, TableEdit.HIDE_COLUMN_CMD));
      // Exports to Excel with a header after hiding HIRED, so Salary moves into column 2.
      te.exportAllDataAsync(xls, 1, "", true);
    });
    Gui.await(() -> xls.length() > 0);
    // A nonzero length can show up before the workbook is fully written, so the test pauses before
    // reading it.
    Thread.sleep(300);
    Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
    assertEquals("Salary", sheet.getCell(2, 0).getContents());
    assertEquals("5000", sheet.getCell(2, 1).getContents());

    File page2 = File.createTempFile("page", ".xls");
    FileOutputStream out = new FileOutputStream(page2);
    Gui.onEdt(() -> te.exportCurrentPageToExcelFile(out, false, false));
    out.close();
    // Without a header, row 0 of the page export is blank and the data start at row 1.
    assertEquals("", Workbook.getWorkbook(page2).getSheet(0).getCell(1, 0).getContents());
    assertEquals("KING", Workbook.getWorkbook(page2).getSheet(0).getCell(1, 1).getContents());
  }

  @Test
  public void printsEachPagesRowsBelowTheHeaderWhenScaled() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 100);
    final AffineTransform[] painted = new AffineTransform[1];
    PageFormat format = new PageFormat();
    Paper paper = new Paper();
    // The printable area starts at (36, 40) and is 300 by 120, which is narrower than the table,
    // so printing scales it down.
    paper.setImageableArea(36, 40, 300, 120); // narrower than the table, so scaled
    format.setPaper(paper);
    Gui.onEdt(() -> {
      // The subclass shares the data model and records the transform in effect when print paints.
      TableEdit spy = new TableEdit(te.dbTableModel) {
        public void paint(java.awt.Graphics g) {
          painted[0] = ((java.awt.Graphics2D) g).getTransform();
        }
      };
      spy.setSize(te.getSize());
      double sx = 300.0 / spy.getColumnModel().getTotalColumnWidth();
      // For example, columns 900 wide give sx = 300 / 900 = 1/3, so 120 / sx = 360 table units
      // tall. With a 20-unit header and 16-unit rows, that is (360 - 20) / 16 = 21 rows per page.
      int rowsPerPage = ((int) (120 / sx) - spy.getTableHeader().getHeight()) / spy.getRowHeight();
      spy.print(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).createGraphics(), format, 1);
      // the first row of page 2 lands just below the header at the top of the printable area
      Point2D top = painted[0].transform(new Point2D.Double(0, rowsPerPage * spy.getRowHeight()), null);
      // The 2-unit tolerance allows for rounding in the scale.
      assertEquals(36, top.getX(), 2);
      assertEquals(40 + sx * spy.getTableHeader().getHeight(), top.getY(), 2);
    });
  }

  @Test
  public void lookupColumnComboFillsAndSearches() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 100);
    FkCellEditor combo = (FkCellEditor) te.getColumnModel().getColumn(DEPT).getCellEditor();
    // The lookup combo fills itself separately from the table, so the test waits until it holds 5
    // items.
    Gui.await(() -> combo.getItemCount() == 5);
    assertEquals("RESEARCH:2", combo.cellValueFromString("RESEARCH"));
    // Loading with "ale" keeps only the departments that match, leaving 2 items.
    Gui.onEdt(() -> combo.load("ale"));
    Gui.await(() -> combo.getItemCount() == 2);
    assertEquals("SALES:3", combo.getItemAt(1));
    Gui.onEdt(() -> {
      int row = te.getFirstInsertRowIndex();
      te.editCellAt(row, DEPT);
      combo.setSelectedIndex(1);
      combo.stopCellEditing();
      assertEquals("SALES:3", te.getValueAt(row, DEPT));
    });
    // Closing the shared connection makes the next lookup fail. This comes last because nothing
    // after it can reach the database.
    ca.getConnection().close(); // the lookup fails
    try {
      combo.cellValueFromString("RESEARCH");
      fail("a failed lookup is no blank value");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("RESEARCH"));
    }
  }

  @Test
  public void blobCellsLoadSaveAndEmpty() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 100);
    File photo = file("portrait bytes");
    BlobCellEditor editor = (BlobCellEditor) te.getColumnModel().getColumn(PHOTO).getCellEditor();
    int king = te.getFirstDataRowIndex();
    Gui.onEdt(() -> {
      te.putClientProperty("terminateEditOnFocusLost", Boolean.FALSE); // no window manager here to give focus back
      te.setUpdateModeActive(true);
      te.setRowSelectionInterval(king, king);
      te.editCellAt(king, PHOTO);
    });
    // The browse command opens a modal file chooser, so it is started with later and answered by
    // Gui.choose.
    Gui.later(() -> editor.actionPerformed(new ActionEvent(editor, 0, BlobCellEditor.BROWSE_FOR_LOADING_CMD)));
    Gui.choose(photo);
    Gui.await(() -> editor.importFile != null);
    Gui.onEdt(() -> {
      // Stopping the edit and then leaving the row writes the loaded file into PHOTO.
      editor.stopCellEditing();
      te.setRowSelectionInterval(king + 1, king + 1);
    });
    assertNotNull(db("SELECT PHOTO FROM EMP WHERE EMP_ID = 1"));

    // Queries again so that the cell holds the blob read back from the database.
    query();
    File saved = File.createTempFile("saved", ".bin");
    Gui.onEdt(() -> te.editCellAt(king, PHOTO));
    Gui.later(() -> editor.actionPerformed(new ActionEvent(editor, 0, BlobCellEditor.BROWSE_SAVE_FILE_CMD)));
    Gui.choose(saved);
    // 14 is the byte length of "portrait bytes".
    Gui.await(() -> saved.length() == 14);
    assertArrayEquals("portrait bytes".getBytes(), Files.readAllBytes(saved.toPath()));
    // The saved file must no longer be held open once saving is done.
    assertFalse(Gui.call(() -> isOpen(saved)));

    Gui.onEdt(() -> {
      // Clearing the cell and leaving the row stores NULL in PHOTO.
      editor.actionPerformed(new ActionEvent(editor, 0, BlobCellEditor.CLEAR_DATA_CMD));
      editor.stopCellEditing();
      te.setRowSelectionInterval(king + 1, king + 1);
    });
    assertNull(db("SELECT PHOTO FROM EMP WHERE EMP_ID = 1"));
  }

  @Test
  public void dateAndTextEditorsKeysLimitsAndCaseModes() throws Exception {
    show(TableEdit.DEFAULT_OPTIONS, 100);
    Gui.onEdt(() -> {
      int row = te.getFirstInsertRowIndex();
      te.editCellAt(row, HIRED);
      JTextField dates = (JTextField) te.getEditorComponent();
      dates.setText("12/31/1981");
      // The up-arrow key moves the date one day forward, across the year end from 12/31/1981 to
      // 01/01/1982.
      dates.dispatchEvent(new KeyEvent(dates, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
      assertEquals("01/01/1982", dates.getText());
      te.getCellEditor().stopCellEditing();
      assertTrue(te.getValueAt(row, HIRED) instanceof java.util.Date);

      TextCellEditor text = (TextCellEditor) te.getColumnModel().getColumn(ENAME).getCellEditor();
      // AUTO_UPPERCASE rewrites the typed character inside the event itself.
      text.setCaseConversionMode("ENAME", TextCellEditor.AUTO_UPPERCASE);
      te.editCellAt(row, ENAME);
      Component name = te.getEditorComponent();
      KeyEvent typed = new KeyEvent(name, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'q');
      text.keyTyped(typed);
      assertEquals('Q', typed.getKeyChar());
      ((JTextComponent) name).setText("TENLETTERS");
      ((JTextComponent) name).selectAll();
      KeyEvent replacing = new KeyEvent(name, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x');
      text.keyTyped(replacing); // a full field's selected text is typed over
      assertFalse(replacing.isConsumed());

      // A second editor, built with different flags, checks that caretUpdate leaves the caret's
      // magic position as it was.
      TextCellEditor lines = new TextCellEditor(true, false);
      lines.textComp.getCaret().setMagicCaretPosition(new Point(10, 10));
      lines.caretUpdate(null);
      assertEquals(new Point(10, 10), lines.textComp.getCaret().getMagicCaretPosition());
      try {
        // Eleven characters exceed the 10-character limit, and the error message names that limit.
        text.cellValueFromString("ELEVENCHARS");
        fail("ENAME holds 10 characters");
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage().contains("10"));
      }
    });
  }
}
