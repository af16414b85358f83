package NCTR.util;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class NumberInputFilter extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
	char c = e.getKeyChar();
	
	// Only digits, '-', 'e', 'E' and '.' pass silently; anything else beeps unless it is a control
	// character.
	if (Character.isDigit(c) || (c == '-') || (c=='e') || (c=='E') || (c=='.')) {
	    return;
	} else {
	    // if it is some sort of control char, or a key with no char (Shift, arrows), don't beep
	    if(!Character.isISOControl(c) && c != KeyEvent.CHAR_UNDEFINED)
		((Component)e.getSource()).getToolkit().beep();
	}
    }

    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
	// Other characters are consumed, so only number-like text can be typed, though an ill-formed
	// sequence can still be entered.
	if (Character.isDigit(c) || (c == '-') || (c=='e') || (c=='E')|| (c=='.')) {
	    return;
	} else {
	    e.consume();
	}
    }
}
