/*
 * Paints each combo list item itself, with a small fixed font. The first call caches the list's
 * colours and font metrics and sets the row height, and later calls only choose the selected or
 * unselected colours and store the item text for paint(). paint() draws the text before the last
 * colon. When everything before the colon is blank, it draws the whole item in pink, and it draws
 * nothing visible for text with no colon, such as the blank item.
 */
package NCTR.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class FkComboListCellRenderer extends JComponent implements ListCellRenderer {
// Own JComponent that takes care of its own rendering, drawing only the
// display part of a "display:key" item

	protected static final Color DARK_GRAY
		= Color.darkGray.brighter().brighter();
	protected Color BLANK_FK_DISPLAY_VALUE_COLOR
		= Color.pink;


	protected JList list;
	protected String cellText ;
	protected int fontDescent ;
	protected Color selectionForeground;
	protected Color selectionBackground;
	protected Color unSelectedForeground;
	protected Color unSelectedBackground;

	// Shared buffer for drawing the display part
	protected static final char[] charBuf = new char[500];

	public FkComboListCellRenderer() {
		super();
		// Small fixed font, also used to size the cells
		setFont(new Font("SansSerif", Font.PLAIN, 10));

		selectionForeground = null;
		selectionBackground = null;
		unSelectedForeground = null;
		unSelectedBackground = null;
		fontDescent = -1;
	}


	public Component getListCellRendererComponent(
                                          JList list,
                                          Object value,
                                          int index,
                                          boolean isSelected,
                                          boolean cellHasFocus) {


		// Colours and metrics are taken from the first list only and reused for every later call.
		if (this.list == null) {
			this.list = list;
			selectionForeground = list.getSelectionForeground();
			selectionBackground = list.getSelectionBackground();
			unSelectedForeground = list.getForeground();
			unSelectedBackground = list.getBackground();
			fontDescent =list.getFontMetrics(getFont()).getDescent();
			int fontHeight =list.getFontMetrics(getFont()).getHeight();

			// Height is the font height plus its descent, leaving room below the baseline drawn at
			// h-fontDescent.
			setPreferredSize(new Dimension(0, fontHeight+fontDescent));
		}
		Color cf = (isSelected) ? selectionForeground : unSelectedForeground;
		Color cb = (isSelected) ? selectionBackground : unSelectedBackground;

		super.setForeground(cf);
		super.setBackground(cb);
		setText(((String)value));
		return this;
	}

	public void setText(String text) {
		cellText = text;
	}

	public boolean isOpaque() {
		return true;
	}


   public void paint(Graphics g) {
        int h = getHeight();
        int w = getWidth();
        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);
   		g.setColor(getForeground());
		if (cellText != null) {
			int colon = cellText.lastIndexOf(':');
			// NULL_ITEM has no colon
			if (colon == -1) {
				g.drawString("", 2, h-fontDescent);
			}
			else {
				int withinLimit = 1;
				charLoop: {
					// For "Smith:42", colon is 5 and "Smith" is drawn; for ":42" or "  :42", no
					// character before the colon is non-blank, so withinLimit stays 1.
					for (int i = 0; i<colon; i++) {
						if (cellText.charAt(i) != ' ') {
							withinLimit = 0;
							break charLoop;
							}
					}
				}

				if (withinLimit == 1) {
					// Blank display value: show the whole item highlighted
	                g.setColor(BLANK_FK_DISPLAY_VALUE_COLOR);
	                g.drawString(cellText, 2, h-fontDescent);
				}
				else {
					// Draw only the display part before the colon
					if (colon > charBuf.length) {
						colon = charBuf.length-1;
					}
					cellText.getChars(0, colon, charBuf, 0);
					g.drawChars(charBuf, 0, colon, 2, h-fontDescent);
				}
			}
		}
   }
}
