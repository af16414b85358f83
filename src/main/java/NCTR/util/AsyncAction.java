package NCTR.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * An abstract class for asynchronous actions.
 * <br>
 * A utility class, with functionality for running actions off the GUI thread.
 * <br>
 * When it is finished, an ActionEvent will be posted to all listeners.
 * The listeners get their actionPerformed events fired on the GUI thread.
 * <br><br>
 * Classes extending this class will need to override the doWork() function to define the actions.
 * When doWork() is complete, an ActionEvent is fired on the GUI thread and isInProgress() becomes false there;
 * if the action was canceled without asking for the completion event, no event is fired and isInProgress() becomes false at once.
 * <br><br>
 * Blocking upon the completion of the action may be done by calling the waitForCompletion() method at any time.
 * The caller thread is suspended until the worker thread running doWork() has ended.
 */
public abstract class AsyncAction implements Runnable
{
  /**
   * These flags are plain fields written by several threads without synchronization.
   */
  protected boolean isInProgress = false;
  protected boolean isCanceled = false;
  protected boolean sendCompletionEventOnCancel = false;
  
  protected List completionListeners = new ArrayList(1); 
  protected final ActionEvent COMPLETION_ACTION_EVENT = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
  
  protected Thread thread;
  
  /**
   * To be notified of completion of the Action, add yourself as an ActionListener.
   */
  public void addActionListener(ActionListener l) {
	  // The list is locked because listeners may be added from any thread while the GUI thread
	  // fires.
	  synchronized(completionListeners) {
		  completionListeners.add(l);
	  }
  }
  
  /**
   * If you don't want completion notification anymore, this is it.
   */
  public void removeActionListener(ActionListener l) {
	  synchronized(completionListeners) {
		  if(completionListeners != null) {
			  completionListeners.remove(l);
		  }
	  }
  }
  
  protected void fireActionEvent() {
	  synchronized(completionListeners) {
		  if(completionListeners != null) {
			  int size = completionListeners.size();
			  // Listeners are called newest first, under the list lock.
			  for(int i = size-1; i >= 0; i--) {
				  ActionListener l = (ActionListener)completionListeners.get(i);
				  l.actionPerformed(COMPLETION_ACTION_EVENT);
			  }
		  }
	  }
  }
  
  /**
   * Launches the action in a seperate Thread.
   * The action is launched asynchronously, and it is ok to call waitForCompletion() to block on completion of the action.
   */
  public void launchAsync() {
	  
	  // The check and set are not atomic, so two threads launching at once may both pass.
	  if(isInProgress == true) {
		  throw new RuntimeException("Cannot launchAsync() on an AsyncAction while it is in progress.");
	  }
	  
	  isInProgress = true;
	  // Cancel state is reset so an earlier cancel does not suppress this run's completion event.
	  isCanceled = false;
	  sendCompletionEventOnCancel = false;
	  
	  thread = new Thread(this);
	  thread.start();
  }
  
  /**
   * Causes the calling Thread to block and wait for the Async Action to complete.
   * Do not call from the GUI thread if the ActionEvent handling depends on the GUI thread.
   */
  public void waitForCompletion() {
	  if(thread != null) {
		  boolean notWaitedYet = true;
		  while(notWaitedYet) {
			  try {
				  // Join is retried after an interrupt, so the caller always waits until the
				  // worker ends.
				  thread.join();
				  notWaitedYet = false;
			  } catch (InterruptedException e) {
				  notWaitedYet = true; // i guess we weren't done waiting yet
			  }
		  }
	  }
  }
  
  /**
   * @return whether the action has been launched and its completion not yet handled.
   */
  public boolean isInProgress() {
	  return isInProgress;
  }
  
  /**
   * @return whether the action has been canceled.
   */
  public boolean isCanceled() {
	  return isCanceled;
  }
  
  /**
   * Perform the actions implied by the name of the object.
   * Launching launchAsync() will fire up a Thread and call this method on that Thread.
   * cancel() interrupts that Thread; implementations should check isCanceled() or the interrupt status periodically.
   */
  public abstract void doWork();
  
  /**
   * DO NOT CALL THIS FUNCTION ELSEWHERE.
   * THE THREAD/SCHEDULER WILL CALL THIS FUNCTION
   */
  public void run() {
	  doWork();
	  if(isCanceled() == false || sendCompletionEventOnCancel == true) {
		  SwingUtilities.invokeLater(new Runnable() {
		      public final void run() {
		    	  fireActionEvent();
		          // The flag is cleared on the GUI thread after listeners run, so listeners still
		          // see the action in progress.
		          isInProgress = false;
		      }
		    });
	  }
	  else
		  isInProgress = false;
  }
  
  /**
   * Cancels the action without sending the completion event.
   * @see #cancel(boolean)
   */
  public void cancel() { cancel(false); }
  
  /**
   * Marks the action as canceled and interrupts its Thread.
   * @param sendCompletionEventOnCancel if true, the completion event is still fired when doWork() returns
   */
  public void cancel(boolean sendCompletionEventOnCancel) {
	  isCanceled = true;
	  this.sendCompletionEventOnCancel = sendCompletionEventOnCancel;
	  // The interrupt only stops doWork if it checks interruption or blocks in an interruptible
	  // call.
	  if(thread != null && thread.isAlive() == true) {
		  thread.interrupt();
	  }
  }
  
  /**
   * @return The Thread associated with this work
   */
  public Thread getThread() {
	return thread;
  }

}
