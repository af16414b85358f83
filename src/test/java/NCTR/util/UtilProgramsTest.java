/*
 * Drives each NCTR.util utility the way a user would: through its main method, its dialogs on the
 * Swing event thread, or its static helpers. It checks what each one prints, writes or returns.
 * The class setup builds a demo database and a local HTTP server that serves tnsnames.xml, and
 * points system properties at both. Tests that swap System.out or System.err put them back in
 * finally, so later tests print normally.
 */
package NCTR.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import NCTR.DemoDb;
import NCTR.Gui;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** The utility programs and calls, as their users run them. */
public class UtilProgramsTest {

  /**
   * Set once in settings() and shared by the privilege and session-count checks.
   */
  static String url;
  static HttpServer configServer;

  @BeforeClass
  public static void settings() throws Exception {
    url = DemoDb.create();
    // PrivsDialog reads its connection from this property, so it has to be set before any test
    // uses it.
    System.setProperty("privsdialog.connect.string", url + ";USER=sa;PASSWORD=sa");
    // Port 0 lets the system pick a free port; the chosen port is read back from getAddress()
    // below.
    configServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    configServer.createContext("/tnsnames.xml", exchange -> {
      byte[] xml = Files.readAllBytes(new File("src/main/resources/demo/tnsnames.xml").toPath());
      exchange.sendResponseHeaders(200, xml.length);
      exchange.getResponseBody().write(xml);
      exchange.close();
    });
    configServer.start();
    // Nothing answers on port 1, so a finder has to fall through to the second URL to get the
    // file.
    System.setProperty("tnsnames.urls", "http://localhost:1/none.xml,http://localhost:"
        + configServer.getAddress().getPort() + "/tnsnames.xml");
  }

  @AfterClass
  public static void stop() throws Exception {
    configServer.stop(0);
    // Closes any windows the tests left open, so the JVM isn't held open by the GUI.
    Gui.disposeWindows();
  }

  static File file(String name, String content) throws Exception {
    // Each file gets its own temporary directory, so a file chooser opened on its parent shows
    // only that file.
    File f = new File(Files.createTempDirectory("util").toFile(), name);
    Files.write(f.toPath(), content.getBytes());
    return f;
  }

  @Test
  public void convertLineSepsRewritesTheLineEnds() throws Exception {
    File f = file("crlf.txt", "one\r\ntwo\r\n");
    ConvertLineSeps.main(new String[] {f.getPath()});
    assertEquals("one\ntwo\n", new String(Files.readAllBytes(f.toPath())));
  }

