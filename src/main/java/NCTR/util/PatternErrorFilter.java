package NCTR.util;

import java.util.Vector;

/**
 * Filter for detecting specific error strings in the output stream and
 * triggering appropriate alternative output
 */

public class PatternErrorFilter extends ErrorFilter {
    Vector list;
    int next=0;

    public PatternErrorFilter() {
        // debugFlag belongs to ErrorFilter.
        debugFlag = true;
        list=new Vector();
    }
    public void addPattern(OStreamPatternTrigger p) {
        list.addElement(p);
    }
    
    // stops at the first trigger that fires
    protected void check(String s) {
        int l=list.size();
        int i=0;
        // Triggers run in insertion order and stop at the first that returns true; the index
        // reached is not used.
        while (i<l&&!((OStreamPatternTrigger)(list.elementAt(i))).check(s)) {
            i++;
        }
    }
}
