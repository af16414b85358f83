/*
 * Text field for typing dates, handled by its own key listener: Up and Down move the parsed date
 * one day forward or back, and typing D, N or T replaces the text with the current date or
 * date-time. The SimpleDateFormat passed in may be shared with the caller, so each parse or format
 * here first applies the pattern it needs and leaves that pattern set afterwards. A run of
 * non-alphanumeric characters at the start of the text, such as a comparison operator, is kept as
 * a prefix and put back in front of the new text.
 */
package NCTR.database;

import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateText extends javax.swing.JTextField implements java.awt.event.KeyListener {

    private SimpleDateFormat wrkDateFmtr;
    private String dateTimePattern;
    private String dateOnlyPattern;
    /**
     * One calendar is reused for every key press to read the parsed year and to add or subtract a
     * day.
     */
    private Calendar workCalendar; // We only need one
    
    public DateText(SimpleDateFormat dateFormatter,String dtPattern,String dOnlyPattern) {
        super(10); // sets JTextField's columns to 10.
        wrkDateFmtr     = dateFormatter;
        this.dateTimePattern  = dtPattern;
        this.dateOnlyPattern = dOnlyPattern;
        workCalendar = Calendar.getInstance();
        addKeyListener(this);
    } // DateText constructor

    /* java.awt.event.KeyListener i/f implementation ----------- */

    public void keyPressed(KeyEvent evt) {
        // Supports only an increment/UP or decrement/DOWN of the day
        int evtKeyCode = evt.getKeyCode();
        // Any other key returns unconsumed, so normal text editing goes on.
        if (evtKeyCode == KeyEvent.VK_UP || evtKeyCode == KeyEvent.VK_DOWN) {
            Date dateVal = null, mutatedDate = null;
            String stripPrefix = null;
            String cellText = getText().trim();
            // First scan the entire string for a letter or digit
            if (cellText.length() > 0) {
                int firstDigitIndex;
                // Finds the first letter or digit, e.g. ">= 2024/01/05" gives index 3, prefix ">=
                // " and date text "2024/01/05".
                for (firstDigitIndex = 0; firstDigitIndex < cellText.length(); firstDigitIndex++) {
                    char c = cellText.charAt(firstDigitIndex);
                    if (Character.isLetterOrDigit(c)) { break; }
                }
                // Text made only of symbols is left alone: dateVal and mutatedDate stay null, so
                // nothing changes.
                if (firstDigitIndex != cellText.length()) {
                    // If firstDigitIndex == 0 there is no prefix to strip
                    if (firstDigitIndex == 0) {
                        stripPrefix  = null;
                    } else {
                        stripPrefix = cellText.substring(0,firstDigitIndex);
                        cellText    = cellText.substring(firstDigitIndex).trim();
                    }

                    try {
                        wrkDateFmtr.applyPattern(dateOnlyPattern);
                        dateVal = wrkDateFmtr.parse(cellText);
                        workCalendar.setTime(dateVal);
                        // A four-letter year field reads "24" literally as year 24, so a small
                        // year is taken as a two-digit year and the text is parsed again.
                        if (workCalendar.get(Calendar.YEAR) < 100) {
                            // Retry with a two-digit year pattern
                            int yearIx = dateOnlyPattern.indexOf("yyyy");
                            if (yearIx == -1) {
                                throw new ParseException("Can't understand the date format entered (year < 100?)",-1);
                            }
                            // Cuts "yyyy" down to "yy", e.g. "yyyy/MM/dd" has yearIx 0 and becomes
                            // "yy/MM/dd".
                            String newPattern = dateOnlyPattern.substring(0,yearIx+2) + dateOnlyPattern.substring(yearIx+4);
                            wrkDateFmtr.applyPattern(newPattern);
                            dateVal = wrkDateFmtr.parse(cellText);
                        }
                    } catch (ParseException pex) { // Make a beep for wrong format
                        java.awt.Toolkit.getDefaultToolkit().beep();
                    }
                }
            } else {
                // Empty field: start from today
                mutatedDate = new Date();
            }
            if (dateVal != null) {
                workCalendar.setTime(dateVal);
                int dx = (evtKeyCode == KeyEvent.VK_UP) ? 1 : -1;
                // Calendar.add rolls over month and year, e.g. 2024/01/31 plus one day gives
                // 2024/02/01.
                workCalendar.add(Calendar.DAY_OF_MONTH, dx);
                mutatedDate = workCalendar.getTime();
            }
            if (mutatedDate != null) {
                // The result is always written with the date-only pattern, so any time part is
                // dropped; an empty field becomes today's date.
                wrkDateFmtr.applyPattern(dateOnlyPattern);
                String tmpS = wrkDateFmtr.format(mutatedDate);
                if (stripPrefix != null) {
                    tmpS = stripPrefix + tmpS;
                }
                setText(tmpS);
                // Consuming the arrow key stops the text field from also acting on it; the caret
                // goes back to the start.
                evt.consume();
                setCaretPosition(0);
            }
        } else {
            return;
        } // different key-code 
    } // keyPressed()

    public void keyTyped(KeyEvent evt) {
        // 'D' fills in today's date, 'N' or 'T' the current date and time
        char c = Character.toUpperCase(evt.getKeyChar());
        String fillString=null;
        if (c == 'D') {
            fillString = dateOnlyPattern;
        } else if (c == 'N' || c == 'T') {
            fillString = dateTimePattern;
        } // otherwise ...
        String stripPrefix = null;
        String cellText = getText().trim();
        // First scan the entire string for a letter or digit
        int firstDigitIndex;
        // c is reused here because fillString has already been chosen from the typed key.
        for (firstDigitIndex = 0; firstDigitIndex < cellText.length(); firstDigitIndex++) {
            c = cellText.charAt(firstDigitIndex);
            if (Character.isLetterOrDigit(c)) { break; }
        }
        // Unlike keyPressed, text with no letter or digit at all becomes the whole prefix, e.g.
        // "<" then D gives "<" followed by today's date; empty text has no prefix.
        if (firstDigitIndex != 0) {
            stripPrefix = cellText.substring(0,firstDigitIndex);
        }
        if (fillString != null) {
            wrkDateFmtr.applyPattern(fillString);
            fillString = wrkDateFmtr.format(new Date());
            if (stripPrefix != null) {
                fillString = stripPrefix + fillString;
            }
            setText(fillString);
            // Consuming the event keeps the typed letter out of the field; keys other than D, N
            // and T pass through.
            evt.consume();
        }
    } // keyTyped()

    public void keyReleased(KeyEvent evt) { /* not handled */ }

} // class DateText
