/*
 * Scroll pane that wraps a TableEdit and adds a row-number column, paging buttons, a count button
 * and a sort button around it. Each constructor ends in init, which builds a RowHeadersTable as
 * the row header, turns both scroll bars on and places the buttons in three corners. The pane
 * listens to its own buttons and to the table's queries. After a query finishes, fails or is
 * interrupted, the next-page button is enabled only when the table reports more records may
 * follow.
 */
package NCTR.sql.swing.database;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;

public class TableEditScroller extends JScrollPane implements ActionListener, QueryListener
{
	static int frameCount = 0;

	protected void init (TableEdit tableEdit)
	{
	this.tableEdit = tableEdit;

	// construct the left shadow column
	int options = this.tableEdit.getOptions();
	rowHeaders = new RowHeadersTable(this.tableEdit, options);
	JViewport jv = new JViewport();
	jv.setView(rowHeaders);
	jv.setPreferredSize(rowHeaders.getMaximumSize());
	this.setRowHeader(jv);

	// provide horizontal and vertical scroll bars around the table
	this.setViewportView(this.tableEdit);
	// The cast just below relies on JScrollPane building its vertical bar through the overridden
	// createVerticalScrollBar, which installs a CustomVerticalScrollBarModel.
	this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
	// the vertical scrollbar model scrolls by row (vs. pixels); give it the row height from this.tableEdit
	((CustomVerticalScrollBarModel)getVerticalScrollBar().getModel()).setRowHeight(this.tableEdit.getRowHeight());

	// add paging buttons in lower-left corner
	Box paginationButtonPanel = Box.createHorizontalBox();

	this.nextButton = new JButton(TableEdit.downIcon);
	paginationButtonPanel.add(this.nextButton);
	this.setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, paginationButtonPanel);
	this.nextButton.setToolTipText("Fetch More Results");
	this.nextButton.addActionListener(this);

	// Option bit 65536 adds a previous-page button, and only then are both paging buttons sized to
	// the up icon. Without it, prevButton stays null.
	if (this.tableEdit.isOptionOn(65536))					// previous-page button option
	{
		paginationButtonPanel.add(this.prevButton = new JButton(TableEdit.upIcon));
		this.prevButton.setToolTipText("Back to Previous Results");
		this.prevButton.addActionListener(this);
		this.prevButton.setPreferredSize(new Dimension(TableEdit.upIcon.getIconWidth(), TableEdit.upIcon.getIconHeight()));
		this.nextButton.setPreferredSize(new Dimension(TableEdit.upIcon.getIconWidth(), TableEdit.upIcon.getIconHeight()));
	}

	// add counting button at upper-right corner
	this.countRcdsButton = new JButton("Count");
	this.countRcdsButton.addActionListener(this);
	this.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, this.countRcdsButton);

	// add query execution/sort button
	JButton sortButton = new JButton("Sort");
	sortButton.setToolTipText("execute query or (re)sort records (ctrl-Q)");
	// The sort button's listener is the table, not this pane, so the table handles it under action
	// command "a".
	sortButton.setActionCommand("a");
	sortButton.addActionListener(this.tableEdit);
	this.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, sortButton);

	this.tableEdit.addQueryListener(this);
	}

	public RowHeadersTable getRowHeadersTable() { return rowHeaders; }
	public TableEdit getTable() { return tableEdit; }
	public JPanel getToolBarsPanel() { return tableEdit.getToolBarsPanel(); }

	public void queryStarted (QueryEvent e) {}
	/**
	 * Finished, interrupted and failed queries all re-check whether another page may exist;
	 * started queries and finished counts change nothing.
	 */
	public void queryFinished (QueryEvent e)
		{ nextButton.setEnabled(tableEdit.moreRecordsMaybeAvailableOnNextPage()); }
	public void queryInterrupted (QueryEvent e)
		{ nextButton.setEnabled(tableEdit.moreRecordsMaybeAvailableOnNextPage()); }
	public void queryFailed (QueryEvent e)
		{ nextButton.setEnabled(tableEdit.moreRecordsMaybeAvailableOnNextPage()); }
	public void recordCountingFinished (QueryEvent e) {}

	/**
	 * JScrollPane calls this while it is being constructed, before init runs, so the row-based
	 * model already exists when init sets its row height.
	 */
	public JScrollBar createVerticalScrollBar()
	{
	JScrollBar verticalBar = new ScrollBar(JScrollBar.VERTICAL);
	verticalBar.setModel(new CustomVerticalScrollBarModel());
	return verticalBar;
	}

	/**
	 * Events are dispatched by source. The sort button never arrives here because it reports to
	 * the table.
	 */
	public void actionPerformed (ActionEvent e)
	{
	Object source = e.getSource();

	if (source == nextButton)
		tableEdit.nextPage();
	else if (source == prevButton)
		tableEdit.previousPage();
	else if (source == countRcdsButton)
		tableEdit.launchResultsCountingQueryAsync();
	}

	public TableEditScroller (TableEdit tableEdit)
	{
		init(tableEdit);
	}

	public TableEditScroller (String baseTableName, Field[] parentFields, Map tblToDisplFldsMap, int options,
		int fetchSize, Connection con) throws SQLException
	{
		 init(new TableEdit(baseTableName, parentFields, tblToDisplFldsMap, options, fetchSize, con));
	}

	/**
	 * Throws an SQLException with no message if the schema has no fields for the table. Otherwise
	 * the TableEdit gets option bits 5007 and a fetch size of Integer.MAX_VALUE.
	 */
	public TableEditScroller (String baseTableName, Schema parentSchema, Connection con) throws SQLException
	{
		Field[] parentTableFields;
		if ((parentTableFields = parentSchema.getFieldsForTable(baseTableName)) == null)
			{ System.err.println("File information for table \"" + baseTableName + "\" not found in schema object."); throw new SQLException(); }
		else init(new TableEdit(baseTableName, parentTableFields, parentSchema.getTableToDisplayFieldsMap(),
			5007, Integer.MAX_VALUE, con));
	}

	/** left row numbers column (shadow column) */
	protected RowHeadersTable rowHeaders;

	/** next records page button */
	protected JButton nextButton;

	/** previous records page button */
	protected JButton prevButton;

	/** count all matching records (counting table records button) */
	protected JButton countRcdsButton;

	protected TableEdit tableEdit;
}
