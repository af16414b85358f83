/*
 * A button standing for one applied filter, showing a shared icon with the column name, as
 * returned by DnDFilterController.chopSchemaFromFront, above it in a small font. Any mouse press
 * opens a popup menu, built on the first press and then reused. Its two items call back into
 * actionPerformed: one shows the stored description in a dialog, the other asks the owning
 * DnDFilterController to remove this filter and button. The icon and font are static, made once
 * when the class loads, so every instance shares them.
 */
package NCTR.sql.swing.database;

import NCTR.util.XImageSource;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

class FilterButton extends JButton implements ActionListener, MouseListener {
    protected static Font smallFont;
    protected static Icon filterIcon;
    protected final DnDFilterController containingDnDFilterController;
    protected int filterLevel;
    protected String filterDescription;
    protected JPopupMenu popupMenu;

    static {
	// XPM-style icon: header (width height colors chars-per-pixel), color table, then pixel rows
	final String[] iconData = new String[]{
	    "19 14 5 1",
	    "       c None",
	    ".      c #C0C0C0",
	    "+      c #000000",
	    "@      c #008080",
	    "#      c #FFFFFF",
	    "...................",
	    "...................",
	    "..++++++++++++++...",
	    "..+@.###....@@@+...",
	    "...+@.#.....@@+....",
	    "....+@.#...@@+.....",
	    ".....+@...@@+......",
	    "......+...@+.......",
	    ".......+#.+........",
	    ".......+#.+........",
	    ".......+@@+........",
	    ".......+@@+........",
	    ".......++++........",
	    "..................."
	};
	// Runs before any constructor, so the super(filterIcon) call always finds the icon already
	// set.
	final Toolkit tk = Toolkit.getDefaultToolkit();
	filterIcon = new ImageIcon(tk.createImage(new XImageSource(iconData)));
	smallFont = new Font("Serif", Font.PLAIN, 8);	
    }

    /**
     * Returns the level given at construction; nothing in this class changes it afterwards.
     */
    public int getFilterLevel() {
	return filterLevel;
    }
    
    public void mousePressed(MouseEvent me) {
	// Both items send their action command to this button, so the strings set here must match
	// those tested in actionPerformed.
	if (popupMenu==null) {
	    popupMenu = new JPopupMenu();
	    JMenuItem mi = new JMenuItem("Describe Filter");
	    mi.setActionCommand("describe");
	    mi.addActionListener(this);
	    popupMenu.add(mi);
	    mi = new JMenuItem("Remove");
	    mi.setActionCommand("remove");
	    mi.addActionListener(this);
	    popupMenu.add(mi);
	}
	// Places the menu at the button's centre, e.g. at (40, 12) for an 80 by 24 button.
	popupMenu.show(this, getWidth()/2, getHeight()/2);
    }
    public void mouseClicked(MouseEvent me) {}
    public void mouseEntered(MouseEvent me) {}
    public void mouseExited(MouseEvent me) {}
    public void mouseReleased(MouseEvent me) {}
    public void mouseMoved(MouseEvent me) {}

    public void actionPerformed(ActionEvent ae) {
	// Any command other than the two set in mousePressed is ignored.
	if (ae.getActionCommand().equals("remove")) {
	    containingDnDFilterController.removeFilterAndButton(this);
	} else if (ae.getActionCommand().equals("describe")) {
	    JOptionPane.showMessageDialog(this,
					  filterDescription,
					  "Filter Description",
					  JOptionPane.INFORMATION_MESSAGE);

	}
    }

    public FilterButton(DnDFilterController dfc,
			String columnQualifiedName,
			int filterLevel,
			String filterDescription) {
	super(filterIcon);
	this.filterLevel = filterLevel;
	this.filterDescription = filterDescription;
	setText(DnDFilterController.chopSchemaFromFront(columnQualifiedName));
	setFont(smallFont);
	// TOP and CENTER put the label text above the icon, centred.
	setVerticalTextPosition(SwingConstants.TOP);
	setHorizontalTextPosition(SwingConstants.CENTER);
	// The controller is assigned after this, but it is only read from menu actions, which come
	// later.
	addMouseListener(this);
	containingDnDFilterController = dfc;
    }

}
