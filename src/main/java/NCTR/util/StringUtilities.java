package NCTR.util;

/**
 * String helpers.
 */
public final class StringUtilities {

  /** Doubles each single quote so the text can stand inside an SQL string literal. */
  public static String escapeQuotesForSQL(String text) {
    // Null gives null; "O'Hara" becomes "O''Hara".
    return text == null ? null : text.replace("'", "''");
  }
}
