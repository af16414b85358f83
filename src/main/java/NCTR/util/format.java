/*
 * Static helpers in the manner of C's atoi, atol, atof and fprintf, plus a line splitter. The
 * number parsers skip leading whitespace, read as far as the text stays valid and return what they
 * have so far instead of throwing. fprintf formats each argument from its toString() text, so %d
 * and %f work on that text, not on numeric values. tokenLine picks a delimiter and passes the line
 * to parseQuoted, which builds the field list with a StringTokenizer.
 */
package NCTR.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class format
{

  public static int atoi( String s )
  {
    // The cast keeps only the low 32 bits of a long outside int range.
    return (int) atol (s);
  }

  public static long atol( String s )
  {
    int i = 0;
    while( i < s.length() && Character.isWhitespace(s.charAt(i)) ) ++i;
    // The base follows C prefixes: "0x1F" is read as hex from after the x (31), "017" as octal
    // (15), and anything else, including a signed value such as "-017", as decimal (-17).
    if( i < s.length() && s.charAt(i)=='0' ) { // check for 0x...
      if( i+1 < s.length() &&
          (s.charAt(i+1)=='x' || s.charAt(i+1)=='X') )
        return parseLong( s.substring( i+2), 16 );
      return parseLong( s, 8 );
    }
    return parseLong( s, 10 );
  }
  /**
   * Digits of the given base are accumulated after an optional sign, returning at the first other
   * character, so "42abc" gives 42 and an empty string gives 0.
   */
  private static long parseLong( String s, int base )
  {
    int i = 0;
    int sign = 1;
    long v = (long) 0;
    while( i < s.length() && Character.isWhitespace(s.charAt(i)) ) 
      ++i;
    if( i < s.length() && s.charAt(i)=='-' ) { sign=-1; ++i; }
    else if( i < s.length() && s.charAt(i)=='+' ) { ++i; }
    while( i < s.length() ) {
      char c = s.charAt(i);
      if( '0'<=c && c<'0'+base ) v = v*base + c-'0';
      else if( 'A'<=c && c<'A'+base-10 ) v = v*base + c-'A'+10;
      else if( 'a'<=c && c<'a'+base-10 ) v = v*base + c-'a'+10;
      else return v*sign;
      ++i;
    }
    return v*sign;
  }
  /**
   * A second point or any unexpected character ends the number; an e or E passes the rest to
   * parseLong as a signed decimal exponent, so "-1.5e2" gives -150.0.
   */
  public static double atof( String s )
  {
    int i=0, sign=1;
    double v=0.0, p=0.0, fract=1.0;
    int mode='i'; // integer or fraction part
    while( i < s.length() && Character.isWhitespace(s.charAt(i)) )
      ++i;
    if( i < s.length() && s.charAt(i)=='-' ) { sign=-1; ++i; }
    else if( i < s.length() && s.charAt(i)=='+' ) { ++i; }
    while( i < s.length() ) {
      char c = s.charAt(i);
      if( '0'<=c && c<='9' ) {
	if( mode=='i' ) 
	  v = v*10.0 + (double) (c-'0');
	else if( mode=='f' ) { // fractional part
	  // Each fraction digit is scaled by one more power of ten, so ".25" adds 0.2 and then 0.05.
	  fract /= 10.0;
	  v += fract*(c-'0');
	}
      }
      else if( c=='.' && mode=='i' ) {
	mode = 'f';
      }
      else if( (c=='e' || c=='E') &&
	       (mode=='i' || mode=='f') ) {
	return sign*v*Math.pow( 10.0,
				(double) (int) parseLong( s.substring(i+1),10 ) );
      }
      else break;
      ++i;
    }
    return sign*v;
  }
  public static void fprintf( OutputStream out,
			      String fmt, Object field[]  )
    throws IOException
  {
    int f = 0;
    for( int j=0; j<fmt.length(); ++j ) {
      char c = fmt.charAt(j);
      if( c != '%' ) out.write( c );
      else {
	// The scan starts at the '%' itself and leaves i just past the first s, d or f, so ss holds
	// flags and letter, e.g. "-8.2f"; atoi stops at the letter. A '%' with no later s, d or f
	// makes charAt throw.
	int i = j;
	while( c != 's' && c != 'd' && c != 'f' )
	  c = fmt.charAt( i++ );
	int len = 0;
	int dec = -1;
	boolean leftjustify = false;
	String ss = fmt.substring( j+1, i );
	int n = ss.indexOf('.');
	if( (n) != -1 ) {
	  len = atoi( ss.substring(0,n) );
	  dec = atoi( ss.substring(n+1) );
	}
	else if( ss.length() > 0 ) len = atoi(ss);
	// A negative width such as "%-5s" pads on the right instead of the left.
	if( len < 0 ) {
	  leftjustify = true;
	  len *= -1;
	}
	// Each conversion consumes the next element of field, so the array needs one entry per '%'.
	String buffer =
	  (field[f]==null) ? "" : field[f].toString();
	switch( c ) {
	case 'd':
	  // %d truncates the toString() text at the decimal point, so 3.9 prints as "3", with no
	  // rounding; a number in scientific notation, such as 1.0E7, is first written out in full.
	  if( field[f] instanceof Number && buffer.indexOf( 'E' ) != -1 )
	    buffer = new java.math.BigDecimal( buffer ).toPlainString();
	  n = buffer.indexOf( '.' );
	  if( n != -1 ) buffer = buffer.substring(0,n);
	  if (buffer.length() == 0) buffer = "0";
	  break;
	case 's':
	  // The precision caps the length for %s: "%.3s" of "abcdef" prints "abc".
	  if( dec > 0 && buffer.length() > dec )
	    buffer = buffer.substring(0,dec);
	  break;
	case 'f':
	  // With no width and no precision, %f strips leading zeros, trailing zeros after a point and
	  // a bare trailing point, so "003.500" becomes "3.5", "0.0" becomes "0" and "100" stays.
	  if( len == 0 && dec < 0 ) {
	    // Leading zeros before a point go too, so "0.5" prints as ".5".
	    int n1 = 0;
	    int n2 = buffer.length() - 1;
	    while (n1 <= n2 && buffer.charAt(n1) == '0') ++ n1;
	    while (n1 <= n2 && buffer.indexOf('.') != -1 && buffer.charAt(n2) == '0') --n2;
	    if (n2 > 0 && buffer.charAt(n2) == '.')
	      --n2;

	    if (n1 <= n2)
	      buffer = buffer.substring (n1, n2+1);
	    else
	      buffer = "0";
	  }
	  else {
	    // The decimals are padded or cut without rounding: with dec 2, "3.14159" becomes "3.14"
	    // and "3" becomes "3.00"; dec 0 keeps the point, so "3.7" becomes "3.".
	    if( dec >= 0 ) {
	      n = buffer.indexOf( '.' );
	      if( n == -1 )
		n = (buffer = buffer + '.').indexOf('.');

	      int add = dec - (buffer.length()-n-1);
	      if( add <= 0 )
		buffer = buffer.substring(0,n+dec+1);
	      else
		buffer = rpad( buffer, buffer.length()+add, '0' );
	    }
	    // For %f the width also caps the length by cutting from the right; the padding below never
	    // shortens text.
	    if( len > 0 && buffer.length() > len ) buffer = buffer.substring(0,len);
	  }
	  break;
	}
	if( leftjustify ) buffer = rpad( buffer, len, ' ' );
	else buffer = lpad( buffer, len, ' ' );

	out.write( buffer.getBytes() );
	// The outer ++j then moves to i, just past the conversion letter.
	j = i-1;
	++f;
      }
    }
  }
  private static String lpad( String s, int nspace, char filler )
  {
    return repeat( filler, nspace-s.length() ) + s;
  }
  private static String rpad( String s, int nspace, char filler )
  {
    return s + repeat( filler, nspace-s.length() );
  }
  private static String repeat( char filler, int nrepeat )
  {
    if( nrepeat <= 0 ) return "";
    StringBuffer filling = new StringBuffer( nrepeat );
    for( int i=0; i<nrepeat; ++i ) filling.append(filler);
    return filling.toString();
  }
  /**
   * Text between stringmark characters forms one field, with delim kept inside it. Adjacent
   * delimiters and a trailing one each add an empty field, so "a~~b~" gives a, "", b, "". When
   * delim starts with a space, runs collapse and no empty fields appear. Text after an unclosed
   * mark is dropped.
   */
  static Vector parseQuoted( String instring,
			     String delim,
			     String stringmark )
  {
    Vector outvec = new Vector( 40 );
    boolean inquotes = false;
    StringBuffer quoteline = new StringBuffer();
    // starting as if after a delimiter, so a leading delimiter gives an empty first field
    String lastToken = delim;
    String token = "";

    // With returnDelims true, each delimiter or mark character comes back as its own token, which
    // the branches compare with equals.
    StringTokenizer t = new StringTokenizer( instring,
					     delim+stringmark, true );
    int N = 0;
    while( t.hasMoreTokens() ) {
      token = t.nextToken();
      // check this one first, because delim and stringmark can be same...
      if( token.equals(stringmark) ) {
        if( inquotes ) {
          outvec.addElement( quoteline.toString() );
          inquotes = false;
        }
        else {
          quoteline.setLength( 0 );
          inquotes = true;
        }
      }
      else if( token.equals(delim) ) {
	if( inquotes ) {
	  quoteline.append( token );
	}
	else if( lastToken.equals(token) ) {
	  if (token.charAt(0) != ' ') outvec.addElement("");
	}
      }
      else {
	if( inquotes ) quoteline.append( token );
	else outvec.addElement( token );
      }
      lastToken = token;
      ++N;
    }
    if (lastToken.equals(delim) && delim.charAt(0) != ' ')
	outvec.addElement("");
    return outvec;
  }

  /**
   * A line containing '~' is split on tildes with double-quoted fields; any other line is split on
   * spaces without quoting, so " a  b " gives a and b.
   */
  public static String[] tokenLine (String line, int skip) throws IOException
  {
    if (line.length() == 0) return new String[0];

    Vector data;

    if( line.indexOf("~") != -1 ) {
      data = format.parseQuoted(line,"~","\"");
    }
    else {
      data = format.parseQuoted(line," ","");
    }
    String input[] = new String[ data.size() ];
    data.copyInto(input);
    return input;
  }
}
