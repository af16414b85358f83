package NCTR.sql.swing.database;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;

/**
Text field for dates: UP/DOWN arrows move the entered date by one day,
typing D, N or T fills in the current date (date only or date and time).
*/
public class DateText extends JTextField
                   implements KeyListener {
  /**
   * The formatter is shared with the caller; every method here re-applies its own pattern before
   * parsing or formatting, so the pattern left behind is whichever was used last.
   */
  private SimpleDateFormat wrkDateFmtr;
  private String dateTimePattern;
  private String dateOnlyPattern;
  private Calendar workCalendar;

  /**
   * Returning true keeps focus-traversal keys delivered to this field as ordinary key events.
   */
  public boolean isManagingFocus() { return true; }

  /**
   * UP adds one day and DOWN subtracts one from the date in the field, keeping any leading
   * non-alphanumeric prefix. An empty field gets today's date instead of a shift, and unparseable
   * text only beeps, leaving the text and event untouched.
   */
  public void keyPressed(KeyEvent evt) {
    int keyCode = evt.getKeyCode();
    
    if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN) {
      String text = getText().trim();
      Date dateValue = null; // try to decipher the date they entered
      Date newDate = null; // new date filled in by arrows

      String dateTypePrefix = null;
      if (text.length() > 0) {
        String dateString = null;
        // locate first date char
        int k;
        // k ends at the first letter or digit; everything before it is treated as a prefix and put
        // back in front of the result.
        for (k = 0; k < text.length(); k++) {
          if (Character.isLetterOrDigit(text.charAt(k))) break;        	  
        }
        
        // Text made only of punctuation leaves dateValue null, so nothing changes.
        if (k != text.length()) {
          // text till here may be Date/DateTime/Now
          if (k == 0) { // no prefix
            dateTypePrefix = null;
            dateString = text;
          } else {
            dateTypePrefix = text.substring(0, k);
            dateString = text.substring(k).trim();
          }
          
          // detect date format
          try {
            // date only format
            wrkDateFmtr.applyPattern(dateOnlyPattern);
            dateValue = wrkDateFmtr.parse(dateString);
            workCalendar.setTime(dateValue);
            // With "yyyy", an entry like 3/4/07 parses as year 7; re-parsing with "yy" lets the
            // formatter map 07 into a nearby century.
            if (workCalendar.get(Calendar.YEAR) < 100) {
              // two-digit year entered: parse again with "yy" instead of "yyyy"
              int yearIx = dateOnlyPattern.indexOf("yyyy");
              if (yearIx == -1)
                throw new ParseException("Can't understand the date format entered " +
                                         "(year < 100?)", -1);
              // For "MM/dd/yyyy", yearIx is 6 and the new pattern is "MM/dd/" + "yy" + "" =
              // "MM/dd/yy".
              String ptrn = new StringBuffer().append(dateOnlyPattern.substring(0, yearIx+2)).
                           append(dateOnlyPattern.substring(yearIx+4)).toString();
              wrkDateFmtr.applyPattern(ptrn);
              dateValue = wrkDateFmtr.parse(dateString);
            }
          } catch (ParseException parsex) {
            Toolkit.getDefaultToolkit().beep(); // not a valid date
          }
        }
      } else { // just entered UP or DOWN arrow for no-date date field
        newDate = new Date();
      }      
        
      if (dateValue != null) { // otherwise the entered text could not be used
        workCalendar.setTime(dateValue);
        int dateFieldIx = Calendar.DAY_OF_MONTH;
        int delta = keyCode == KeyEvent.VK_UP ? 1 : -1;
        // Calendar.add rolls over month and year, so one day after the last day of a month gives
        // the first of the next.
        workCalendar.add(dateFieldIx, delta);
        newDate = workCalendar.getTime();
      }
      
      if (newDate != null) {
        wrkDateFmtr.applyPattern(dateOnlyPattern);
        String newText = wrkDateFmtr.format(newDate);
        // put the date type back, if there was one
        if (dateTypePrefix != null)
          newText = new StringBuffer().append(dateTypePrefix).append(newText).toString();
        setText(newText);
        // Consuming the event stops the arrow from also moving the caret or focus.
        evt.consume();
        setCaretPosition(0);
      }
    }
  }
  
  /**
   * D puts in the current date; N or T put in the current date and time. Case is ignored, and any
   * other typed character passes through unchanged.
   */
  public void keyTyped(KeyEvent evt) {
    char typedChar = evt.getKeyChar();
    
    String newDatePattern = null;
    switch (Character.toUpperCase(typedChar)) {
      case 'D':
        newDatePattern = dateOnlyPattern;
        break;
      case 'N':
      case 'T':
        newDatePattern = dateTimePattern;
        break;
    }

    String dateTypePrefix = null;
    String text = getText().trim();
    int k;
    for (k = 0; k < text.length(); k++) {
      if (Character.isLetterOrDigit(text.charAt(k))) break;        	  
    }
    // Unlike keyPressed, a text with no letter or digit at all makes the whole text the prefix.
    if (k != 0) dateTypePrefix = text.substring(0, k);
    
    if (newDatePattern != null) {
      wrkDateFmtr.applyPattern(newDatePattern);
      String newText = wrkDateFmtr.format(new Date());
      if (dateTypePrefix != null)
        newText = new StringBuffer().append(dateTypePrefix).append(newText).toString();
      setText(newText);
      // Consumed so the letter itself is not inserted after the new text.
      evt.consume();
    }
  }
  public void keyReleased(KeyEvent evt) {}

  public DateText(SimpleDateFormat wrkDateFmtr,
                     String dateTimePattern, String dateOnlyPattern) {
    super(10);
    this.wrkDateFmtr = wrkDateFmtr;
    this.dateTimePattern = dateTimePattern;
    this.dateOnlyPattern = dateOnlyPattern;
    workCalendar = Calendar.getInstance();
    addKeyListener(this);
  }
}
