package NCTR.util;

import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Simples check to see if all the Strings in the matchList
 * are in the db exception textStream.
 */
public class DBErrorPatternTrigger
    implements OStreamPatternTrigger {
    String[] matchList;
    String message;
    String action;

    /**
     * Creates the trigger from an already split match list.
     * @param matchList  The patterns to match.
     * @param message    The message shown when this trigger happens.
     * @param action     The action associated with this trigger.
     */
    public DBErrorPatternTrigger(String[] matchList, String message, String action) {
        init(matchList, message, action);
    }

    /**
     * Splits the line and then creates the match list.
     * @param line       The delimited list of patterns to match.
     * @param message    The message shown when this trigger happens.
     * @param action     The action associated with this trigger.
     */
    public DBErrorPatternTrigger(String line, String message, String action) {
        init(tokenLine(line), message, action);
    }

    private void init(String[] matchList, String message, String action) {
        this.matchList = matchList;
        this.message = message;
        this.action = action;
    }

    /**
     * Parses the line into it's components, uses a StringTokenizer with the
     * first character of the line as the delimiter.
     * <p>
     * So a line like:
     * #ORA-00000#Error loading data table
     * gives the two patterns "ORA-00000" and "Error loading data table",
     * both of which must be seen in the OStream.
     *
     * @param line       The delimited list of patterns to match.
     * @return The array of delimited strings.
     */
    private String[] tokenLine(String line) {
        // The first character of the line is the delimiter. Empty fields between repeated
        // delimiters are skipped, and an empty line throws here.
        StringTokenizer sr = new StringTokenizer(line.substring(1), "" + line.charAt(0));
        String retval[] = new String[sr.countTokens()];
        int i = 0;
        while (sr.hasMoreTokens()) {
            retval[i++] = sr.nextToken();
        }
        return retval;
    }

    /**
     * Check a string agains the matchList.  (NOT general)
     * @param line The string to check.
     * @return     true if the string matches all patterns in the list.
     */
    public boolean check(String line) {
        boolean matched = true;
        // Stops at the first missing pattern. An empty matchList always matches.
        for (int i = 0; matched && i < matchList.length; i++) {
            if (line.indexOf(matchList[i]) == -1) {
                matched = false;
            }
        }
        // On a match a modal warning dialog is shown before returning, so this must run where a
        // Swing dialog may be shown.
        if (matched) {
            JOptionPane.showMessageDialog(
                null, message, "Database Warning",
                JOptionPane.WARNING_MESSAGE);

        }
        return matched;
    }

}
