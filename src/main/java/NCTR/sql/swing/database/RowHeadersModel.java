package NCTR.sql.swing.database;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class RowHeadersModel extends AbstractTableModel
  implements TableModelListener
{
  TableEdit mainTable;

  public int getRowCount()
  {
    return mainTable.getRowCount();
  }

  public int getColumnCount()
  {
    return 1;
  }

  public Object getValueAt(int rix, int column)
  {
    if (mainTable.isQbeRow(rix)) {
      String op = mainTable.getQbeRowOperator(rix);
      // Only row 0 shows a placeholder when it has no operator. Other qbe rows show their
      // operator, possibly null or empty.
      if (rix==0 && (op==null || op.length()==0)) {
        op = "Filter->";
      }
      return op;
    }
    if (mainTable.isInsertRow(rix)) {
      // Insert rows count from 1. If the first insert row is 5, row 6 shows "2".
      return String.valueOf(rix-mainTable.getFirstInsertRowIndex()+1);
    }
    // The last data row shows the total instead of its own number, for example ".. of 250" or "..
    // of ?".
    if (rix==mainTable.getLastDataRowIndex()) {
      // the total is -1 while it is still unknown
      int i = mainTable.totalRecordsInResultSet();
      String total = i!=-1?""+i:"?";
      return new StringBuffer(".. of ").append(total).toString();
    }
    // then it is a data row
    int rn = rix-mainTable.getFirstDataRowIndex();
    // If the first data row is 3 and the result set starts at 101, row 4 shows "102".
    rn += mainTable.getFirstRowNumberInResultSet();
    return String.valueOf(rn);
  }

  public void setValueAt(Object value, int rix, int column)
  {
    this.mainTable.setQbeRowOperator(rix,(String)value);
  }

  static Class stringClass;
  public Class getColumnClass(int ix)
  {
    // Class.forName on the array name gives String[]; asArray false takes its component type, so
    // the column class is String.
    return stringClass!=null?stringClass:(stringClass = loadClass("[Ljava.lang.String;",false/*asArray*/));
  }

  /**
   * only qbe rows have editable row headers, and the first qbe row
   * only when there are more than two qbe rows
   */
  public boolean isCellEditable(int rix, int cix)
  {
    // With qbe rows 0 to 2, the count is 3 and all of them are editable. With rows 0 to 1, only
    // row 1 is editable. A single qbe row is never editable.
    int qbe_row_count = this.mainTable.getLastQbeRowIndex()-
                        this.mainTable.getFirstQbeRowIndex()+1;
    return this.mainTable.isQbeRow(rix) &&
           (qbe_row_count>2 ||
            qbe_row_count==2 && rix!=this.mainTable.getFirstQbeRowIndex());
  }

  /**
   * any change in the main table's model refreshes the row headers
   */
  public void tableChanged(TableModelEvent te)
  {
    fireTableDataChanged();
  }

  /**
   * the single column is named "Row"
   */
  public String getColumnName(int column) {
    return "Row";
  }

  static Class loadClass(String qualName, boolean asArray)
  {
    try {
      Class klas = Class.forName(qualName);
      if (!asArray) {
        // then get the element type as opposed to the array type
        klas = klas.getComponentType();
      }
      return klas;
    } catch (ClassNotFoundException noclass) {
      String mesg = noclass.getMessage();
      throw new NoClassDefFoundError(mesg);
    }
  }

  public RowHeadersModel(TableEdit parentTable, int selectedRowColor)
  {
    super();
    this.mainTable = parentTable;
    // The header model listens to the main table's model, so inserted or removed rows renumber the
    // headers.
    this.mainTable.getModel().addTableModelListener(this);
  }

}
