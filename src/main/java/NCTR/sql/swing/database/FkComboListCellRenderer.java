package NCTR.sql.swing.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders foreign-key combo entries by drawing text straight onto Graphics, so one instance is
 * reused for every cell and only the last value set is painted.
 */
final class FkComboListCellRenderer extends JComponent implements ListCellRenderer {

	protected static final Color DARK_GRAY = Color.darkGray.brighter().brighter();

	  /**
	   * Shared by every instance; painting must stay on the event thread, or two renderers could
	   * overwrite each other's characters.
	   */
	  protected static final char[] charBuf = new char[500];

	protected Color BLANK_FK_DISPLAY_VALUE_COLOR = Color.pink;

	protected JList list;

	protected String cellText;

	/**
		* Amount of space between bottom of characters and bottom of cell excluding
		* border.
		*/
	protected int fontDescent;

	protected Color  selectionForeground;
	protected Color  selectionBackground;
	protected Color  unSelectedForeground;
	protected Color  unSelectedBackground;

	/**
		* Prepares the default renderer's component to be painted.
		*/
	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{

		if (this.list == null)
			{
				this.list = list;
				{

					// Colors and font metrics are taken lazily from the first list rendered.
					this.selectionForeground = list.getSelectionForeground();
					this.selectionBackground = list.getSelectionBackground();
					this.unSelectedForeground = list.getForeground();
					this.unSelectedBackground = list.getBackground();

					// Descent and height are measured only once, from the renderer's own font, so
					// a later font change is not reflected in layout.
					this.fontDescent = list.getFontMetrics(this.getFont()).getDescent();

					int h = list.getFontMetrics(this.getFont()).getHeight();
					// Width 0 leaves the width to the list; the height adds one extra descent
					// below the text line.
					this.setPreferredSize(new Dimension(0, h + this.fontDescent));
				}
			}

		Color foregroundColor = (isSelected ? selectionForeground : unSelectedForeground);
		Color backgroundColor = (isSelected ? selectionBackground : unSelectedBackground);
		super.setForeground(foregroundColor);
		super.setBackground(backgroundColor);

		// Value should always be a string
		this.setText((String) value);

		return this;
	}

	/**
		* Sets the text to be displayed by the renderer.
		*/
	public final void setText(String text)
	{
		this.cellText = text;
	}

	public final boolean isOpaque() { return true; }

	/**
		* Paints the background and the part of the text before the last ':'.
		*/
	public final void paint(Graphics g) {
		int h = this.getHeight();
		int w = this.getWidth();
		g.setColor(this.getBackground());
		g.fillRect(0, 0, w, h);

		g.setColor(this.getForeground());

		if (this.cellText != null) {

			// Only the text before the last ':' is shown, so "Smith:42" paints "Smith".
			int first_bad_char_ix = cellText.lastIndexOf(':');
			// Only handle a ':' that is not the last character of the string.
			if (first_bad_char_ix != -1 && first_bad_char_ix != cellText.length() -1) {
				boolean all_blanks_to_left = true;
				for (int i = 0; i < first_bad_char_ix; i++) {
					if (cellText.charAt(i) != ' ') {
						all_blanks_to_left = false;
						break;
					}
				}
				/*
					* A blank value, unlike an empty String, is meaningful in the
					* foreign key select combo, so it is drawn whole in the
					* BLANK_FK_DISPLAY_VALUE_COLOR color.
					*/
				if (all_blanks_to_left) {
					g.setColor(BLANK_FK_DISPLAY_VALUE_COLOR);
					// A blank label is drawn together with its ':' suffix, as in "   :7", so the
					// row stays visible.
					g.drawString(cellText, 2, h-this.fontDescent);
				}
				else {
					int len = first_bad_char_ix;

					/*
					 * Take advantage of buffer of length 500; longer values are cut.
					 */
					if (len > charBuf.length) {
						// A prefix longer than the buffer is cut to 499 chars; exactly 500 is
						// copied in full.
						len = charBuf.length - 1;
					}
					cellText.getChars(0, len, charBuf, 0);
					g.drawChars(charBuf, 0, len, 2, h-this.fontDescent);
				}
			}
			else {
				// Text without a ':', or ending in one, paints only the background.
				g.drawString("", 2, h-this.fontDescent);
			}
		}
	}

	public FkComboListCellRenderer()
	{
		setFont(new Font("SansSerif", Font.PLAIN, 10));
		this.selectionForeground = null;
		this.selectionBackground = null;
		this.unSelectedForeground = null;
		this.unSelectedBackground = null;
		fontDescent = -1;
	}
}
