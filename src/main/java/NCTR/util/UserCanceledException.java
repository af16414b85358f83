package NCTR.util;

/**
 * An exception to indicate the user has canceled
 * an operation or workflow.
 */
public class UserCanceledException extends Exception {
  
}
