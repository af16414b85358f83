package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * DESCRIPTION:
 * Some useful utilities having to do with files.
 */
public class FileUtils
{
    /** Number of lines of the file shown in the preview.
     */
    static final int PREVIEW_LINES = 10;


    /** This class contains results about the file and column chosen
     *  by the user.
     * @see #userChooseTextFileColumns
     */
    public static class TextFileColumnsChoice
    {
        /** The file the user selected */
        public File file;

        /** The delimiter entered by the user */
        public String delimiter;

        /** The (1-based) column the user selected in the file */
        public int[] column_nums;

        /** The corresponding strings for each column, which identifies the
         *  "meaning" of those columns (e.g., the name of the x axis). */
        public String[] columnMeanings;
    }


    /** Prompts the user to select columns in a user-specified file.
     * Presents a file chooser, which allows the user to select the
     * separator delimiter. With each change in the user's choice of file
     * the window updates itself with a preview of the contents of
     * the file.
     * @param defaultDelimiter specifies the default delimiter to use. If
     *        <code>null</code>, uses some other default.
     * @return a {@link TextFileColumnsChoice} which indicates which file
     *         and columns user picked. <code>null</code> if the user pressed
     *         Cancel
     */
    // !!!!TODO: if user doesn't pick a column, then assume that all are selected,
    //           that way when they're not visible we won't get a null pointer
    //           exception
    // !!TODO: add support for columnMeanings parameter
    // !!TODO: add double-click to pick columns (like Excel)
    public static TextFileColumnsChoice userChooseTextFileColumns(String defaultDelimiter, String[] columnMeanings)
    {
        final JFileChooser fileDialog = new JFileChooser();
        final JTextField delimiterField = new JTextField(2);
        // "~" is the separator used when the caller passes null.
        if( defaultDelimiter == null )
            defaultDelimiter = "~";
        delimiterField.setText( defaultDelimiter );

        fileDialog.setDialogTitle("Choose File and Columns in File");
        JPanel panel = new JPanel( new BorderLayout());
        JPanel labelPanel = new JPanel( new FlowLayout());
        JLabel label = new JLabel("separator:");
        labelPanel.add( label );
        labelPanel.add( delimiterField );
        panel.add( labelPanel, BorderLayout.NORTH );
        final JScrollPane scroller = new JScrollPane();
        scroller.setPreferredSize( new Dimension(200,100));
        panel.add( scroller, BorderLayout.CENTER );
        // The panel is the chooser's accessory, beside its file list.
        fileDialog.setAccessory( panel );

        // as a hack to give it the space it needs...
        Dimension d = fileDialog.getPreferredSize();
        // Extra room for the separator row and the 200x100 preview added above.
        d.height += 150;
        d.width += 100;
        fileDialog.setPreferredSize( d );

        //Handle selected File
        fileDialog.addPropertyChangeListener( new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                // This string is the value of JFileChooser.SELECTED_FILE_CHANGED_PROPERTY. Every
                // change of highlighted file rebuilds the preview with the current separator.
                if( e.getPropertyName().equals("SelectedFileChangedProperty"))
                {
                    File newFile = (File)e.getNewValue();
                    String sep = delimiterField.getText();
                    updatePreviewScroller( scroller, newFile, sep );
                }
            }
        });

        // Hook up delimiter changing
        delimiterField.getDocument().addDocumentListener( new DocumentListener()
        {
            // Each keystroke in the separator field re-reads the file. Insert and remove events
            // are routed here so typing and deleting both refresh the preview.
            public void changedUpdate(DocumentEvent e) {
                File newFile = fileDialog.getSelectedFile();
                String sep = delimiterField.getText();
                updatePreviewScroller( scroller, newFile, sep );
            }
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
        });

        // Blocks until the modal dialog is closed. Listeners update the preview while it is open.
        int result = fileDialog.showDialog( null, "OK" );
        if( result == JFileChooser.APPROVE_OPTION )
        {
            TextFileColumnsChoice choice = new TextFileColumnsChoice();
            choice.file = fileDialog.getSelectedFile();
            if( choice.file == null )
                return (null);
            //
            choice.delimiter = delimiterField.getText();
            // The preview stays empty while the field is blank, but the returned choice gets a
            // single space instead so callers always receive a non-empty delimiter.
            if( choice.delimiter.length() == 0 )
                choice.delimiter = " "; // just use white space
            //
            String errMsg = null;
            // The view is null when updatePreviewScroller cleared it (no file, missing file or
            // empty separator) or when the chosen file has no lines.
            JTable table = (JTable)scroller.getViewport().getView();
            if( table == null )
                errMsg = "No file was selected";
            else
            {
                // getSelectedColumn() returns -1 when no column is selected. The preview only
                // allows single selection, so at most one column is returned below.
                if( table.getSelectedColumn() == -1 )
                    errMsg = "No columns were selected.\nPlease select a column in the preview\nwindow by clicking on it.";
            }
            // After the error dialog the method falls through and returns null, the same result as
            // Cancel.
            if( errMsg != null )
            {
                JOptionPane.showMessageDialog( null, errMsg, "No Selection Was Made", JOptionPane.ERROR_MESSAGE );
            }
            else
            {
                // NOTE: getSelectedColumns() returns positions in the GUI, which the user may
                //       have reordered, so they're converted to the file's (0-based) columns
                int[] selectedColumns = table.getSelectedColumns();
                choice.column_nums = new int[selectedColumns.length];
                for( int i = 0; i < selectedColumns.length; i++ )
                    choice.column_nums[i] = table.convertColumnIndexToModel( selectedColumns[i] ) + 1;
            //
                return (choice);
            }
        }
        return (null);
    }


    /** Contains results about the file and column chosen
     *  by the user.
     * @see #userChooseTextFileColumn
     */
    public static class TextFileColumnChoice
    {
        /** The file the user selected */
        public File file;

        /** The delimiter entered by the user */
        public String delimiter;

        /** The (1-based) column the user selected in the file */
        public int column_num;
    }


    /** Prompts the user to select a column in a user-specified file.
     * Presents a file chooser, which allows the user to select the
     * separator delimiter. With each change in the user's choice of file
     * the window updates itself with a preview of the contents of
     * the file.
     * @param defaultDelimiter specifies the default delimiter to use. If
     *        <code>null</code>, uses some other default.
     * @return a {@link TextFileColumnChoice} which indicates which file
     *         and column user picked. <code>null</code> if the user pressed
     *         Cancel
     */
    // !!!!TODO: if user doesn't pick a column, then assume that all are selected,
    //           that way when they're not visible we won't get a null pointer
    //           exception
    // !!TODO: add double-click to pick columns (like Excel)
    public static TextFileColumnChoice userChooseTextFileColumn(String defaultDelimiter)
    {
        final JFileChooser fileDialog = new JFileChooser();
        final JTextField delimiterField = new JTextField(2);
        if( defaultDelimiter == null )
            defaultDelimiter = "~";
        delimiterField.setText( defaultDelimiter );

        fileDialog.setDialogTitle("Choose File and Column in File");
        JPanel panel = new JPanel( new BorderLayout());
        JPanel labelPanel = new JPanel( new FlowLayout());
        JLabel label = new JLabel("separator:");
        labelPanel.add( label );
        labelPanel.add( delimiterField );
        panel.add( labelPanel, BorderLayout.NORTH );
        final JScrollPane scroller = new JScrollPane();
        scroller.setPreferredSize( new Dimension(200,100));
        panel.add( scroller, BorderLayout.CENTER );
        fileDialog.setAccessory( panel );

        // as a hack to give it the space it needs...
        Dimension d = fileDialog.getPreferredSize();
        d.height += 150;
        d.width += 100;
        fileDialog.setPreferredSize( d );

        //Handle selected File
        fileDialog.addPropertyChangeListener( new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                if( e.getPropertyName().equals("SelectedFileChangedProperty"))
                {
                    File newFile = (File)e.getNewValue();
                    String sep = delimiterField.getText();
                    updatePreviewScroller( scroller, newFile, sep );
                }
            }
        });

        // Hook up delimiter changing
        delimiterField.getDocument().addDocumentListener( new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e) {
                File newFile = fileDialog.getSelectedFile();
                String sep = delimiterField.getText();
                updatePreviewScroller( scroller, newFile, sep );
            }
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
        });

        int result = fileDialog.showDialog( null, "OK" );
        if( result == JFileChooser.APPROVE_OPTION )
        {
            TextFileColumnChoice choice = new TextFileColumnChoice();
            choice.file = fileDialog.getSelectedFile();
            if( choice.file == null )
                return (null);
            //
            choice.delimiter = delimiterField.getText();
            if( choice.delimiter.length() == 0 )
                choice.delimiter = " "; // just use white space
            //
            String errMsg = null;
            // Same rules as userChooseTextFileColumns: null means no preview table, and -1 means
            // no column clicked.
            JTable table = (JTable)scroller.getViewport().getView();
            if( table == null )
                errMsg = "No file was selected";
            else
            {
                if( table.getSelectedColumn() == -1 )
                    errMsg = "No column was selected.\nPlease select a column in the preview\nwindow by clicking on it.";
            }
            if( errMsg != null )
            {
                JOptionPane.showMessageDialog( null, errMsg, "No Selection Was Made", JOptionPane.ERROR_MESSAGE );
            }
            else
            {
                // Convert the 0-based selected column, as the file has it, to the 1-based number the
                // result promises.
                choice.column_num = table.convertColumnIndexToModel( table.getSelectedColumn() ) + 1;
                return (choice);
            }
        }
        return (null);
    }


    /** Conjures up a preview of the file specified (for the
     * file chooser's 'GUI'. Shows the first few lines, separated
     * by the delimiter specified, separated out into columns.
     */
    protected static void updatePreviewScroller( JScrollPane scroller, File file, String sep )
    {
        try
        {
            // An empty separator clears the preview rather than tokenizing. A missing file does
            // the same. IOException and NumberFormatException leave the previous preview in place.
            if( file == null || file.exists() == false || sep.length() == 0 )
                scroller.setViewportView( null );
            else
            {
                JTable table = getTablePreviewOfFile( file, sep );
                scroller.setViewportView( table );
            }
        }
        catch( IOException ioe )
        {
        }
        catch( NumberFormatException exc )
        {
            // just ignore, probably ran into test entry
        }
    }

    /** Builds a table holding the first few lines of the file
     * specified, split into columns by the delimiter specified.
     * Returns <code>null</code> if the file is empty.
     */
    protected static JTable getTablePreviewOfFile( File file, String sep ) throws IOException
    {
        BufferedReader reader = new BufferedReader( new FileReader(file));
        List columns;
        List rows = new ArrayList();
        String[] columnNames = null;

        int max_cols = -1;
        // Only the first PREVIEW_LINES (10) lines are read, so columns appearing only later in the
        // file are not offered.
        for( int line_i = 0; line_i < PREVIEW_LINES; line_i++ )
        {
            String line = reader.readLine();
            if( line == null )
                break; // no more lines
            columns = new ArrayList();
            int col_i = 1;
            // StringTokenizer treats every character of sep as a delimiter and merges runs of
            // them, so empty fields vanish. For example, "a,,b" with "," gives 2 columns, not 3.
            StringTokenizer st = new StringTokenizer( line, sep );
            for( ; st.hasMoreTokens(); )
            {
                String cell = st.nextToken();
                columns.add( cell );
                //
                // collect max # columns while we're at it,
                //
                if( max_cols == -1 || col_i > max_cols )
                    max_cols = col_i;
                col_i++;
            }
            rows.add( columns );
        }
        reader.close();
        // An empty file, or one with no fields, yields no table, which the chooser methods report
        // as "No file was selected".
        if( rows.size() == 0 || max_cols == -1 ) return (null);
        //
        // put into table
        //
        Object[][] datums = new Object[rows.size()][max_cols];
        columnNames = new String[max_cols];
        for( int row_i = 0; row_i < datums.length; row_i++ )
        {
            Object[] rowRepresentation = new Object[max_cols];
            datums[row_i] = rowRepresentation;
            List cellDatums = (List)rows.get( row_i );
            int cellCount = 0;
            for( Iterator iter = cellDatums.iterator(); iter.hasNext(); cellCount++ )
            {
                rowRepresentation[cellCount] = iter.next();
            }
        }
        // create column names
        for( int i = 0; i < max_cols; i++ )
        {
            // Headers are 1-based to match the column numbers returned to callers.
            columnNames[i] = String.valueOf(i+1);
        }
        // create table
        JTable table = new JTable( datums, columnNames )
        {
            // The preview is read-only. Clicks only select.
            public boolean isCellEditable(int row, int column) { return (false); }
        };
        // Selecting columns, not rows or cells, with single selection, means getSelectedColumn(s)
        // names at most one whole column.
        table.setColumnSelectionAllowed( true );
        table.setRowSelectionAllowed( false );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // A header click does not select a column by default in JTable. This listener makes
        // clicking a header select that column.
        table.getTableHeader().addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent e )
            {
                Point point = new Point( e.getX(), e.getY() );
                int col = table.columnAtPoint( point );
                int row = table.rowAtPoint( point );
                // select only the clicked column
                table.getColumnModel().getSelectionModel().
                    setSelectionInterval( col, col );
            }
        });
        return (table);
    }

    public static void main(String[] args)
    {
        TextFileColumnsChoice choice = userChooseTextFileColumns( null, null );
        if( choice == null )
            System.out.println( "No file and columns were chosen" );
        else
        {
            System.out.print( choice.file + ", separator \"" + choice.delimiter + "\", columns" );
            for( int i = 0; i < choice.column_nums.length; i++ )
                System.out.print( " " + choice.column_nums[i] );
            System.out.println();
        }
        System.exit( 0 );
    }
}
