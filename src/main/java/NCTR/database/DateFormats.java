/*
 * Keeps a cloned array of accepted date patterns plus two indexes into it that pick the date-only
 * and the date-time pattern; the indexes are checked only when a getter reads them.
 */
package NCTR.database;

public class DateFormats {

    private String acceptedFormats [];
    private int    dateOnlyFmtIx, dateTimeFmtIx;

    public DateFormats(String formats[], int dateOnlyIx, int dateTimeIx) {
        acceptedFormats = (String[]) formats.clone();
        dateOnlyFmtIx  = dateOnlyIx;
        dateTimeFmtIx  = dateTimeIx;
    }
    public String[] getAcceptedFormats() { return acceptedFormats; }
    public String getDateOnlyFormat() { return acceptedFormats[dateOnlyFmtIx]; }
    public String getDateTimeFormat() { return acceptedFormats[dateTimeFmtIx]; }

}
