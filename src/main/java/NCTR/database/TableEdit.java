package NCTR.database;

import NCTR.sql.swing.database.NumericCellEditor;
import NCTR.util.IntVector;
import NCTR.util.ProgressUpdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Each interface has one user: Printable backs print() for doPrint, ActionListener receives every
 * menu, toolbar and key command, QueryListener is registered on the table's own model in the
 * constructor so the Query and Stop buttons follow the query state, and MouseListener serves both
 * the header and the table body so right-clicks open popups and header clicks select or sort a
 * column.
 */
public class TableEdit extends JTable implements Printable, ActionListener, QueryListener, MouseListener {

    /**
     * Class loader used by loadIcon to find the toolbar and menu images as resources under
     * NCTR/database/icons/.
     */
    static ClassLoader classLoader = TableEdit.class.getClassLoader();

    /**
     * Icon caches shared by all instances; each stays null until its getter first loads it with
     * loadIcon, and later calls return the same object.
     */
    private static ImageIcon queryIcon;
    private static ImageIcon stopQueryIcon;
    private static ImageIcon upIcon;
    private static ImageIcon downIcon;
    private static ImageIcon hideColumnIcon;
    private static ImageIcon addColumnIcon;
    private static ImageIcon copyIcon;
    private static ImageIcon pasteIcon;
    private static ImageIcon deleteRowsIcon;
    private static ImageIcon lockedIcon;
    private static ImageIcon unlockedIcon;
    private static ImageIcon printIcon;
    private static ImageIcon exportIcon;
    private static ImageIcon newFilterRowIcon;
    private static ImageIcon newInsertRowIcon;
    private static ImageIcon filterRowIcon;
    private static ImageIcon insertRowIcon;

    /**
     * Installed as JTable's per-class default renderer and editor tables, so every instance shares
     * this one object; putting an entry into it through setDefaultRenderer or setDefaultEditor
     * would therefore reach every table, while the renderers and editors actually used are set per
     * column.
     */
    protected static Hashtable EMPTY_HASHTABLE = new Hashtable(0);

    /**
     * Command strings for actionPerformed, which compares them with == rather than equals, so a
     * command matches only when the event carries one of these constant String objects as given to
     * setActionCommand or registerKeyboardAction, not an equal string built at run time.
     */
    public static final String QUERY_CMD                      = "a";
    public static final String STOP_QUERY_CMD                 = "b";
    public static final String ADD_QBE_ROW_CMD                = "c";
    public static final String HIDE_COLUMN_CMD                = "d";
    public static final String ADD_INSERT_ROW_CMD             = "e";
    public static final String DELETE_ROWS_CMD                = "f";
    public static final String DUPLICATE_ROWS_CMD             = "g";
    public static final String PRINT_CMD                      = "i";
    public static final String COPY_CMD                       = "j";
    public static final String PASTE_CMD                      = "k";
    public static final String QUERY_FOR_INSERTED_ROWS_CMD    = "l";
    public static final String ADJUST_PAGE_SIZE_CMD           = "m";
    public static final String EXPORT_CMD                     = "n";
    public static final String IMPORT_FROM_FILE_CMD           = "o";
    public static final String INSERT_ALL_CMD                 = "p";
    public static final String TOGGLE_UPDATE_MODE_CMD         = "r";
    public static final String TOGGLE_DITTO_MODE_CMD          = "s";
    public static final String TOGGLE_COUNT_TOTAL_RESULTS_CMD = "t";
    public static final String SIZE_COLS_TO_FIT_DATA_CMD      = "u";
    /**
     * Header sort commands take the form prefix, view column, colon, sorting code, as in
     * "sortcol:3:-1" for view column 3 descending; actionPerformed splits the rest at the first
     * colon.
     */
    public static final String SORT_COL_CMD_PREFIX            = "sortcol:";

    /**
     * Page size meaning no limit; userAdjustPageSize picks it on empty input and words its prompt
     * differently when the model reports it.
     */
    public static final int INFINITE_PAGE_SIZE = Integer.MAX_VALUE;
    /**
     * Fallback that setPageSize uses when asked for zero or a negative size.
     */
    public static final int DEFAULT_PAGE_SIZE  = 5000;

    /**
     * Bounds applied by getMaxDataSize: a column is at least 50 px or its header's width, and data
     * never widens it past 400 px.
     */
    protected static final int MAX_COLUMN_WIDTH            = 400;
    protected static final int MIN_COLUMN_WIDTH            =  50;

    /**
     * File type codes chosen in userExportToFile; the whole-result export passes the chosen code
     * on to ExportToFileThread.
     */
    protected static final int PLAINTEXT_OUTPUT_FORMAT     = 0;
    protected static final int EXCEL_OUTPUT_FORMAT         = 1;

    /**
     * Most lines one streamToInsertRows call turns into insert rows; a longer import is split into
     * batches of this size, or cut off when previewing.
     */
    protected static final long MAX_NUM_INSERT_ROWS        = 5000;

    // bitmask options
    public static final int QUERIES_ALLOWED                = 1 << 0;
    /**
     * Options are single bits of the int the model returns from getOptions, combined with | and
     * tested by isOptionOn; for example QUERIES_ALLOWED | INSERTS_ALLOWED is 1 + 4 = 5.
     */
    public static final int UPDATES_ALLOWED                = 1 << 1;
    public static final int INSERTS_ALLOWED                = 1 << 2;
    public static final int DELETES_ALLOWED                = 1 << 3;

    /**
     * LOAD_INITIALLY makes the constructor launch a query at once; without it nothing is fetched
     * until the user asks.
     */
    public static final int LOAD_INITIALLY                 = 1 << 5;
    /**
     * SMARTSIZE_COLUMNS sizes columns to their data when the first query finishes or is
     * interrupted, and only then.
     */
    public static final int SMARTSIZE_COLUMNS              = 1 << 7;
    public static final int PAGE_SIZE_ADJUSTABLE           = 1 << 8;
    public static final int TRACK_INSERTED_ROWS            = 1 << 9;
    public static final int FILL_FKCOMBOS_AUTOMATICALLY    = 1 << 10;
    public static final int KASCADE_DELETES_ALLOWED        = 1 << 11;
    public static final int NEW_TABLE_MENU                 = 1 << 12;
    /**
     * REQUERY_AFTER_INSERTING_ALL makes insertAll run a new query after a successful insert, which
     * also applies to each batch of a non-preview import.
     */
    public static final int REQUERY_AFTER_INSERTING_ALL    = 1 << 14;
    public static final int COUNT_TOTAL_RESULTS            = 1 << 15;
    public static final int BACK_PAGING_ENABLED            = 1 << 16;

    /**
     * Adds up to 1 + 2 + 4 + 8 + 128 + 256 + 1024 + 32768 = 34191; optionMaskFromString starts
     * from this value and then sets or clears bits.
     */
    public static final int DEFAULT_OPTIONS                = QUERIES_ALLOWED
                                                             | UPDATES_ALLOWED
                                                             | INSERTS_ALLOWED
                                                             | DELETES_ALLOWED
                                                             | SMARTSIZE_COLUMNS
                                                             | PAGE_SIZE_ADJUSTABLE
                                                             | FILL_FKCOMBOS_AUTOMATICALLY
                                                             | COUNT_TOTAL_RESULTS
                                                             ;

    // must correspond to masks above
    public static final String OPTION_CHARS                = "quidlsptfknrcb";

    // must correspond to chars above
    public static final int[]  OPTION_MASKS                = new int[] { QUERIES_ALLOWED
                                                                          , UPDATES_ALLOWED
                                                                          , INSERTS_ALLOWED
                                                                          , DELETES_ALLOWED
                                                                          , LOAD_INITIALLY
                                                                          , SMARTSIZE_COLUMNS
                                                                          , PAGE_SIZE_ADJUSTABLE
                                                                          , TRACK_INSERTED_ROWS
                                                                          , FILL_FKCOMBOS_AUTOMATICALLY
                                                                          , KASCADE_DELETES_ALLOWED
                                                                          , NEW_TABLE_MENU
                                                                          , REQUERY_AFTER_INSERTING_ALL
                                                                          , COUNT_TOTAL_RESULTS
                                                                          , BACK_PAGING_ENABLED
                                                                      };

    public static final String FREEFORM_QUERY_TABLE_NAME = "SQL Query"; // display purposes

    /**
     * The same model object JTable holds, kept under its DatabaseTableModel type; it is null while
     * super(dtm) runs and tableChanged reassigns it on structure changes so it follows setModel.
     */
    protected DatabaseTableModel dbTableModel;
    /**
     * When this is null or KASCADE_DELETES_ALLOWED is off, deletes never cascade and a
     * child-record error simply stops the delete.
     */
    protected CascadeDeleteHandler cascadeDeleteHandler;

    protected static final int FIRST_AVAILABLE_FILTER_LEVEL = 1;

    /**
     * True writes each data-cell change to the database at once; false, the constructor's setting,
     * collects a row's edits and writes them when the row selection changes or before a query,
     * page change or close.
     */
    protected boolean updateForEachCellChange;
    /**
     * Index of the one data row whose edits are not yet written, or -1; tableChanged shifts it
     * when rows are inserted or deleted above it and resets it when new results arrive.
     */
    protected int rowNeedingUpdateIx;  // if not updating per cell change
    /**
     * Indexes of data rows whose last write failed; setValueAt retries such a row with a full-row
     * update, and tableChanged keeps the indexes aligned with the model's rows.
     */
    protected IntVector failedUpdateRowIxs;
    /**
     * Copied from SMARTSIZE_COLUMNS, then cleared after the first query finishes or is interrupted
     * so later queries keep the widths the user set.
     */
    protected boolean smartSizeColumns;
    protected boolean requeryAfterInsertAll;
    private   boolean fillFkCombosAutomatically;
    /**
     * When true, prepareRenderer shows a ditto mark instead of a data cell value equal to the one
     * above it.
     */
    protected boolean dittosMode;
    /**
     * When true, insertRows shows a dialog after each successful insert.
     */
    protected boolean notifyUserOfSuccessfulInserts;

    /**
     * Data rows can be edited and deleted only while this is true; the lock button and menu item
     * toggle it, and it starts false.
     */
    protected boolean updateModeActive;
    protected boolean textInToolBarButtons;

    /**
     * Filled by copy() from the selected cell; paste() writes it only into the same view column,
     * and that column index starts at 0 before any copy.
     */
    protected Object copiedCellValue;
    protected int copiedFromColumnIndex; // view column
    /**
     * Columns taken out of view by hideColumn, kept so unhideColumn can add them back; the list is
     * created on the first hide.
     */
    protected List hiddenCols;
    /**
     * Exists only after getMenuBar has built the View menu; hideColumn adds an unhide item to it
     * only then.
     */
    protected JMenu hiddenColsMenu;

    protected TableCellRenderer cellRenderer;
    /**
     * Estimated pixels per character used by getMaxDataSize; it is computed only when
     * SMARTSIZE_COLUMNS is on at construction and otherwise stays 0, so data then adds nothing to
     * column widths.
     */
    protected int avgWidthPerChar;
    protected SimpleDateFormat dateFormat;

    protected TextCellEditor textCellEditor;  // shared
    /**
     * Plain text-field editor returned by getCellEditor for every qbe-row cell except those of
     * Date columns.
     */
    protected TableCellEditor qbeCellEditor;  // different for qbe rows
    protected TableCellRenderer regularCellRenderer;

    /**
     * Start directory of the import and export file choosers, first the system file separator such
     * as "/" and afterwards the directory of the last chosen file.
     */
    protected String fileBrowsingDir;
    /**
     * Returned by getScrollableTracksViewportWidth; when true the columns are stretched or
     * squeezed to the scroll pane's width.
     */
    protected boolean trackEnclosingScrollPaneWidth;

    /**
     * Receives the "copy entire rows" and "copy col on sel rows" commands from the Edit menu and
     * the data-row popup instead of this table's actionPerformed.
     */
    protected ClipboardHandler clipboardHandler;  // for table row ops

    protected DateFormats dateFormats;

    /**
     * Built on first request by getToolBar, getMenuBar and getToolBarsPanel, then reused;
     * secToolBar is supplied from outside through setSecondToolBar.
     */
    protected JToolBar toolBar;
    protected JToolBar secToolBar;
    protected JPanel toolBarsPanel;
    protected JMenuBar menuBar;
    protected JPopupMenu qbeRowsPopupMenu;
    protected JPopupMenu dataRowsPopupMenu;
    protected JPopupMenu insertRowsPopupMenu;

    /**
     * The Query and Stop buttons are created in the constructor rather than in getToolBar, so the
     * query callbacks can enable and disable them even before any toolbar exists.
     */
    protected JButton queryButton;
    protected JButton stopQueryButton;
    protected JButton toggleUpdateModeButton;
    /**
     * These menu items exist only after getMenuBar; until then paste() behaves as if "replace"
     * were chosen without auto-increment.
     */
    protected JRadioButtonMenuItem pasteAppendRadioButton;
    protected JRadioButtonMenuItem pastePrependRadioButton;
    protected JRadioButtonMenuItem pasteReplaceRadioButton;
    protected JCheckBoxMenuItem pasteAutoIncrementNumbersCheck;
    protected JCheckBoxMenuItem dittosModeCheck;
    protected JCheckBoxMenuItem countTotalResultsCheck;


    /**
     * Builds a DefaultDatabaseTableModel from the table name, fields, arguments, option bits, page
     * size and connection source, then continues as the model constructor does.
     */
    public TableEdit(String tableName, Field[] fields, Map arguments, int options, int pageSize, ConnectAbility ca) throws SQLException {
        this(new DefaultDatabaseTableModel(tableName, fields, arguments, options, pageSize, ca));
    }

