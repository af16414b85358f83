package NCTR.util;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * A Date that keeps the full year separately, so years before 1970 can be represented.
 * For such years the underlying Date's year is held at 1970.
 */
public class AncientDate extends java.util.Date
{
  
  /**
   * Holds the real year; for years before 1970 the inherited Date year stays at 1970.
   */
  private boolean valueValid;
  private int full_year;

  //////////////////////////////////////////////////////////////////////
  //       Constructors:
  //////////////////////////////////////////////////////////////////////
  public AncientDate()
  { super(System.currentTimeMillis());
    setFullYear(super.getYear()+1900);
  }
  public AncientDate(Date d)
  { super(d.getTime());
    setFullYear(super.getYear()+1900);
  }
  public AncientDate(int year,
                     int month,
                     int date)
  { this(year,month,date,0,0,0);
  }
  public AncientDate(int year,
                     int month,
                     int date,
                     int hrs,
                     int min)
   { this(year,month,date,hrs,min,0);
   }
  public AncientDate(int year,
                     int month,
                     int date,
                     int hrs,
                     int min,
                     int sec)
    { super(ancientYearFor(year+1900),month,date,hrs,min,sec);
	  setFullYear(year+1900);
    }
  
  private static final String[] month_list = {"jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec"};

  /**
   * @return the zero-based index of the month whose name starts like <code>month</code>, or -1 if none does
   */
  public int monthToInt(String month)
  {
     // figure out the month number...
	 String m = month.substring(0,3).toLowerCase();
     int i = 11; 
     while ((i >= 0)&&(!m.equals(month_list[i]))) i--;
     return i;
  }

  /**
   * Recognizes a datestring like
   * <pre>2001-01-17</pre>
   *
   * OR
   *
   * <pre>1/17/2001 10:30:00</pre>
   *
   * Date parts are read as year/month/day, unless the first part is at most 12
   * and the last part is greater than 12, in which case they are read as month/day/year.
   */
  public AncientDate(String dateString)
  {
	  int month; int full_year; int day; int hour; int min; int sec;
	  month=day=1;
	  full_year=0;
	  hour=min=sec=0;

	  String delimiters;
      if (dateString != null)
      { delimiters = "/-:. "; // "/-:." == slash hyphen colon stop(period)      

        // Delimiters are returned as tokens so the neighbours of each number can be checked.
        StringTokenizer st = new StringTokenizer(dateString,delimiters,true);
      
        String[] tokens = new String[st.countTokens()]; int cnt = 0;
        while (st.hasMoreTokens())
        { tokens[cnt++] = st.nextToken();
        }
        
        int dtix=0,ttix=0;
        int[] datePart = new int[4];
        int[] timePart = new int[4];
        
        for (int i=0;i<cnt;i++)
        { char c  = tokens[i].charAt(0);
          // Neighbouring tokens decide whether a number is a date or time part; a blank stands in
          // at either end.
          char pc = (i > 0)    ? tokens[i-1].charAt(0) : ' ';
          char nc = (i < cnt-1)? tokens[i+1].charAt(0) : ' ';
          
          if (delimiters.indexOf(c) != -1)
          { // will treat all seperators alike here...
            continue;
          }
          else
          // a number next to '-' or '/' is part of the date
          if ((pc=='-') || (pc=='/') ||
              (nc=='-') || (nc=='/'))
          {
            String ただの文字列 = tokens[i];
            // A part that does not start with a digit is read as a month name; an unknown name
            // gives -1+1 = 0.
            int month_int=0; char mstart = ただの文字列.charAt(0);
            if ('0' <= mstart && mstart <= '9')
                month_int = Integer.valueOf(ただの文字列).intValue();
            else
	           { month_int = monthToInt(ただの文字列)+1;
	           }
            
            // More than four date parts, or four time parts, overflows the arrays with
            // ArrayIndexOutOfBoundsException.
            datePart[dtix++] = (month_int >= 0) ? month_int : 0;
          }
          else
          { // regular old '.' or ':' we can deal with these too!
            if ((pc==':') || (pc=='.')    ||
                (nc==':') || (nc=='.'))
            { timePart[ttix++] = Integer.valueOf(tokens[i]).intValue();
            }
          }
        }
      
        // Read as YY/MM/DD, or as MM/DD/YYYY when the first part can be a month
        // and the last part is greater than 12.
        // A string with no date parts keeps month 1 and day 1.
        if (dtix > 0)
        { full_year = datePart[0];
          month     = datePart[1];
          day       = datePart[2];
          // Example: "1/17/2001" gives parts 1,17,2001; 1 <= 12 and 17 > 12, so month 1, day 17,
          // year 2001.
          if (full_year <= 12 && (day > 12 ) )
          { month     = datePart[0];
            day       = datePart[1];
            full_year = datePart[2];
          }
        }
        
        hour      = timePart[0];
        min       = timePart[1];
        sec       = timePart[2];
      }
      
      // Two-digit years are taken as 1900s: 99 becomes 1999, and 5 becomes 1905.
      if (full_year < 100)
          full_year += 1900;
          
      // The day starts at the 1st, so that setting a shorter month does not roll into the next one.
      setDate(1);
      setFullYear(full_year);
      // Parts are 1-based months while Date uses 0-based; a missing date keeps month 1, which
      // becomes January.
      setMonth(--month);
      setDate(day);
      setHours(hour);
      setMinutes(min);
      setSeconds(sec);
  }


