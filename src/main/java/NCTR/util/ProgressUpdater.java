/*
 * Lets any thread report progress to a Swing ProgressMonitor. post stores the newest note and
 * value under the object lock. On the event dispatch thread it applies them at once; otherwise it
 * queues this object once with invokeLater. run then pushes the stored values to the monitor and
 * clears the queued flag, so a burst of posts shows only the latest state. close reaches the event
 * thread the same way.
 */
package NCTR.util;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Class that updates status and progress of a long running process
 * with note and value pairs, from any thread, via a ProgressMonitor.
 *
 */
public class ProgressUpdater implements Runnable {
  public int progValue;
  public String progNote;
  private ProgressMonitor progMon;
  /**
   * True while this object waits on the event queue; posts made meanwhile only overwrite the
   * fields.
   */
  private boolean alreadyQueued;

  public void setRange( int start, int end ) {
	  progMon.setMinimum( start );
    progMon.setMaximum( end );
    progMon.setProgress( start );
  }

  public synchronized void run() {
    progMon.setProgress( progValue );
    progMon.setNote( progNote );
    alreadyQueued = false;
  }

  // if the note is null, then keep the old one
  public final void post( String newNote ) {
    post( newNote, -1 );}

  public final void post( int newValue ) {
    post( null, newValue );}

  public final int getValue() {
    return progValue;}

  public synchronized void post( String newNote, int newValue ) {
    if( newNote != null ) {
      progNote = newNote;}
    // -1 means keep the old value, so a value of -1 can never be posted.
    if( newValue != -1 ) {
      progValue = newValue;}
    if( alreadyQueued == false ) {
      if( SwingUtilities.isEventDispatchThread() ) {
        run();
      } else {
        SwingUtilities.invokeLater( this );
        alreadyQueued = true;
      }
    }
  }

  public void close() {
    if( SwingUtilities.isEventDispatchThread() ) {
      progMon.close();
    } else {
      SwingUtilities.invokeLater(
          new Runnable() {
            public final void run() {
              progMon.close();
            }
          } );
    }
  }

  public boolean isCanceled() {
    return progMon.isCanceled();
  }

  public ProgressUpdater( Component parentComponent, String dialogTitle, String label,
      int minimum, int maximum ) {

    progMon = new ProgressMonitor( parentComponent, dialogTitle, label, minimum, maximum );
    // Zero delays make the dialog pop up immediately.
    progMon.setMillisToDecideToPopup( 0 );
    progMon.setMillisToPopup( 0 );
    progMon.setProgress( minimum );
  }
}
