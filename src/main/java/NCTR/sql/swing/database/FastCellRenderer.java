/*
 * Paints table cells for a TableEdit straight onto Graphics. getTableCellRendererComponent stores
 * one cell's colours, text, focus and QBE flag in this single component, and paint then draws from
 * that stored state, so each cell needs those two calls in that order. Colours follow the row
 * kind: QBE rows, insert rows, rows whose update failed and the row awaiting an update. When
 * removal is enabled, a "display:key" value is drawn only up to its last colon.
 */
package NCTR.sql.swing.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 Lightweight table cell renderer that paints the cell text itself,
 colouring cells by row type (QBE row, insert row, failed or pending update).
*/
public final class FastCellRenderer extends JComponent
                                    implements TableCellRenderer {
  /**
   * Constructor codes: only REMOVE_FK_VALS turns on drawing text up to the colon.
   */
  public final static int NO_REMOVE_FK_VALS = 0;                                  
  public final static int REMOVE_FK_VALS = 1;
  final protected static Color DARK_GRAY = Color.darkGray.brighter().brighter();
  /**
   * Scratch buffer shared by every instance; at most its length in characters is drawn from the
   * part before the colon.
   */
  final protected static char [] charBuf = new char[500]; // holds the part of the text before the colon
  /**
   * Used when the text before the colon is all blanks, so an empty looked-up value still shows.
   */
  protected Color BLANK_FK_DISPLAY_VALUE_COLOR = Color.pink;
  protected String cellText;
  /**
   * -1 means not yet measured; the first paint caches the descent so the text baseline sits at
   * cell height minus descent.
   */
  protected int fontDescent = -1; // for drawString
  
  protected final Color focusCellBackground, focusCellForeground;
  protected final Color selectionForeground, selectionBackground;
  protected final DateFormat dateFormatter;
  protected final TableEdit tableEdit;
  protected final boolean removeFkVals;
  protected boolean qbeRow;
  protected boolean hasFocus;

  public Component getTableCellRendererComponent(JTable table, Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row,
                                                 int column) {
    this.hasFocus = hasFocus;
    qbeRow = false;
    // set color according to the row type
    Color fontColor = null;
    Color bkgrndColor = null;
    // A row counts as selected only if the JTable reports it selected and the TableEdit agrees for
    // that row.
    boolean selectedRow =  isSelected ? tableEdit.isRowSelected(row) : false;
    if (tableEdit.isQbeRow(row)) {
      qbeRow = true;
      fontColor = selectedRow ? selectionForeground : Color.black;
      bkgrndColor = selectedRow ? selectionBackground : Color.lightGray;
    } else if (tableEdit.isInsertRow(row)) {
      fontColor = selectedRow ? selectionForeground : Color.blue;
      bkgrndColor = selectedRow ? selectionBackground : Color.lightGray;
      // indicate <auto> value (seq will be here) and read-only 'calculated' columns:
      DatabaseTableModel dmodel = (DatabaseTableModel)tableEdit.getModel();
      int model_col = tableEdit.convertColumnIndexToModel(column);
      // In the insert row a null in a sequence-filled column shows "<auto>", and calculated
      // columns get a dark background.
      if (dmodel.getGeneratingSequence(model_col) != null) { // auto value
        value = value == null ? "<auto>" : value;
      } else if (dmodel.isCalculatedColumn(model_col)) {
        bkgrndColor = DARK_GRAY;
      }
    } else {
      fontColor = selectedRow ? selectionForeground : Color.black;
      // A failed update (red) outranks the row awaiting an update (yellow), and both override the
      // selection background, though not the selected text colour.
      if (tableEdit.failedUpdateRowIxs.contains(row)) {
        bkgrndColor = Color.red;
      } else if (row == tableEdit.rowNeedingUpdateIx) {
        bkgrndColor = Color.yellow;
      } else {
        bkgrndColor = selectedRow ? selectionBackground : Color.white;
      }
    }
    super.setForeground(fontColor);
    super.setBackground(bkgrndColor);

    // Null stays null, so paint draws no text; dates use the table's date-time format.
    if (value == null || value instanceof String) {
    	setText((String)value);
    } else if (value instanceof Date) {
    	setText(dateFormatter.format(value));
    } else {
    	setText(value.toString());
    }

    return this;
  }
  
  public void setText(String labelText) { this.cellText = labelText; }
  public boolean isOpaque() { return true; }

  public void paint(Graphics g) {
  	if (fontDescent == -1) {
  	  fontDescent = tableEdit.getFontMetrics(g.getFont()).getDescent();
  	}  	
    int cellHeight = getHeight();
    int cellWidth = getWidth();
    
    g.setColor(getBackground());
    g.fillRect(0, 0, cellWidth, cellHeight);
    
    // The focus rectangle is inset by 1 pixel and is drawn only when the cell is wider and taller
    // than 2 pixels.
    if (hasFocus && cellWidth > 2 && cellHeight > 2) {
      g.setColor(Color.blue);
      g.drawRect(1, 1, cellWidth-3, cellHeight-3);
    }

    g.setColor(getForeground());
    if (cellText != null) {
      // QBE rows always show their full text. Otherwise "Smith:42" draws "Smith", text ending in a
      // colon draws nothing, "   :42" is drawn whole in pink, and text with no colon is drawn
      // whole.
      if (removeFkVals && !qbeRow) {
        int colonPos = cellText.lastIndexOf(':');
        if (colonPos == -1) {
          g.drawString(cellText, 2, cellHeight - fontDescent);
        } else if (colonPos == cellText.length() - 1) {
          // blank column - ignore
        } else {
          // see if there are only blanks in the fk guts
          boolean onlyBlanks = true;
          for (int k = 0; k < colonPos; k++)
            if (cellText.charAt(k) != ' ') {
              onlyBlanks = false;
              break;
            }
          if (onlyBlanks) {
            g.setColor(BLANK_FK_DISPLAY_VALUE_COLOR);
            g.drawString(cellText, 2, cellHeight - fontDescent);
            return;
          }
            // do not show everything after colon: show only till colon
          if (colonPos > charBuf.length) colonPos = charBuf.length - 1;
          cellText.getChars(0, colonPos, charBuf, 0);
          g.drawChars(charBuf, 0, colonPos, 2, cellHeight - fontDescent);
        }
      } else {
        g.drawString(cellText, 2, cellHeight - fontDescent);
      }
    }
  }

  /**
   * The date format and selection colours are taken from the table once here and reused for every
   * cell.
   */
  public FastCellRenderer(TableEdit tableEdit, int removeFkValues) {
  	super();
  	setFont(new Font("SansSerif", Font.PLAIN, 12));
  	this.tableEdit = tableEdit;
  	this.removeFkVals = (removeFkValues == REMOVE_FK_VALS);
  	this.dateFormatter = this.tableEdit.getDateTimeFormat();
    
    focusCellForeground = UIManager.getColor("Table.focusCellForeground");
    focusCellBackground = UIManager.getColor("Table.focusCellBackground");
    selectionForeground = this.tableEdit.getSelectionForeground();
    selectionBackground = this.tableEdit.getSelectionBackground();
  }
}
