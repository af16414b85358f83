/*
 * A dialog shows and edits the text of one page of a child row, keyed by reference number, primary
 * sequence 1 and page number, in the table whose name is passed in. lookup reads the row for the
 * current page and records whether it exists, and save then chooses INSERT or UPDATE from that
 * flag and writes the text area. The page spinner's events change the page and call lookup again,
 * and database errors are only printed to standard output.
 */
package NCTR.app.ekb.swingwebentry3_1;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * EKB Swing Text Child Record Browser.
 */
public class TextChildBrowser extends JDialog implements ActionListener {

    private int refNum = 0;
    private int pageNum = 1;
    private boolean updateAllowed;
    /**
     * Set by lookup and set true after a successful save; save uses it to pick UPDATE over INSERT.
     */
    private boolean existingRecord;
     JButton exitButton;
    NumericSpinner pageSpinner;
    JTextArea textArea;
    JTextField refNumTextField;
    JButton saveButton;
    private String tableName;

    /**
     * TextChildBrowser constructor.
     */
    public TextChildBrowser(Frame parent, String tn, boolean modal, int ref, boolean ua) {
        super(parent, modal);
        // tableName must be set before fillDialog, which uses it as the text area's border title,
        // and fillDialog must run before lookup, which writes into the text area, save button and
        // reference field.
        tableName = tn;
        fillDialog();
        setTitle(tableName);
        refNum = ref;
        updateAllowed = ua;
        lookup();
    }

    /**
     * lookup replaces the text area with the new page's stored text, so edits on the old page that
     * were not saved are not kept.
     */
    protected void pageChanged() {
        pageNum = pageSpinner.getCurrent();
        lookup();
    }

    protected void exit() {
        dispose();
    }

    protected void save() {
        StringBuffer sb = new StringBuffer(500);
        // For reference 42 on page 3 the values become (42,1,3,?), with the keys written into the
        // SQL text and only the page text bound as a parameter.
        if (!existingRecord) {
            sb.append("INSERT INTO " + tableName);
            sb.append(" (REFERENCE_NUMBER,PRIMARY_SEQ,PAGE_NUMBER,TEXT) Values (");

            sb.append(Integer.toString(refNum));
            sb.append(",1,");
            sb.append(Integer.toString(pageNum));
            sb.append(",?)");
        } else {
            sb.append("UPDATE " + tableName + " SET Text = ?");
            sb.append(" WHERE reference_number = " + refNum);
            sb.append(" AND primary_seq = 1");
            sb.append(" AND page_number = " + pageNum);
        }

        PreparedStatement stmt = null;

        try {
            stmt = EdkbLibrary.getConnection().prepareStatement(sb.toString());
            stmt.setString(1, textArea.getText());
            stmt.executeUpdate();
            // Set only after executeUpdate returns, so a failed insert is tried again as an insert
            // on the next save.
            existingRecord = true;
        } catch (Exception ex) {
            status("Error: " + ex.toString());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                System.err.println(e);
            }
        }
    }

    protected void fillDialog() {
        BoxLayout b = new BoxLayout(getContentPane(), BoxLayout.Y_AXIS);
        getContentPane().setLayout(b);

        Box h = Box.createHorizontalBox();

        refNumTextField = new JTextField(10);
        h.add(refNumTextField);
        refNumTextField.setBorder(new TitledBorder("Ref #"));
        refNumTextField.setEditable(false);
        getContentPane().add(h);
        // Capping the size at the preferred size keeps BoxLayout from stretching the field across
        // the row.
        refNumTextField.setMaximumSize(refNumTextField.getPreferredSize());

        pageSpinner = new NumericSpinner();
        h.add(pageSpinner);
        pageSpinner.setBorder(new TitledBorder("Page #"));
        // A minimum of 1 keeps Prev from going below page 1.
        pageSpinner.setMin(1);
        pageSpinner.setCurrent(1);
        pageSpinner.setMaximumSize(pageSpinner.getPreferredSize());

        textArea = new JTextArea(10, 20);
        JScrollPane textScroll = new JScrollPane(textArea);
        getContentPane().add(textScroll);
        textScroll.setBorder(new TitledBorder(tableName));

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(exitButton = new JButton("Exit"));
        buttonPanel.add(saveButton = new JButton("Save"));
        getContentPane().add(buttonPanel);



        // Register listeners
        pageSpinner.addActionListener(this);
        saveButton.addActionListener(this);
        exitButton.addActionListener(this);

        setSize(getPreferredSize());
    }

    protected void lookup() {
        String sql = "select text FROM " + tableName;
        sql += " WHERE reference_number = " + refNum;
        sql += " AND primary_seq = 1";
        sql += " AND page_number = " + pageNum;

        // Stays empty when no row matches or the query fails, so the text area is then cleared.
        String text = "";
        Statement stmt = null;

        try {
            stmt = EdkbLibrary.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                existingRecord = true;
                text = rs.getString(1);
            } else {
                existingRecord = false;
            }
            rs.close();
        } catch (Exception ex) {
            // On an error existingRecord keeps the value from the earlier lookup or save.
            status("Error: " + ex.toString());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                System.err.println(e);
            }
        }
        // Edit rights are applied again after every lookup, from the flag given to the
        // constructor.
        textArea.setEditable(updateAllowed);
        saveButton.setEnabled(updateAllowed);
        textArea.setText(text);
        refNumTextField.setText("" + refNum);
    }

    protected void status(String text) {
        System.out.println(text);
    }

    /**
     * Handles events from the buttons and the page spinner.
     *
     * @param event the event to be processed
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        if (source == exitButton) {
            exit();
        } else if (source == pageSpinner) {
            pageChanged();
        } else if (source == saveButton) {
            save();
        }
    }
}
