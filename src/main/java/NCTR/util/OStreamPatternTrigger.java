package NCTR.util;

/**
 * Used by PatternErrorFilter, which stops at the first trigger whose check returns true.
 */
public interface OStreamPatternTrigger {
    /**
     * check to see if the string trips the trigger
     *
     * @param s a String to check
     * @return true if the string trips the pattern
     */
    public boolean check(String s);
}