    /**
     * Sets up columns, renderers, editors, hidden columns, selection rules, key bindings and
     * listeners in that order, then optionally starts the first query; each setup step reads
     * dbTableModel, so it is assigned before them.
     */
    public TableEdit(DatabaseTableModel dtm) throws SQLException {
        super(dtm);
        // The option bits come from the model, so table and model obey the same flags.
        int options = dtm.getOptions();
        fillFkCombosAutomatically = (options & FILL_FKCOMBOS_AUTOMATICALLY) != 0;
        smartSizeColumns  = (options & SMARTSIZE_COLUMNS) != 0;
        requeryAfterInsertAll = (options & REQUERY_AFTER_INSERTING_ALL) != 0;
        dittosMode = false;
        updateForEachCellChange = false;
        updateModeActive = false;
        // no row currently being updated
        rowNeedingUpdateIx = -1;

        failedUpdateRowIxs = new IntVector(3);
        clipboardHandler = new ClipboardHandler(this);

        // Must be set before initColumnHeaders and the steps after it, which all read this field;
        // JTable's own constructor runs with it still null.
        dbTableModel = dtm;

        initColumnHeaders();

        setCellRenderers();

        setCellEditors();

        // Hidden columns are removed after editors and renderers are set, so an unhidden column
        // comes back with them.
        removeHiddenColumns();
        // Only one column can be selected, which is what copy, paste, hide and sort act on.
        getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // select entire row
        setRowSelectionAllowed(true);
        // no column selections
        setColumnSelectionAllowed(false);
        // Typing into a cell that starts editing hands the keyboard focus to the editor component.
        setSurrendersFocusOnKeystroke(true);
        // Columns keep their preferred widths and the table scrolls sideways, so the widths set by
        // sizeColumnsToFitHeadersAndData hold.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Enlarges the default row height by a fifth, e.g. 16 px becomes (int) 19.2 = 19 px.
        setRowHeight((int) (1.2 * getRowHeight()));
        setBackground(Color.lightGray);  // helps when resizing columns down
        if (smartSizeColumns) {
            JComponent comp = (JComponent) regularCellRenderer;
            // Averages the width of a 62-character sample in the cell renderer's font, e.g. a 434
            // px sample gives 434 / 62 = 7 px per character.
            avgWidthPerChar = (comp.getFontMetrics(comp.getFont()).stringWidth
                ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789")) / ((10 + 2 * 26));  // == 62
            sizeColumnsToFitHeadersAndData();
        }

        registerKeyboardCommands(this);
        setupMouseListeners();
        // Column selection changes now also reach valueChanged, which repaints the header for
        // them.
        getColumnModel().getSelectionModel().addListSelectionListener(this);
        // The table listens to its own model so queryStarted, queryFinished and the other
        // callbacks can switch the buttons and size the columns.
        addQueryListener(this);

        // textInToolBarButtons is still false at this point, so both buttons start without text.
        queryButton = new JButton(this.textInToolBarButtons ? "Query" : null);

        // queryStarted disables the Query button, so this animated image stands in for its icon
        // while a query runs.
        queryButton.setDisabledIcon(loadIcon("loading.gif"));
        stopQueryButton = new JButton(this.textInToolBarButtons ? "Stop" : null);
        // With LOAD_INITIALLY the query starts now and queryStarted enables Stop; otherwise
        // nothing is running, so Stop starts disabled.
        if (isOptionOn(LOAD_INITIALLY)) {
            launchQuery();
        }
        else {
            stopQueryButton.setEnabled(false);
        }
        // Swing client property that makes JTable end a cell edit when the focus leaves the table,
        // so a typed value is not left sitting in the editor.
        putClientProperty("terminateEditOnFocusLost",  Boolean.TRUE);

    }

    /**
     * Gives every column the model's display name as header text and the model's column name as
     * identifier, so TableColumnModel lookups by identifier use the database column name; all
     * headers share one renderer.
     */
    protected void initColumnHeaders() {
        TableCellRenderer cellRenderer = createHeaderRenderer();
        TableColumnModel colModel = getColumnModel();
        TableColumn tabCol;
        int modelIx;

        for (int viewColIx = getColumnCount() - 1; viewColIx >= 0; viewColIx--) {
            tabCol = colModel.getColumn(viewColIx);
            modelIx = convertColumnIndexToModel(viewColIx);

            tabCol.setHeaderValue(dbTableModel.getColumnDisplayName(modelIx));
            tabCol.setIdentifier(dbTableModel.getColumnName(modelIx));
            tabCol.setHeaderRenderer(cellRenderer);

        }
    }

    /**
     * Lookup columns get a renderer built with REMOVE_FK_VALS, all other columns share one built
     * with NO_REMOVE_FK_VALS; the latter is kept in regularCellRenderer for the constructor's font
     * measurement.
     */
    protected void setCellRenderers() {
        this.regularCellRenderer = new FastCellRenderer(this, FastCellRenderer.NO_REMOVE_FK_VALS);
        FastCellRenderer comboBoxCellRenderer = new FastCellRenderer(this, FastCellRenderer.REMOVE_FK_VALS);
        TableColumnModel colModel = getColumnModel();
        TableColumn tabCol;
        int modelIx;

        for (int viewColIx = getColumnCount() - 1; viewColIx >= 0; viewColIx--) {
            tabCol = colModel.getColumn(viewColIx);
            modelIx = tabCol.getModelIndex();

            if (dbTableModel.isLookupColumn(modelIx)) {
                tabCol.setCellRenderer(comboBoxCellRenderer);
            }
            else {
                tabCol.setCellRenderer(regularCellRenderer);
            }
        }
    }

    /**
     * Chooses one editor per column by its model class; the result can only come from here,
     * because createDefaultEditors leaves no class-based fallback.
     */
    protected void setCellEditors() {
        this.qbeCellEditor       = new DefaultCellEditor(new JTextField());

        // One TextCellEditor shared by every String column; the Edit menu's "typing overwrites"
        // item changes its setting for all of them at once.
        this.textCellEditor      = new TextCellEditor(true, true);
        NumericCellEditor ne   = null;
        DateCellEditor dateEditor = null;
        BlobCellEditor  blobEditor = null;

        Class colClass;
        TableColumnModel colModel = getColumnModel();
        TableColumn tabCol;
        int modelIx;

        for (int viewColIx = getColumnCount() - 1; viewColIx >= 0; viewColIx--) {
            tabCol = colModel.getColumn(viewColIx);
            modelIx = tabCol.getModelIndex();

            if (dbTableModel.isLookupColumn(modelIx)) {
                // Each lookup column gets its own FkCellEditor, told its model column and whether
                // it loads its choices automatically.
                tabCol.setCellEditor(new FkCellEditor(this, modelIx, getAutoLoadsForeignValues(viewColIx)));
            }
            else {
                colClass = dbTableModel.getColumnClass(modelIx);
                // Date, number and blob editors are created at most once per call and shared by
                // every column of that kind.
                if (Date.class == colClass) {
                    if (dateEditor == null) {
                        dateEditor = new DateCellEditor(getDateFormats());
                    }
                    tabCol.setCellEditor(dateEditor);
                }
                else if (String.class == colClass) {
                    tabCol.setCellEditor(textCellEditor);
                }
                else if (Number.class.isAssignableFrom(colClass)) {
                    if (ne == null) {
                        ne = new NumericCellEditor();
                    }
                    tabCol.setCellEditor(ne);
                }
                else if (colClass == BlobCellValue.class) {
                    if (blobEditor == null) {
                        blobEditor = new BlobCellEditor();
                    }
                    tabCol.setCellEditor(blobEditor);
                }
                else {
                    // A column of any other class gets no editor, and JTable does not start
                    // editing a cell whose editor is null.
                    System.err.println("TableEdit.createEditors(): Don't know what kind of editor to install "
                        + "for column " + modelIx + " which has class type " + colClass);
                }
            }
        }
    }

    /**
     * Hides every column the model marks hidden; the loop runs from the last view index down so
     * removing a column never shifts an index still to be visited.
     */
    protected void removeHiddenColumns() {
        getColumnModel();
        int modelIx;

        for (int viewColIx = getColumnCount() - 1; viewColIx >= 0; viewColIx--) {
            modelIx = convertColumnIndexToModel(viewColIx);
            if (dbTableModel.isHiddenColumn(modelIx)) {
                hideColumn(viewColIx);
            }
        }
    }

    /**
     * Builds the one header renderer shared by all columns, giving it the model and the column
     * selection model so it can draw each header from them.
     */
    protected TableCellRenderer createHeaderRenderer() {
        DatabaseTableModel tableModel = (DatabaseTableModel)getModel();
        ListSelectionModel lsm = getColumnModel().getSelectionModel();

        DefaultTableCellRenderer renderer = new ColumnHeaderRenderer(this, tableModel, lsm);
        // The header may not exist yet, in which case the renderer keeps its own font.
        if (getTableHeader() != null) {
            renderer.setFont(getTableHeader().getFont());
        }
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        renderer.setDisabledIcon(null);
        return renderer;

    }

    /**
     * Binds Enter, Ctrl-Q, Ctrl-C and Ctrl-V always, Ctrl-Delete only with DELETES_ALLOWED and
     * Ctrl-D only with INSERTS_ALLOWED; WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes them fire while
     * the focus is on the component or inside it, such as in a cell editor.
     */
    protected void registerKeyboardCommands(JComponent c) {

        // have ENTER launch query if on a query row
        c.registerKeyboardAction(new ActionListener() {
                                        public void actionPerformed(ActionEvent ev) {
                                        // getSelectedRow gives -1 when no row is selected, so
                                        // Enter with an empty selection also launches the query.
                                        int selectedRowIx = getSelectedRow();
                                        if (selectedRowIx == -1 || isQbeRow(selectedRowIx)) {
                                            launchQuery();
                                        }

                                                                    }
                                                                }
                , KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // These bindings send the same command constants as the menus to actionPerformed.
        c.registerKeyboardAction(this, QUERY_CMD,
                                  KeyStroke.getKeyStroke
                                  (KeyEvent.VK_Q, InputEvent.CTRL_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if (isOptionOn(DELETES_ALLOWED)) {
            c.registerKeyboardAction(this, DELETE_ROWS_CMD,
                                               KeyStroke.getKeyStroke
                                               (KeyEvent.VK_DELETE, InputEvent.CTRL_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
        c.registerKeyboardAction(this, COPY_CMD,
                                  KeyStroke.getKeyStroke
                                  (KeyEvent.VK_C, InputEvent.CTRL_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        c.registerKeyboardAction(this, PASTE_CMD,
                                  KeyStroke.getKeyStroke
                                  (KeyEvent.VK_V, InputEvent.CTRL_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        if (isOptionOn(INSERTS_ALLOWED)) {
            c.registerKeyboardAction(this, DUPLICATE_ROWS_CMD,
                                               KeyStroke.getKeyStroke
                                       (KeyEvent.VK_D, InputEvent.CTRL_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    /**
     * The header listener provides column selection, sorting and the header popup; the table
     * listener provides the row popup.
     */
    protected void setupMouseListeners() {
        getTableHeader().addMouseListener(this);  // for right-click popups
        this.addMouseListener(this);
    }

    /**
     * Built on the first call and reused, so later option changes leave it as it was; it holds
     * Query and Stop always, the lock button only with updates or deletes, and insert, delete,
     * copy and paste buttons by option.
     */
    public JToolBar getToolBar() {

        if (this.toolBar == null) {
            boolean insertsAllowed = isOptionOn(INSERTS_ALLOWED);
            boolean deletesAllowed = isOptionOn(DELETES_ALLOWED);
            boolean updatesAllowed = isOptionOn(UPDATES_ALLOWED);

            this.toolBar = new JToolBar();
            Toolkit.getDefaultToolkit();

            // Query and Stop come from the constructor and are only given icons, tips, commands
            // and listeners here.
            this.queryButton.setIcon(getQueryIcon());
            this.queryButton.setToolTipText("execute query / reload (ctrl-Q)");
            this.queryButton.setActionCommand(QUERY_CMD);
            this.queryButton.addActionListener(this);
            this.toolBar.add(queryButton);

            this.stopQueryButton.setIcon(getStopQueryIcon());
            this.stopQueryButton.setToolTipText("stop query execution");
            this.stopQueryButton.setActionCommand(STOP_QUERY_CMD);
            this.stopQueryButton.addActionListener(this);
            this.toolBar.add(stopQueryButton);

            this.toolBar.addSeparator();

            // The button starts with the enable-changes icon because update mode starts off;
            // setUpdateModeActive swaps icon and text later.
            if (updatesAllowed || deletesAllowed) {
                this.toggleUpdateModeButton = new JButton(this.textInToolBarButtons
                                                          ? (this.updateModeActive ? "Disable Changes" : "Enable Changes")
                                                          : null, getEnableChangesIcon());
                this.toggleUpdateModeButton.setToolTipText("toggle ability to update cell values and delete records");
                this.toggleUpdateModeButton.setActionCommand(this.TOGGLE_UPDATE_MODE_CMD);
                this.toggleUpdateModeButton.addActionListener(this);
                this.toolBar.add(toggleUpdateModeButton);
                this.toolBar.addSeparator();
            }
            // Copy and paste sit inside this branch, so a table allowing neither updates nor
            // inserts gets no copy or paste button; the delete button inside also needs
            // DELETES_ALLOWED.
            if (updatesAllowed || insertsAllowed) {
                if (insertsAllowed) {
                    JButton button = new JButton(this.textInToolBarButtons ? "Insert" : null,
                                                 getInsertAllIcon());
                    button.setToolTipText("insert all insert rows");
                    button.setActionCommand(INSERT_ALL_CMD);
                    button.addActionListener(this);
                    this.toolBar.add(button);
                }
                if (deletesAllowed) {
                    JButton button = new JButton(this.textInToolBarButtons ? "Delete" : null,
                                                 getDeleteRowsIcon());
                    button.setToolTipText("Delete the selected rows");
                    button.setActionCommand(DELETE_ROWS_CMD);
                    button.addActionListener(this);
                    this.toolBar.add(button);
                }
                JButton button = new JButton(null,
                                             getCopyIcon());
                button.setToolTipText("copy cell value (ctrl-C)");
                button.setActionCommand(COPY_CMD);
                button.addActionListener(this);
                this.toolBar.add(button);

                button = new JButton(null,
                                     getPasteIcon());
                button.setToolTipText("paste cell value");
                button.setActionCommand(PASTE_CMD);
                button.addActionListener(this);
                this.toolBar.add(button);

            }
        }
        // Applied on every call, so a toolbar fetched again stays docked.
        this.toolBar.setFloatable(false);

        return this.toolBar;
    }

    /**
     * Returns whatever was last passed to setSecondToolBar, possibly null.
     */
    public JToolBar getSecondToolBar() {
        return this.secToolBar;
    }

    /**
     * Puts the new bar at the top of an already built toolbar panel in place of the old one; if
     * the panel does not exist yet, getToolBarsPanel adds the bar when it builds it.
     */
    public void setSecondToolBar(JToolBar bar) {
        if (this.toolBarsPanel != null && this.secToolBar != null) {
            this.toolBarsPanel.remove(this.secToolBar);
        }
        // A null bar just removes the old one; the field is updated in every case.
        if (this.toolBarsPanel != null && bar != null) {
            bar.setFloatable(false);
            this.toolBarsPanel.add(bar, BorderLayout.NORTH);
            this.toolBarsPanel.revalidate();
        }
        this.secToolBar = bar;
    }

    /**
     * Creates the panel once and refills it on each call, main toolbar at the bottom and second
     * toolbar at the top, so callers holding the panel see the new content.
     */
    public JPanel getToolBarsPanel() {
        if (this.toolBarsPanel == null) {
            this.toolBarsPanel = new JPanel(new BorderLayout());
        }
        else {
            // Emptied first so repeated calls never add a toolbar twice.
            this.toolBarsPanel.removeAll();
        }

        if (getToolBar() != null) {
            getToolBar().setFloatable(false);
            this.toolBarsPanel.add(getToolBar(), BorderLayout.SOUTH);
        }
        if (this.secToolBar != null) {
            this.secToolBar.setFloatable(false);
            this.toolBarsPanel.add(this.secToolBar, BorderLayout.NORTH);
        }
        return this.toolBarsPanel;
    }

    /**
     * Built on the first call and reused; the menus are Edit, View and Input/Output in that order,
     * and the code below reaches the first two through getMenu(0) and getMenu(1), so that order
     * must hold.
     */
    public JMenuBar getMenuBar() {
        if (this.menuBar == null) {

            boolean insertsAllowed = isOptionOn(INSERTS_ALLOWED);
            boolean deletesAllowed = isOptionOn(DELETES_ALLOWED);
            boolean updatesAllowed = isOptionOn(UPDATES_ALLOWED);

            this.menuBar = new JMenuBar();
            Toolkit.getDefaultToolkit();

            // The local menu variable refers to the Edit menu until the Input/Output menu reuses
            // it.
            JMenu menu = new JMenu("Edit");
            this.menuBar.add(menu);

            if (updatesAllowed || insertsAllowed) {
                JMenuItem menuItem = new JMenuItem("Copy cell value (Ctrl-C)", getCopyIcon());
                menuItem.setActionCommand(COPY_CMD);
                menuItem.addActionListener(this);
                menu.add(menuItem);

                menuItem = new JMenuItem("Paste cell value (Ctrl-V)", getPasteIcon());
                menuItem.setActionCommand(PASTE_CMD);
                menuItem.addActionListener(this);
                menu.add(menuItem);

                JMenu pasteOptionsMenu = new JMenu("Paste options");
                menu.add(pasteOptionsMenu);
                // The three paste modes sit in one ButtonGroup, so exactly one is chosen, replace
                // by default; paste() reads them when it runs.
                pasteOptionsMenu.add(this.pasteAppendRadioButton = new JRadioButtonMenuItem("append"));
                pasteOptionsMenu.add(this.pastePrependRadioButton = new JRadioButtonMenuItem("prepend"));
                // The third argument preselects replace.
                pasteOptionsMenu.add(this.pasteReplaceRadioButton = new JRadioButtonMenuItem("replace", null, true));
                ButtonGroup optionsGroup = new ButtonGroup();
                optionsGroup.add(pasteAppendRadioButton);
                optionsGroup.add(pastePrependRadioButton);
                optionsGroup.add(pasteReplaceRadioButton);
                pasteOptionsMenu.addSeparator();

                // Read by paste(); when checked, the first run of digits in the copied text is
                // counted upwards over the pasted rows.
                pasteOptionsMenu.add(pasteAutoIncrementNumbersCheck = new JCheckBoxMenuItem
                         ("auto-increment contained numbers", false));
                this.menuBar.getMenu(0).addSeparator();

                // The item starts from the shared text editor's current setting and passes each
                // change to setSelectContentsInitially on that editor, which affects every String
                // column.
                final JCheckBoxMenuItem typing_overwrites_mi = new JCheckBoxMenuItem
                    ("typing overwrites previous cell contents");
                typing_overwrites_mi.setSelected(this.textCellEditor.getSelectContentsInitially());
                typing_overwrites_mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        TableEdit.this.textCellEditor.setSelectContentsInitially(
                            typing_overwrites_mi.isSelected());
                    }
                });
                this.menuBar.getMenu(0).add(typing_overwrites_mi);

            }

            // These two items are served by clipboardHandler, which gets the action commands
            // written here.
            JMenuItem menuItem = new JMenuItem("Copy selected rows", getCopyIcon());
            menuItem.setActionCommand("copy entire rows");
            menuItem.addActionListener(this.clipboardHandler);
            menu.add(menuItem);

            menuItem = new JMenuItem("Copy selected column on selected rows", getCopyIcon());
            menuItem.setActionCommand("copy col on sel rows");
            menuItem.addActionListener(this.clipboardHandler);
            menu.add(menuItem);

            this.menuBar.getMenu(0).addSeparator();

            // The filter-row item is offered whatever the options are.
            menuItem = new JMenuItem("add new filter row", getNewFilterRowIcon());
            menuItem.setToolTipText("Add a new filter row for specifying query information");
            menuItem.setActionCommand(ADD_QBE_ROW_CMD);
            menuItem.addActionListener(this);
            menu.add(menuItem);

            // Insert-row items only when INSERTS_ALLOWED is on.
            if (insertsAllowed) {
                menuItem = new JMenuItem("Add new insert row", getNewInsertRowIcon());
                menuItem.setToolTipText("Add a new row at the bottom for entering data to insert");
                menuItem.setActionCommand(ADD_INSERT_ROW_CMD);
                menuItem.addActionListener(this);
                menu.add(menuItem);
                menuItem = new JMenuItem("Make new insert rows from selected rows");
                menuItem.setActionCommand(this.DUPLICATE_ROWS_CMD);
                menuItem.addActionListener(this);
                menu.add(menuItem);
            }

            this.menuBar.getMenu(0).addSeparator();

            menu.addSeparator();


            if (insertsAllowed) {
                menuItem = new JMenuItem("Insert all insert rows", getInsertAllIcon());
                menuItem.setActionCommand(INSERT_ALL_CMD);
                menuItem.addActionListener(this);
                menu.add(menuItem);
            }

            // The item is offered with updates or inserts, but actionPerformed toggles update mode
            // only when UPDATES_ALLOWED is on.
            if (updatesAllowed || insertsAllowed) {
                menuItem = new JMenuItem("Toggle Update Mode");
                menuItem.setActionCommand(this.TOGGLE_UPDATE_MODE_CMD);
                menuItem.addActionListener(this);
                menu.add(menuItem);
                this.menuBar.getMenu(0).addSeparator();
                this.menuBar.getMenu(0).addSeparator();
            }

            if (deletesAllowed) {
                menuItem = new JMenuItem("Delete selected rows (Ctrl-Del)", getDeleteRowsIcon());
                menuItem.setActionCommand(DELETE_ROWS_CMD);
                menuItem.addActionListener(this);
                menu.add(menuItem);
            }

            menu.addSeparator();

            // View menu: column hiding and unhiding, dittos, page size, result counting and column
            // resizing.
            JMenu viewMenu = new JMenu("View");
            viewMenu.addSeparator();
            viewMenu.addSeparator();
            this.menuBar.add(viewMenu);

            menuItem = new JMenuItem("Hide selected column");
            menuItem.setActionCommand(HIDE_COLUMN_CMD);
            menuItem.addActionListener(this);
            this.menuBar.getMenu(1).add(menuItem);

            // Starts empty; hideColumn adds an item for each column hidden from now on and
            // unhideColumn removes it again.
            this.hiddenColsMenu = new JMenu("unhide column");
            this.menuBar.getMenu(1).add(this.hiddenColsMenu);

            // actionPerformed reads this check's state for the dittos command, so the command only
            // works through this item.
            this.dittosModeCheck = new JCheckBoxMenuItem("Dittos Mode (\")");
            this.dittosModeCheck.setActionCommand(this.TOGGLE_DITTO_MODE_CMD);
            this.dittosModeCheck.setSelected(this.dittosMode);
            this.dittosModeCheck.addActionListener(this);
            this.menuBar.getMenu(1).add(this.dittosModeCheck);

            // Opens userAdjustPageSize through ADJUST_PAGE_SIZE_CMD.
            menuItem = new JMenuItem("Limit number of records returned initially");
            menuItem.setActionCommand(this.ADJUST_PAGE_SIZE_CMD);
            menuItem.addActionListener(this);
            this.menuBar.getMenu(1).add(menuItem);

            // Starts from the model's counting setting; actionPerformed passes each toggle back to
            // the model.
            this.countTotalResultsCheck = new JCheckBoxMenuItem("Count total results (slower queries)");
            this.countTotalResultsCheck.setActionCommand(this.TOGGLE_COUNT_TOTAL_RESULTS_CMD);
            this.countTotalResultsCheck.setSelected(getShouldCountTotalRecordsInResultSet());
            this.countTotalResultsCheck.addActionListener(this);
            this.menuBar.getMenu(1).add(this.countTotalResultsCheck);

            menuItem = new JMenuItem("Resize cols to fit data");
            menuItem.setActionCommand(this.SIZE_COLS_TO_FIT_DATA_CMD);
            menuItem.addActionListener(this);
            this.menuBar.getMenu(1).add(menuItem);

            // Print and export are offered always, import only when INSERTS_ALLOWED is on because
            // it creates insert rows.
            menu = new JMenu("Input/Output");
            menu.addSeparator();
            menu.addSeparator();
            this.menuBar.add(menu);
            menuItem = new JMenuItem("print");
            menuItem.setActionCommand(PRINT_CMD);
            menuItem.addActionListener(this);
            menu.add(menuItem);

            menuItem = new JMenuItem("Export to file", this.getExportIcon());
            menuItem.setActionCommand(EXPORT_CMD);
            menuItem.addActionListener(this);
            menu.add(menuItem);

            if (insertsAllowed) {
                menuItem = new JMenuItem("Import from file");
                menuItem.setActionCommand(IMPORT_FROM_FILE_CMD);
                menuItem.addActionListener(this);
                menu.add(menuItem);
            }

        }
        return menuBar;
    }

    /**
     * Built anew on each right-click from the current selection; when no row or rows of more than
     * one kind are selected, an empty popup is returned.
     */
    public JPopupMenu getMainContextMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        int[] selectedRowIxs = getSelectedRows();
        boolean qbeRowSelected = false;
        boolean normalRowSelected = false;
        boolean insertRowSelected = false;

        // A row that is none of the three kinds sets no flag.
        for (int ix = 0; ix < selectedRowIxs.length; ix++) {
            if (isQbeRow(selectedRowIxs[ix])) {
                qbeRowSelected = true;
            }
            else if (isDataRow(selectedRowIxs[ix])) {
                normalRowSelected = true;
            }
            else if (isInsertRow(selectedRowIxs[ix])) {
                insertRowSelected = true;
            }
        }
        // only offer a menu when a single kind of row is selected
        if ( (qbeRowSelected || insertRowSelected || normalRowSelected)
           && !(qbeRowSelected && normalRowSelected)
           && !(qbeRowSelected && insertRowSelected)
           && !(normalRowSelected && insertRowSelected)
           ) {
            JMenuItem menuItem;

            // Qbe and insert rows get add and remove items; the remove item sends DELETE_ROWS_CMD,
            // which removes such rows without asking and without update mode.
            if (qbeRowSelected) {
                menuItem = new JMenuItem("add new filter row", getNewFilterRowIcon());
                menuItem.setToolTipText("Add a new filter row for specifying query information");
                menuItem.setActionCommand(ADD_QBE_ROW_CMD);
                menuItem.addActionListener(this);
                popupMenu.add(menuItem);

                menuItem = new JMenuItem(selectedRowIxs.length > 1
                                         ? "remove these filter rows"
                                         : "remove this filter row");
                menuItem.setActionCommand(DELETE_ROWS_CMD);
                menuItem.addActionListener(this);
                popupMenu.add(menuItem);

            }
            else if (insertRowSelected) {
                menuItem = new JMenuItem("add new insert row", getNewInsertRowIcon());
                menuItem.setToolTipText("Add a new row at the bottom for entering data to insert");
                menuItem.setActionCommand(ADD_INSERT_ROW_CMD);
                menuItem.addActionListener(this);
                popupMenu.add(menuItem);

                menuItem = new JMenuItem(selectedRowIxs.length > 1
                                         ? "remove these insert rows"
                                         : "remove this insert row");
                menuItem.setActionCommand(DELETE_ROWS_CMD);
                menuItem.addActionListener(this);
                popupMenu.add(menuItem);
            }
            else if (normalRowSelected) {

                // Data rows always get the two whole-row copy items handled by clipboardHandler.
                menuItem = new JMenuItem("Copy selected rows to clipboard", getCopyIcon());
                menuItem.setActionCommand("copy entire rows");
                menuItem.addActionListener(this.clipboardHandler);
                popupMenu.add(menuItem);

                menuItem = new JMenuItem("Copy selected column on selected rows to clipboard", getCopyIcon());
                menuItem.setActionCommand("copy col on sel rows");
                menuItem.addActionListener(this.clipboardHandler);
                popupMenu.add(menuItem);

                // Cell copy is offered only for a single selected row; paste only when the copied
                // column is selected or no column is selected, the same test paste() applies.
                if (isOptionOn(UPDATES_ALLOWED)) {
                    popupMenu.add(new JSeparator());

                    if (selectedRowIxs.length == 1) {
                        menuItem = new JMenuItem("Copy cell value (Ctrl-C)", getCopyIcon());
                        menuItem.setActionCommand(COPY_CMD);
                        menuItem.addActionListener(this);
                        popupMenu.add(menuItem);
                    }

                    ListSelectionModel lsm = getColumnModel().getSelectionModel();
                    // For example, after copying from view column 2, paste is offered while column
                    // 2 or no column is selected.
                    if (lsm.isSelectedIndex(this.copiedFromColumnIndex) || lsm.isSelectionEmpty()) {
                        menuItem = new JMenuItem("Paste cell value (Ctrl-V)", getPasteIcon());
                        menuItem.setActionCommand(PASTE_CMD);
                        menuItem.addActionListener(this);
                        popupMenu.add(menuItem);
                    }

                }

            }
        }

        return popupMenu;
    }

    /**
     * Built on each right-click on a header; viewColumnIx is captured by the unhide listeners, so
     * an unhidden column is placed at the clicked position.
     */
    protected JPopupMenu getColumnHeaderContextMenu(final int viewColumnIx) {

        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem item = new JMenuItem("Hide column");
        item.setActionCommand(HIDE_COLUMN_CMD);
        item.addActionListener(this);
        popupMenu.add(item);
        // Unlike the View menu, this lists every hidden column, including those hidden before the
        // menu bar existed.
        if (this.hiddenCols != null && this.hiddenCols.size() > 0) {
            JMenu menu = new JMenu("Unhide column here");
            popupMenu.add(menu);

            // Each item takes its label from the hidden column's header text.
            for (Iterator iter = this.hiddenCols.iterator(); iter.hasNext(); ) {
                final TableColumn tab_col = (TableColumn)iter.next();
                JMenuItem item3 = new JMenuItem((String)tab_col.getHeaderValue());
                menu.add(item3);
                item3.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        unhideColumn(tab_col, viewColumnIx);
                    }
                });
            }
        }

        // getColumnClass takes a view index; blob columns get no sort menu, matching
        // advanceColumnSorting's refusal.
        if (getColumnClass(viewColumnIx) != BlobCellValue.class) {
            JMenu sub_menu = new JMenu("sort");
            JMenuItem sub_item;
            popupMenu.add(sub_menu);
            sub_item = new JMenuItem("ascending");
            // Codes 1, -1 and 0 mean ascending, descending and none, as setSortingForColumn
            // receives them from actionPerformed.
            sub_item.setActionCommand(this.SORT_COL_CMD_PREFIX + viewColumnIx + ":" + 1);
            sub_item.addActionListener(this);
            sub_menu.add(sub_item);

            sub_item = new JMenuItem("descending");
            sub_menu.add(sub_item);
            sub_item.addActionListener(this);
            sub_item.setActionCommand(this.SORT_COL_CMD_PREFIX + viewColumnIx + ":" + -1);
            JMenuItem reset_cell_select = new JMenuItem("none");
            sub_menu.add(reset_cell_select);
            reset_cell_select.addActionListener(this);
            reset_cell_select.setActionCommand(this.SORT_COL_CMD_PREFIX + viewColumnIx + ":" + 0);
        }

        return popupMenu;

    }

    public String getTableName() {
        return dbTableModel.getTableName();
    }

    /**
     * getName always reports the table name, so a name given through setName is never returned.
     */
    public final String getName() {
        return getTableName();
    }

    public int getOptions() {
        return dbTableModel.getOptions();
    }

    /**
     * True if any bit of the given mask is on, so for UPDATES_ALLOWED | DELETES_ALLOWED it returns
     * true when either one is set.
     */
    public boolean isOptionOn(int option) {
        if ((option & dbTableModel.getOptions()) != 0) {
            return true;
        }
        return false;
    }

    public ConnectAbility getConnectAbility() {
        return dbTableModel.getConnectAbility();
    }

    /**
     * Like the other column wrappers here, it takes a view index and converts it to the model
     * index before asking the model.
     */
    public int getFieldLength(int viewColIx) {
        return dbTableModel.getFieldLength(convertColumnIndexToModel(viewColIx));
    }

    /**
     * Built on first use and shared by the date editors, which accept any of the listed patterns,
     * from full date and time down to plain dates with slashes, dashes or no separators.
     */
    public DateFormats getDateFormats() {
        if (dateFormats == null) {
            dateFormats = new DateFormats(new String[] {
                                              "MM/dd/yyyy H:mm:ss",
                                              "MM/dd/yyyy H:mm",
                                              "MM/dd/yyyy H",
                                              "MM/dd/yyyy",
                                              "MM-dd-yyyy",
                                              "yyyy/MM/dd H:mm:ss",
                                              "yyyy/MM/dd H:mm",
                                              "yyyy/MM/dd H",
                                              "yyyy/MM/dd",
                                              "MMddyyyy H:mm:ss",
                                              "MMddyyyy"},
                                          3,
                                          0);
        }
        return this.dateFormats;
    }

    /**
     * Returns a new formatter on every call, so each caller, including the export thread, gets its
     * own SimpleDateFormat instance.
     */
    public SimpleDateFormat getDateTimeFormatter() {
        return new SimpleDateFormat(getDateFormats().getDateTimeFormat());
    }

    /**
     * Converts view columns to model columns and drops blob columns together with their sort
     * flags; for view columns [2, 0] with flags [false, true] the model gets both columns with
     * sortings [-1, 1], and a null flag array sorts all ascending.
     */
    public void setOrderByColumns(int[] viewColumnIndices, boolean[] sortAscending) {
        int size = viewColumnIndices.length;
        IntVector orderByColumns = new IntVector(size);
        IntVector sortings       = new IntVector(size);
        int ix;
        for (int i = 0; i < viewColumnIndices.length; i++) {
            ix = convertColumnIndexToModel(viewColumnIndices[i]);
            if (dbTableModel.getColumnClass(ix) != BlobCellValue.class) {
                orderByColumns.add(ix);
                // Anything but an explicit false sorts ascending.
                sortings.add(sortAscending != null && !sortAscending[i] ? -1 : 1);
            }
        }
        this.dbTableModel.setOrderByColumns(orderByColumns, sortings);
    }

    public int getSortingForColumn(int viewColumn) {
        return this.dbTableModel.getSortingForColumn(convertColumnIndexToModel(viewColumn));
    }

    /**
     * Converts to the model column, stores the code there and repaints that header cell at once so
     * its sort state shows without waiting.
     */
    public void setSortingForColumn(int viewColumn, int sortingCode) {
        this.dbTableModel.setSortingForColumn(convertColumnIndexToModel(viewColumn), sortingCode);
        getTableHeader().paintImmediately(getTableHeader().getHeaderRect(viewColumn));
    }

    /**
     * Only mouseClicked calls this, and it checks the class first, so clicks on a blob column
     * never reach the exception.
     */
    public void advanceColumnSorting(int viewColumn) {
        if (getColumnClass(viewColumn) != BlobCellValue.class) {
            // cycle ... none -> asc -> desc -> none -> ...
            // 0 --> 1, 1 --> -1, -1 --> 0
            setSortingForColumn(viewColumn, (getSortingForColumn(viewColumn) + 2) % 3 - 1);
        }
        else {
            throw new IllegalArgumentException("Can't sort by blob columns");
        }
    }

    public int getJdbcColumnType(int viewColIx) {
        return dbTableModel.getJdbcColumnType(convertColumnIndexToModel(viewColIx));
    }

    public boolean isLookupColumn(int viewColIx) {
        return dbTableModel.isLookupColumn(convertColumnIndexToModel(viewColIx));
    }

    public String getColumnDisplayName(int viewColIx) {
        int modelIx = convertColumnIndexToModel(viewColIx);
        return dbTableModel.getColumnDisplayName(modelIx);
    }

    /**
     * True only for lookup columns and only while FILL_FKCOMBOS_AUTOMATICALLY was on at
     * construction; setCellEditors passes it to each FkCellEditor.
     */
    public boolean getAutoLoadsForeignValues(int viewColIx) {
        return isLookupColumn(viewColIx) && this.fillFkCombosAutomatically;
    }

    /**
     * Removes the column from view but keeps its TableColumn in hiddenCols, so its width, renderer
     * and editor return with it.
     */
    public void hideColumn(final int viewColIx) {
        // Column selection is cleared first because removing the column shifts the indexes of the
        // columns after it.
        getColumnModel().getSelectionModel().clearSelection();
        convertColumnIndexToModel(viewColIx);
        final TableColumn tab_col = getColumnModel().getColumn(viewColIx);

        if (this.hiddenCols == null) {
            this.hiddenCols = new ArrayList(5);
        }
        this.hiddenCols.add(tab_col);
        removeColumn(tab_col);
        // The menu only exists after getMenuBar, so columns hidden earlier, such as by
        // removeHiddenColumns, appear only in the header popup's unhide list.
        if (this.hiddenColsMenu != null) {
            JMenuItem menuItem = new JMenuItem((String)tab_col.getHeaderValue());
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // The item puts the column back at the view index it had when hidden.
                    unhideColumn(tab_col, viewColIx);
                }
            });
            this.hiddenColsMenu.add(menuItem);
        }
    }

    /**
     * Menu items are matched by header text, so every hidden column with that same text loses its
     * menu item here.
     */
    public void unhideColumn(TableColumn tab_col, int viewColIx) {
        //add this tab_col at this viewColIx and then move it because column add happens on the end

        this.hiddenCols.remove(tab_col);
        if (this.hiddenColsMenu != null) {
            for (int i = this.hiddenColsMenu.getItemCount() - 1; i >= 0; i--) {
                if (this.hiddenColsMenu.getItem(i).getText().equals(tab_col.getHeaderValue())) {
                    this.hiddenColsMenu.remove(i);
                }
            }
        }

        addColumn(tab_col);
        // For example, with five columns visible, unhiding at index 2 adds the column at index 5
        // and moves it to 2; an index that is negative, the last one or beyond leaves it at the
        // end.
        if (viewColIx >= 0 && viewColIx < getColumnCount() - 1) {
            moveColumn(getColumnCount() - 1, viewColIx);
        }
    }

    public void setDittosMode(boolean dittos) {
        this.dittosMode = dittos;
        if (this.dittosModeCheck != null) {
            this.dittosModeCheck.setSelected(this.dittosMode);
        }
        // Repainting lets prepareRenderer apply or drop the ditto marks on every visible cell.
        this.repaint();
    }

    /**
     * Sets each visible column's preferred width to getMaxDataSize plus 5 px, e.g. a column sized
     * at the 50 px minimum becomes 55 px; with auto-resize off the columns keep these widths.
     */
    public void sizeColumnsToFitHeadersAndData() {
        TableColumnModel tableMeta = getColumnModel();
        TableColumn tableCol;
        for (int colIx = tableMeta.getColumnCount() - 1; colIx >= 0; colIx--) {
            tableCol = tableMeta.getColumn(colIx);
            tableCol.setPreferredWidth(getMaxDataSize(colIx) + 5);
        }

    }

    public String getFilter(int level) {
        return dbTableModel.getFilter(level);
    }

    /**
     * Sets/replaces the query filter on the requested level.
     */
    public final void setFilter(int level, String primaryFilter) {
        setFilter(level, primaryFilter, null);
    }

    /**
     * Levels index the model's list of filters; each level holds a primary filter and an optional
     * secondary one.
     */
    public void setFilter(int level, String primaryFilter, String secondaryFilter) {
        dbTableModel.setFilter(level, primaryFilter, secondaryFilter);
    }

    /**
     * Stores the filters at the first free level and returns that level so the caller can replace
     * or clear it later.
     */
    public int setNewFilter(String primaryFilter, String secondaryFilter) {
        int newLevel = getUnusedFilterLevel();
        setFilter(newLevel, primaryFilter, secondaryFilter);
        return newLevel;
    }

    public int setNewFilter(String primaryFilter) {
        return setNewFilter(primaryFilter, null);
    }

    public int getUnusedFilterLevel() {
        // if the filter was zeroed somehow, we'll find its slot and reuse it
        for (int ix = 0; ix < dbTableModel.getNumberOfFilterLevels(); ix++) {
            // For levels holding [A, null, C], level 1 is returned and reused.
            if (getFilter(ix) == null) {
                return ix;
            }
        }
        // add a new level
        int newLevel = dbTableModel.getNumberOfFilterLevels();
        // Setting null filters at the next index creates it, e.g. with two levels in use the new
        // level is 2.
        dbTableModel.setFilter(newLevel, null, null);
        return newLevel;
    }


    /**
     * Issue a query to load records from the database into the displayed rows.
     */
    public void launchQuery() {
        // Order matters: the open edit is finished, the filter operators are checked, then the
        // pending row is written, and only then is the query started.
        if (!completeCellEditingOrComplain()) {
            return;  // bad value in cell
        }
        // Checked before any database work, so bad operators leave rows and pending edits
        // untouched.
        if (areParensMismatchedInQueryRows()) {
            JOptionPane.showMessageDialog(this
                ,"In the row headings for the query rows, the chosen operators"
                + "\ncontain mismatched parentheses."
                + "\nPlease change one or more operators and try again."
                + "\nOperators on empty rows ( greyed-out ) do not count."
                ,"Mismatched Parentheses"
                ,JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // Writing the pending row first keeps the new results from replacing unsaved edits; if
            // that write throws, the query is not started.
            doDatabaseRowUpdateIfNeeded();
            dbTableModel.launchQuery();
        }
        catch (SQLException e) {
            // An exception from either step marks the pending row as failed and shows the message.
            addFailedUpdateRowAndComplain(this.rowNeedingUpdateIx, e.getMessage());
        }
    }

    /**
     * Issue a query and wait for it to finish before returning.
     */
    public void doQueryAndWaitForCompletion() {
        // Hands straight to the model, without launchQuery's checks of the open edit, the
        // operators or the pending row.
        this.dbTableModel.doQueryAndWaitForCompletion();
    }

    public void stopQuery() {
        this.dbTableModel.stopQuery();
    }

    public boolean isQueryInProgress() {
        return this.dbTableModel.isQueryInProgress();
    }

    /**
     * Make the passed object a query listener
     */
    public void addQueryListener(QueryListener l) {
        this.dbTableModel.addQueryListener(l);
    }

    public void removeQueryListener(QueryListener l) {
        this.dbTableModel.removeQueryListener(l);
    }

    /**
     * Loads the rows for the next page of the current query.
     */
    public void nextPage() {
        // Same preamble as launchQuery: finish the edit, then write the pending row before the
        // page changes.
        if (!completeCellEditingOrComplain()) {
            return;  // bad value in cell
        }
        try {
            doDatabaseRowUpdateIfNeeded();
            // A false result from the model means no page was loaded, signalled only by a beep.
            if (!dbTableModel.nextPage()) {
                Toolkit.getDefaultToolkit().beep();
            }
        }
        catch (SQLException e) {
            addFailedUpdateRowAndComplain(this.rowNeedingUpdateIx, e.getMessage());
        }
    }

    public void previousPage() {
        if (!completeCellEditingOrComplain()) {
            return;  // bad value in cell
        }
        try {
            doDatabaseRowUpdateIfNeeded();
            if (!dbTableModel.previousPage()) {
                Toolkit.getDefaultToolkit().beep();
            }
        }
        catch (SQLException e) {
            addFailedUpdateRowAndComplain(this.rowNeedingUpdateIx, e.getMessage());
        }
    }

    /**
     * Examples: "200" sets 200 rows, an empty or all-blank entry sets no limit, "0" goes through
     * setPageSize to 5000, "abc" is ignored, and Cancel returns null and changes nothing.
     */
    public void userAdjustPageSize() {
        String pageSizeStr = (dbTableModel.getPageSize() == this.INFINITE_PAGE_SIZE
                              ? "Currently query result records are fetched and displayed all at once, no matter how many there are."
            : "Currently only the first " + dbTableModel.getPageSize() + " query result records are fetched initially.");
        String prompt = pageSizeStr + "\n"
            + "Here you can enter a new limit for the number of result rows to fetch initially during\n"
            + "a query, or leave the field empty for no limit. Further results can then by fetched\n"
            + "at any time by using the down arrow at the bottom left of the spreadsheet.";

        String input = JOptionPane.showInputDialog(this, prompt, "Limit Results"
                                                   , JOptionPane.QUESTION_MESSAGE);
        if (input != null) {
            try {
                input = input.trim();
                // Trimmed first, so surrounding spaces do not stop parsing.
                if (input.length() > 0) {
                    setPageSize(Integer.parseInt(input));
                }
                else {
                    setPageSize(INFINITE_PAGE_SIZE);
                }
            }
            catch (NumberFormatException nfe) {
                // couldn't parse number, ignore
            }
        }
    }

    /**
     * Zero or a negative size falls back to 5000 rather than reaching the model.
     */
    public void setPageSize(int size) {
        if (size > 0) {
            this.dbTableModel.setPageSize(size);

        }
        else {
            this.dbTableModel.setPageSize(this.DEFAULT_PAGE_SIZE);
        }
    }

    /**
     * A null connection is passed on to the model's doInserts.
     */
    public final void insertAll() throws SQLException
    {
        insertAll(null);
    }

    /**
     * Requires INSERTS_ALLOWED and a finished edit, inserts every non-empty insert row in one call
     * to insertRows, and requeries afterwards if that option is on.
     */
    public void insertAll(Connection con) throws SQLException
    {
        if (!isOptionOn(INSERTS_ALLOWED)) {
            complain("Inserts Not Allowed", "The ability to do inserts is not enabled.");
            return;
        }
        if (!completeCellEditingOrComplain()) {
            return;
        }

        // Empty insert rows are skipped and stay in place.
        IntVector insertRowIxs = new IntVector(dbTableModel.getNumberOfInsertRows());
        if (dbTableModel.getNumberOfInsertRows() > 0) {
            int firstIx = getFirstInsertRowIndex();
            int lastIx = getLastInsertRowIndex();
            for (int ix = firstIx; ix <= lastIx; ix++) {
                if (!isRowEmpty(ix)) {
                    insertRowIxs.add(ix);
                }
            }
            // The model's doInserts runs inside insertRows; if it throws, nothing is removed and
            // the exception reaches the caller.
            insertRows(insertRowIxs.toArray(), con);
            // The requery runs only after the inserts succeeded.
            if (this.requeryAfterInsertAll) {
                launchQuery();
            }
        }
    }


    public final void insertRows(int[] rowIxs) throws SQLException
    {
        insertRows(rowIxs, null);
    }

    public void insertRows(int[] rowIxs, Connection con) throws SQLException
    {
        insertRows(rowIxs, con, true);
    }

    /**
     * The model inserts the rows first; only then, and only when removeInserts is true, are they
     * taken out, from the highest index down so the lower indexes still point at the right rows.
     */
    public void insertRows(int[] rowIxs, Connection con, boolean removeInserts) throws SQLException
    {
        dbTableModel.doInserts(rowIxs, con);

        Arrays.sort(rowIxs);  // sort and remove highest ix ones first
        for (int ix = rowIxs.length - 1; ix >= 0; ix--) {
            int rowIx = rowIxs[ix];
            if (removeInserts) {
                // While the model reports more than one insert row, the row is deselected and
                // removed; otherwise it is cleared instead of removed, so for inserted rows 5, 6
                // and 7 the model is left with at least one, empty, insert row.
                if (dbTableModel.getNumberOfInsertRows() > 1) {
                    removeRowSelectionInterval(rowIx, rowIx);
                    removeInsertRow(rowIx);
                }
                else {
                    dbTableModel.clearRow(rowIx);
                }
            }
        }
        // The message counts every row passed in.
        if (notifyUserOfSuccessfulInserts) {
            JOptionPane.showMessageDialog(this,
                "All " + rowIxs.length + " rows were inserted successfully.",
                "Inserts Succeeded", JOptionPane.INFORMATION_MESSAGE);

        }

    }

    public void setRequeryAfterInsertAll(boolean requery) {
        this.requeryAfterInsertAll = requery;
    }

    /**
     * Writes the whole row through the model, then drops its pending and failed marks; the row is
     * repainted only if one of those marks changed.
     */
    protected void doDatabaseRowUpdate(int rowIx) throws SQLException {
        dbTableModel.doUpdate(rowIx);
        boolean repaintRow = false;
        if (rowIx == this.rowNeedingUpdateIx) {
            this.rowNeedingUpdateIx = -1;
            repaintRow = true;
        }
        if (this.failedUpdateRowIxs.contains(rowIx)) {
            this.failedUpdateRowIxs.remove(rowIx);
            repaintRow = true;
        }
        // The rectangle of the first cell widened to the table width covers every column of the
        // row.
        if (repaintRow) {
            Rectangle rect = getCellRect(rowIx, 0, true);
            rect.width = this.getWidth();
            repaint(rect);
        }

    }

    /**
     * If the cell being edited belongs to the pending row, the editor is stopped first so the
     * typed value reaches the model before the write; a rejected value aborts with an SQLException
     * whose text tells the user what to do.
     */
    protected void doDatabaseRowUpdateIfNeeded() throws SQLException {
        if (isEditing() && getEditingRow() == this.rowNeedingUpdateIx && !getCellEditor().stopCellEditing()) {
            throw new SQLException("An invalid value was left in the cell that was being edited.\n"
                                   + "Please correct the current cell's value and try the operation again.");
        }
        // With no pending row nothing is written.
        if (this.rowNeedingUpdateIx != -1) {
            doDatabaseRowUpdate(this.rowNeedingUpdateIx);
        }
    }

    /**
     * Returns true only when the open edit was accepted and the pending row, if any, was written;
     * on false the user has already been told why.
     */
    public boolean saveForClosing() {
        if (!completeCellEditingOrComplain()) {
            return false;  // bad value in cell
        }
        try {
            doDatabaseRowUpdateIfNeeded();
            return true;
        }
        catch (SQLException e) {
            addFailedUpdateRowAndComplain(this.rowNeedingUpdateIx, e.getMessage());
            return false;
        }
    }

    /**
     * Clearing the pending mark keeps the next selection change from retrying the same row.
     */
    protected void addFailedUpdateRowAndComplain(int rowIx, String e_msg) {
        if (rowIx == this.rowNeedingUpdateIx) {
            this.rowNeedingUpdateIx = -1;
        }
        // A row already listed is neither added again nor repainted.
        if (!this.failedUpdateRowIxs.contains(rowIx)) {
            this.failedUpdateRowIxs.add(rowIx);
            // put a different background color on data rows when updating fails
            Rectangle rect = getCellRect(rowIx, 0, true);
            rect.width = this.getWidth();
            repaint(rect);
        }
        // Row numbers are shown 1-based among data rows, e.g. row 12 with the first data row at 10
        // is reported as data row 3; a null message skips the dialog.
        if (e_msg != null) {
            complain("Row Update Failed", "An attempt to store data row " + (rowIx - getFirstDataRowIndex() + 1)
                + " failed.\n"
                + "Changes to that row are not yet saved to the database.\n"
                + "Make sure the row contains valid data. The specific error message was:\n"
                + e_msg);
        }
    }

    public final void deleteSelectedRowsOrComplain()
    {
        deleteSelectedRowsOrComplain(null);
    }

    /**
     * Deletes data rows from the database and removes selected qbe and insert rows from the table;
     * data rows require DELETES_ALLOWED, update mode, no other kind of row in the selection and a
     * confirmation.
     */
    public void deleteSelectedRowsOrComplain(Connection con)
    {
        if (!completeCellEditingOrComplain()) {
            return;  // bad value in cell
        }

        // Rows are visited from the highest index down, so deleting one never shifts a row still
        // to be visited.
        int rowIxs[]   = getSelectedRows();
        int data_rows  = 0;
        int other_rows = 0;
        int row;
        for (int i = rowIxs.length - 1; i >= 0; i--) {
            if (dbTableModel.isDataRow(rowIxs[i])) {
                data_rows++;
            }
            else {
                other_rows++;
            }
        }
        int choice = 0;

        // Qbe and insert rows alone skip every check and the dialog, since choice stays 0.
        if (data_rows > 0) {
            if (!isOptionOn(DELETES_ALLOWED)) {
                complain("Deletes Not Allowed", "Record deletes are not allowed on this table.");
                return;
            }
            // Update mode is the lock button's state, separate from the DELETES_ALLOWED option.
            if (!this.updateModeActive) {
                complain("Not in Update Mode", "You must switch to update mode,\n"
                                  + "by clicking the lock icon,\n"
                                  + "before records can be deleted.");
                return;
            }
            // Mixing data rows with other rows is refused outright.
            if (other_rows > 0) {
                complain("Deletes Prevented",  "Please delete data rows and non data rows separately,\n"
                                   + "if that was really intended.");
                return;
            }
            // JOptionPane returns 0 for Yes; No, Cancel or closing the dialog give other values,
            // so nothing is deleted.
            choice = JOptionPane.showConfirmDialog(null,
                "Do you want to PERMANENTLY DELETE the " + data_rows + " selected data rows?\n"
                + "This will delete the rows in the actual database."
            );
        }
        if (choice == 0) {
            Arrays.sort(rowIxs);  // delete starting with the end
            int deleted = 0;
            // -1 never cascades, 0 tries a plain delete and asks about cascading at the first
            // child-record error, and 1 cascades every remaining row.
            int cascadeMode = (this.cascadeDeleteHandler == null) || !isOptionOn(KASCADE_DELETES_ALLOWED)
                              ? -1  // don't cascade
                              : 0;  // prompt to see if user wants cascades first
            for (int i = rowIxs.length - 1; i >= 0; i--) {
                row = rowIxs[i];
                try {
                    // Qbe and insert rows are only removed from the table, never sent to the
                    // database.
                    if (isQbeRow(row)) {
                        removeQbeRow(row);
                    }
                    else if (isInsertRow(row)) {
                        removeInsertRow(row);
                    }
                    else {
                        switch (cascadeMode) {
                            case -1:
                                doDatabaseRowDelete(row, con);
                                break;
                            // The user's answer to the first child-record error decides for the
                            // rest of the loop: yes switches to cascading and retries this row, no
                            // switches to never cascading and rethrows.
                            case 0:
                                try {
                                    doDatabaseRowDelete(row, con);
                                }
                                catch (SQLException se) {
                                    String msg = se.getMessage().toLowerCase();
                                    // A child-record error is recognised only by that phrase in
                                    // the lowercased message text.
                                    if (msg.indexOf("child record") != -1) {
                                        // then ask to cascade delete
                                        if (this.cascadeDeleteHandler.confirmCascadeDeletes(this)) {
                                            cascadeMode = 1;
                                            doDatabaseRowDeleteWithCascade(row, con);
                                        }
                                        else {
                                            cascadeMode = -1;
                                            throw se;
                                        }
                                    }
                                    else {
                                        throw se;
                                    }
                                }
                                break;
                            // Once cascading is chosen each remaining row is deleted with its
                            // dependants without asking again.
                            case 1:
                                doDatabaseRowDeleteWithCascade(row, con);
                                break;
                        }
                    }
                    // Editing is cancelled after each removal, as the row under the editor may
                    // have moved.
                    if (isEditing()) {
                        getCellEditor().cancelCellEditing();
                    }
                    deleted++;
                }
                catch (SQLException se) {
                    // Any failure selects the failing row, reports it and ends the loop; rows with
                    // lower indexes are left alone, and the message includes how many rows were
                    // already removed.
                    String msg = se.getMessage().toLowerCase();
                    if (msg.indexOf("child record") != -1) {
                        if (cascadeMode == -1) {
                            setRowSelectionInterval(row, row);
                            complain("Delete Failed", "The selected record has data attached to it, and so cannot\n"
                                    + "be deleted until records which reference it are removed.");
                            break;
                        }
                        else if (cascadeMode == 1) {
                            // Reached when a cascaded delete itself hits a child-record error.
                            setRowSelectionInterval(row, row);
                            complain("Cannot Delete Related Records", "Records which refer to the selected record could "
                                     + "not be deleted.\n"
                                     + "Before the failed delete, " + deleted + " rows were successfully deleted.");
                            break;
                        }
                    }
                    else {
                        // Any other error, including one that occurred while the cascade prompt
                        // was pending.
                        setRowSelectionInterval(row, row);
                        complain("Delete Failed", "The selected row could not be deleted.\n"
                                           + "The specific error was:\n"
                                           + se.getMessage()
                                           + "\n" + deleted + " rows were successfully deleted before the error occurred.");
                        break;
                    }
                }

            }
        }
    }

    /**
     * The connection may be null; what the model does with null is up to the model.
     */
    protected void doDatabaseRowDelete(int rowIx, Connection con) throws SQLException {
        dbTableModel.doDelete(rowIx, con);
    }

    /**
     * With no connection given, opens its own, turns off autocommit and runs the handler's cascade
     * deletes and the row delete in one transaction, committing only when all succeed and rolling
     * back otherwise.
     */
    protected void doDatabaseRowDeleteWithCascade(int rowIx, Connection logicalCon)
        throws SQLException {
        // True means this method owns the connection and so must commit, roll back and close it.
        boolean transEnlistCon = logicalCon == null;
        try {
            if (transEnlistCon) {
                logicalCon = getConnectAbility().getNewConnection();
                logicalCon.setAutoCommit(false);
            }
            // With no handler only the row itself is deleted.
            if (this.cascadeDeleteHandler != null) {
                this.cascadeDeleteHandler.cascadeDeleteFor(this, rowIx, logicalCon);
            }
            dbTableModel.doDelete(rowIx, logicalCon);
            // A connection passed in is neither committed nor closed here; the caller decides.
            if (transEnlistCon) {
                logicalCon.commit();
            }
        }
        catch (SQLException e) {
            // The exception is rethrown after the rollback so the caller reports it.
            if (transEnlistCon) {
                logicalCon.rollback();
            }
            throw e;
        }
        finally {
            // Only the connection opened here is closed; a failure to close is printed and not
            // thrown.
            if (transEnlistCon && logicalCon != null) {
                try {
                    logicalCon.close();
                }
                catch (SQLException e) {
                    System.err.println(e);
                }
            }
        }
    }

    /**
     * Pass null to turn cascading off; KASCADE_DELETES_ALLOWED must also be on for cascades to
     * happen.
     */
    public void setCascadeDeleteHandler(CascadeDeleteHandler handler) {
        this.cascadeDeleteHandler = handler;
    }

    /**
     * Row indexes pass to the model unchanged, unlike column indexes, which the wrappers convert.
     */
    public int addQbeRow() {
        return dbTableModel.addQbeRow();
    }

    public void removeQbeRow(int rowIx) {
        dbTableModel.removeQbeRow(rowIx);
    }

    public boolean isQbeRow(int rowIx) {
        return dbTableModel.isQbeRow(rowIx);
    }

    public int getFirstQbeRowIndex() {
        return dbTableModel.getFirstQbeRowIndex();
    }

    public int getLastQbeRowIndex() {
        return dbTableModel.getLastQbeRowIndex();
    }

    /**
     * The operator text of a qbe row; areParensMismatchedInQueryRows looks for '(' and ')' in it.
     */
    public String getQbeRowOperator(int qbeRowIx) {
        return dbTableModel.getQbeRowOperator(qbeRowIx);
    }

    public void setQbeRowOperator(int qbeRowIx, String oper) {
        dbTableModel.setQbeRowOperator(qbeRowIx, oper);
    }

    /**
     * The operator choices the model offers for qbe rows.
     */
    public String[] getPossibleQbeRowOperators() {
        return dbTableModel.getPossibleQbeRowOperators();
    }

    /**
     * Scanning non-empty qbe rows top to bottom, counts operators containing '(' and operators
     * containing ')', and returns true as soon as the closes outnumber the opens; operators '(',
     * ')', ')' return true at the third row, while a lone '(' returns false.
     */
    protected boolean areParensMismatchedInQueryRows() {
        int parCount = 0, parsClosed = 0;
        String op;
        DatabaseTableModel m = dbTableModel;
        // Rows 0 up to this count are read as the qbe rows.
        int filterCount = m.getNumberOfQbeRows();

        for (int i = 0; i < filterCount; i++) {
            // Operators of empty rows do not count, as the user message also says.
            if (!isRowEmpty(i)) {
                op = getQbeRowOperator(i);
                if (op.indexOf('(') != -1) {
                    parCount++;
                }
                if (op.indexOf(')') != -1) {
                    parsClosed++;
                }
                if (parsClosed > parCount) {
                    return true;
                }
            }
        }
        return parsClosed > parCount;
    }

    /**
     * Returns the new row's index, or -1 when the model cannot add one, which
     * duplicateSelectedRowsToNewInsertRows reports as a failure.
     */
    public int addInsertRow() {
        return dbTableModel.addInsertRow();
    }

    /**
     * Converts the view column to the model column before storing the default for new insert rows.
     */
    public void setNewInsertRowDefaultValue(int viewColIx, Object value) {
        dbTableModel.setNewInsertRowDefaultValue(convertColumnIndexToModel(viewColIx), value);
    }

    public void removeInsertRow(int rowIx) {
        dbTableModel.removeInsertRow(rowIx);
    }

    public boolean isInsertRow(int rowIx) {
        return dbTableModel.isInsertRow(rowIx);
    }

    public int getFirstInsertRowIndex() {
        return dbTableModel.getFirstInsertRowIndex();
    }

    public int getLastInsertRowIndex() {
        return dbTableModel.getLastInsertRowIndex();
    }

    /**
     * Copies each selected row into an insert row, stopping at the first row that cannot be added,
     * then scrolls so the last insert row is visible.
     */
    public void duplicateSelectedRowsToNewInsertRows() {
        if (!completeCellEditingOrComplain()) {
            return;
        }
        if (!isOptionOn(INSERTS_ALLOWED)) {
            complain("Inserts Not Allowed", "Inserts are not enabled, so there is\n"
                             + "no sense in making insert rows.");
            return;
        }

        int[] rowIxs = getSelectedRows();
        int returnIx = -1;
        for (int i = 0; i < rowIxs.length; i++) {
            returnIx = duplicateRowToInsertRow(rowIxs[i]);
            // -1 means the model refused a new insert row.
            if (returnIx == -1) {

                complain("Failure", "Insert rows cannot be created now (is a query in progress?");
                break;
            }
        }
        // Scrolling happens even after a failure, for whatever rows were made.
        if (getLastInsertRowIndex() != -1) {
            scrollRectToVisible(getCellRect(getLastInsertRowIndex(), 0, false));
        }
    }

    /**
     * Returns the insert row used, or -1; an empty last insert row is reused only when the source
     * is a data row, otherwise a new one is added.
     */
    public int duplicateRowToInsertRow(int rowIx) {
        int insertRowIx;
        int lastInsertIx = getLastInsertRowIndex();

        // reuse an empty last insert row if there is one
        if (lastInsertIx != -1 && isRowEmpty(lastInsertIx) && isDataRow(rowIx)) {
            // Repaints the reused row so its new values show.
            insertRowIx = lastInsertIx;
            Rectangle rect = getCellRect(insertRowIx, 0, true);
            rect.width = this.getWidth();
            repaint(rect);
        }
        else {
            insertRowIx = addInsertRow();
        }
        if (insertRowIx != -1) {
            int modColIx;
            for (int viewColIx = getColumnCount() - 1; viewColIx >= 0; viewColIx--) {
                modColIx = convertColumnIndexToModel(viewColIx);
                // isKColumn columns with a generating sequence get null, and so do calculated
                // columns; every other column copies the source row's value.
                if (dbTableModel.isKColumn(modColIx) && dbTableModel.getGeneratingSequence(modColIx) != null) {
                    super.setValueAt(null, insertRowIx, viewColIx);
                }
                else if (!dbTableModel.isCalculatedColumn(convertColumnIndexToModel(viewColIx))) {
                    // super.setValueAt writes straight to the model, skipping this class's
                    // setValueAt and its pending-row handling.
                    super.setValueAt(getValueAt(rowIx, viewColIx), insertRowIx, viewColIx);
                }
                else {  // is calculated column
                    super.setValueAt(null, insertRowIx, viewColIx);
                }
            }
        }
        return insertRowIx;
    }


    /**
     * Asks for a file, a header flag, a preview flag and a field separator, then imports through
     * the overload below; any exception ends up in an error dialog.
     */
    public final void userImportFromFile() {
        if (this.fileBrowsingDir == null) {
            this.fileBrowsingDir = System.getProperty("file.separator");
        }
        // The accessory panel holds the extra choices beside the file list.
        JFileChooser chooser = new JFileChooser(this.fileBrowsingDir);
        chooser.setDialogTitle("Import From File");

        JPanel myPanel = new JPanel();
        myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));

        JCheckBox headerCheck = new JCheckBox("First Row is Column Names");
        headerCheck.setSelected(false);
        myPanel.add(headerCheck);

        JCheckBox previewCheck = new JCheckBox("Preview as insert rows first");
        previewCheck.setSelected(true);
        myPanel.add(previewCheck);

        char delimiter = '\t';
        JPanel delimiter_config_panel = new JPanel(new FlowLayout());
        JTextField delim_tf = new JTextField(5);
        delim_tf.setText(String.valueOf(delimiter));
        delimiter_config_panel.add(new JLabel(" Field Separator (empty for <tab>)"));
        delimiter_config_panel.add(delim_tf);
        myPanel.add(delimiter_config_panel);
        chooser.setAccessory(myPanel);

        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();

            this.fileBrowsingDir = file.getParent();
            // Exactly one character is used as typed, even a space; otherwise the trimmed text
            // decides: empty gives a tab and "  ;  " gives ';'.
            if (delim_tf.getText().length() == 1) {
                delimiter = delim_tf.getText().charAt(0);
            }
            else {
                String del_txt = delim_tf.getText().trim();
                if (del_txt.length() == 0) {
                    delimiter = '\t';
                }
                else if (del_txt.length() > 0) {
                    delimiter = del_txt.charAt(0);
                }
                else {
                    delimiter = 0;
                }
            }
            try {
                // Every column is imported (cols is null) with the chosen delimiter.
                userImportFromFile(file, null, headerCheck.isSelected(), delimiter, previewCheck.isSelected());
            }
            catch (Exception e) {
                javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            }

        }

    }

    // cols is null for all
    public void userImportFromFile(File file, int[] cols, boolean firstRowIsColumns, char delimiter, boolean previewAsInsertRows) throws IOException, SQLException {
        // Imports the file either straight into the database in batches, or, when previewing, as
        // insert rows only; a small message window stays up until the finally block disposes of
        // it.
        BufferedReader inputStream = null;

        JLabel messageLabel = new JLabel("Preparing to import data ... ... ... ...");
        // The window is static and shown at once, before any reading starts.
        JWindow modelessWindow = this.showModelessMessageWindow(this, messageLabel);
        try {
            inputStream = new BufferedReader(new FileReader(file));
            // Without preview, each batch is parsed and inserted before the next one is read.
            if (!previewAsInsertRows) {
                int chunkCount = 1;
                // insert the file in batches
                FileParseStatus iRows_result_obj = null;
                do {
                    // The same reader is passed to each call, so each batch continues where the
                    // last stopped.
                    iRows_result_obj = streamToInsertRows(inputStream, delimiter, firstRowIsColumns, cols);
                    // the column names line is only at the start of the file
                    firstRowIsColumns = false;
                    // insertAll inserts every non-empty insert row, including any that existed
                    // before the import, and removes or clears them, so each batch starts empty;
                    // with REQUERY_AFTER_INSERTING_ALL a query runs after each batch too.
                    insertAll();

                    System.out.println("Inserted batch" + chunkCount++);
                    // The import keeps the calling thread busy, so the label is painted directly
                    // instead of waiting for a repaint.
                    messageLabel.setText(iRows_result_obj.success_line_count + " sucessful inserts...");
                    messageLabel.paintImmediately(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
                    modelessWindow.repaint(0);
                }
                while (iRows_result_obj.more_file_data_available && iRows_result_obj.failed_line_count <= 0);
                // The loop stops at end of file or after the first batch with any failed line,
                // leaving the rest of the file unread.
                return;
            }
            // else
            FileParseStatus iRows_result_obj = streamToInsertRows(inputStream, delimiter, firstRowIsColumns, cols);
            // Preview parses only the first batch into insert rows, up to 5000 lines, and tells
            // the user when lines were left unread.
            if (iRows_result_obj.more_file_data_available) {
                JOptionPane.showMessageDialog(this, "There are more rows are in the file than can be previewed,\n"
                    + "the rest of the rows will be ignored.\n"
                    + "To insert all the rows, choose not to preview the rows in the file\n"
                    + "selection dialog."
                    , "Too Many Rows For Previewing"
                    , JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        finally {
            // The window is disposed and the reader closed whether the import succeeded or threw.
            modelessWindow.dispose();
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    // inputStream should be in 'go' condition
    public FileParseStatus streamToInsertRows(BufferedReader input
                                             , char delimiter
                                             , boolean firstRowIsColumns
                                             , int[] cols)
                                              throws IOException {

        // Returns null without reading anything when inserts are off; otherwise turns up to 5000
        // lines into insert rows and returns the success and failure counts and whether lines
        // remain.
        if (!isOptionOn(INSERTS_ALLOWED)) {
            return null;
        }

        final FileParseStatus result_obj = new FileParseStatus();

        // default to all columns being included, if none were specified
        if (cols == null) {
            // With cols null each field goes to the view column of the same position.
            cols = new int[getColumnCount()];
            for (int ix = getColumnCount() - 1; ix >= 0; ix--) {
                cols[ix] = ix;
            }
        }
        // Cache of converted lookup values keyed by column and text, e.g. "3:Smith", so repeated
        // values are converted once.
        Map savedVals = null;
        TableCellEditor editor;
        String line;
        StringTokenizer tok;
        // Collects every problem of the call for one dialog at the end.
        StringBuffer sbuf = null;
        int colCount = 0;
        boolean firstRow = true;
        // The insert row number shown in messages for the current line.
        int newUnusedInsertRowIx = -1;
        int useInRow = -1;
        String delimitStr = null;
        int lines_processed = 0;

        // The header line is only skipped, not used to match columns.
        if (firstRowIsColumns) {
            input.readLine();
        }

        while ((line = input.readLine()) != null) {
            boolean line_had_parse_errors = false;

            // The delimiter is settled once, on the first line read.
            if (delimitStr == null) {
                // A delimiter of 0 means guessing from the first line.
                if (delimiter == 0) {
                    // guess the delimiter from the first line
                    int barCnt = 0;
                    int tildaCnt = 0;
                    int tabCnt = 0;
                    char c;
                    for (int ix = 0; ix < line.length(); ix++) {
                        c = line.charAt(ix);
                        if (c == '|') {
                            barCnt++;
                        }
                        else if (c == '~') {
                            tildaCnt++;
                        }
                        else if (c == '\t') {
                            tabCnt++;
                        }
                    }
                    // Ties go to '|' and then '~', so "a|b~c" picks '|' and a line with none of
                    // the three also picks '|'.
                    if (barCnt >= Math.max(tildaCnt, tabCnt)) {
                        delimiter = '|';
                    }
                    else if (tildaCnt >= tabCnt) {
                        delimiter = '~';
                    }
                    else {
                        delimiter = '\t';
                    }
                }
                // Kept as a String because StringTokenizer takes its delimiters that way.
                delimitStr = String.valueOf(delimiter);
            }

            // After the first line every line gets a new insert row.
            if (!firstRow) {
                useInRow = addInsertRow();
                newUnusedInsertRowIx++;
            }
            else {
                firstRow = false;
                // The first line reuses an empty last insert row if there is one, otherwise it
                // adds a row.
                int lastInsertIx = getLastInsertRowIndex();
                if (lastInsertIx != -1 && isRowEmpty(lastInsertIx)) {
                    useInRow = lastInsertIx;
                    newUnusedInsertRowIx = dbTableModel.getNumberOfInsertRows();
                    Rectangle rect = getCellRect(useInRow, 0, true);
                    rect.width = this.getWidth();
                    repaint(rect);
                }
                else {
                    useInRow = addInsertRow();
                    newUnusedInsertRowIx = dbTableModel.getNumberOfInsertRows() + 1;  // 1-based adjustment
                }
            }

            // Delimiters come back as tokens, so empty fields can be counted: "a||c" yields a, |,
            // |, c, putting a into cols[0] and c into cols[2] and leaving cols[1] untouched.
            tok = new StringTokenizer(line, delimitStr, true);
            Object savedVal;
            Class colClass;
            int modIx = -1;
            colCount = 0;
            while (tok.hasMoreTokens()) {
                String tmp = tok.nextToken();
                // A token starting with the delimiter is the delimiter itself and moves to the
                // next field.
                if (tmp.charAt(0) == delimiter) {
                    colCount++;
                }
                else {
                    // Each extra field past the end of cols is reported and marks the line as
                    // failed, but the line's other fields are still stored.
                    if (colCount >= cols.length) {
                        if (sbuf == null) {
                            sbuf = new StringBuffer();
                        }
                        sbuf.append("[Insert Row #");
                        sbuf.append(newUnusedInsertRowIx);
                        sbuf.append("] Line in input file has too many columns."
                          + "\nFirst unexpected column contained \"").append(tmp)
                          .append("\".\n");
                        line_had_parse_errors = true;
                        continue;
                    }
                    else if ((modIx = cols[colCount]) == -1) {
                        continue;
                        // excluded columns keep their default
                    }

                    savedVal = null;

                    // The cache is created at the first lookup field, so that field is always
                    // converted.
                    boolean isLookupCol = isLookupColumn(modIx);
                    if (isLookupCol) {
                        if (savedVals != null) {
                            savedVal = (String)savedVals.get(modIx + ":" + tmp);
                        }
                        else {
                            savedVals = new HashMap();
                        }
                    }
                    if (savedVal == null) {
                        // Each cols entry is used as a view column index here, for the editor, the
                        // lookup test and setValueAt alike.
                        editor = getCellEditor(useInRow, modIx);
                        // Values are converted only by editors implementing
                        // StringToCellValueConverter, which are first told the target cell.
                        if (editor instanceof StringToCellValueConverter) {
                            StringToCellValueConverter cvtr = (StringToCellValueConverter)editor;
                            try {
                                cvtr.setConversionContext(this, useInRow, modIx);
                                savedVal = cvtr.cellValueFromString(tmp);
                                if (isLookupCol) {
                                    savedVals.put(modIx + ":" + tmp, savedVal);
                                }

                            }
                            catch (IllegalArgumentException e) {
                                if (sbuf == null) {
                                    sbuf = new StringBuffer();
                                }
                                sbuf.append("[Insert Row #");
                                sbuf.append(newUnusedInsertRowIx);
                                sbuf.append("] Bad cell value \"").append(tmp)
                                  .append("\" for column ").append(getColumnDisplayName(modIx))
                                  .append(" will be ignored: ").append(e.getMessage())
                                  .append(".\n");
                                // A rejected value marks the line failed and leaves null, so the
                                // cell keeps an existing string or becomes empty.
                                line_had_parse_errors = true;
                                savedVal = null;
                            }
                        }
                        else {
                            // A column whose editor cannot convert gets null for every line and
                            // marks each line failed.
                            if (sbuf == null) {
                                sbuf = new StringBuffer();
                            }
                            sbuf.append("[Insert Row #");
                            sbuf.append(newUnusedInsertRowIx);
                            sbuf.append("] Not setup to convert values for column ").append(getColumnDisplayName(modIx));
                            System.err.println("Editor for view column " + modIx + " is not a StringToCellValueConverter. "
                               + "Values for this column will be null.");
                            savedVal = null;
                            line_had_parse_errors = true;
                        }
                    }
                    Object oldVal;
                    // getColumnClass takes the same view index as above.
                    colClass = getColumnClass(modIx);
                    // string values are appended to what the cell already holds
                    if (colClass == String.class) {
                        // For example a cell holding "N/A" and a field "x" becomes "N/A x", and a
                        // value that could not be converted leaves "N/A".
                        oldVal = (String)getValueAt(useInRow, modIx);
                        if (oldVal != null) {
                            if (savedVal != null) {
                                savedVal = oldVal + " " + savedVal;
                            }
                            else {
                                // just stick with old
                                savedVal = oldVal;
                            }
                        }
                    }
                    // super.setValueAt writes straight to the model, skipping this class's
                    // setValueAt.
                    super.setValueAt(savedVal, useInRow, modIx);
                }
            }
            // A line counts as failed if any of its fields had a problem.
            if (line_had_parse_errors) {
                result_obj.failed_line_count++;
            }
            else {
                result_obj.success_line_count++;
            }
            lines_processed++;

            // Stops after 5000 lines with the last line read still in hand.
            if (lines_processed == MAX_NUM_INSERT_ROWS) {
                break;
            }
        }
        // True only when the loop stopped at the limit rather than at end of file.
        if (line != null) {
            result_obj.more_file_data_available = true;
        }
        else {
            result_obj.more_file_data_available = false;
        }
        // All collected messages are shown in one non-modal window after the rows are filled.
        if (sbuf != null) {
            JTextArea textArea = new JTextArea(sbuf.toString());
            textArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(textArea);
            Dimension dim = new Dimension(400, 200);
            scrollPane.setPreferredSize(dim);
            // A null owner frame, so the window stands on its own.
            final JDialog diag = new JDialog((Frame)null, "Errors", false);
            diag.setContentPane(scrollPane);
            diag.setSize(dim);
            diag.show();
        }
        return result_obj;

    }

    public boolean isDataRow(int rowIx) {
        return dbTableModel.isDataRow(rowIx);
    }

    /**
     * Keeps only the data rows of the selection, in the ascending order getSelectedRows returns.
     */
    public IntVector getSelectedDataRowIndexes() {
        int[] selRows = getSelectedRows();
        IntVector newSelRows = new IntVector(selRows.length);
        for (int i = 0; i < selRows.length; i++) {
            if (isDataRow(selRows[i])) {
                newSelRows.add(selRows[i]);
            }
        }
        return newSelRows;
    }

    public int getFirstDataRowIndex() {
        return dbTableModel.getFirstDataRowIndex();
    }

    public int getLastDataRowIndex() {
        return dbTableModel.getLastDataRowIndex();
    }

    public long getFirstRowNumberInResultSet() {
        return dbTableModel.getFirstRowNumberInResultSet();
    }

    /**
     * Stores the flag that isCellEditable and deleteSelectedRowsOrComplain check, and switches the
     * lock button to show the action a click will take next.
     */
    public void setUpdateModeActive(boolean updateModeActive) {
        this.updateModeActive = updateModeActive;
        if (this.toggleUpdateModeButton != null) {
            if (this.updateModeActive) {
                this.toggleUpdateModeButton.setIcon(getDisableChangesIcon());
                if (this.textInToolBarButtons) {
                    this.toggleUpdateModeButton.setText("Disable Changes");
                }
            }
            else {
                this.toggleUpdateModeButton.setIcon(getEnableChangesIcon());
                if (this.textInToolBarButtons) {
                    this.toggleUpdateModeButton.setText("Enable Changes");
                }
            }

        }

    }

    // stores the selected cell's value for a later paste
    public void copy() {

        // The value is taken only after the open edit is finished, so a copy sees what was typed.
        if (!completeCellEditingOrComplain()) {
            return;  // bad value in cell
        }
        int rowIx = getSelectedRow();
        int viewColIx = getSelectedColumn();

        // With nothing selected the copied value is cleared, while the copied column index keeps
        // its old value.
        if (rowIx == -1 || viewColIx == -1) {
            this.copiedCellValue = null;
            return;
        }
        // More than one selected row is refused and clears the copied value.
        if (getSelectedRowCount() > 1) {
            this.complain("Select Single Row Only", "Please select a single row, highlighting the cell\n"
                   + "with the value you want to copy.");
            this.copiedCellValue = null;
            return;
        }
        // From qbe rows only plain String columns that are not lookup columns can be copied.
        if (isQbeRow(rowIx) && (getColumnClass(viewColIx) != String.class || this.isLookupColumn(viewColIx))) {
            this.complain("Can't Copy From This Cell", "For this type of column, you cannot copy values from the search\n"
                + "row(s), ie. those at the top having filter icon(s).\n"
                + "Please copy the value instead from an actual data row (white) or\n"
                + "an insert row (\"+\").\n"
                + "This helps assure that the value to be copied is valid."
            );
            this.copiedCellValue = null;
            return;
        }
        // Calculated columns are refused, and any earlier copied value is kept.
        if (dbTableModel.isCalculatedColumn(convertColumnIndexToModel(viewColIx))) {
            this.complain("No Cut or Paste For Calculated Columns",
                    "There's no sense doing cut and paste operations on this column,\n"
                  + "since it is an \"artificial\" or \"calculated\" column, which cannot\n"
                  + "actually store any data.\n"
                  + "You probably want to modify one or more other fields instead, from\n"
                  + "which this field's values are calculated."
                    );
            return;
        }
        // Stores the value as getValueAt returns it, together with the view column it came from.
        this.copiedCellValue = getValueAt(rowIx, viewColIx);
        this.copiedFromColumnIndex = viewColIx;
    }

    public void paste()
    {
        // Writes the copied value into the copied column of every selected row, optionally
        // appending, prepending or counting a number upwards, and writes data rows to the database
        // at once; every check below runs before any cell changes.
        boolean updatesAllowed = isOptionOn(this.UPDATES_ALLOWED);

        if (!completeCellEditingOrComplain()) {
            return;  // bad value in cell
        }
        ListSelectionModel lsm = getColumnModel().getSelectionModel();
        // The target must be the copied column: it must be selected, or no column may be selected.
        if (lsm.isSelectedIndex(this.copiedFromColumnIndex)
            || lsm.isSelectionEmpty()) {
            // Without the menu bar the options fall back to replace only.
            boolean appendOption = this.pasteAppendRadioButton != null
                             ? this.pasteAppendRadioButton.isSelected()
                             : false;
            boolean prependOption = this.pastePrependRadioButton != null
                              ? this.pastePrependRadioButton.isSelected()
                              : false;
            boolean replaceOption = this.pasteReplaceRadioButton != null
                              ? this.pasteReplaceRadioButton.isSelected()
                              : true;
            boolean autoIncrementOption = this.pasteAutoIncrementNumbersCheck != null
                                    ? this.pasteAutoIncrementNumbersCheck.isSelected()
                                    : false;

            // The column class decides which options are allowed and how auto-increment works.
            Class colClass = this.getColumnClass(this.copiedFromColumnIndex);
            boolean singleString = colClass == String.class;
            boolean bigDecimal = colClass == BigDecimal.class;

            int rowIxs[] = getSelectedRows();

            boolean notEditable = false;
            boolean dataRow = false;
            boolean otherRow = false;
            // Looks at every selected row first, so a refusal happens before any cell is written.
            for (int ix = rowIxs.length - 1; ix >= 0; ix--) {
                if (!isCellEditable(rowIxs[ix], this.copiedFromColumnIndex)) {
                    notEditable = true;
                }
                if (isDataRow(rowIxs[ix])) {
                    dataRow = true;
                }
                else {
                    otherRow = true;
                }
            }
            // Data rows and other rows are never pasted together.
            if (dataRow && otherRow) {
                this.complain("Paste Prevented", "To prevent accidents, it is not allowed to paste to data rows\n"
                        + "and other types of rows (insert rows or search rows) at the same\n"
                        + "time.  Please do two separate pastes if this was intended.");
                return;
            }
            // Data rows count as not editable while update mode is off.
            if (notEditable) {
                this.complain("Not Allowed", "At least one of the pasted-to cells cannot be modified."
                    + (updatesAllowed && !this.updateModeActive ? "\nYou need to enable updates (toolbar button) before pasting." : ""));
                return;
            }
            // Append, prepend and auto-increment need a plain String column that is not a lookup
            // column, except that a BigDecimal column accepts auto-increment together with
            // replace; append on a number column or any option on a lookup column is refused.
            if ((appendOption || prependOption || autoIncrementOption)
                && (!singleString || this.isLookupColumn(this.copiedFromColumnIndex))
                && (!bigDecimal || !replaceOption || !autoIncrementOption)) {
                String caption;
                // The caption names append or prepend when replace is off, otherwise
                // auto-increment.
                if (!replaceOption) {
                    caption = appendOption ? "append" : "prepend";
                }
                else {
                    caption = "auto increment";
                }
                complain("Bad Paste Option", "The \"" + caption + "\" paste option is not allowed\n"
                        + "for this type of column, only \"replace\" pastes\n"
                        + "are valid here.");
                return;
            }
            // auto increment: the first number in the copied value counts down from the last selected row
            int appnum = -1;
            String base = null;
            String append_string = null;
            // For "AB7x" over three rows the text splits into "AB", 7 and "x", and appnum starts
            // at 7 + 3 = 10.
            if (autoIncrementOption && this.copiedCellValue != null) {
                if (singleString) {
                    String valuestr = (String)this.copiedCellValue;
                    // Only the first run of digits is used; text without digits leaves appnum at
                    // -1 and so pastes the plain value.
                    for (int ix = 0; ix < valuestr.length(); ix++) {
                        if (Character.isDigit(valuestr.charAt(ix))) {
                            int suffixStartIx = ix;
                            base = valuestr.substring(0, ix);
                            // Advances to the end of the digit run.
                            for (; ix < valuestr.length() && Character.isDigit(valuestr.charAt(ix)); ix++);
                            int digitEndIx = ix;
                            if (digitEndIx < valuestr.length()) {
                                append_string = valuestr.substring(digitEndIx);
                            }
                            else {
                                append_string = "";
                            }

                            try {
                                // A run too long for an int fails to parse and leaves a plain
                                // paste.
                                appnum = Integer.parseInt(valuestr.substring(suffixStartIx, digitEndIx));
                                appnum+= rowIxs.length;
                            }
                            catch (NumberFormatException nfe) {
                                // don't do auto inc
                                System.err.println("Bad number format extracted during paste: " + nfe);
                            }
                            break;

                        }
                    }
                }
                else {  // BigDecimal
                    // intValue drops any fraction, so 12.5 over three rows starts at 15 and fills
                    // 13, 14 and 15 from top to bottom.
                    appnum = ((BigDecimal)this.copiedCellValue).intValue()
                           + rowIxs.length;
                }
            }
            // Rows are filled from the last selected one upward so appnum can count down, giving
            // "AB8x", "AB9x", "AB10x" from top to bottom.
            for (int ix = rowIxs.length - 1; ix >= 0; ix--) {
                int rowIx = rowIxs[ix];
                Object valueToSet;
                // A count of -1 means no auto-increment.
                if (appnum != -1) {
                    if (bigDecimal) {
                        valueToSet = new BigDecimal((double)appnum);
                    }
                    else {
                        valueToSet = base + appnum + append_string;
                    }
                    appnum--;
                }
                else {
                    valueToSet = this.copiedCellValue;
                }

                // Replace writes the value as is; the other modes treat a null cell as "" and join
                // strings.
                if (replaceOption) {
                    super.setValueAt(valueToSet, rowIx, this.copiedFromColumnIndex);
                }
                else {
                    // Only reachable for String columns, as the option check above makes sure.
                    String oldVal  = (String)getValueAt(rowIx, this.copiedFromColumnIndex);
                    if (oldVal == null) {
                        oldVal = "";
                    }
                    if (prependOption) {
                        super.setValueAt((String)valueToSet + oldVal, rowIx, this.copiedFromColumnIndex);
                    }
                    else {
                        super.setValueAt(oldVal + (String)valueToSet, rowIx, this.copiedFromColumnIndex);
                    }
                }
                // Repaints just the changed cell.
                repaint(getCellRect(rowIx, this.copiedFromColumnIndex, true));

                // Each data row is written at once and deselected when its write succeeds; the
                // first failure marks that row and stops, so the rows still selected afterwards
                // are the failed one and those not yet pasted.
                if (dataRow) {
                    try {
                        doDatabaseRowUpdate(rowIx);
                        removeRowSelectionInterval(rowIx, rowIx);
                    }
                    catch (SQLException e) {
                        addFailedUpdateRowAndComplain(rowIx, e.getMessage());
                        return;
                    }
                }
            }
        }
        else {
            // Shown when another column is selected than the one copied from.
            this.complain("Pastes To Other Columns Not Allowed", "You must paste to cells in the same column copied from.");
        }

    }

    /**
     * Offers three scopes, a header option, a separator and two formats; all database rows are
     * exported by a background thread, the current page is written directly, and any error is
     * shown in a dialog.
     */
    public void userExportToFile() {
        if (this.fileBrowsingDir == null) {
            this.fileBrowsingDir = System.getProperty("file.separator");
        }
        JFileChooser chooser = new JFileChooser(this.fileBrowsingDir);
        chooser.setDialogTitle("Export to File");
        JPanel myPanel = new JPanel();
        myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));

        JRadioButton onlySelected = new JRadioButton("Selected rows only");
        myPanel.add(onlySelected);
        onlySelected.setAlignmentX(Component.LEFT_ALIGNMENT);

        JRadioButton allDisplayed = new JRadioButton("All rows currently displayed (there may be more)");
        myPanel.add(allDisplayed);
        allDisplayed.setAlignmentX(Component.LEFT_ALIGNMENT);

        JRadioButton allInDatabase = new JRadioButton("All rows, even those not fetched yet");
        myPanel.add(allInDatabase);
        allInDatabase.setAlignmentX(Component.LEFT_ALIGNMENT);

        JCheckBox colNamesCheck = new JCheckBox("Write Col Names As First Row");
        colNamesCheck.setSelected(true);
        myPanel.add(colNamesCheck);
        colNamesCheck.setAlignmentX(Component.LEFT_ALIGNMENT);

        ButtonGroup grp = new ButtonGroup();
        grp.add(onlySelected);
        grp.add(allDisplayed);
        grp.add(allInDatabase);
        // Exporting every database row is the default scope.
        allInDatabase.setSelected(true);

        JPanel delimiterConfigPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JTextField delimiterField = new JTextField(5);
        delimiterField.setText(String.valueOf('\t'));
        delimiterConfigPanel.add(new JLabel(" Field Separator"));
        delimiterConfigPanel.add(delimiterField);
        myPanel.add(delimiterConfigPanel);
        delimiterConfigPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel fileTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ButtonGroup fileTypeGroup = new ButtonGroup();
        JRadioButton xlRadioButton = new JRadioButton("Excel Spreadsheet");
        fileTypeGroup.add(xlRadioButton);
        fileTypePanel.add(xlRadioButton);
        JRadioButton textRadioButton = new JRadioButton("Plain Text");
        fileTypeGroup.add(textRadioButton);
        fileTypePanel.add(textRadioButton);
        // Plain text is the default format.
        textRadioButton.setSelected(true);
        fileTypePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        myPanel.add(fileTypePanel);

        chooser.setAccessory(myPanel);
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();

            this.fileBrowsingDir = file.getParent();
            try {
                int fileType = textRadioButton.isSelected()
                               ? TableEdit.PLAINTEXT_OUTPUT_FORMAT
                               : TableEdit.EXCEL_OUTPUT_FORMAT;
                // This path returns once the export thread has started; errors during the export
                // do not reach the catch here.
                if (allInDatabase.isSelected()) {
                    exportAllDataAsync(file, fileType, delimiterField.getText(), colNamesCheck.isSelected());
                }
                else {  // all displayed or just selected ones
                    // Plain text uses the separator as typed and the table's date-time format.
                    if (fileType == TableEdit.PLAINTEXT_OUTPUT_FORMAT) {
                        Writer writer = new BufferedWriter(new FileWriter(file));
                        exportCurrentPagePlainText(writer, delimiterField.getText(), onlySelected.isSelected(), colNamesCheck.isSelected(), this.getDateTimeFormatter());
                        writer.close();
                    }
                    else {  // excel output
                        // ".xls" is appended when missing, so "report" becomes "report.xls"; plain
                        // text keeps the name as given.
                        if (!file.getName().toLowerCase().endsWith(".xls")) {
                            file = new File(file + ".xls");
                        }
                        OutputStream outputStream = new FileOutputStream(file);

                        exportCurrentPageToExcelFile(outputStream, onlySelected.isSelected(), colNamesCheck.isSelected());
                        outputStream.close();
                    }

                }
            }
            catch (Throwable e) {
                // Throwable is caught, so failures in loading the Excel writer by reflection are
                // shown here too.
                JOptionPane.showMessageDialog(this,
                  "There was an error writing to the file:\n" + e.getMessage(), "Error Writing File"
                  , JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
    }

    /**
     * Writes visible columns in view order, optionally with a header line of column titles, then
     * one line per data row, or per selected row, using outputRowAsText.
     */
    public void exportCurrentPagePlainText(Writer fileWriter, String delimitStr, boolean selectedRowsOnly, boolean writeColsAsFirstRow, DateFormat format) throws IOException {
        // Header titles are written as they are, without replacing separator characters in them.
        if (writeColsAsFirstRow) {
            boolean isFirstColumn = true;
            TableColumnModel colModel = getColumnModel();
            for (int i = 0; i < getColumnCount(); i++) {
                if (isFirstColumn) {
                    isFirstColumn = false;
                }
                else {
                    fileWriter.write(delimitStr);
                }
                fileWriter.write((String)colModel.getColumn(i).getHeaderValue());
            }
            fileWriter.write('\n');
        }
        int firstRowIx = getFirstDataRowIndex();
        // With selected rows only, the range runs to the last table row, so selected rows after
        // the last data row are written too; rows before the first data row are never written.
        int lastRowIx  = selectedRowsOnly
                         ? getRowCount() - 1
                         : getLastDataRowIndex();
        // With no data rows only the header line, if any, is written.
        if (firstRowIx != -1) {
            for (int i = firstRowIx; i <= lastRowIx; i++) {
                if (selectedRowsOnly && !isRowSelected(i)) {
                    continue;
                }
                outputRowAsText(i, delimitStr, format, fileWriter);
                fileWriter.write('\n');
            }
        }
    }

    /**
     * The writer receives the header flag before the selected-rows flag, the reverse of this
     * method's parameter order.
     */
    public void exportCurrentPageToExcelFile(OutputStream oStream, boolean onlySelectedRows, boolean writeColsAsFirstRow) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, InvocationTargetException {
        // loaded by reflection so the Excel support can be left out of a build
        java.lang.reflect.Method m;

        Class c = Class.forName("NCTR.database.ExcelWriterDelegate");
        Object o = c.newInstance();
        // The method is looked up by its exact signature: a TableEdit, an OutputStream and two
        // primitive booleans.
        m = c.getMethod("writeExcelOutput", new Class[]{TableEdit.class, OutputStream.class, Boolean.TYPE, Boolean.TYPE});
        m.invoke(o, new Object[] {this, oStream, new Boolean(writeColsAsFirstRow), new Boolean(onlySelectedRows)});
    }

    /**
     * Collects the visible columns' model positions and titles, then hands the last completed
     * query's SQL, the delimiter and a date formatter to an ExportToFileThread with a progress
     * dialog, and returns without waiting.
     */
    public void exportAllDataAsync(final File file, final int fileType, String delstr, boolean writeColumnAsFirstRow) throws IOException {
        final String lastCompletedSQLQuery = getLastCompletedSQLQuery();
        final String delimitStr = delstr;

        // Without a completed query there is nothing to run again, so only a message is printed.
        if (lastCompletedSQLQuery == null) {
            System.err.println("TableEdit.exportAllDataPlainTextAsync() called but there is no last completed query");
            return;
        }
        TableColumnModel colModel = getColumnModel();
        int columnCount = colModel.getColumnCount();
        final int[] modelIndexes = new int[columnCount];
        final String[] headerVals = new String[columnCount];
        final SimpleDateFormat format = getDateTimeFormatter();
        TableColumn col;
        for (int i = modelIndexes.length - 1; i >= 0; i--) {
            col = colModel.getColumn(i);
            // Positions are stored one higher than the model index, i.e. 1-based.
            modelIndexes[i] = col.getModelIndex() + 1;
            headerVals[i]   = (String)col.getHeaderValue();
        }
        ProgressUpdater progressUpdater = new ProgressUpdater(this, "Exporting Data", "Exporting...", 0, 100);
        // Null is passed for the titles when no header line is wanted.
        new ExportToFileThread(this, fileType, file, lastCompletedSQLQuery, writeColumnAsFirstRow ? headerVals : null, modelIndexes, delimitStr, format, progressUpdater).start();
    }

    /**
     * Writes one row's visible cells separated by the delimiter string, without a line end.
     */
    public void outputRowAsText(final int rowIx, String delimitStr, DateFormat format, Writer writer) throws IOException {
        char deli = delimitStr.charAt(0);
        // Only the first character of the delimiter is replaced inside values; the whole string is
        // written between fields, so with ", " a comma in a value becomes a space.
        if (delimitStr.length() > 1) {
            System.err.println("TableEdit.outputRowAsText(): Warning, separators of length > 1 not fully supported.");
        }
        Object value;
        String mostIdText;
        boolean isFirstColumn = true;
        int colct = getColumnCount();
        for (int i = 0; i < colct; i++) {
            if (isFirstColumn) {
                isFirstColumn = false;
            }
            else {
                writer.write(delimitStr);
            }
            value = getValueAt(rowIx, i);
            if (value != null) {
                // Lookup values lose the text from their last colon on, e.g. "12:Smith" becomes
                // "12", ":x" becomes "", and text without a colon stays whole.
                if (isLookupColumn(i)) {
                    // lookup values are written without the part after the last colon
                    mostIdText = (String)value;
                    int colonIx = mostIdText.lastIndexOf(':');
                    if (colonIx != -1) {
                        if (colonIx == 0) {
                            mostIdText = "";
                        }
                        else {
                            mostIdText = mostIdText.substring(0, colonIx);
                        }
                    }
                }
                else if (value instanceof java.util.Date) {
                    // Dates use the given format; other values use toString.
                    mostIdText = format.format((java.util.Date)value);
                }
                else {
                    mostIdText = value.toString();
                }
                // Null or empty values leave the field empty between delimiters.
                if (mostIdText.length() > 0) {
                    // A delimiter character inside a value becomes a space, e.g. "a\tb" with a tab
                    // delimiter becomes "a b", so fields never split.
                    if (mostIdText.indexOf(deli) != -1) {
                        mostIdText = mostIdText.replace(deli, ' ');
                    }
                    writer.write(mostIdText);
                }
            }
        }
    }

    public boolean getShouldCountTotalRecordsInResultSet() {
        return dbTableModel.getShouldCountTotalRecordsInResultSet();
    }

    public void setShouldCountTotalRecordsInResultSet(boolean howAboutIt) {
        dbTableModel.setShouldCountTotalRecordsInResultSet(howAboutIt);
    }

    public long totalRecordsInResultSet() {
        return dbTableModel.totalRecordsInResultSet();
    }

    public void launchResultsCountingQueryAsync() {
        dbTableModel.launchResultsCountingQueryAsync();
    }

    public boolean moreRecordsMaybeAvailableOnNextPage() {
        return dbTableModel.moreRecordsMaybeAvailableOnNextPage();
    }

    public boolean isRowEmpty(int rowIx) {
        return dbTableModel.isRowEmpty(rowIx);
    }

    /**
     * Shows a modal error dialog titled with the feature and holding the error text.
     */
    protected void complain(String feature, String error) {
        JOptionPane.showMessageDialog(this, error, feature,
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a borderless message window centered over the given component.
     */
    public static final JWindow showModelessMessageWindow(Component parent, JLabel messageLabel)
    {
            // With a parent outside any window this is null, and JWindow then uses Swing's shared
            // owner frame.
            Window parentWin = SwingUtilities.windowForComponent(parent);
            // A borderless window, not a dialog, so it blocks nothing.
            JWindow modelessDialog = new JWindow(parentWin);
            modelessDialog.setBackground(Color.yellow);

            messageLabel.setBackground(Color.yellow);
            messageLabel.setForeground(Color.blue);

            modelessDialog.getContentPane().add(messageLabel);
            messageLabel.setBorder(new EtchedBorder(12));

            // The window is 30 px wider and taller than the label's preferred size.
            Dimension contentSize = messageLabel.getPreferredSize();
            if (parent != null) {
                Rectangle pw = parent.getBounds();
                // For a parent at (100, 50) of 800 x 600 and a 200 x 20 label, the window goes to
                // x = 100 + 400 - 100 = 400, y = 50 + 300 - 10 = 340.
                int newx = pw.x + (pw.width  / 2) - (contentSize.width  / 2);
                int newy = pw.y + (pw.height / 2) - (contentSize.height / 2);
                modelessDialog.setBounds(newx, newy, contentSize.width + 30, contentSize.height + 30);
            }
            else {
                // Without a parent the window is placed at (300, 300).
                modelessDialog.setBounds(new java.awt.Rectangle(300, 300, contentSize.width + 30, contentSize.height + 30));

            }
            // Painted at once because callers keep the thread busy right after this returns.
            modelessDialog.show();
            modelessDialog.repaint(0);
            messageLabel.paintImmediately(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
            return modelessDialog;
    }

    /**
     * The print dialog fills the attribute set, and the job then calls print for each page until
     * it answers NO_SUCH_PAGE; errors are shown in a dialog.
     */
    public void doPrint() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        HashPrintRequestAttributeSet attSet = new HashPrintRequestAttributeSet();
        if (job.printDialog(attSet)) {
            try {
                job.print(attSet);
            }
            catch (Exception e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Printing Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Builds the menu bar if needed and matches titles ignoring case, so "edit" finds the Edit
     * menu; returns null when no title matches.
     */
    public JMenu getMenuByName(String name) {
        JMenuBar mb = getMenuBar();
            JMenu menu;
        for (int i = mb.getMenuCount() - 1; i >= 0; i--) {
            menu = mb.getMenu(i);

            if (menu.getText().equalsIgnoreCase(name)) {
                return menu;
            }
        }
        return null;
    }

    /**
     * Joins the model's identity condition for each chosen data row with " OR ", e.g. "c1 OR c2 OR
     * c3"; returns null when no data row is chosen.
     */
    public String describeKeyValuesAsSQLCondition(String tableAlias, boolean selectedRowsOnly) {
        StringBuffer condBuf = new StringBuffer();
        if (selectedRowsOnly) {
            int[] selectedRowIxs = getSelectedRows();
            int anyStartIx;
            // Skips leading non-data rows to find the first data row in the selection.
            for (anyStartIx = 0; anyStartIx < selectedRowIxs.length && !isDataRow(selectedRowIxs[anyStartIx]); anyStartIx++);
            if (anyStartIx < selectedRowIxs.length) {
                dbTableModel.appendRowIdentity(condBuf, selectedRowIxs[anyStartIx], tableAlias);
                // Reserves room for every row, assuming each condition is about as long as the
                // first.
                condBuf.ensureCapacity(selectedRowIxs.length * condBuf.length());
                anyStartIx++;
                int ix;
                for (ix = anyStartIx; ix < selectedRowIxs.length; ix++) {
                    int rowIx = selectedRowIxs[ix];
                    if (isDataRow(rowIx)) {
                        condBuf.append(" OR ");
                        dbTableModel.appendRowIdentity(condBuf, rowIx, tableAlias);
                    }
                }
            }
        }
        else {
            // Without selection, every row from the first to the last data row is used.
            int firstDataRowIx = getFirstDataRowIndex();

            if (firstDataRowIx != -1) {
                dbTableModel.appendRowIdentity(condBuf, firstDataRowIx, tableAlias);
                condBuf.ensureCapacity(getRowCount() * condBuf.length());
                int lastDataRowIx  = getLastDataRowIndex();
                for (int ix = firstDataRowIx + 1; ix <= lastDataRowIx; ix++) {
                    condBuf.append(" OR ");
                    dbTableModel.appendRowIdentity(condBuf, ix, tableAlias);
                }
            }
        }
        // An empty condition becomes null so callers can tell that no row applies.
        return condBuf.length() > 0 ? condBuf.toString() : null;
    }


    /**
     * Returns true when no edit is open or the editor accepted its value; on false the user has
     * been told and the edit stays open.
     */
    public boolean completeCellEditingOrComplain() {
        if (isEditing() && !getCellEditor().stopCellEditing()) {
            complain("Invalid Cell Value",
                     "The current cell's value was rejected by the cell's editor.\n"
                     + "Please correct the value and try the operation again.");
            return false;
        }
        return true;
    }

    /**
     * Takes the larger of the header's rendered width and 50 px, then widens by each value's
     * length times avgWidthPerChar up to 400 px; with 7 px per character a 30-character value
     * gives 210 px, and a 70-character one gives 490, capped at 400, which ends the scan.
     */
    protected int getMaxDataSize(int viewColIx) {
        int modelColIx       = convertColumnIndexToModel(viewColIx);
        DatabaseTableModel m = dbTableModel;
        TableColumn tabCol   = getColumnModel().getColumn(viewColIx);
        TableCellRenderer rend = tabCol.getHeaderRenderer();
        int newWidth         = MIN_COLUMN_WIDTH;
        // Without a header renderer the minimum width is returned.
        if (tabCol != null && rend != null) {
            int rowCnt = getRowCount();
            int width;
            Object obj;
            // The header is rendered for row -1, as JTable does for header cells.
            newWidth = Math.max(rend.getTableCellRendererComponent(this,
                    tabCol.getHeaderValue(), false, false, -1, viewColIx).getPreferredSize().width,
                    MIN_COLUMN_WIDTH);

            for (int ix = 0; ix < rowCnt; ix++) {
                obj = m.getValueAt(ix, modelColIx);
                if (obj != null) {
                    // Widths come from the model value's string length, not from the rendered
                    // text.
                    width = obj.toString().length() * this.avgWidthPerChar;
                    if (width > newWidth) {
                        newWidth = width;
                        if (newWidth > MAX_COLUMN_WIDTH) {
                            newWidth = MAX_COLUMN_WIDTH;
                            break;
                        }
                    }
                }
            }
        }
        return newWidth;
    }

    /**
     * The selected row is checked after the superclass has handled the key, and Enter there
     * launches a query for a qbe row.
     */
    protected void processKeyEvent(KeyEvent ev) {
        super.processKeyEvent(ev);
        if (ev.getKeyCode() == KeyEvent.VK_ENTER && isQbeRow(getSelectedRow())) {
            launchQuery();
        }
    }

    /**
     * Behave as the superclass, except if a cell ditto/quote mode is active and applies to the
     * row asked for.
     */
    public Component prepareRenderer(TableCellRenderer renderer,
                                     int rowIndex, int vColIndex) {
        // The value shown is the model value, possibly swapped below for a ditto mark.
        Object value = getValueAt(rowIndex, vColIndex);
        boolean isSelected = isCellSelected(rowIndex, vColIndex);

        // Apply ditto marks to the appropriate cells.
        if (this.dittosMode && (!isSelected || getSelectedRowCount() > 1) && isDataRow(rowIndex)) {
            // Dittos apply to data rows other than the first, in cells not selected alone; with
            // "NY", "NY", "NY" in one column the second and third cells show the mark, since each
            // is compared with the real value above.
            if (rowIndex != getFirstDataRowIndex()) {
                if (value != null && value.equals(getValueAt(rowIndex - 1, vColIndex))) {
                    value = "  \"";  // ditto mark
                }
            }
        }
        // Without calling super.prepareRenderer, works out the focused cell itself from the row
        // and column selection anchors.
        int anchorSelectionRow = selectionModel.getAnchorSelectionIndex();
        boolean isRowAnchor = anchorSelectionRow == rowIndex;
        int anchorSelectionColumn = columnModel.getSelectionModel().getAnchorSelectionIndex();
        boolean isColumnAnchor = anchorSelectionColumn == vColIndex;
        boolean hasFocus = isRowAnchor && isColumnAnchor && hasFocus();

        Component component = renderer.getTableCellRendererComponent(this, value,
                                                                     isSelected,
                                                                     hasFocus,
                                                                     rowIndex,
                                                                     vColIndex);
        return component;
    }

    /**
     * Data rows are only editable while update mode is active; qbe rows and insert rows always are.
     */
    public boolean isCellEditable(int rowIx, int columnIx) {
        // Qbe and insert rows stay editable regardless of update mode; the model's own rules still
        // apply afterwards.
        if (!this.updateModeActive && !isQbeRow(rowIx)
            && !isInsertRow(rowIx)) {
            return false;
        }
        return super.isCellEditable(rowIx, columnIx);
    }

    /**
     * Keeps the pending and failed update row indexes in step with the model's row changes.
     */
    public void tableChanged(TableModelEvent e) {
        // An open editor is cancelled so it is never left over a row that moved or vanished.
        if (isEditing()) {
            getCellEditor().cancelCellEditing();
        }
        // JTable updates its own rows and selection first.
        super.tableChanged(e);
        // A null event or a first row of -1 means the structure changed, which JTable's
        // constructor also signals before this class's fields are set; the null check skips setup
        // then.
        if (e == null || e.getFirstRow() == -1) {
            if (dbTableModel != null) {
                System.out.println("Reinitializing table structure in TableEdit.tableChanged()");
                // Picks up a model swapped in through setModel and rebuilds headers, renderers,
                // editors and hidden columns, dropping all pending and failed marks.
                dbTableModel = (DatabaseTableModel)getModel();
                initColumnHeaders();
                setCellRenderers();
                setCellEditors();
                removeHiddenColumns();
                this.rowNeedingUpdateIx = -1;
                this.failedUpdateRowIxs.clear();
                clearSelection();
            }
            return;
        }

        switch (e.getType()) {
            case TableModelEvent.INSERT:
                // For rows 3 to 4 inserted, a pending row 10 moves to 12 and failed rows [2, 8]
                // become [2, 10].
                int rowIx = e.getFirstRow();
                int insertCnt = e.getLastRow() - rowIx + 1;
                if (this.rowNeedingUpdateIx >= rowIx) {
                    this.rowNeedingUpdateIx+= insertCnt;
                }
                for (int ix = this.failedUpdateRowIxs.getSize() - 1; ix >= 0; ix --) {
                    int failedRowIx = this.failedUpdateRowIxs.get(ix);
                    if (failedRowIx >= rowIx) {
                        this.failedUpdateRowIxs.set(ix, failedRowIx + insertCnt);
                    }

                }
                break;
            case TableModelEvent.DELETE:
                // For rows 3 to 5 deleted, a pending row 4 is dropped, a pending row 10 moves to
                // 7, and a failed row 9 moves to 6.
                rowIx = e.getLastRow();
                int fromix = e.getFirstRow();
                insertCnt = rowIx - fromix + 1;  // delete cnt
                if (this.rowNeedingUpdateIx != -1) {
                    if (this.rowNeedingUpdateIx >= fromix && this.rowNeedingUpdateIx <= rowIx) {
                        this.rowNeedingUpdateIx = -1;
                    }
                    else if (this.rowNeedingUpdateIx > rowIx) {
                        this.rowNeedingUpdateIx-= insertCnt;
                    }
                }
                // Each index in the deleted range is passed to remove before the survivors are
                // shifted.
                for (int ix = fromix; ix <= rowIx; ix++) {
                    this.failedUpdateRowIxs.remove(ix);
                }
                for (int ix = this.failedUpdateRowIxs.getSize() - 1; ix >= 0; ix --) {
                    int failedRowIx = this.failedUpdateRowIxs.get(ix);
                    if (failedRowIx > rowIx) {
                        this.failedUpdateRowIxs.set(ix, failedRowIx - insertCnt);
                    }
                }
                break;
            case TableModelEvent.UPDATE:
                // all rows changed, i.e. new query results arrived
                if (e.getColumn() == TableModelEvent.ALL_COLUMNS && e.getFirstRow() == 0
                    && e.getLastRow() == Integer.MAX_VALUE) {
                    // New results replace the rows, so any pending edits are dropped with a
                    // warning instead of being written.
                    if (this.rowNeedingUpdateIx != -1) {
                        System.err.println("Warning!  New query arriving but there was a row needing update!?");
                        this.rowNeedingUpdateIx = -1;
                    }
                    this.failedUpdateRowIxs.clear();
                    clearSelection();
                }
                break;
        }
    }

    /**
     * Qbe rows use the plain text editor for every column but Date columns, which keep their date
     * editor.
     */
    public TableCellEditor getCellEditor(int rowIx, int viewColIx) {
        if (dbTableModel.isQbeRow(rowIx) && getColumnClass(viewColIx) != Date.class) {
            return this.qbeCellEditor;
        }
        return super.getCellEditor(rowIx, viewColIx);
    }

    /**
     * The editor's area is taken before removal and repainted afterwards so the rendered cell
     * replaces it.
     */
    public void removeEditor() {
        Rectangle dirty = getEditorComponent().getBounds();
        super.removeEditor();
        repaint(dirty);
    }


    public void setValueAt(Object value, int rowIx, int viewColIx) {
        // Compares against the model value at the converted column; an equal value or null against
        // null changes nothing and triggers no write.
        int modColIx = convertColumnIndexToModel(viewColIx);
        Object oldValue = dbTableModel.getValueAt(rowIx, modColIx);
        // nothing to do if the value is unchanged
        if (    (    oldValue == null && value == null)  // both no val
             || (    oldValue != null && value != null  // both same val
                  && oldValue.equals(value))) {
            return;
        }
        else {
            // The superclass stores the value through the model.
            super.setValueAt(value, rowIx, viewColIx);

            // Any row that is neither a qbe nor an insert row counts as a data row here.
            boolean isDataRow = !dbTableModel.isQbeRow(rowIx)
                && !dbTableModel.isInsertRow(rowIx);
            if (isDataRow) {
                // Per-cell mode writes straight away.
                if (this.updateForEachCellChange == true) {
                   try {
                        // if the row failed to update before, do a full row update
                        if (this.failedUpdateRowIxs.contains(rowIx)) {
                            // A column of -1 asks the model for a whole-row update; otherwise only
                            // the changed column is sent.
                            dbTableModel.doUpdate(rowIx, -1);
                            this.failedUpdateRowIxs.remove(rowIx);
                            // put normal background color on data rows when fixed updating issues
                            Rectangle dirty = getCellRect(rowIx, 0, true);
                            dirty.width = this.getWidth();
                            repaint(dirty);
                        }
                        else {
                            dbTableModel.doUpdate(rowIx, modColIx);
                        }
                    }
                    catch (SQLException e) {
                        // A rejected cell marks the row failed and shows the database's message;
                        // the new value stays in the model.
                        addFailedUpdateRowAndComplain(rowIx,
                            "The cell that was being edited contained an invalid value,\n"
                            + "which was rejected by the database.\n\nThe specific error message was:\n"
                            + e.getMessage()
                        );
                        return;
                    }

                }
                else {
                    // Deferred mode only marks the row as pending and repaints it; valueChanged
                    // writes it once the selection moves.
                    if (this.rowNeedingUpdateIx != rowIx) {
                        if (this.rowNeedingUpdateIx != -1) {
                            System.err.println("WARNING: in TableEdit.setValueAt(), evidence of a neglected row update on row "
                               + this.rowNeedingUpdateIx);
                        }
                        this.rowNeedingUpdateIx = rowIx;  // if no row needs updating, it is -1
                        Rectangle dirty = getCellRect(this.rowNeedingUpdateIx, 0, true);
                        dirty.width = this.getWidth();
                        repaint(dirty);
                    }
                }
            }
        }
    }

    /**
     * JTable calls this while it is being constructed; leaving the class-based table empty means
     * only the per-column renderers are used.
     */
    protected void createDefaultRenderers() {
        this.defaultRenderersByColumnClass = EMPTY_HASHTABLE;  // renderers are set per column
    }

    /**
     * Same for editors: a column without its own editor cannot be edited.
     */
    protected void createDefaultEditors() {
        this.defaultEditorsByColumnClass = EMPTY_HASHTABLE;  // editors are set per column
    }

    /**
     * Column selection changes only repaint the header; row selection changes repaint the selected
     * row for dittos and write the pending row.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() == getColumnModel().getSelectionModel()) {
            JTableHeader header = getTableHeader();
            if (header != null) {
                header.repaint();
            }
        }
        else {
            // Repainting lets the selected row show its real values instead of ditto marks.
            if (this.dittosMode && getSelectedRowCount() > 0) {
                Rectangle rect = getCellRect(
                    getSelectedRow(), 0, true);
                rect.width = getWidth();
                repaint(rect);
            }
            // Moving the selection is what writes a deferred row; the null check covers calls made
            // before the constructor has set the model.
            if (this.dbTableModel != null && isOptionOn(UPDATES_ALLOWED)) {
                if (!this.updateForEachCellChange) {
                  try {
                    doDatabaseRowUpdateIfNeeded();
                  }
                  catch (SQLException exc) {
                      addFailedUpdateRowAndComplain(this.rowNeedingUpdateIx, exc.getMessage());
                  }
                }
            }

        }
        super.valueChanged(e);

    }
    public void selectAll() {
        super.selectAll();
        // keep query rows and insert rows out of a select all
        int ix = getFirstQbeRowIndex();
        if (ix != -1) {
            removeRowSelectionInterval(ix, getLastQbeRowIndex());
        }
        // Keeping qbe and insert rows out lets a select-all be deleted or exported at once, since
        // deletes refuse mixed kinds of rows.
        ix = getFirstInsertRowIndex();
        if (ix != -1) {
            removeRowSelectionInterval(ix, getLastInsertRowIndex());
        }
    }

    public Object getRawValueAt(int rowIx, int viewColIx) {
        return dbTableModel.getRawValueAt(rowIx, convertColumnIndexToModel(viewColIx));
    }

    public String getLastCompletedSQLQuery() {
        return dbTableModel.getLastCompletedSQLQuery();
    }

    /**
     * Starts from DEFAULT_OPTIONS, sets the option for each letter and clears it when a '-' comes
     * before it; "-ul" gives 34191 without UPDATES_ALLOWED and with LOAD_INITIALLY, and a null
     * string gives the defaults.
     */
    public static int optionMaskFromString(final String bitStr) {
        int mask = DEFAULT_OPTIONS;
        int optionIx;
        if (bitStr != null) {
            int optionMask;
            for (int ix = bitStr.length() - 1; ix >= 0; ix--) {
                char c = bitStr.charAt(ix);
                boolean negated = false;
                // The string is read from the end, so a '-' is seen right after its letter and
                // then skipped.
                if (ix != 0 && bitStr.charAt(ix - 1) == '-') {
                    negated = true;
                    ix--;
                }
                // Any other character, including a '-' with no letter after it, throws.
                if ((optionIx = OPTION_CHARS.indexOf(c)) == -1) {
                    throw new IllegalArgumentException("Unknown option '" + c + "'");
                }
                optionMask = OPTION_MASKS[optionIx];
                if (negated) {
                    mask &= ~optionMask;
                }
                else {
                    mask |= optionMask;
                }
            }
        }
        return mask;
    }

    /**
     * When true, insertRows confirms each successful insert with a dialog.
     */
    public void setNotifyUserOfSuccessfulInserts(boolean notify) {
        this.notifyUserOfSuccessfulInserts = notify;
    }

    /**
     * Searches only visible columns, from the rightmost, so hidden columns are not found and a
     * duplicate name yields the rightmost match; no match throws.
     */
    public TableColumn getColumnWithDisplayName(String displayName) {
        TableColumnModel colModel = getColumnModel();
        int modelIx;
        TableColumn col;
        for (int viewIx = colModel.getColumnCount() - 1; viewIx >= 0; viewIx--) {
            col = colModel.getColumn(viewIx);
            modelIx = col.getModelIndex();
            if (dbTableModel.getColumnDisplayName(modelIx).equals(displayName)) {
                return col;
            }
        }
        throw new IllegalArgumentException("Column with display name \"" + displayName + "\" not found.");
    }

    /**
     * Each getter loads its image on first use and keeps it in the shared static field.
     */
    public Icon getFilterRowIcon() {
        return this.filterRowIcon == null ? this.filterRowIcon = loadIcon("filter.gif") : this.filterRowIcon;
    }
    public Icon getNewFilterRowIcon() {
        return this.newFilterRowIcon == null ? this.newFilterRowIcon = loadIcon("new_filter.gif") : this.newFilterRowIcon;
    }
    public Icon getNewInsertRowIcon() {
        return this.newInsertRowIcon == null ? this.newInsertRowIcon = loadIcon("new_plus.gif") : this.newInsertRowIcon;
    }
    public Icon getInsertRowIcon() {
        return this.insertRowIcon == null ? this.insertRowIcon = loadIcon("plus.gif") : this.insertRowIcon;
    }
    /**
     * Paging reuses the arrow images: next page is the down arrow, previous page the up arrow.
     */
    public Icon getNextPageIcon() { return getDownIcon(); }
    public Icon getDownIcon() {
        return this.downIcon == null ? this.downIcon = loadIcon("down_arrow.gif") : this.downIcon;
    }
    public Icon getUpIcon() {
        return this.upIcon == null ? this.upIcon = loadIcon("up_arrow.gif") : this.upIcon;
    }
    public Icon getPrevPageIcon() { return getUpIcon(); }
    public Icon getQueryIcon() {
        return this.queryIcon == null ? this.queryIcon = loadIcon("refresh.gif") : this.queryIcon;
    }
    public Icon getStopQueryIcon() {
        return this.stopQueryIcon == null ? this.stopQueryIcon = loadIcon("redlight.gif") : this.stopQueryIcon;
    }
    /**
     * The enable-changes action shows the locked image and the disable action the unlocked one.
     */
    public Icon getEnableChangesIcon() {
        return this.lockedIcon == null ? this.lockedIcon = loadIcon("locked.gif") : this.lockedIcon;
    }
    public Icon getDisableChangesIcon() {
        return this.unlockedIcon == null ? this.unlockedIcon = loadIcon("unlocked.gif") : this.unlockedIcon;
    }
    public Icon getInsertAllIcon() { return getInsertRowIcon(); }
    public Icon getDeleteRowsIcon() {
        return this.deleteRowsIcon == null ? this.deleteRowsIcon = loadIcon("delete_row.gif") : this.deleteRowsIcon;
    }
    public Icon getCopyIcon() {
        return this.copyIcon == null ? this.copyIcon = loadIcon("copy.gif") : this.copyIcon;
    }
    public Icon getPasteIcon() {
        return this.pasteIcon == null ? this.pasteIcon = loadIcon("paste.gif") : this.pasteIcon;
    }
    /**
     * No image for export, so its menu item shows text only.
     */
    public Icon getExportIcon() { return null; }

    /**
     * Resources are looked up by class loader under NCTR/database/icons/.
     */
    public static ImageIcon loadIcon(String iconName) {
        return new ImageIcon(TableEdit.classLoader.getResource("NCTR/database/icons/" + iconName));
    }

    public void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();
        // Every comparison here is by reference, as the command constants require.
        if (cmd == QUERY_CMD) {
            launchQuery();
        }
        else if (cmd == DELETE_ROWS_CMD) {
            deleteSelectedRowsOrComplain();
        }
        else if (cmd == DUPLICATE_ROWS_CMD) {
            duplicateSelectedRowsToNewInsertRows();
        }
        else if (cmd == INSERT_ALL_CMD) {
            try {
                insertAll();
            }
            catch (BatchUpdateException e) {
                int[] arr = e.getUpdateCounts();
                for (int ix = 0; ix < arr.length; ix++) {
                    if (arr[ix] < 0) {
                        System.out.println("First failed row is " + (ix + 1));
                        break;
                    }
                }

                JOptionPane.showMessageDialog(this,
                  "No rows were inserted:\n" + e.getMessage(), "Inserts failed"
                  , JOptionPane.ERROR_MESSAGE);
                return;
            }
            catch (SQLException e) {
                JOptionPane.showMessageDialog(this,
                  "No rows were inserted:\n" + e.getMessage(), "Inserts failed"
                  , JOptionPane.ERROR_MESSAGE);
                return;
            }

        }
        else if (cmd == HIDE_COLUMN_CMD) {
            // Hides the selected column, if any; with single selection that is the only one.
            int ix = getColumnModel().getSelectionModel().getMinSelectionIndex();
            if (ix != -1) {
                hideColumn(ix);
            }
        }
        else if (cmd == STOP_QUERY_CMD) {
            stopQuery();
        }
        else if (cmd == ADD_QBE_ROW_CMD) {
            addQbeRow();
        }
        else if (cmd == ADD_INSERT_ROW_CMD) {
            addInsertRow();
        }
        else if (cmd == PRINT_CMD) {
            doPrint();
        }
        else if (cmd == COPY_CMD) {
            copy();
        }
        else if (cmd == PASTE_CMD) {
            paste();
        }
        else if (cmd == ADJUST_PAGE_SIZE_CMD) {
            userAdjustPageSize();
        }
        else if (cmd == this.SIZE_COLS_TO_FIT_DATA_CMD) {
            sizeColumnsToFitHeadersAndData();
        }
        else if (cmd == EXPORT_CMD) {
            userExportToFile();
        }
        else if (cmd == IMPORT_FROM_FILE_CMD) {
            userImportFromFile();
        }
        else if (cmd == this.TOGGLE_UPDATE_MODE_CMD) {
            // The toggle has no effect unless UPDATES_ALLOWED is on.
            if (isOptionOn(UPDATES_ALLOWED)) {
                setUpdateModeActive(!this.updateModeActive);
            }
        }
        else if (cmd == this.TOGGLE_DITTO_MODE_CMD) {
            // The check item has already changed when this runs, so its state is the new mode.
            setDittosMode(this.dittosModeCheck.isSelected());
        }
        else if (cmd == this.TOGGLE_COUNT_TOTAL_RESULTS_CMD) {
            // The model takes the new setting from the check item.
            setShouldCountTotalRecordsInResultSet(this.countTotalResultsCheck.isSelected());
        }
        else if (cmd != null && cmd.startsWith(this.SORT_COL_CMD_PREFIX)) {
            // command format is "sortcol:<view column>:<sorting>"
            String param = cmd.substring(this.SORT_COL_CMD_PREFIX.length());
            // "sortcol:4:1" leaves "4:1", giving view column 4 and code 1; text that is not a
            // number throws NumberFormatException.
            int colonIx = param.indexOf(":");
            TableEdit.this.setSortingForColumn(
                Integer.parseInt(param.substring(0, colonIx)),
                Integer.parseInt(param.substring(colonIx + 1))
            );
        }
    }

    /**
     * While a query runs only Stop can be pressed.
     */
    public void queryStarted(QueryEvent event) {
        this.queryButton.setEnabled(false);
        this.stopQueryButton.setEnabled(true);
    }

    /**
     * The first finished query sizes the columns, after which sizing is off for good.
     */
    public void queryFinished(QueryEvent event) {
        if (this.smartSizeColumns) {
            this.sizeColumnsToFitHeadersAndData();
            this.smartSizeColumns = false;
        }
        this.queryButton.setEnabled(true);
        this.stopQueryButton.setEnabled(false);
    }

    /**
     * An interrupted query also counts as the first one for sizing.
     */
    public void queryInterrupted(QueryEvent event) {
        this.queryButton.setEnabled(true);
        this.stopQueryButton.setEnabled(false);
        if (this.smartSizeColumns) {
            this.sizeColumnsToFitHeadersAndData();
            this.smartSizeColumns = false;
        }

    }

    /**
     * A failed query leaves sizing on, so the next successful query still sizes the columns.
     */
    public void queryFailed(QueryEvent event) {
        this.queryButton.setEnabled(true);
        this.stopQueryButton.setEnabled(false);
        JOptionPane.showMessageDialog(this, event.getDescription(), "Query Failed"
                                      , JOptionPane.ERROR_MESSAGE);
    }
    public void recordCountingFinished(QueryEvent event) {
    }
    /**
     * Header clicks select, sort or open the header popup; a right-click in the table opens the
     * row popup.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == getTableHeader()) {
            ListSelectionModel lsm = getColumnModel().getSelectionModel();
            int viewColIx = getColumnModel().getColumnIndexAtX(e.getX());
            // A first click selects the column; a click on the already selected column moves its
            // sort to the next state.
            if (!SwingUtilities.isRightMouseButton(e)) {
                if (!lsm.isSelectedIndex(viewColIx)) {
                    lsm.setSelectionInterval(viewColIx, viewColIx);
                }
                else {  // clicking a selected column advances its sorting
                    // Blob columns are never sorted, so advanceColumnSorting never throws from
                    // here.
                    if (getColumnClass(viewColIx) != BlobCellValue.class) {
                        advanceColumnSorting(viewColIx);
                    }
                }
            }
            else {
                // Selecting the clicked column makes the popup's "Hide column" act on it, since
                // that command hides the selected column.
                JPopupMenu ctxmenu = getColumnHeaderContextMenu(viewColIx);
                lsm.setSelectionInterval(viewColIx, viewColIx);
                if (ctxmenu != null) {
                    ctxmenu.show((Component)e.getSource(), e.getX(), e.getY());
                }
            }
        }
        else {
            // The row popup reflects the current row selection, and it may be empty.
            if (SwingUtilities.isRightMouseButton(e)) {
                JPopupMenu menu = getMainContextMenu();
                if (menu != null) {
                    menu.show((Component)e.getSource(), e.getX(), e.getY());
                }

            }
        }
    }

    public void mouseEntered (MouseEvent e) { }
    public void mouseExited (MouseEvent e) { }
    public void mousePressed (MouseEvent e) { }
    public void mouseReleased (MouseEvent e) { }

    /**
     * Scales the whole table to the page width and prints it in bands of whole rows, repeating the
     * header on every page.
     */
    public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
        Graphics2D g2 = (Graphics2D)g;
        // The transform and colour are saved and restored in finally, so the caller's Graphics is
        // left as it was.
        AffineTransform oldtrans = g2.getTransform();
        Color oldColor = g2.getColor();

        try {
            g2.setColor(Color.black);

            // scale the table to the page width
            int pageWidth = (int)format.getImageableWidth();
            // A 936-unit-wide table on a 468-point page gives 0.5, while a narrow table is
            // enlarged, e.g. 234 units gives 2.0.
            float sx = (float)pageWidth /
                getColumnModel().getTotalColumnWidth();
            // The page width in table units, e.g. 468 / 0.5 = 936.
            int widthPts = (int)(pageWidth / sx);
            // One page across, so every page holds the full width.
            int pagesAcross = 1;
            if (sx != 1.0f) {
                g2.scale(sx, sx);
            }

            int pageHeight = (int)format.getImageableHeight();
            int thead_height = getTableHeader().getHeight();
            int row_height = getRowHeight();
            // For a 648-point page at 0.5 scale, a 20-unit header and 19-unit rows: (1296 - 20) /
            // 19 = 67 rows per page, a band of 1273 units.
            int ROWS_PER_PAGE = ((int)(pageHeight / sx) - thead_height) / row_height;
            int HEIGHT_PER_PAGE = ROWS_PER_PAGE * row_height;
            // 150 rows at 67 per page give 2 full pages and one more for the last 16, so 3 pages.
            int PAGES_DOWN = getRowCount() / ROWS_PER_PAGE;
            if (getRowCount() % ROWS_PER_PAGE != 0) {
                PAGES_DOWN++;
            }

            // With one page across, pageColIx is 0 and pageRowIx equals pageIndex.
            int pageColIx = pageIndex % pagesAcross;
            int pageRowIx = pageIndex / pagesAcross;
            // Telling the job there are no more pages ends printing.
            if (pageRowIx >= PAGES_DOWN) {
                return NO_SUCH_PAGE;
            }
            // Moves the band of rows for this page under the header area. The header is then
            // painted above it, using the second translate back.
            // The scale is already in effect, so only the page origin is divided by it; row
            // offsets and the header height are in table units.
            g2.translate((int)(format.getImageableX() / sx) - pageColIx * widthPts
                           , (int)(format.getImageableY() / sx) - pageRowIx * HEIGHT_PER_PAGE + thead_height);
            // For page 1, row 67's top at 1273 lands right below a 20-unit strip left for the
            // header.
            paint(g2);
            // Undoing the band offset puts the origin back at the printable area's top, where the
            // header is drawn.
            g2.translate(0, pageRowIx * HEIGHT_PER_PAGE - thead_height);
            getTableHeader().paint(g2);
            return PAGE_EXISTS;
        }
        finally {
            // Restored even when NO_SUCH_PAGE is returned.
            g2.setColor(oldColor);
            g2.setTransform(oldtrans);
        }
    }

    /**
     * Vertical scrolling moves one row per step; horizontal steps move a whole visible width.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (orientation == SwingConstants.VERTICAL)
            return getRowHeight();
        else
            return visibleRect.width;
    }
    /**
     * A block step moves a whole visible height or width.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (orientation == SwingConstants.VERTICAL)
            return visibleRect.height;
        else
            return visibleRect.width;
    }


    /**
     * Follows setTrackEnclosingScrollPaneWidth; when false the table keeps its column widths and
     * scrolls sideways.
     */
    public boolean getScrollableTracksViewportWidth() {
        return this.trackEnclosingScrollPaneWidth;
    }

    public void setTrackEnclosingScrollPaneWidth(boolean doset) {
        this.trackEnclosingScrollPaneWidth = doset;
    }

    /**
     * Never tracks the viewport's height, so the table is as tall as its rows and scrolls
     * vertically.
     */
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
