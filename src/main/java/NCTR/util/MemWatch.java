/*
 * A thread that prints the runtime's total and free memory, then sleeps milli milliseconds (2000
 * by default), repeating until it is interrupted during a sleep.
 */
package NCTR.util;

public class MemWatch extends Thread {
    private long milli;

    public MemWatch() { this(2000); }

    public MemWatch(long milli) {
	this.milli=milli;
        System.out.println("New MemWatch.");
    }

    public void run() {
	boolean more=true;
	Runtime r=Runtime.getRuntime();
	while(more) {
	    System.out.println("" + r.totalMemory() + " total, "
		     +r.freeMemory() + " free. ");
	    try { sleep(milli); } catch (InterruptedException e) {
    System.out.println("MemWatch Interrupted.");
                more=false;
	    }
	}
	stop();
    }
}
