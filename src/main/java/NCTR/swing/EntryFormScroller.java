package NCTR.swing;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane holding an entry form panel.
 */
public class EntryFormScroller extends JScrollPane {

  /**
   * The form becomes the viewport's view, and the pane scrolls it as a whole.
   */
  public EntryFormScroller(Component form) {
    super(form);
  }
}