  //////////////////////////////////////////////////////////////////////
  //       New Methods...
  //////////////////////////////////////////////////////////////////////
  public int getYear() { return full_year-1900; }
  public void setYear(int year) { setFullYear(year+1900); }

  // the calendar year, which may be before 1970
  public int getFullYear() { return full_year; }
  public void setFullYear(int fullyear) {  full_year = fullyear;
                                           // Before 1970 the inherited year is pinned to 1970, or to
                                           // 1972 for a leap year so that 29 February stays, so
                                           // inherited getTime and compareTo do not reflect the
                                           // real year.
                                           if (isAncient())
	          					             super.setYear(ancientYearFor(fullyear));
	                                       else
                                             super.setYear(fullyear-1900);
	                                    }
  // extra questions that are helpful...
  public boolean isAncient() { return full_year < 1970; }
  // the year (less 1900) the inherited Date holds for a year before 1970
  private static int ancientYearFor(int fullyear) {
    return (fullyear % 4 == 0 && (fullyear % 100 != 0 || fullyear % 400 == 0)) ? 72 : 70;
  }
  
  //////////////////////////////////////////////////////////////////////
  //       Comparison methods, to help with equalities...
  //////////////////////////////////////////////////////////////////////
  public int diff(AncientDate that)
  {
    // Compared field by field from year down to second so that years before 1970 order correctly;
    // milliseconds are ignored.
    int diff = this.getFullYear() - that.getFullYear();
    if (diff == 0) diff = this.getMonth()      - that.getMonth();
    if (diff == 0) diff = this.getDate()       - that.getDate();
    if (diff == 0) diff = this.getHours()      - that.getHours();
    if (diff == 0) diff = this.getMinutes()    - that.getMinutes();
    if (diff == 0) diff = this.getSeconds()    - that.getSeconds();
    
    return diff;
  }
  public boolean before(AncientDate that) { return diff(that) < 0; }
  public boolean after(AncientDate that)  { return diff(that) > 0; }
  public boolean equals(Object that)
  {
    if (that == null)
       return false;
    else
    if (that instanceof AncientDate)
       return diff((AncientDate)that) == 0;
    else
    if (that instanceof java.util.Date)
    { if (!isAncient())
        return super.equals(that);
      else
      	return false;
    }
    else
    	return false;
  }    
  // from the same fields as diff, so that equal AncientDates hash alike
  public int hashCode() { return toString().hashCode(); }

  public String toString()
  {
    return ""+this.getFullYear()+"-"+(this.getMonth()+1)+"-"+this.getDate()+" "+
               this.getHours()+":"+this.getMinutes()+":"+this.getSeconds();
  }
  public String toSQLString()
  {
    // Example: 17 Jan 1850 10:30:05 gives TO_DATE('1-17-1850 10:30:5', 'MM-DD-YYYY HH24:MI:SS').
    return
    "TO_DATE("+
         "'"+(this.getMonth()+1)+"-"+this.getDate()+"-"+this.getFullYear()+
                     " "+this.getHours()+":"+this.getMinutes()+":"+this.getSeconds()+"'"+
    ", 'MM-DD-YYYY HH24:MI:SS')";
  }
  
  
  //////////////////////////////////////////////////////////////////////
  //       SQL Representations
  //////////////////////////////////////////////////////////////////////
  public java.sql.Date  getSqlDate()  { return new java.sql.Date(getFullYear()-1900,getMonth(),getDate()); }
  public java.sql.Time  getSqlTime()  { return new java.sql.Time(getHours(),getMinutes(),getSeconds()); }
  public java.sql.Timestamp getSqlTimestamp() { return new java.sql.Timestamp(getFullYear()-1900,getMonth(),getDate(),getHours(),getMinutes(),getSeconds(),0); }

}
