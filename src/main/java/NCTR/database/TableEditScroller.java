package NCTR.database;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;

/**
 * Scroller pane for viewing and editing SQL tables contents.
 * This class is a scroller pane which holds a table of data (TableEdit) and row headers
 * (RowHeadersTable), along with corner buttons for adding rows and paging through
 * query results.
 */
public class TableEditScroller extends JScrollPane
    implements ActionListener, QueryListener
{
  /** The scrolled sql table wrapper object */
  protected TableEdit tableEdit;

  /** The row-header view, which must have the same row count as the scrolled table */
  protected RowHeadersTable rowHeaders;

  /** Button for moving on to the next page of records */
  protected JButton nextButton;
  /** Button for moving back to the previous page of records */
  protected JButton prevButton;

  /** For issuing "count records" queries */
  protected JButton countRcdsButton;

  static int frameCount = 0;

///////////////////////////////////////////////////////////////////
// Constructors

  /**
   * Constructs an instance
   * @param tableEdit the table to be scrolled
   */
  public TableEditScroller(TableEdit tableEdit)
  {
    // Both constructors funnel into this one initializer, so the layout is built in one place
    // whichever way the TableEdit is obtained.
    __construct__(tableEdit);
  }

  /**
   * Constructs an instance
   * @param name database name of the table
   * @param fields the fields of columns that systematically appear in each record
   * @param fieldToSFieldMap maps field objects to SimpleField objects, which control
   * more specifically the definition of the columns and what to do for them.
   * @param options bitwise-or of the option flags given in the TableEdit class
   * @param cursorType passed on to the TableEdit constructor
   * @param connectAbility the object to use when connecting to the database
   */
  public TableEditScroller(String name, Field[] fields,
    Map fieldToSFieldMap, int options,
    int cursorType, ConnectAbility connectAbility)
      throws SQLException
  {
    __construct__(new TableEdit(
      name, fields, fieldToSFieldMap, options,
      cursorType, connectAbility));
  }

  /**
   * Order matters here: the row headers read the table's options, and the scrollbar model cast
   * relies on createVerticalScrollBar having already installed a CustomVerticalScrollBarModel
   * during JScrollPane construction.
   */
  protected void __construct__(TableEdit tableEdit)
  {
    this.tableEdit = tableEdit;
    final int options = this.tableEdit.getOptions();

    rowHeaders = new RowHeadersTable(this.tableEdit, options);
    JViewport rowViewport = new JViewport();
    rowViewport.setView(rowHeaders);
    // Sizing the row-header viewport to the headers' maximum size keeps the header column from
    // being squeezed when the table is wider than the pane.
    rowViewport.setPreferredSize(rowHeaders.getMaximumSize());
    setRowHeader(rowViewport);
    setViewportView(this.tableEdit);

    setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

    // The cast only holds because createVerticalScrollBar is overridden below; replacing that
    // override makes this throw ClassCastException.
    JScrollBar vsb = getVerticalScrollBar();
    ((CustomVerticalScrollBarModel)vsb.getModel()).setRowHeight(this.tableEdit.getRowHeight());

    createCornerButtons();

    // Registering last means query events can only reach this instance once nextButton exists,
    // since the listener methods dereference it.
    this.tableEdit.addQueryListener(this);
  }

  public void createCornerButtons()
  {
    JButton addQueryRowButton = new JButton(null, tableEdit.getNewFilterRowIcon());
    addQueryRowButton.setToolTipText("add a new filter row, for specifying query conditions");
    // The action commands are handled by tableEdit, not by this scroller, so they must match what
    // TableEdit's own actionPerformed expects.
    addQueryRowButton.setActionCommand("c");
    addQueryRowButton.addActionListener(tableEdit);

    setCorner(UPPER_LEFT_CORNER, addQueryRowButton);

    Box buttonsStrip = Box.createHorizontalBox();

    // The insert-row button is only added when option flag 4 is on; otherwise the lower-left strip
    // holds just the paging buttons.
    if ( tableEdit.isOptionOn(4) )
    {
      JButton addInsertRowButton = new JButton(null, tableEdit.getNewInsertRowIcon());
      addInsertRowButton.setToolTipText("add a new insert row, for entering data to be inserted");
      addInsertRowButton.setActionCommand("e");
      addInsertRowButton.addActionListener(tableEdit);
      addInsertRowButton.setMargin(new Insets(0, 0, 0, 0));

      buttonsStrip.add(addInsertRowButton);
    }

    buttonsStrip.add(nextButton = new JButton(tableEdit.getNextPageIcon()));
    setCorner(LOWER_LEFT_CORNER, buttonsStrip);
    nextButton.setToolTipText("Fetch More Results");
    nextButton.addActionListener(this);
    nextButton.setMargin(new Insets(0, 0, 0, 0));
    nextButton.setFont(getFont().deriveFont(9.0f));

    // prevButton stays null unless option flag 65536 is on; actionPerformed compares against it by
    // identity, so a null prevButton simply never matches.
    if ( tableEdit.isOptionOn(65536) )
    {
      buttonsStrip.add(prevButton = new JButton(tableEdit.getPrevPageIcon()));
      prevButton.setToolTipText("Back to Previous Results");
      prevButton.addActionListener(this);
      prevButton.setMargin(new Insets(0, 0, 0, 0));
    }
  }

///////////////////////////////////////////////////////////////////
// Public methods

  /**
   * Returns the RowHeadersTable, the row-header view which must have the same row count
   * as the table
   */
  public RowHeadersTable getRowHeadersTable()
  {
    return rowHeaders;
  }

  public TableEdit getTable()
  {
    return tableEdit;
  }

  /**
   * Returns a panel to put in north area of window, for displaying the query dialog and
   * edit toolbar
   */
  public JPanel getToolBarsPanel()
  {
    return tableEdit.getToolBarsPanel();
  }

  /**
   * Embeds this instance in the specified container: this scroller goes in the center,
   * the toolbars panel in the north, and the table's menu bar becomes the container's
   * menu bar.
   */
  public void embedIn(RootPaneContainer frame)
  {
    frame.getContentPane().add(this, BorderLayout.CENTER);
    frame.getContentPane().add(getToolBarsPanel(), BorderLayout.NORTH);

    JMenuBar menubar = getTable().getMenuBar();
    frame.getRootPane().setJMenuBar(menubar);
  }

///////////////////////////////////////////////////////////////////
//   QueryListener interface

  public void queryStarted(QueryEvent ev)
  {
  }

  public void queryFinished(QueryEvent ev)
  {
    // The same visibility rule is applied after finish, interruption and failure, so the button
    // reflects the table's paging state whatever ended the query.
    nextButton.setVisible(
      tableEdit.moreRecordsMaybeAvailableOnNextPage()
    );
  }

  public void queryInterrupted(QueryEvent ev)
  {
    nextButton.setVisible(
      tableEdit.moreRecordsMaybeAvailableOnNextPage()
    );
  }

  public void queryFailed(QueryEvent ev)
  {
    nextButton.setVisible(
      tableEdit.moreRecordsMaybeAvailableOnNextPage()
    );
  }

  public void recordCountingFinished(QueryEvent ev)
  {
    // countRcdsButton is never created here, so counting is started elsewhere; this guard only
    // protects against being called before the corner buttons exist.
    if ( nextButton != null )
    {
      // A total of -1 means the count is unknown; e.g. 250 rows show as "(250)" on the next
      // button.
      if ( tableEdit.totalRecordsInResultSet() != -1 )
      {
        String total = String.valueOf(tableEdit.totalRecordsInResultSet());
        nextButton.setText(
          new StringBuffer()
           .append("(").append(total).append(")")
           .toString()
        );
        nextButton.setToolTipText(
          new StringBuffer()
           .append(total)
           .append(" records total in query results")
           .toString()
        );
      }
      else
      {
        nextButton.setText(null);
        nextButton.setToolTipText("Unknown number of records total");
      }
    }
  }

///////////////////////////////////////////////////////////////////
//

  /**
   * For customizing the default vertical scrollbar, so that only fully visible rows will
   * be displayed at a time
   */
  public JScrollBar createVerticalScrollBar()
  {
    // The model is swapped in at creation time so that scrolling snaps to whole rows; the
    // constructor later feeds it the row height.
    JScrollBar ret = new JScrollPane.ScrollBar(JScrollBar.VERTICAL);
    ret.setModel(new CustomVerticalScrollBarModel());
    return ret;
  }

///////////////////////////////////////////////////////////////////
// Event processing

  public void actionPerformed(ActionEvent ev)
  {
    Object src = ev.getSource();
    if ( src == nextButton )
    {
      tableEdit.nextPage();
    }
    else if ( src == prevButton )
    {
      tableEdit.previousPage();
    }
    else if ( src == countRcdsButton )
    {
      tableEdit.launchResultsCountingQueryAsync();
    }
  }

}//end of TableEditScroller
