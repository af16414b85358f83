package NCTR.util;

/**
 * String helpers.
 */
public final class StringUtilities {

  /** Doubles each single quote so the text can stand inside an SQL string literal. */
  public static String escapeQuotesForSQL(String text) {
    if (text == null || text.indexOf('\'') == -1)
      return text;
    StringBuffer buf = new StringBuffer(text.length()+8);
    for (int i=0; i<text.length(); i++) {
      char c = text.charAt(i);
      buf.append(c);
      if (c == '\'')
        buf.append('\'');
    }
    return buf.toString();
  }
}
