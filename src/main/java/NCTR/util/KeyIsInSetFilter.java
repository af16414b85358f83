package NCTR.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Only allows typed characters that occur in the specified string to be processed;
 * use like this:
 * <code>t.addKeyListener(new KeyIsInSetFilter("0123456789"));</code>
 *
 */
public class KeyIsInSetFilter extends KeyAdapter {
    String theSet;

    public KeyIsInSetFilter(String theSet) {
	this.theSet=theSet;
    }

    public void keyTyped(KeyEvent e) {
	// Characters not in theSet are consumed, so the component never receives them.
	if(theSet.indexOf(e.getKeyChar())==-1) {
	    e.consume();
	}
    }
}
