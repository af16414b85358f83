/*
 * Asks the user for a date, and optionally an hour and minute, in a modal Swing dialog and turns
 * the entry into a Date. userGetDateTime builds the panel around a DateText field and reads the
 * text once the dialog closes. It then uses guessDateFormat to choose a month/day/year pattern
 * from the slash positions and parses the text strictly. The two shorter methods only fix the
 * includeTime flag. Cancel, a blank date or a caught parse or number error gives null, and the
 * last two also show an error dialog.
 */
package NCTR.util;

import NCTR.sql.swing.database.DateText;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DateUtils
{
    /** try to parse the DateText field, on error, put up a
        error dialog and return null, on success, return a Date
        object encapsulating the date entered.
    */
    public static Date userGetDateTime( String msg, boolean includeTime ) {
        // The same formatter goes to the DateText field and, after applyPattern, parses the final
        // text.
        SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy" );
        DateText dt = new DateText( sdf,
            "MM/dd/yyyy", "MM/dd/yyyy" );
        JTextField hour = null;
        JTextField minute = null;
        // The hour and minute fields exist only when includeTime is set, and they start at "00".
        if( includeTime ) {
            hour = new JTextField( 2 );
            hour.setText( "00" );
            minute = new JTextField( 2 );
            minute.setText( "00" );
        }
        JPanel panel = new JPanel( new BorderLayout() );
        JLabel lbl = new JLabel( msg );
        panel.add( lbl, BorderLayout.NORTH );
        JPanel entry = new JPanel( new FlowLayout() );
        entry.add( new JLabel( "Date (mm/dd/yyyy): " ) );
        entry.add( dt );
        if( includeTime ) {
            entry.add( new JLabel( " time(24h)" ) );
            entry.add( hour );
            entry.add( new JLabel( ":" ) );
            entry.add( minute );
        }
        panel.add( entry, BorderLayout.CENTER );
        JTextArea instruction = new JTextArea( "Expected date format is (numerical) month/day/year\n   Helpful keystrokes:\n   d key -> insert current date\n   up/down arrows -> forward/backwards one day" );
        instruction.setEnabled( false );
        panel.add( instruction, BorderLayout.SOUTH );
        int res = JOptionPane.showConfirmDialog(
            null, panel, "Enter Date" + (includeTime?"/Time":""),
            JOptionPane.OK_CANCEL_OPTION );

        String dts = dt.getText().trim();
        // The dialog result is checked only after the text is read; Cancel or a blank date goes
        // straight to returning null.
        if( res==JOptionPane.OK_OPTION && dts.length() > 0 ) {
            try {
                String dts1 = dt.getText().trim();
                String fmt = guessDateFormat( dts1, DateUtils.SIMPLEDATEFORMAT_FMT );
                // A month/day pattern with no year is turned into a ParseException, so such an
                // entry reaches the same Bad Date dialog.
                if( fmt== null || fmt.indexOf( "yy" )==-1 )
                    throw new ParseException( "date format problem", -1 );
                sdf.applyPattern( fmt );
                sdf.setLenient( false ); // an impossible date, such as 02/30, is refused
                Date date = sdf.parse( dts1 );
                Calendar cal = Calendar.getInstance();
                cal.setTime( date );
                // The parsed Date is at midnight, so only the hour and minute are set and the
                // seconds stay zero. Non-numeric hour or minute text throws a
                // NumberFormatException, which is caught below.
                if( includeTime ) {
                    int h = Integer.parseInt( hour.getText().trim() );
                    int m = Integer.parseInt( minute.getText().trim() );
                    cal.set( Calendar.HOUR_OF_DAY, h );
                    cal.set( Calendar.MINUTE, m );
                }
                Date d = cal.getTime();
                return d;
            } catch( ParseException pe ) {
                JOptionPane.showMessageDialog( null,
                    "The date is invalid, it must\nbe in numerical  month/day/year format.", "Bad Date", JOptionPane.ERROR_MESSAGE );
            } catch( NumberFormatException nfe ) {
                JOptionPane.showMessageDialog( null,
                    "The hour or minute entered is invalid, they\nmust be numeric.", "Bad Hour or Minute", JOptionPane.ERROR_MESSAGE );
            }
        }
        return null;
    }

    public static Date userGetDateTime( String msg ) {
        return userGetDateTime( msg, true );
    }

    public static Date userGetDate( String msg ) {
        return userGetDateTime( msg, false );
    }

    // Returns the month/day[/year] pattern matching the date, or null
    // if it does not look like a date.
    public static String guessDateFormat( String date, int fmt ) {
        String mm = null;
        String dd = null;
        String yy = null;
        String yyyy = null;
		// fmt only picks the pattern letters: SIMPLEDATEFORMAT_FMT gives MM/dd with yy or yyyy,
		// and ORACLE_FMT gives MM/DD with YY or YYYY. Any other value throws
		// IllegalArgumentException.
		if( fmt == SIMPLEDATEFORMAT_FMT ) {
            mm = "MM";
            dd = "dd";
            yy = "yy";
            yyyy = "yyyy";
	    } else if( fmt == ORACLE_FMT ) {
            mm = "MM";
            dd = "DD";
            yy = "YY";
            yyyy = "YYYY";
        } else
            throw new IllegalArgumentException( "date format argument" );

        char delim = '/';
        // The month has one or two digits, so the first slash must sit at index 1 or 2.
        int delim1 = date.indexOf( delim );
        if( delim1 != 1 && delim1 != 2 )
            return null; // not a date
        int delim2 = date.indexOf( delim, delim1+1 );

        // Every character other than the two slashes must be a digit, so a third slash fails here.
        for( int i=0; i < date.length(); i++ ) {
            if( i != delim1 && i != delim2 ) {
                if( !Character.isDigit( date.charAt( i ) ) )
                    return null; // not a date
            }
        }

        // Without a second slash, the day has one or two digits; the result has no year, which
        // userGetDateTime refuses.
        if( delim2 == -1 ) { // did not find second delimiter
            if( date.length() == delim1+3 || date.length() == delim1+2 )
                return mm + "/" + dd;
            else
                return null;
        } else if( delim2 == delim1+2 || delim2 == delim1+3 ) {
            // The day between the slashes has one or two digits, and the year after them has two
            // or four. With slashes at 1 and 4, a length of 7 gives the two-digit pattern and a
            // length of 9 the four-digit one; any other length falls through to null.
            if( date.length() == delim2+3 )
	  	        return mm + "/" + dd + "/" + yy;
            else if( date.length() == delim2+5 )
	  	        return mm + "/" + dd + "/" + yyyy;
        }
        return null; // not a date
    }

    /**
     * Values for guessDateFormat's fmt argument.
     */
    public static final int ORACLE_FMT = 0;
    public static final int SIMPLEDATEFORMAT_FMT = 1;

}
