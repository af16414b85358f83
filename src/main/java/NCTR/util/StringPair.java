package NCTR.util;

/**
 * An immutable pair of Strings, either of which may be null.
 *
 */
public class StringPair {
  private String first;
  private String second;


  //
  // hashcode and equals() make this pair safe for use in Sets and as HashMap keys.
  //

  public int hashCode() {
    int hash1 = 0;
    if (first != null) {
      hash1 = first.hashCode();
    }
    int hash2 = 0;
    if (second != null) {
      hash2 = second.hashCode();
    }
    // The hash is a sum, so a pair and its swap, ("a","b") and ("b","a"), hash alike but are not
    // equal. A null member counts as 0.
    return hash1 + hash2;
  }


  public boolean equals( Object ob ) {
    if (!(ob instanceof StringPair)) {
      return false;
    }
    StringPair bothSame = (StringPair)ob;
    boolean res = false;

    // Each member matches when both are null or both are equal Strings. Order matters.
    if (
        ( (first  == null  &&  bothSame.first == null) ||
        (first  != null  &&  bothSame.first != null  &&  first.equals( bothSame.first ) ) ) &&
        ( (second == null  &&  bothSame.second == null) ||
        (second != null  &&  bothSame.second != null  &&  second.equals( bothSame.second ) ) ) ) {
      res = true;
    }
    return res;
  }

  
  public String toString() {
    // StringBuffer.append prints a null member as "null", for example (x,null).
    return new StringBuffer()
    .append('(').append(first).append(',').append(second).append(')')
    .toString();
  }
  
  //
  // ACCESSORS
  //

  public final String first() {
    return first;
  }


  public final String second() {
    return second;
  }


  //
  // CONSTRUCTOR
  //

  public StringPair( String first, String second ) {
    this.first  = first;
    this.second = second;
  }

}
