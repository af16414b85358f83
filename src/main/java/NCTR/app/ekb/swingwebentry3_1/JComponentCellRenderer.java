/*
 * Renders table cells that hold Swing components by returning the cell's value itself, so a
 * JButton stored in the model is what gets painted. Each value must be a JComponent, or the cast
 * throws ClassCastException.
 */
package NCTR.app.ekb.swingwebentry3_1;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.table.TableCellRenderer;

class JComponentCellRenderer extends JButton implements TableCellRenderer
{
  public JComponentCellRenderer ()
  {
    super("Biblio");
    BevelBorder border = new BevelBorder(BevelBorder.RAISED);
    setBorder( border );
    this.setToolTipText("Click button for Bibliography");
  }

  public Component getTableCellRendererComponent (JTable table, Object value,
                          boolean isSelected, boolean hasFocus, int row, int column)
  {
    return (JComponent)value;
  }
}
