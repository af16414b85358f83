/*
 * Lets a user filter one table by the rows selected in another. Selecting rows in a table makes
 * its controller the drag source, held in one static field shared by all controllers, and a click
 * on another controller's panel drops that source there. The drop builds an SQL "IN (SELECT ...)"
 * clause along the foreign-key path the schema finds between the two tables. It installs the
 * clause on the target table at a new filter level, adds a button for that level to the drop area
 * and reruns the query. Removing a button clears its level again.
 */
package NCTR.sql.swing.database;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class DnDFilterController
  extends JComponent
  implements MouseListener, ListSelectionListener {
  /**
   * One drag source at a time across all instances; set and cleared by valueChanged, and read by
   * drops and tooltips on the other controllers.
   */
  private static DnDFilterController currentDragSource;

  private TableEdit ourTableEdit;
  private Schema schema;
  private JPanel buttonsPanel;

  public final TableEdit getTableEdit() { return ourTableEdit; }


  /**
   * Removes the selection listener added in the constructor and nulls the table reference. After
   * this getTableEdit returns null, which dropDragSourceOnUs and mouseEntered test so that a
   * released controller is ignored as a source.
   */
  public final void releaseResources() {
    if (ourTableEdit != null) {
      ourTableEdit.getSelectionModel().removeListSelectionListener(this);
    }
    ourTableEdit = null;
    schema = null;
    buttonsPanel = null;
  }

  public static final void setDragSource(DnDFilterController dfc) {
    currentDragSource = dfc;
  }

  public final void dropDragSourceOnUs() {
    if (currentDragSource == null || currentDragSource.getTableEdit() == null) return ; // never dragged
    // A controller that is itself the source ignores the click, so a table cannot filter itself.
    if (currentDragSource == this) return ; // not drag/drop into his own table

    // Only selected source rows are used, since getOnlyExportSelectedRows returns true; element 0
    // is the SQL clause and element 1 the text shown on the filter button.
    String filters[] = generateFilter(currentDragSource.getTableEdit(), ourTableEdit.getTableName(),
                                      currentDragSource.getOnlyExportSelectedRows());
    if (filters == null) {
      JOptionPane.showMessageDialog(
        this, "The relationship between the source and target tables is\n" +
          "not known, so drag and drop query operations will not be\n" +
          "possible between these tables.\n" +
          "You may want to contact the programmer to have a relationship\n" +
          "specified between these tables.",
        "Tables Relation Unknown", JOptionPane.INFORMATION_MESSAGE);
      return ;
    }

    if (filters[0] != null) {
      // The level returned here is stored in the button, so removing that button later clears
      // exactly this filter level.
      int addedFilterLevel = ourTableEdit.setNewFilter(filters[0], filters[1]);
      addFilterButton(currentDragSource.getTableEdit().getTableName(),
                      addedFilterLevel,
                      filters[1]);
      ourTableEdit.doQuery();
    }
  }

  public final void addFilterButton(String filteringTableName, int filterLevel, String relationDescription) {
    FilterButton filterButton = new FilterButton(this, filteringTableName, filterLevel,
                                           relationDescription);
    buttonsPanel.add(filterButton);
    buttonsPanel.revalidate();
    buttonsPanel.repaint();
  }

  public final void removeFilterAndButton(FilterButton filterButton) {
    buttonsPanel.remove(filterButton);
    buttonsPanel.revalidate();
    // Passing null clause and description at the button's level clears that filter level on the
    // table.
    ourTableEdit.setFilter(filterButton.getFilterLevel(), null, null);
  }

  public final boolean getOnlyExportSelectedRows() {
    return true;
  }

  /**
   * Tables on the path except the last get aliases T1, T2, ..., with the source as T1, matching
   * the alias given to describeKeyValuesAsSQLCondition. For a path A, B, C where C (ours) holds a
   * key to B, the result is "main.<C.fkPrev> IN ( SELECT T2.<C.prevPkRefd> FROM A T1,B T2 WHERE
   * (cond) AND T2.<B.fkPrev> = T1.<B.prevPkRefd>)".
   */
  public final String[] generateFilter(TableEdit sourceTable, String thisTableName, boolean onlySelectedRows) {
    if (sourceTable == null)
      System.err.println("Error, DnDFilterController.generateFilter() called with null source table");
    if (schema == null)
      System.err.println("Error, DnDFilterController.generateFilter(): schema is null!");
    List fkPath = schema.findFkPath(sourceTable.getTableName(), thisTableName);

    // A path of one node or fewer gives no joinable pair of tables, so null tells the caller the
    // relation is unknown.
    if (fkPath == null || fkPath.size() <= 1) return null; // no known relationship between the tables

    int fkPathSize = fkPath.size();
    FkPathNode lastPathNode = (FkPathNode)fkPath.get(fkPath.size() - 1);
    String sourceKeyValuesCondition =
              sourceTable.describeKeyValuesAsSQLCondition("T1", onlySelectedRows);
    // An empty key set becomes a condition no row satisfies, so the filter matches nothing instead
    // of leaving the SQL malformed.
    if (sourceKeyValuesCondition == null) // condition that is always false
      sourceKeyValuesCondition = "6=9";

    StringBuffer filterClause = new StringBuffer(300 + sourceKeyValuesCondition.length());
    filterClause.append("main.");
    // If our table holds the foreign key to the previous table, that key is tested against the
    // previous table's referenced key; otherwise the previous table holds a key to ours, and our
    // referenced key is tested against it.
    if (lastPathNode.fkPrev != null) { // OUR table is in set ...
      filterClause.append(lastPathNode.fkPrev).append(" IN ");
    } else { // set thru Nth table
      FkPathNode previousLastNode = (FkPathNode)fkPath.get(fkPath.size() - 2);
      filterClause.append(previousLastNode.nextPkRefd).append(" IN ");
    }
    filterClause.append("( SELECT ").append('T').append(fkPathSize - 1).append('.');
    if (lastPathNode.fkPrev != null) { // OUR table is in set ...
      filterClause.append(lastPathNode.prevPkRefd);
    } else { // set thru Nth table
      FkPathNode previousLastNode = (FkPathNode)fkPath.get(fkPath.size() - 2);
      filterClause.append(previousLastNode.fkNext);
    }
    filterClause.append("\nFROM ");
    int i = 1;
    ListIterator fkpli = fkPath.listIterator();
    FkPathNode pn = (FkPathNode)fkpli.next();
    // Walks every node before ours; when it stops, i should equal the path size, as the following
    // check reports.
    while (pn != lastPathNode) {
      if (i != 1) filterClause.append(',');
      if (i == fkPathSize) { // should have stopped before now
        System.err.println("Logic error in DnDFilterController.generateFilter(): went too far in FROM condition generation (?)");
      }
      filterClause.append(pn.tableName).append(" T").append(i);
      i++;
      pn = (FkPathNode)fkpli.next();
    }
    if (i != fkPathSize) { // could not find well-marked path
      System.err.println("Logic error in DnDFilterController.generateFilter(): went " + (i - 1) +
                         " steps in FROM condition generation," +
                         " expected to go " + (fkPathSize - 1));
    }
    filterClause.append("\nWHERE\n(").append(sourceKeyValuesCondition).append(")\n");
    fkpli = fkPath.listIterator();
    i = 1;
    pn = (FkPathNode)fkpli.next();
    // For each inner table, a forward link joins Ti.fkNext to T(i+1).nextPkRefd, skipped for the
    // pair next to our table because that link is the IN test above; a backward link joins
    // Ti.fkPrev to T(i-1).prevPkRefd.
    while (pn != lastPathNode) { // stop before OUR table ...
      if (pn.fkNext != null && i != fkPathSize - 1) { // not a last pair of tables ...
        filterClause.append(" AND ").append('T').append(i).append('.').append(pn.fkNext)
                    .append(" = ").
                    append('T').append(i + 1).append('.').append(pn.nextPkRefd);
      }
      if (pn.fkPrev != null) {
        filterClause.append(" AND ").append('T').append(i).append('.').append(pn.fkPrev)
                    .append(" = ").
                    append('T').append(i - 1).append('.').append(pn.prevPkRefd);
      }
      pn = (FkPathNode)fkpli.next();
      i++;
    }
    filterClause.append(')');

    // Marks '<' before a table that holds a key to the previous one and '>' after a table that
    // holds a key to the next, joined by "---" without schema prefixes. For example, A holding a
    // key to B gives "A>---B".
    StringBuffer relationDescription = new StringBuffer(100);
    relationDescription.append("Originating table: ").
                        append(sourceTable.getTableName()).
                        append("\n\nRelationship to this table:\n");
    fkpli = fkPath.listIterator();
    while (fkpli.hasNext()) {
      pn = (FkPathNode)fkpli.next();
      if (pn.fkPrev != null) relationDescription.append('<');
      relationDescription.append(chopSchemaFromFront(pn.tableName));
      if (fkpli.hasNext()) {
        if (pn.fkNext != null) relationDescription.append('>');
        relationDescription.append("---");
      }
    }

    return new String[] { filterClause.toString(), relationDescription.toString() };
  }

  public final void mouseClicked(MouseEvent mouseEvent) {
    dropDragSourceOnUs();
  }

  public final void mouseEntered(MouseEvent mouseEvent) {
    // Hovering shows what a drop would do, using the source's current selected-row count.
    if (currentDragSource == null || currentDragSource == this) return ; // not drag yet, or drag from his own
    TableEdit sourceTable = currentDragSource.getTableEdit();
    if (sourceTable == null) return ; // source already released
    // tell what dropping here would do
    setToolTipText("Add filter: " + sourceTable.getSelectedRowCount() +
                   " rows from " + sourceTable.getTableName());
  }

  public final void mouseExited(MouseEvent mouseEvent) { }
  public final void mousePressed(MouseEvent mouseEvent) { }
  public final void mouseReleased(MouseEvent mouseEvent) { }
  public final void mouseMoved(MouseEvent mouseEvent) { }

  /**
   * Any selection makes this the source, and an empty selection clears the source only when it is
   * this controller, so clearing another table does not cancel a pending drag.
   */
  public final void valueChanged(ListSelectionEvent event) {
    if (ourTableEdit.getSelectedRowCount() > 0)
      setDragSource(this);
    else
      if (currentDragSource == this)
        setDragSource(null);
  }

  /**
   * Cuts at the first dot: "hr.EMP" gives "EMP" and "a.b.c" gives "b.c". Null, text with no dot,
   * or text whose only dot is last is returned unchanged.
   */
  static final String chopSchemaFromFront(String schemaDotTable) {
    if (schemaDotTable != null) {
      int dotPos = schemaDotTable.indexOf('.');
      if (dotPos != -1 && dotPos != schemaDotTable.length() - 1)
        return schemaDotTable.substring(dotPos + 1);
    }
    return schemaDotTable;
  }

  /**
   * The buttons panel fills the centre and receives filter buttons. Mouse clicks on this component
   * trigger drops, and the selection listener lets the table become a drag source.
   */
  public DnDFilterController(TableEdit ourTableEdit, Schema schema) {
    this.ourTableEdit = ourTableEdit;
    this.schema = schema;
    setLayout(new BorderLayout());
    this.buttonsPanel = new JPanel();
    buttonsPanel.setBorder(new TitledBorder("Filter Drop Area"));
    add(buttonsPanel, BorderLayout.CENTER);
    addMouseListener(this);
    this.ourTableEdit.getSelectionModel().addListSelectionListener(this);
  }
}
