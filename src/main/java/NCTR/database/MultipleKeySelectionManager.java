/*
 * The manager installs itself on the combo in its constructor. The floating label is added to the
 * root pane's layered pane, at popup layer, on the first update, and it is placed just above the
 * combo each time a key changes the search string. Hiding the label always clears the search
 * string, so both Escape and a finished edit start the next search empty. FkCellEditor reads the
 * string to build its "Fill with items containing" menu item.
 */
package NCTR.database;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

// Key selection manager that accumulates typed characters into a search
// string, shows it in a floating label above the combo box and selects the
// first item (after the blank one) that contains it, ignoring case.
// Backspace deletes a character, Escape clears the string, and Enter or Tab
// notify the registered action listeners.
class MultipleKeySelectionManager implements JComboBox.KeySelectionManager {

	protected	String			currentSearchString = "";
	protected	final static int	ESCAPE_KEY_CHAR	= 27;
	protected	final static int	BACK_SPACE_KEY_CHAR	= 8;
	protected	final static int	GO_KEY_CHAR	= 10;

    protected JComboBox srcCombo;
	protected JLabel popupLabel;
	protected JLayeredPane layeredPane;
	protected ArrayList actionListeners;
	/**
	 * The id 1001 is ActionEvent.ACTION_PERFORMED; one instance is sent on every Enter or Tab.
	 */
	protected final ActionEvent GO_KEY_ACTION_EVENT;


	public MultipleKeySelectionManager(JComboBox srcCombo) {
		this.srcCombo = srcCombo;
		// Floating label showing the accumulated search string
		popupLabel = new JLabel();
		popupLabel.setOpaque(true);
		popupLabel.setBackground(Color.yellow);
		popupLabel.setForeground(Color.black);
		actionListeners = new ArrayList(1);
		GO_KEY_ACTION_EVENT = new ActionEvent(this, 1001, null);
		this.srcCombo.setKeySelectionManager(this);
	}



    /**
     * Returns -1 to leave the selection unchanged, the index of the first matching item, or 0 (the
     * blank item) when nothing matches.
     */
    public int selectionForKey(char aKey, ComboBoxModel aModel) {

		switch(aKey) {
			case	ESCAPE_KEY_CHAR:
				// wipe out
				currentSearchString = "";
				setFloatingTextVisible(false);
				break;

			case	BACK_SPACE_KEY_CHAR:
				if (currentSearchString.length() > 0) {
					currentSearchString
						=	currentSearchString.substring(0, currentSearchString.length()-1);
				}
				else {
					setFloatingTextVisible(false);
				}
				break;

			// Keys that produce no character hide the label and leave the selection unchanged.
			case	KeyEvent.CHAR_UNDEFINED:
				setFloatingTextVisible(false);
				return -1;

			case	GO_KEY_CHAR:
			// Tab is handled like Enter, because KeyEvent.VK_TAB equals the tab character.
			case	KeyEvent.VK_TAB:
				// Notify the listeners and hide the search string
				Iterator iter = actionListeners.iterator();
				ActionListener listener;
				while (iter.hasNext()) {
					listener = (ActionListener)iter.next();
					listener.actionPerformed(GO_KEY_ACTION_EVENT);
				}
				setFloatingTextVisible(false);
				return -1;

			default:
				currentSearchString += aKey;
				if (getFloatingTextVisible() == false) {
					setFloatingTextVisible(true);
				}

				break;
		}

		popupLabel.setText(currentSearchString);

		updatePopupSearchStringDisplay();

		if (currentSearchString.length() > 0) {
			String searchStr	= currentSearchString.toUpperCase();
			int numElts = aModel.getSize();
			Object eltAt = null;
			// Index 0 is the blank item
			for (int i = 1; i < numElts; i++) {
				eltAt = aModel.getElementAt(i);
				if (eltAt.toString().toUpperCase().indexOf(searchStr)
						!= -1) {
					return i;
				}
			}
			return 0;
		}

		// -1: no selection change
		return -1;
	}


	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
		actionListeners.remove(listener);
	}



	public void setSearchString(String searchString) {
		currentSearchString = searchString;
		popupLabel.setText(currentSearchString);
	}


	public String getSearchString() {
		return currentSearchString;
	}


	protected void updatePopupSearchStringDisplay() {

		if (layeredPane == null) {
			// The label is added to the layered pane once, when the first key is typed.
			layeredPane = srcCombo.getRootPane().getLayeredPane();
			layeredPane.add(popupLabel, JLayeredPane.POPUP_LAYER, 0);
		}

    	Point point = null;
		if (srcCombo.isVisible()) {
			try {
				point = srcCombo.getLocationOnScreen();
				SwingUtilities.convertPointFromScreen(point, layeredPane);
			} catch (Exception exc) {
				return;
			}
		}

		Dimension dim = popupLabel.getPreferredSize();
		int height = dim.height;
		// Placed one pixel above the top edge of the combo, at the label's preferred size.
		popupLabel.setBounds(point.x, point.y-height-1 ,
							dim.width, height);
		popupLabel.repaint();
	}


	public void setFloatingTextVisible(boolean visible) {
		if (visible == false) {
			currentSearchString = "";
		}
		popupLabel.setVisible(visible);
	}


	 public boolean getFloatingTextVisible() {
		return popupLabel.isVisible();
	}

}
