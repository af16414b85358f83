/*
 * Static helpers with no shared state: reading first-column strings from a query, splitting a line
 * on a delimiter, reversing a list into strings, taking a first token, writing an Oracle TO_DATE
 * expression for a Date, batch-inserting numbers into a temporary table, and showing an
 * undecorated message window. getArrayListFromSql reports SQL errors in a dialog instead of
 * throwing, while insertIntoTempTable passes SQLException to its caller.
 */
package NCTR.app.ekb.swingwebentry3_1;

import NCTR.util.StringUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class Utils {

    /**
     * Get desired first column values from sql.
     */
    public static final ArrayList getArrayListFromSql(Connection conn, String sql, int n) {
        // n only sets the starting capacity, not a row limit.
        ArrayList aList = new ArrayList(n);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String vl = rs.getString(1);
                // Nulls and values of length 0 or 1 are dropped.
                if (vl != null && vl.length() > 1) {
                    aList.add(vl);
                }
            }
            rs.close();
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(null, "Utils.getArrayListFromSql: " + e.getMessage());
            try { if (stmt != null) stmt.close(); } catch (SQLException e2) { } // closes rs too
        }
        // No kept value gives null rather than an empty list; after an SQL error the values read
        // so far are still returned, or null if there were none.
        if (aList.size() < 1) {
            aList = null;
        }
        return aList;
    }

    /**
     * Get desired tokenized values from a 'line'.
     */
    public static final ArrayList getArrayListFromLine(String line, String delim) {
        ArrayList aList = new ArrayList(20);
        int n = 0;
        String ss = "";
        // Each match cuts at its index and resumes one character later, so only a one-character
        // delimiter is removed whole. With "a,,b" and "," the result is a, an empty string, b;
        // with "a," it is a and a trailing empty string.
        while ((n = line.indexOf(delim)) != -1) {
            if (n == 0) {
                ss = "";
            } else {
                ss = line.substring(0, n);
            }
            if (n + 1 < line.length()) {
                line = line.substring(n + 1);
            } else {
                line = "";
            }
            aList.add(ss);
        }
        if (line.length() > 0) {
            ss = line;
            // Only the last piece is cut at its first newline.
            n = line.indexOf("\n");
            if (n != -1) {
                ss = ss.substring(0, n);
            }
            aList.add(ss);
        } else {
            aList.add("");
        }
        return aList;
    }

    public static final String escapeQuotes(String text) {
        return StringUtilities.escapeQuotesForSQL(text);
    }

    public static ArrayList getReverseList(ArrayList oArrayList) {
        int n = oArrayList.size();
        ArrayList aList = new ArrayList(n);
        Object[] objArray = oArrayList.toArray();
        for (int i = n - 1; i >= 0; i--) {
            // Null elements are skipped and others become their toString text, so the result can
            // be shorter than the input.
            if (objArray[i] != null) {
                aList.add(objArray[i].toString());
            }
        }
        return aList;
    }

    public static String getFirstToken(String data, String delim) {
        // Null, empty and one-character input come back unchanged, as does input made only of
        // delimiters; otherwise leading delimiters are skipped, so ",x,y" with "," gives x.
        if (data != null && data.length() > 1) {
            StringTokenizer st = new StringTokenizer(data, delim);
            if (st.hasMoreTokens()) {
                data = st.nextToken();
            }
        }
        return data;
    }

     /**
     * Return Date object formatted as an 'Oracle' 'TO_DATE' statement.
     * @param date
     * @return The TO_DATE expression.
     */
    public static final String sqlDateFromDateObject(Date date) {
        // Fields are read in the default time zone used by Calendar.getInstance().
        Calendar gc = Calendar.getInstance();
        gc.setTime(date);
        int tmp = 0;
        String year = String.valueOf(gc.get(Calendar.YEAR));

        String month = "";
        // Calendar.MONTH counts from 0, so 1 is added; each field below 10 gets a leading zero, so
        // hour 9 becomes 09, while the year is not padded.
        tmp = gc.get(Calendar.MONTH) + 1;
        if (tmp < 10) {
            month = "0" + tmp;
        } else {
            month = String.valueOf(tmp);
        }
        String day = "";
        tmp = gc.get(Calendar.DAY_OF_MONTH);
        if (tmp < 10) {
            day = "0" + tmp;
        } else {
            day = String.valueOf(tmp);
        }
        String hour = "";
        tmp = gc.get(Calendar.HOUR_OF_DAY);
        if (tmp < 10) {
            hour = "0" + tmp;
        } else {
            hour = String.valueOf(tmp);
        }
        String minute = "";
        tmp = gc.get(Calendar.MINUTE);
        if (tmp < 10) {
            minute = "0" + tmp;
        } else {
            minute = String.valueOf(tmp);
        }
        String second = "";
        tmp = gc.get(Calendar.SECOND);
        if (tmp < 10) {
            second = "0" + tmp;
        } else {
            second = String.valueOf(tmp);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("TO_DATE('");
        sb.append(year);
        sb.append("-");
        sb.append(month);
        sb.append("-");
        sb.append(day);
        sb.append(" ");
        sb.append(hour);
        sb.append(":");
        sb.append(minute);
        sb.append(":");
        sb.append(second);
        sb.append("', 'YYYY-MM-DD HH24:MI:SS')");
        return sb.toString();
    }

     /**
      * Each value must parse as a BigDecimal, or NumberFormatException stops the loop with earlier
      * batches already sent. The count is reset only after it exceeds total, so each full batch
      * holds 501 rows. The final call sends any remainder. The statement is closed on every path.
      */
     public static void insertIntoTempTable(String tempTableName, String[] vList, Connection conn) throws SQLException {
        String sql = "INSERT INTO " + tempTableName + " VALUES(?)";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            int total = 500;
            int n = 0;
            System.out.println("*** insert total " + vList.length);
            for (int i = 0; i < vList.length; i++) {
                ps.setBigDecimal(1, new BigDecimal(vList[i]));
                ps.addBatch();
                n += 1;
                if (n > total) {
                    ps.executeBatch();
                    ps.clearBatch();
                    n = 0;
                }
            }
            // Also runs when nothing is pending, so an empty array, or one with 1002 values, ends
            // with an empty batch.
            ps.executeBatch();
            ps.clearBatch();
        } finally {
            ps.close();
        }
    }

     /**
     * A message window that will appear in the center of support
     * component's bounds.
     * @param comp - the component to center on, or null
     * @param message - the text to show
     * @return the window
     */
    public static final JWindow showModelessMessageWindow(Component comp, String message) {
        Window parent = (comp == null) ? null : SwingUtilities.windowForComponent(comp);
        JWindow w = new JWindow(parent);
        w.setBackground(Color.yellow);
        JLabel l = new JLabel(message, SwingConstants.CENTER);
        l.setBackground(Color.yellow);
        l.setForeground(Color.blue);
        w.getContentPane().add(l);
        l.setBorder(new EtchedBorder(12));
        // The label's preferred size sets both the window size, 30 larger in each dimension, and
        // the centring offset.
        Dimension d = l.getPreferredSize();
        if (comp != null) {
            Rectangle r = comp.getBounds();
            // The label's preferred size is centred on comp's bounds, which are in comp's parent's
            // coordinates; for x 100, width 400 and label width 120 the left edge is 100 + 200 -
            // 60 = 240.
            w.setBounds(r.x + r.width / 2 - d.width / 2,
                    r.y + r.height / 2 - d.height / 2,
                    d.width + 30, d.height + 30);
        } else {
            // With no component the window goes to a fixed position of (300, 300).
            w.setBounds(new Rectangle(300,
                    300,
                    d.width + 30,
                    d.height + 30));
        }
        w.show();
        w.repaint(0);
        // Painting the label at once draws the text before this method returns instead of on a
        // later repaint; the window is never hidden here, so the caller must hide or dispose it.
        l.paintImmediately(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        return w;
    }

}
