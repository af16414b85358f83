/*
 * Converts between scientific and fixed point decimal strings by moving digits and padding zeros
 * as text, never through a floating point value, so every digit of the input is kept.
 * getFixedPointStringFromFloating splits the input into sign, integer, fraction and exponent
 * parts, then shifts the decimal point by the exponent. getFloatingPointStringFromFixed finds the
 * first nonzero digit and counts its distance from the point. The two methods share no state, and
 * either may be called alone.
 */
package NCTR.util;

import java.util.StringTokenizer;

/** Given a possibly scientific string notation floating
    point number, converts it to fixed point string
    notation. So "1.205E+2" becomes "120.5". */

public class Conversions
{
    public static String getFixedPointStringFromFloating(String A_num) throws NumberFormatException {
      try {
	// Account for a sign at the beginning of the string.
      	char sign = '+';
	String A_int = null, A_frac = null, A_exp = null;

      	// Returning the delimiters lets the code see which of '.', 'e' or 'E' split each part; for
      	// "1.205E+2" the tokens are "1", ".", "205", "E", "+2".
      	StringTokenizer tk = new StringTokenizer(A_num, ".eE", true);
      	char separator;
	String aux = tk.nextToken().trim();

	// The sign is read from the first token's first character; when that is not a sign, the same
	// character acts as the separator, so '.' marks a missing integer part and a digit leads into
	// the integer branch.
	if ((sign = aux.charAt(0)) =='+' || sign == '-') {
      		if (aux.length() > 1) {
			aux = aux.substring(1, aux.length()).trim();
			separator = aux.charAt(0);
		}
		else {
			aux = tk.nextToken();
			separator = aux.charAt(0);
			if (separator != '.') throw new NumberFormatException("Digits or decimal point expected after inital sign.");
		}
      	}
	else separator = sign;
      
	if (separator == '.') {
		A_int = "";
		aux = tk.nextToken().trim();
		A_frac = aux;
		if (tk.hasMoreTokens()) {
			aux = tk.nextToken();
			separator = aux.charAt(0);
			// Any separator other than 'e' or 'E' is rejected here, and so is an exponent marker
			// with nothing after it.
			if (!(separator == 'e' || separator == 'E') || !tk.hasMoreTokens()) throw new NumberFormatException();
		}
	}
	else {
		A_int = aux;
		if (!tk.hasMoreTokens()) A_frac ="";
      		else {
	      		aux = tk.nextToken();
			separator = aux.charAt(0);
			if (separator == '.') {
		  		aux = tk.nextToken().trim();
		  		A_frac = aux;
		  		if (tk.hasMoreTokens()) {
					aux = tk.nextToken();
					separator = aux.charAt(0);
					if (!(separator == 'e' || separator == 'E') || !tk.hasMoreTokens()) throw new NumberFormatException();
		  		}
			}
			else { 
		  		A_frac ="";
		  		if (!(separator == 'e' || separator == 'E') || !tk.hasMoreTokens()) throw new NumberFormatException();
			}
      		}
	}

      	int exp_int = 0;
      
      	// Integer.parseInt takes a leading '-' but not a '+', hence the strip; with no exponent
      	// the shift stays zero.
      	if (tk.hasMoreTokens()) {
		A_exp = tk.nextToken().trim();
		char zz = A_exp.charAt(0);
		if (zz == '+') A_exp = A_exp.substring(1,A_exp.length());
		exp_int = Integer.parseInt(A_exp);
	}

	int i_length = A_int.length(), f_length = A_frac.length();

	int aExp_int = exp_int>=0?exp_int:(-exp_int);

	if (i_length ==0) if (f_length ==0) throw new NumberFormatException("No digits specified"); 

	if (i_length >0) {
		for (int i = i_length-1; i>=0; i--) 
	    	if (!Character.isDigit(A_int.charAt(i))) throw new NumberFormatException("Non digit before decimal point");
      	}

      	if (f_length >0) {
		for (int i = f_length-1; i>=0;i--) 
	    	if (!Character.isDigit(A_frac.charAt(i))) throw new NumberFormatException("Non digit after decimal point");
      	}

      	// The capacity leaves room for the sign, the point, every digit and up to aExp_int padding
      	// zeros.
      	StringBuffer ret_str = new StringBuffer(2+aExp_int+i_length+f_length);

	if (sign == '-') ret_str.append('-'); 
	if (exp_int >= 0)
	{
		ret_str.append(A_int);
	  	if (exp_int == 0)  
		{
	    		if (f_length != 0)
		    	{
			   	ret_str.append('.');
			   	ret_str.append(A_frac);
		   	}
      		} 
		else if (exp_int > f_length) {
	    		ret_str.append(A_frac);
	    		int aux2 = exp_int - f_length; 
	    		char[] cero = new char[aux2]; 
	    		for (int i = 0; i < aux2; i++) cero[i]='0';
	    		ret_str.append(cero);
		} else {
	    		// The point lands inside the fraction: "1.205E+2" appends "20" and then ".5",
	    		// giving "120.5"; when the shift equals the fraction length, no point is written.
	    		ret_str.append(A_frac.substring(0,exp_int));
	    		if (exp_int != f_length)
		    	{
			   	ret_str.append('.');
		      	ret_str.append(A_frac.substring(exp_int,f_length));
		    	} 
		}
      	} else if (aExp_int > i_length) {
		ret_str.append("0.");
		int aux2 = aExp_int - i_length; 
		char[] cero = new char[aux2]; 
		for (int i = 0; i < aux2; i++) cero[i]='0';
		ret_str.append(cero); 
		ret_str.append(A_int);
		ret_str.append(A_frac);
      	} else {
		// The point lands inside the integer digits: "123.4E-2" splits after one digit to give
		// "1.234", and "12E-2" leaves nothing before the point, so a '0' leads, giving "0.12".
		int aux2 = i_length - aExp_int; 
		if (aux2 != 0) ret_str.append(A_int.substring(0, aux2));
		else ret_str.append('0');
		ret_str.append('.');
		ret_str.append(A_int.substring(aux2, i_length));
	   	ret_str.append(A_frac);
      	}
      	return ret_str.toString();
      } 
      catch (NumberFormatException e) { 
	throw e; 
      }
      catch (Exception e) 
      { 
        System.out.println(e);
	throw new NumberFormatException(); 
      }

    }
  