  @Test
  public void debugScreenShowsPrintedLinesAndClearsAtItsLimit() throws Exception {
    PrintStream out = System.out, err = System.err;
    try {
      // A limit of 75 lines means the 100 printed lines must clear the log at least once before
      // the end.
      DebugScreen screen = Gui.call(() -> new DebugScreen(75));
      for (int i = 0; i < 100; i++)
        System.out.println("line " + i);
      System.err.println("an error");
      String log = Gui.call(() -> screen.debugLog.getText());
      assertTrue(log.endsWith("line 99\nan error\n"));
      // The limit is 75 lines; after the final newline the text area counts one more, empty line,
      // so 76 is the most allowed.
      assertTrue(Gui.call(() -> screen.debugLog.getLineCount()) <= 76);
      screen.setLimit(0); // the default: no limit
      System.out.println("kept");
      System.out.println("kept too");
      assertTrue(Gui.call(() -> screen.debugLog.getText()).endsWith("kept\nkept too\n"));
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
  }

  @Test
  public void printedPatternRaisesItsMessage() throws Exception {
    PrintStream out = System.out, err = System.err;
    PatternErrorFilter filter = new PatternErrorFilter();
    // The trigger should fire on the text ORA-00001 printed to System.err. Its message is what the
    // OK dialog must show.
    filter.addPattern(new DBErrorPatternTrigger("@ORA-00001@unique", "That key is taken", "do nothing"));
    filter.activate();
    try {
      // Printing from a separate thread leaves this thread free to wait in Gui.answer for the
      // dialog the filter raises.
      new Thread(() -> {
        System.out.println("no problem here");
        System.err.println("ORA-00001: unique constraint violated");
      }).start();
      assertEquals("That key is taken", Gui.answer(JOptionPane.OK_OPTION));
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
  }

  @Test
  public void privsDialogEditsPrivilegesOfTheUsersInTheDirectory() throws Exception {
    String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
    // The session count before and after the directory lookup must match, so the lookup must not
    // leave a connection open.
    Object before = DemoDb.first(url, sessions);
    List users = PrivsDialog.getAllNctrNetworkUserNamesUppercase();
    assertEquals(Arrays.asList("ASMITH", "BJONES", "JDOE"), users);
    assertEquals(before, DemoDb.first(url, sessions));
    Map privs = new HashMap();
    for (Object user : users)
      privs.put(user, new ArrayList());
    List types = Arrays.asList("Read", "Write");
    PrivsDialog dialog = Gui.call(() -> new PrivsDialog(null, "Privileges", types, privs, null));
    Gui.later(dialog::show);
    Gui.await(dialog::isShowing);
    Gui.onEdt(() -> {
      // Rows are looked up by user name rather than assumed order. Column 0 holds the name and
      // columns 1 and 2 the types in list order, so column 2 is "Write".
      JTable table = Gui.find(dialog, JTable.class, null);
      int jdoe = 0;
      while (!"JDOE".equals(table.getValueAt(jdoe, 0)))
        jdoe++;
      table.setValueAt(Boolean.TRUE, jdoe, 2);
      Gui.find(dialog, AbstractButton.class, "OK").doClick();
    });
    assertTrue(dialog.wasAccepted());
    // Only the box that was ticked is reported: JDOE started with an empty list and ends with just
    // "Write".
    assertEquals(Arrays.asList("Write"), dialog.getUserPrivilegesMap().get("JDOE"));
  }

  @Test
  public void multipleFileChooserReturnsTheBrowsedFiles() throws Exception {
    File data = file("data.gpr", "x");
    MultipleFileChooser dialog = Gui.call(() -> new MultipleFileChooser(null, "Select Files",
        new String[] {"Data File (GPR)", "Settings File (GPS)"}, null, null));
    List fired = new ArrayList();
    // Collects the action command of each event. The assertion below expects one event, named for
    // the first file type, after its file is chosen and OK is clicked.
    dialog.addActionListener(e -> fired.add(e.getActionCommand()));
    Gui.onEdt(() -> dialog.setCustomComponentSOUTH(new JLabel("below the files")));
    Gui.later(dialog::show);
    Gui.await(dialog::isShowing);
    // Run later, because the button opens a modal file chooser that would block the event thread
    // here until it closed.
    Gui.later(() -> Gui.find(dialog, AbstractButton.class, "Browse").doClick());
    Gui.await(() -> Gui.chooser() != null);
    Gui.onEdt(() -> {
      Gui.chooser().setSelectedFile(data);
      Gui.chooser().approveSelection();
    });
    // Waits until the chosen path appears as entry 0 before clicking OK.
    Gui.await(() -> data.getPath().equals(dialog.getFilePath(0)));
    Gui.onEdt(() -> Gui.find(dialog, AbstractButton.class, "OK").doClick());
    assertFalse(dialog.wasCancelled());
    assertEquals(Arrays.asList("Data File (GPR)"), fired);

    MultipleFileChooser closed = Gui.call(() -> new MultipleFileChooser(null, "Select Files", new String[] {"Data"}, null, null));
    Gui.later(closed::show);
    Gui.await(closed::isShowing);
    // Closing the window instead of pressing a button must count as a cancel.
    Gui.onEdt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
    Gui.await(() -> !closed.isShowing());
    assertTrue(closed.wasCancelled());
  }

  @Test
  public void dateDialogRefusesAnImpossibleDate() throws Exception {
    Object[] got = {"none yet"};
    // userGetDate blocks on a modal dialog, so it runs later on the event thread and its result is
    // stored in the array.
    Gui.later(() -> got[0] = DateUtils.userGetDate("When?"));
    Gui.await(() -> Gui.dialog() != null && Gui.find(Gui.dialog(), JTextField.class, null) != null);
    Gui.onEdt(() -> Gui.find(Gui.dialog(), JTextField.class, null).setText("02/30/2001"));
    // February 30 doesn't exist. The first answer submits the date, the second dismisses the
    // error, and the call then returns null.
    Gui.answer(JOptionPane.OK_OPTION);
    assertEquals("The date is invalid, it must\nbe in numerical  month/day/year format.", Gui.answer(JOptionPane.OK_OPTION));
    Gui.await(() -> got[0] == null);
  }

  @Test
  public void fileColumnsChooserIdentifiesColumnsByTheirHeaders() throws Exception {
    // Tab-separated header of five columns. "[Rr]ow" should match "Row" at index 1, and the F635
    // pattern "F635 Median" at index 4.
    File f = file("array.txt", "Gene\tRow\tColumn\tF532 Median\tF635 Median\nA1\t1\t1\t200\t300\nB2\t1\t2\t210\t310\n");
    FileColumnsChooserDialog dialog = Gui.call(() -> {
      FileColumnsChooserDialog d = new FileColumnsChooserDialog(null, "Choose", null);
      d.addColumnForUserToIdentify("Coords", true, true, new String[] {"[Rr]ow", "r"}, null, null);
      d.addColumnForUserToIdentify("Channel 2", false, false, new String[] {".*[fF]635 [mM]edian.*"}, null, null);
      d.setFile(f);
      d.colChoicePanel.autoIdentifyColumns();
      Gui.find(d, AbstractButton.class, "OK").doClick();
      return d;
    });
    assertEquals(1, dialog.getAssignedIndexForColumn("Coords"));
    assertEquals(4, dialog.getAssignedIndexForColumn("Channel 2"));
    // The header names four columns but the data row holds only three values. The preview is
    // expected to show three columns, with "Row" kept as the name of column 1.
    File wide = file("wide.txt", "Gene\tRow\t\tNote\nA1\t1\t5\n");
    Gui.onEdt(() -> dialog.colChoicePanel.setFile(wide));
    assertEquals(3, Gui.call(() -> dialog.colChoicePanel.previewTable.getColumnCount()).intValue());
    assertEquals("Row", Gui.call(() -> dialog.colChoicePanel.previewTable.getColumnName(1)));
  }

  @Test
  public void fileUtilsDialogsReturnTheFileColumnPickedBesideTheFileList() throws Exception {
    // "~" is not a usual delimiter, so the returned delimiter shows the dialog detected or kept it
    // rather than falling back to a default.
    File f = file("cols.txt", "a~b~c\n1~2~3\n");
    Object[] choice = new Object[2];
    Gui.later(() -> choice[0] = FileUtils.userChooseTextFileColumns(null, null));
    pickSecondShownColumnWithTheFirstMovedLast(f);
    Gui.await(() -> choice[0] != null);
    assertEquals("~", ((FileUtils.TextFileColumnsChoice) choice[0]).delimiter);
    // The preview shows a, b, c. Moving column 0 to the end shows b, c, a, so the second shown
    // column is c, model index 2. The expected 3 means column numbers count from 1.
    assertEquals(3, ((FileUtils.TextFileColumnsChoice) choice[0]).column_nums[0]);
    Gui.later(() -> choice[1] = FileUtils.userChooseTextFileColumn(null));
    pickSecondShownColumnWithTheFirstMovedLast(f);
    Gui.await(() -> choice[1] != null);
    assertEquals(3, ((FileUtils.TextFileColumnChoice) choice[1]).column_num);

    // A file with only a blank line and a line of empty fields yields no preview at all.
    assertEquals(null, FileUtils.getTablePreviewOfFile(file("blank.txt", "\n~~\n"), "~"));
  }

  static void pickSecondShownColumnWithTheFirstMovedLast(File f) throws Exception {
    Gui.await(() -> Gui.chooser() != null);
    Gui.onEdt(() -> Gui.chooser().setCurrentDirectory(f.getParentFile()));
    JList files = Gui.find(Gui.chooser(), JList.class, null);
    // Waits for the directory listing to fill before the list is clicked, since the chooser may
    // load it in the background.
    Gui.await(() -> files.getModel().getSize() == 1);
    Gui.onEdt(() -> SwingUtilities.getWindowAncestor(files).setLocation(40, 40)); // as a user drags it, so Java and X agree where it is
    Gui.click(files, Gui.call(() -> files.indexToLocation(0)));
    Gui.await(() -> Gui.find(Gui.chooser(), JTable.class, null) != null);
    JTable preview = Gui.find(Gui.chooser(), JTable.class, null);
    Gui.onEdt(() -> preview.moveColumn(0, 2)); // as a drag of its header does
    Gui.click(preview, Gui.call(() -> preview.getCellRect(0, 1, true).getLocation()));
    Gui.await(() -> preview.getSelectedColumn() == 1);
    Gui.onEdt(() -> Gui.find(Gui.chooser(), AbstractButton.class, "OK").doClick());
  }

  @Test
  public void connectStringIsFetchedFromTheFirstConfigServerThatAnswers() throws Exception {
    // PROD.WORLD is found only in the file served by the second URL, so getting this string shows
    // the unreachable first URL was skipped.
    assertEquals("jdbc:oraclestandin:./demo/demo;USER=sa;PASSWORD=sa",
        new ConnectStringFinder().findConnectStringFor("PROD.WORLD"));
    assertEquals(null, new ConnectStringFinderImpl().findConnectStringFor("NONE.WORLD"));

    String[] urls = ConnectStringFinderImpl.urls;
    // With only the unreachable URL left, building a finder must show an error and still return.
    // The static list is restored in finally for the other tests.
    ConnectStringFinderImpl.urls = new String[] {"http://localhost:1/none.xml"};
    try {
      ConnectStringFinder[] finder = new ConnectStringFinder[1];
      Gui.later(() -> finder[0] = new ConnectStringFinder()); // on the event thread: a modal dialog shown off it and answered at once may never return
      assertTrue(Gui.answer(JOptionPane.OK_OPTION).toString().contains("Couldn't retrieve tnsnames.xml"));
      Gui.await(() -> finder[0] != null);
      // A finder whose load failed answers null rather than throwing.
      assertEquals(null, finder[0].findConnectStringFor("PROD.WORLD"));
    } finally {
      ConnectStringFinderImpl.urls = urls;
    }
  }

  @Test
  public void fileUtilitiesReadHeadersAndExcelSheetsWithEmptyRows() throws Exception {
    File xls = File.createTempFile("sheet", ".xls");
    WritableWorkbook wb = Workbook.createWorkbook(xls);
    WritableSheet sheet = wb.createSheet("s", 0);
    sheet.addCell(new Label(0, 0, "ID"));
    sheet.addCell(new Label(1, 0, "NAME"));
    // Row 1 is left empty on purpose: the text copy must keep it as an empty line, not drop it.
    sheet.addCell(new Label(0, 2, "7"));
    sheet.addCell(new Label(1, 2, "SEVEN"));
    wb.write();
    wb.close();
    File text = FileUtilities.tempTextFileFromExcelFile(xls, '\t');
    assertEquals(Arrays.asList("ID\tNAME", "", "7\tSEVEN"), Files.readAllLines(text.toPath()));
    List headers = FileUtilities.getColumnHeaders(Files.newBufferedReader(text.toPath()), "\t", 3, 1);
    // Only the first line of the text file gives the headers; the empty line and the data line
    // below it are not taken as names.
    assertEquals(Arrays.asList("ID", "NAME"), headers);
  }

  @Test
  public void helpersKeepLeapDaysFormatPrecisionAndLabelMemory() throws Exception {
    AncientDate leap = new AncientDate("1852-02-29");
    assertEquals(1852, leap.getFullYear());
    // Months count from zero, so February is 1. 1852 is a leap year, so February 29 is kept as day
    // 29.
    assertEquals(1, leap.getMonth());
    assertEquals(29, leap.getDate());
    assertEquals(28, new AncientDate("1851-02-28").getDate());
    AncientDate first = new AncientDate("2001-01-17");
    // The short sleep makes sure the hash code depends on the date given, not on when the object
    // was made.
    Thread.sleep(5);
    assertEquals(first.hashCode(), new AncientDate("2001-01-17").hashCode());
    AncientDate time = new AncientDate("10:30:00");
    // A time alone is placed on 1900-1-1, and toString prints fields without zero padding, so 00
    // seconds prints as 0.
    assertEquals("1900-1-1 10:30:0", time.toString());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    format.fprintf(out, "[%5.2f][%.2f][%-6d]", new Object[] {new Double(3.14159), new Double(2.71828), new Integer(42)});
    assertEquals("[ 3.14][2.71][42    ]", out.toString());
    out.reset();
    // Conversions follow the format letter, not the argument's type: %d on 12345678.9 drops the
    // fraction to 12345678, and %f on the Integer 100 prints 100.
    format.fprintf(out, "[%d][%f]", new Object[] {new Double(12345678.9), new Integer(100)});
    assertEquals("[12345678][100]", out.toString());
    // A leading delimiter yields an empty first token, not a skipped one.
    assertEquals(Arrays.asList("", "b", "c"), Arrays.asList(format.tokenLine("~b~c", 0)));

    AsyncAction action = new AsyncAction() {
      public void doWork() {
        try {
          Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
      }
    };
    action.launchAsync();
    // cancel must end the ten-second sleep early, or waitForCompletion would take the full ten
    // seconds.
    action.cancel();
    action.waitForCompletion();
    // A second launch after a cancel must be allowed to start.
    action.launchAsync(); // once more after the cancel
    action.cancel();

    PrintStream old = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      MemWatch watch = new MemWatch(10);
      watch.start();
      Thread.sleep(100);
      watch.interrupt();
      watch.join(1000);
    } finally {
      System.setOut(old);
    }
    // The second printed line is taken, and total and free memory are parsed out of its "N total,
    // M free" text.
    String line = printed.toString().split("\n")[1];
    long total = Long.parseLong(line.substring(0, line.indexOf(" total")));
    long free = Long.parseLong(line.substring(line.indexOf("total, ") + 7, line.indexOf(" free")));
    assertTrue(line, total >= free);

    BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
    int[] pixels = new int[2];
    // The pixel row " ." maps the space to None, read back as 0, and the dot to #FF0000, read back
    // as opaque red 0xFFFF0000.
    new PixelGrabber(new XImageSource(new String[] {"2 1 2 1", "  c None", ". c #FF0000", " ."}), 0, 0, 2, 1, pixels, 0, 2).grabPixels();
    assertEquals(0, pixels[0]);
    assertEquals(0xFFFF0000, pixels[1]);
  }
}
