/*
 * Shows a table row's bibliography when the button in its cell is clicked.
 * getTableCellEditorComponent records the table and row and moves this listener onto that cell's
 * button; actionPerformed then reads the row's entry in references, writes each label with its
 * value on its own line, ends the edit and shows the text in a dialog.
 */
package NCTR.app.ekb.swingwebentry3_1;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the experiment table's "Reference" column: the cell's own button, which on a click
 * shows the bibliography of its row.
 */
class JComponentCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
  /**
   * actionPerformed pairs each label with the element at the same index of a row's reference, so
   * this order must match that Vector's order.
   */
  static final String[] BIBLIOGRAPHY_LABELS =
    {"Title", "Lab/University", "Authors", "Journal", "Volume", "Start page", "Year"};

  /** One Vector per table row, holding the Strings named in BIBLIOGRAPHY_LABELS. */
  final Vector references;
  JTable table;
  JButton button;
  int row;

  public JComponentCellEditor (Vector references)
  {
    this.references = references;
  }

  public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected,
                                                int row, int column)
  {
    // Unhooks the previously edited button, so a click on it no longer shows the bibliography of
    // the row now being edited.
    if (button != null)
      button.removeActionListener(this);
    this.table = table;
    this.row = row;
    button = (JButton)value;
    button.addActionListener(this);
    return button;
  }

  public Object getCellEditorValue ()
  {
    return button;
  }

  public void actionPerformed (ActionEvent e)
  {
    Vector reference = (Vector)references.elementAt(row);
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < BIBLIOGRAPHY_LABELS.length; i++)
      text.append(BIBLIOGRAPHY_LABELS[i]).append(": ").append(reference.elementAt(i)).append('\n');
    // Editing ends before the modal dialog opens, so the table gets the button back as the cell's
    // value without waiting for the dialog to close.
    fireEditingStopped();
    JOptionPane.showMessageDialog(table, text.toString(), "Bibliography", JOptionPane.INFORMATION_MESSAGE);
  }
}
