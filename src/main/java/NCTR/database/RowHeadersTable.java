/*
 * A narrow JTable shown beside a TableEdit that labels every main-table row. Filter (QBE) rows get
 * a filter icon and an operator picked from a combo box, insert rows get an insert icon, and data
 * rows get their record number. Its RowHeadersModel reads these values from the TableEdit, and the
 * shared selection model makes rows select together. Clicking the last data row starts an
 * asynchronous record count when the total is still unknown.
 */
package NCTR.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * RowHeadersTable shows the row headers of a TableEdit, marking the
 * filter and insert rows. The filter row operators can be edited here.
 *
 */
public class RowHeadersTable extends JTable implements MouseListener {
    TableEdit mainTable;


    private TableCellRenderer cellRenderer;

    ///////////////////////////
    // QBE Row Editing Stuff //
    ///////////////////////////
    private TableCellEditor qbeRowHeaderEditor;

    public RowHeadersTable(TableEdit mainTable, int width) {
        this.mainTable = mainTable;
        // The model listens to the main table's model, so changes there refresh these headers.
        setModel(new RowHeadersModel(mainTable, width));

        // The row headers share the same selection with the main table.
        setSelectionModel(mainTable.getSelectionModel());

        setBackground(Color.lightGray);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        setFont(getFont().deriveFont(10.0f));

        // Matching the main table's row height keeps each header aligned with its row.
        setRowHeight(this.mainTable.getRowHeight());

        cellRenderer = createCellRenderer();

        String[] cbOps = this.mainTable.getPossibleQbeRowOperators();
        JComboBox cb = new JComboBox(cbOps);
        // One combo box holding the operators the TableEdit allows edits every cell.
        // RowHeadersModel.isCellEditable limits it to filter rows after the first, and the chosen
        // string goes back through setQbeRowOperator.
        qbeRowHeaderEditor = new DefaultCellEditor(cb);

        // Hacks to: 1) stop displaying the combobox when it loses the focus.
        // 2) stop displaying the combobox when item is selected:
        // (3) the width is set based on the filter label
        //
        cb.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            // Committing on focus loss closes the combo box when the user clicks elsewhere.
            public void focusLost(FocusEvent e) {
                CellEditor ce = getCellEditor();
                if (ce != null) {
                    ce.stopCellEditing();
                }
            }
        }
        );

        cb.addActionListener(new ActionListener() {
            // Committing on selection ends the edit as soon as an operator is picked.
            public void actionPerformed(ActionEvent e) {
                CellEditor ce = getCellEditor();
                if (ce != null) {
                    ce.stopCellEditing();
                }
            }
        });

        setAutoResizeMode(RowHeadersTable.AUTO_RESIZE_OFF);

        // The cast holds for the renderer built by the default createCellRenderer, a
        // DefaultTableCellRenderer and so a JLabel. Here it only measures a sample filter label
        // with its icon.
        JLabel lbl = (JLabel) cellRenderer;
        lbl.setText("AND...)");
        lbl.setIcon(this.mainTable.getFilterRowIcon());

        Dimension lblDim = lbl.getPreferredSize();
        // The table may grow no wider than that label plus 14 pixels, and the combo box no wider
        // than the label plus 5.
        setMaximumSize(new Dimension(lblDim.width + 14, 999999));
        cb.setMaximumSize(new Dimension(lblDim.width + 5, 200));

        addMouseListener(this);
    }

    protected TableCellRenderer createCellRenderer() {
        DefaultTableCellRenderer renderer =
                new DefaultTableCellRenderer() {
                    public Component getTableCellRendererComponent(
                            JTable table, Object value,
                            boolean isSelected, boolean hasFocus,
                            int row, int column) {
                        // Unselected cells use black on light gray to match the table background
                        // set in the constructor.
                        super.setForeground(isSelected ?
                                table.getSelectionForeground() :
                                Color.black
                        );
                        super.setBackground(isSelected ?
                                table.getSelectionBackground() :
                                Color.lightGray
                        );

                        if (mainTable.isQbeRow(row)) {
                            setIcon(mainTable.getFilterRowIcon());
                            this.setToolTipText("filter row");
                        } else if (mainTable.isInsertRow(row)) {
                            setIcon(mainTable.getInsertRowIcon());
                            this.setToolTipText("insert row");
                        } else {
                            setIcon(null);

                            // show the tip for the end-of-results row
                            if (row == mainTable.getLastDataRowIndex()) {
                                long rn = row - mainTable.getFirstDataRowIndex()
                                        + mainTable.getFirstRowNumberInResultSet();

                                if (mainTable.totalRecordsInResultSet() != -1 &&
                                        rn < mainTable.totalRecordsInResultSet())
                                    this.setToolTipText("record " + rn +
                                            " of " + mainTable.totalRecordsInResultSet() +
                                            " available records in query results");
                                else
                                    this.setToolTipText(null);
                            } else {
                                this.setToolTipText(null);
                            }
                        }

                        // The model returns Strings for every cell, so this cast holds for its
                        // values.
                        setText((String) value);
                        return this;
                    }
                };

        renderer.setFont(getFont());
        return renderer;
    }

    public JTable getMainTable() {
        return this.mainTable;
    }

    public void tableChanged(TableModelEvent e) {
        // Canceling an open edit first keeps the combo box from writing into a row that the change
        // may have moved or removed.
        if (getCellEditor() != null) {
            getCellEditor().cancelCellEditing();
        }

        super.tableChanged(e);
    }


    // All cells share the one renderer we created.
    //
    public TableCellRenderer getCellRenderer(int row, int column) {
        return cellRenderer;
    }

    /* (non-Javadoc)
     * @see javax.swing.JTable#getCellEditor(int, int)
     */
    public TableCellEditor getCellEditor(int row, int column) {
        return qbeRowHeaderEditor;
    }

    /* (non-Javadoc)
     * @see javax.swing.JTable#createDefaultEditors()
     */
    protected void createDefaultEditors() {
        // No default editors; every cell uses the QBE row editor.
        defaultEditorsByColumnClass = new Hashtable();
    }

    /**
     * A click on the last data row starts counting records only while the total is -1, meaning not
     * yet counted. Once the total is known, clicks do nothing.
     */
    public void mouseClicked(MouseEvent e) {
        if (rowAtPoint(e.getPoint()) == mainTable.getLastDataRowIndex()) {
            if (mainTable.totalRecordsInResultSet() == -1) {
                mainTable.launchResultsCountingQueryAsync();
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }
}