    /** Converts a fixed point string representing a real number to its ordinary 
        scientific representation. 
    <p>
    Example: "00.0001205" is converted to "1.205E-4". 
    */

    public static String getFloatingPointStringFromFixed(String num) throws NumberFormatException
    {
      try {
	int length = num.length();
      
	int index;
	char sign;
      
	// The first '-' found anywhere sets the sign, and the scan for digits begins just after it.
	if ((index = num.indexOf('-')) != -1) 
		{
	  	sign = '-';
	  	index++;
		}
      	else 
		{
	  	sign = '+';
	  	index = 0;
		}
      
	char c;
	while (index < length && (!Character.isDigit(c = num.charAt(index)) || c == '0')) index++;

	if (index == length) return "0.0"; // If the string is odd or invalid,
					   // we return the ordinary 0.

	// At this point index<length and num.charAt(index) is the first non-zero
	// digit of num.

	int first = index;
	int last = num.indexOf('.');
	if (last == -1) last = length;
      
	// E is the power of ten of the first nonzero digit. For "00.0001205", first is 6 and the point
	// is at 2, so E = -4. For "120.5", first is 0 and last is 3, so E = 3 - 0 - 1 = 2, where the
	// -1 discounts the digit itself.
	int E=first > last?last-first:last-first-1;
      
	StringBuffer ret_exp = new StringBuffer(length+10);
      
	if (sign == '-') ret_exp.append('-');
	ret_exp.append(num.charAt(first));
	ret_exp.append('.');

	boolean trailing_zero = true;
  
	index++;
	// Every later digit is copied and dots are skipped, until some other character ends the scan;
	// "120.5" yields "1.205".
	while (index<length)
	{
	  	char cc = num.charAt(index);
		if (Character.isDigit(cc)) 
		{
		    	ret_exp.append(cc);
		    	trailing_zero = false;
		} 
		else if (cc != '.') break; // We just ignore possible dots that appear here.
		index++;
	}
      
	// A lone significant digit still gets a fractional zero, so "5" becomes "5.0"; E is written
	// without a '+' and left out when it is zero.
	if (trailing_zero) ret_exp.append('0');
      
	if (E!=0) 
	{
	  	ret_exp.append('E');
	  	ret_exp.append(String.valueOf(E));
	}
      
	return ret_exp.toString();
      
      }
      catch (Exception e) { throw new NumberFormatException(); }

    }

} /* eof class */
