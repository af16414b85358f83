/*
 * Lets a JComboBox be searched by typing several characters. The constructor installs the manager
 * on the combo. selectionForKey appends each typed character to a search string and selects the
 * first element after index 0 that contains it, ignoring case. The current string is shown in a
 * yellow label floated in the root pane's popup layer just above the combo. Enter or Tab hands the
 * string to registered listeners through one shared event and then clears it, while Escape and
 * backspace edit it.
 */
package NCTR.sql.swing.database;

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

//  Manages the searching for first entries in combo box lists whose strings contain
//	progressively longer strings input via the keyboard. Also pops up a label at
//	the top of the combo box showing current search string.
public class MultipleKeySelectionManager implements JComboBox.KeySelectionManager 
{
	protected static final int ESCAPE_KEY_CHAR = KeyEvent.VK_ESCAPE;
	protected static final int BACK_SPACE_KEY_CHAR = KeyEvent.VK_BACK_SPACE;
	protected static final int GO_KEY_CHAR = KeyEvent.VK_ENTER;

	protected JComboBox srcCombo;
	protected JLabel popupLabel;
	/**
	 * Null until the first display update, which adds the label to the combo's root pane.
	 */
	protected JLayeredPane layeredPane;
	protected ArrayList actionListeners;
	
	/**
	 * Cleared whenever the label is hidden.
	 */
	protected String currentSearchString = "";

	/**
	 * One event, with this manager as source and a null command, reused for every Enter or Tab
	 * dispatch. Listeners must call getSearchString during the call, since the string is cleared
	 * right after.
	 */
	protected final ActionEvent GO_KEY_ACTION_EVENT;

	//  Methods Implementing the KeySelectionManager Interface
	//---------------------------------------------------------------------
	//
	//	OVERRIDDEN TO GIVE FEEDBACK AND ALLOW ENTRY OF MULTIPLE
	//	CHARACTERS, RATHER THAN JUST FIRST LETTER OF PROGRESSIVE LENGTH SUB-STRINGS
	//
	//---------------------------------------------------------------------
	public int selectionForKey(char keyChar, ComboBoxModel model)  
	{
		// Do the Value Search
		switch (keyChar)
		{ 
			// Enter and Tab notify the listeners and then fall through into the next case, which
			// hides the label and returns -1 so this key leaves the selection unchanged.
			case GO_KEY_CHAR: //  enter key
			case KeyEvent.VK_TAB:
			{
				// allow listeners to act on search string
				Iterator aListIter = actionListeners.iterator();
				while ( aListIter.hasNext() )
				{
					((ActionListener)aListIter.next()).actionPerformed(GO_KEY_ACTION_EVENT);
				}
				setFloatingTextVisible(false);
			}
			case KeyEvent.CHAR_UNDEFINED: // any other non-character key (arrow keys, etc.)
			{
				setFloatingTextVisible(false);
				return -1;
			}
			// Backspace removes the last character; on an empty string it hides the label instead.
			case BACK_SPACE_KEY_CHAR: 
			{
				if (currentSearchString.length() > 0)
					currentSearchString = currentSearchString
					                         .substring(0, currentSearchString.length()-1);
				else
					setFloatingTextVisible(false);
				break;
			}
			case ESCAPE_KEY_CHAR: 
			{
				currentSearchString = "";
				setFloatingTextVisible(false);
				break;
			}
			// Any other character extends the string, and the label is shown the first time.
			default:
			{
				String s = currentSearchString;
				currentSearchString = s + keyChar;
				if ( !getFloatingTextVisible() )
				{
					setFloatingTextVisible(true);
				}
				break;
			} 
		}
		popupLabel.setText(currentSearchString);
		updatePopupSearchStringDisplay();
	
		if ( currentSearchString.length() > 0 )
		{
			String uc = currentSearchString.toUpperCase();
			int elementCount = model.getSize();
			// Index 0 is never matched; it is returned when no later element contains the string.
			// Example: typing 'a' then 'n' searches for "AN" and picks the first such element,
			// such as "Banana".
			for (int item = 1; item < elementCount; item++) 
			{
				String elementStr = model.getElementAt(item).toString().toUpperCase();
				if ( elementStr.indexOf(uc) != -1 ) 
				{
					return item;
				}
			}
			return 0;
		}
	
		// Nothing specified return Current Value
		return -1;
	}

	//-------------------------------------------------------------
	public void addActionListener(ActionListener p_listener)
	{ 
		actionListeners.add(p_listener);
	}
	//-------------------------------------------------------------
	public void removeActionListener(ActionListener p_listener)
	{ 
		actionListeners.remove(p_listener);
	}
	//------------------------------------------------------------
	public void setSearchString(String _search)
	{ 
		// Updates the label text only; its visibility and position stay as they are.
		currentSearchString = _search;
		popupLabel.setText(_search);
	}
	public String getSearchString()
	{ 
		return currentSearchString;
	}
	//------------------------------------------------------------
	protected void updatePopupSearchStringDisplay()
	{
		if ( layeredPane == null )
		{
			// Requires the combo to already be inside a root pane.
			layeredPane = srcCombo.getRootPane().getLayeredPane();
			layeredPane.add(popupLabel, JLayeredPane.POPUP_LAYER, 0);
		}
		
		Point comboPoint = null;

		if ( srcCombo.isVisible() )
		{
			try
			{
				comboPoint = srcCombo.getLocationOnScreen();
				// Any exception here, for example when the combo is not showing on screen, leaves
				// the label where it was.
				SwingUtilities.convertPointFromScreen(comboPoint, layeredPane);
			} 
			catch (Exception e)
			{
				return;
			}
		}
		// No position to place the label at when the combo is not visible
		if ( comboPoint == null )
			return;
		Dimension d = popupLabel.getPreferredSize();
		int labelHeight = d.height;
		// Puts the label's bottom one pixel above the combo's top: a combo at y 200 with a
		// 16-pixel label gives a label y of 183.
		popupLabel.setBounds(comboPoint.x,
		                     comboPoint.y - labelHeight - 1,
		                     d.width,
		                     labelHeight
		                    );
		popupLabel.repaint();
	}

	//------------------------------------------------------------
	public void setFloatingTextVisible(boolean p_isVisible)
	{ 
		// Hiding also clears the search string, so the next key starts a new search.
		if ( !p_isVisible )
			currentSearchString = "";
		popupLabel.setVisible(p_isVisible);
	}
	//------------------------------------------------------------
	public boolean getFloatingTextVisible()
	{ 
		return popupLabel.isVisible();
	}
	//------------------------------------------------------------
	public MultipleKeySelectionManager(JComboBox p_combo)
	{
		srcCombo = p_combo;

		popupLabel = new JLabel();
		popupLabel.setOpaque(true);
		popupLabel.setBackground(Color.yellow);
		popupLabel.setForeground(Color.black);
		
		actionListeners = new ArrayList(1);
		GO_KEY_ACTION_EVENT = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
		
		srcCombo.setKeySelectionManager(this);
	}
}
