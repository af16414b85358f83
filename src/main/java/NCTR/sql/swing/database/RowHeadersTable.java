/*
 * Shows a one-column row header beside a TableEdit. It is driven by a RowHeadersModel over that
 * table and shares the table's selection model and row height, so header rows line up with the
 * main rows and select together. A single renderer marks query and insert rows with icons built
 * once at class load. Query row headers are edited through combo boxes of filter operators.
 * Clicking the last data row while the result total is still unknown starts the table's
 * record-counting query.
 */
package NCTR.sql.swing.database;

import NCTR.util.XImageSource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Row header table shown beside a <pre>TableEdit</pre>.  It shows row
 * numbers, marks qbe and insert rows with icons and lets the qbe row
 * operators be chosen.
 */
public class RowHeadersTable
  extends JTable
  implements MouseListener
{
  /**
   * The table whose rows these headers describe; the renderer, the editors and the mouse handler
   * all ask it which kind of row an index is.
   */
  TableEdit mainTable;

  public static ImageIcon insertRowIcon;
  public static ImageIcon qbeRowIcon;
  static {
    // Pixel data handed to XImageSource below; the resulting icons are static, so every header
    // table shares the same two images.
    String[] insertRowBitmapData = {
      "16 11 7 1",
      " \tc None",
      ".\tc #B6B6B6",
      "+\tc #626262",
      "@\tc #00B900",
      "#\tc #009631",
      "$\tc #000000",
      "%\tc #007325",
        "     .++++.     ",
        "     +@@@@+     ",
        "     +@##@+     ",
        ".+++++@##@+++++.",
        "+$@@@@@##@@@@@%$",
        "+$@###########%$",
        "+$%%%%%##%%%%%%$",
        ".+++++%##%+++++.",
        "     +%##%+     ",
        "     +$$$$+     ",
        "     .++++.     "
    };
    String[] qbeRowBitmapData = {
      "19 14 4 1",
      ".      c None",
      "+      c #000000",
      "@      c #008080",
      "#      c #FFFFFF",
      "...................",
      "...................",
      "..++++++++++++++...",
      "..+@.###....@@@+...",
      "...+@.#.....@@+....",
      "....+@.#...@@+.....",
      ".....+@...@@+......",
      "......+...@+.......",
      ".......+#.+........",
      ".......+#.+........",
      ".......+@@+........",
      ".......+@@+........",
      ".......++++........",
      "..................."
    };
    Image img;
    Toolkit toolk = Toolkit.getDefaultToolkit();

      img = toolk.createImage(new XImageSource(insertRowBitmapData));
      insertRowIcon = new ImageIcon(img);

      img = toolk.createImage(new XImageSource(qbeRowBitmapData));
      qbeRowIcon = new ImageIcon(img);

  }

  private TableCellRenderer cellRenderer;
  private TableCellEditor firstQbeRowHeaderEditor;
  private TableCellEditor qbeRowHeaderEditor;

  /**
   * the renderer used for every row header cell
   */
  protected TableCellRenderer createCellRenderer()
  {
    // One renderer object paints every cell, so each call sets icon and tooltip on every branch,
    // including clearing them for plain data rows; otherwise a previous row's icon would show on
    // the next row painted.
    DefaultTableCellRenderer trend = new DefaultTableCellRenderer() {

      public final Component
      getTableCellRendererComponent(
        JTable table, Object value,
        boolean isSelected,
        boolean hasFocus, int rix, int cix)
      {
        super.setForeground(isSelected?table.getSelectionForeground():Color.black);
        super.setBackground(isSelected?table.getSelectionBackground():Color.lightGray);

        if (mainTable.isQbeRow(rix)) {
          super.setIcon(qbeRowIcon);
          super.setToolTipText("query row");
        } else if (mainTable.isInsertRow(rix)) {
          super.setIcon(insertRowIcon);
          super.setToolTipText("insert row");
        } else {
          super.setIcon(null);
          super.setToolTipText(null);
        }
        // The model returns a String for every row (a row number, an operator, "Filter->" or "..
        // of" text), so this cast holds for the model's values.
        super.setText((String)value);

        return this;
      }

    };

    trend.setFont(getFont());

    return trend;
  }

  public JTable getMainTable()
  {
    return mainTable;
  }

  protected void paintComponent(Graphics g)
  {
    // The clip area is filled with the parent's background before the default painting; with no
    // parent this step is skipped.
    if (getParent()!=null) {
      Rectangle rect = g.getClipBounds();
      // paint one's own background IF having a parent
      g.setColor(getParent().getBackground());
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
    }
    super.paintComponent(g);
  }

  public void tableChanged(TableModelEvent te)
  {
    // An edit still open when the model changes is cancelled rather than committed, so its value
    // is not written into whatever row now sits at that index.
    if (getCellEditor()!=null) {
      getCellEditor().cancelCellEditing();
    }
    super.tableChanged(te);
  }

  // PARENT CLASS CORRECTIONS
  // ========================

  public TableCellRenderer getCellRenderer(int rix, int cix) {
    return this.cellRenderer;
  }

  public TableCellEditor getCellEditor(int rix, int cix)
  {
    // Row 0 offers only an empty choice or an opening parenthesis, and every other row picks from
    // the table's query row operators; the model's isCellEditable decides whether either editor is
    // used at all.
    if (rix==0) {
      return this.firstQbeRowHeaderEditor;
    }
    return this.qbeRowHeaderEditor;
  }

  /**
   * no default editors by column class are installed
   */
  protected void createDefaultEditors()
  {
    // An empty table keeps JTable from installing its class-based editors; getCellEditor supplies
    // every editor instead.
    defaultEditorsByColumnClass = new Hashtable();
  }

  public void mouseClicked(MouseEvent me)
  {
    int i = rowAtPoint(me.getPoint());
    // A total of -1 means the result set has not been counted yet, and the model shows "?" for it;
    // clicking that row starts the count in the background.
    if (/* was a click on the last data row: */
        i==this.mainTable.getLastDataRowIndex() &&
        this.mainTable.totalRecordsInResultSet()==-1)
    {
      this.mainTable.launchResultsCountingQueryAsync();
    }
  }

  public void mouseEntered(MouseEvent me) { ; }
  public void mouseExited(MouseEvent me) { ; }
  public void mousePressed(MouseEvent me) { ; }
  public void mouseReleased(MouseEvent me) { ; }
  public void mouseMoved(MouseEvent me) { ; }

  /**
   * builds the row headers for the given table, sharing its selection
   * model and row height.
   */
  public RowHeadersTable(TableEdit parentTypedTable,
                         int selectedRowColor)
  {
    super();
    this.mainTable = parentTypedTable;
    setModel(new RowHeadersModel(this.mainTable,selectedRowColor));

    // Sharing the main table's selection model means selecting a header row selects the same row
    // in the main table, and the reverse.
    setSelectionModel(this.mainTable.getSelectionModel());

    setBackground(Color.lightGray);
    setColumnSelectionAllowed(false);
    setCellSelectionEnabled(false);
    super.setRowHeight(this.mainTable.getRowHeight());
    this.cellRenderer = createCellRenderer();

    String[] filteringmodes = this.mainTable.getPossibleQbeRowOperators();
    this.firstQbeRowHeaderEditor = new DefaultCellEditor(new JComboBox(new String[]{"","("}));
    final JComboBox comboBox = new JComboBox(filteringmodes);
    this.qbeRowHeaderEditor = new DefaultCellEditor(comboBox);
    super.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    // size the header to fit the widest expected label
    JLabel jlabel = (JLabel)this.cellRenderer;
    // DefaultTableCellRenderer is a JLabel, so it is measured with the widest expected label and
    // the query icon, and that width plus 10 becomes the maximum width; the 999999 height leaves
    // vertical size unbounded. The text and icon set here are overwritten on the first render.
    jlabel.setText("AND...)");
    jlabel.setIcon(qbeRowIcon);
    Dimension d = jlabel.getPreferredSize();
    d.width += 10; // be nice
    super.setMaximumSize(new Dimension(d.width,999999));

    this.addMouseListener(this);
  }

}
