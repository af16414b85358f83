package NCTR;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractButton;
import javax.swing.BoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Runs test steps on the Swing event thread, and answers the dialogs the program shows. */
public class Gui {

  public interface Step {
    void run() throws Exception;
  }

  public static void onEdt(final Step step) throws Exception {
    call(() -> { step.run(); return null; });
  }

  /** Runs c on the event thread; fails, closing the dialog that blocks it, when that takes too long. */
  public static <T> T call(final Callable<T> c) throws Exception {
    FutureTask<T> task = new FutureTask<T>(c);
    // invokeLater rather than invokeAndWait, so the wait can time out even while a modal dialog
    // holds the event thread.
    SwingUtilities.invokeLater(task);
    try {
      // Twenty seconds is the limit for any single event-thread step.
      return task.get(20, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // The step's own exception is rethrown as is; an Error cause is wrapped in a plain
      // Exception.
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new Exception(e.getCause());
    } catch (TimeoutException e) {
      String message = "the event thread is blocked";
      for (Window w : Window.getWindows()) {
        JOptionPane p = w instanceof JDialog && w.isShowing() ? find((JDialog) w) : null;
        if (p != null) {
          message += " by a dialog: " + p.getMessage();
          // Closing the pane lets the blocked step go on, and the AssertionError still reports
          // what blocked it.
          p.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
        }
      }
      throw new AssertionError(message);
    }
  }

  /** Starts the step on the event thread without waiting, for steps that show a modal dialog. */
  public static void later(final Step step) {
    // Nothing waits for this step, so a checked exception goes unchecked to the event thread's
    // uncaught-exception handling.
    SwingUtilities.invokeLater(() -> {
      try {
        step.run();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  /** Waits for an option pane dialog, answers it with the value (or the input text) and returns its message. */
  public static String answer(final Object value) throws Exception {
    // 400 checks 25 ms apart give about ten seconds of sleeping, plus the event-thread time of
    // each check.
    for (int i = 0; i < 400; i++) {
      JOptionPane pane = call(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing()) {
            JOptionPane p = find((JDialog) w);
            if (p != null)
              return p;
          }
        return null;
      });
      if (pane != null) {
        String message = String.valueOf(pane.getMessage());
        onEdt(() -> {
          // A String answer is typed in as the input and confirmed with OK; any other value is set
          // as the chosen option.
          if (value instanceof String)
            pane.setInputValue(value);
          pane.setValue(value instanceof String ? Integer.valueOf(JOptionPane.OK_OPTION) : value);
        });
        return message;
      }
      Thread.sleep(25);
    }
    fail("no dialog was shown");
    return null;
  }

  static JOptionPane find(Container c) {
    return find(c, JOptionPane.class, null);
  }

  /** The first component of the type inside c (menus included), with the text if it is a button. */
  public static <T extends Component> T find(Container c, Class<T> type, String text) {
    // A JMenu keeps its items in its popup, not among its children, so its menu components are
    // searched instead.
    for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
      // With text given, only a button whose label equals it matches.
      if (type.isInstance(child) && (text == null || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))
        return type.cast(child);
      if (child instanceof Container) {
        T found = find((Container) child, type, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /** Whether a scrollbar model of 20-pixel rows, left in row 2, tells its listeners of a new maximum. */
  public static boolean reportsANewMaximumInTheSameRow(BoundedRangeModel bar) {
    // Value 40, extent 100, range 0..1000: the view sits in row 2 of 20-pixel rows.
    bar.setRangeProperties(40, 100, 0, 1000, false);
    List<Integer> maxima = new ArrayList<Integer>();
    bar.addChangeListener(e -> maxima.add(bar.getMaximum()));
    bar.setMaximum(2000); // rows added while the view stays in its row
    // The listener sees 2000 only if the model fires a change when just the maximum moves.
    return maxima.contains(2000);
  }

  /** The dialog the program shows, or null. */
  public static JDialog dialog() {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing())
        return (JDialog) w;
    return null;
  }

  /** The file chooser the program shows, or null. */
  public static JFileChooser chooser() {
    for (Window w : Window.getWindows())
      if (w.isShowing() && find(w, JFileChooser.class, null) != null)
        return find(w, JFileChooser.class, null);
    return null;
  }

  /** Waits for the file chooser the program shows, and picks the file in it. */
  public static void choose(File f) throws Exception {
    // The condition is checked on the event thread, where the chooser is looked up.
    await(() -> chooser() != null);
    onEdt(() -> {
      chooser().setSelectedFile(f);
      chooser().approveSelection();
    });
  }

  /** Clicks the component at the point with the mouse, as a user does. */
  public static void click(Component c, Point p) throws Exception {
    // Only the screen location is read on the event thread; the Robot runs here so that thread
    // stays free to handle the click.
    Point at = call(() -> c.getLocationOnScreen());
    Robot robot = new Robot();
    // The 3-pixel offset puts the pointer inside the component rather than on its edge.
    robot.mouseMove(at.x + p.x + 3, at.y + p.y + 3);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
  }

  public static void disposeWindows() throws Exception {
    onEdt(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
    });
  }

  /** Waits until the condition, checked on the event thread, holds. */
  public static void await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 400; i++) {
      if (call(condition).booleanValue())
        return;
      Thread.sleep(25);
    }
    fail("timed out");
  }
}
