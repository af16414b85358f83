/*
 * A Swing renderer that paints each cell of a TableEdit itself rather than through a label.
 * getTableCellRendererComponent chooses colors from the kind of row (query-by-example, insert,
 * failed update, row needing update, selected or plain) and stores the value's text. paint then
 * fills the background, outlines a focused cell and draws that text, optionally cut at the last
 * ':'. One instance serves every cell, so the fields set by the first method are read by the paint
 * that follows it.
 */
package NCTR.database;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/** 
	Renderer for all cells in a table.
*/
public class FastCellRenderer extends JComponent implements TableCellRenderer {

	/** Display data exactly as pulled from the database, including foreign keys. */
	public static final int NO_REMOVE_FK_VALS = 0;

	/** Remove trailing foreign keys from displayed values. */
	public static final int REMOVE_FK_VALS = 1;

	// dark gray
	protected static final Color DARK_GRAY = Color.darkGray.brighter().brighter();

	/**
	 * Used for cells whose text before the last ':' is all spaces; such text is drawn whole in
	 * this color.
	 */
	protected Color BLANK_FK_DISPLAY_VALUE_COLOR = Color.pink;

	protected String cellText;
	/**
	 * Measured once, on the first paint; -1 means not yet measured. The text baseline sits this
	 * far above the bottom edge.
	 */
	protected int fontDescent = -1;

	protected final Color focusCellBackground;
	protected final Color focusCellForeground;
	protected final Color selectionForeground;
	protected final Color selectionBackground;
	protected final DateFormat dateFormatter;
	protected final TableEdit tableEdit;
	protected final boolean removeFkVals;
	protected boolean qbeRow;
	protected boolean hasFocus;

	/**
	 * Static, so all renderers share it; paint copies the prefix it draws into this buffer.
	 */
	protected static final char[] charBuf = new char[500];

	/**
		Create a new cell renderer.

		@param tableEdit The table for which this is a renderer.
		@param removeFkVals Either NO_REMOVE_FK_VALS, in which case whatever's in the object is displayed, or REMOVE_FK_VALS,
		in which case any trailing ":fk" strings are stripped off.
	*/
	public FastCellRenderer(TableEdit tableEdit, int removeFkVals) {
		setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12));
		this.tableEdit = tableEdit;
		this.removeFkVals = removeFkVals == REMOVE_FK_VALS;
		this.dateFormatter = this.tableEdit.getDateTimeFormatter();
		this.focusCellForeground = UIManager.getColor("Table.focusCellForeground");
		this.focusCellBackground = UIManager.getColor("Table.focusCellBackground");
		this.selectionForeground = this.tableEdit.getSelectionForeground();
		this.selectionBackground = this.tableEdit.getSelectionBackground();
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		int rowIx, int colIx) {
		Color fg = null;
		Color bg = null;
		this.hasFocus = hasFocus;
		this.qbeRow = false;

		// A cell counts as selected only if TableEdit also reports its row as selected.
		isSelected = isSelected && tableEdit.isRowSelected(rowIx);

		if(this.tableEdit.isQbeRow(rowIx)) {
			this.qbeRow = true;
			fg = isSelected ? selectionForeground : Color.black;
			bg = isSelected ? selectionBackground : Color.lightGray;
		} else if(tableEdit.isInsertRow(rowIx)) {
			fg = isSelected ? selectionForeground : Color.blue;
			bg = isSelected ? selectionBackground : Color.lightGray;
			DatabaseTableModel model = (DatabaseTableModel) tableEdit.getModel();
			int colIx_m = tableEdit.convertColumnIndexToModel(colIx);
			// On the insert row, an empty sequence-generated column shows "<auto>", and a
			// calculated column gets a darker background.
			if(model.getGeneratingSequence(colIx_m) != null) {
				if(value == null) {
					value = "<auto>";
				}
			} else if(model.isCalculatedColumn(colIx_m)) {
				bg = DARK_GRAY;
			}
		} else {
			fg = isSelected ? selectionForeground : Color.black;
			// A failed update outranks a pending one, and both colors replace the selection
			// background.
			if(tableEdit.failedUpdateRowIxs.contains(rowIx)) {
				bg = Color.red;
			} else if(rowIx == tableEdit.rowNeedingUpdateIx) {
				bg = Color.yellow;
			} else {
				bg = isSelected ? selectionBackground : Color.white;
			}
		}

		super.setForeground(fg); 
		super.setBackground(bg);

		// A null value leaves cellText null, so paint draws no text.
		if(value == null || value instanceof String) {
			setText((String) value);
		} else if(value instanceof java.util.Date) {
			setText(dateFormatter.format(value));
		} else {
			setText(value.toString());
		}

		return this;
	}

	public void setText(String text) {
		cellText = text;
	}

	public boolean isOpaque() {
		return true;
	}

	public void paint(Graphics g) {
		if(fontDescent == -1) {
			java.awt.FontMetrics fontMetrics = tableEdit.getFontMetrics(g.getFont());
			fontDescent = fontMetrics.getDescent();
		}

		int height = getHeight();
		int width = getWidth();
		g.setColor(getBackground());
		g.fillRect(0, 0, width, height);

		if(hasFocus && width > 2 && height > 2) {
			g.setColor(java.awt.Color.blue);
			g.drawRect(1, 1, width - 1, height - 1);
		}

		g.setColor(getForeground());
		if(cellText != null) {
			// Query-by-example rows are drawn whole, so criteria typed there keep their colons.
			if(removeFkVals && !this.qbeRow) {
				// Strip off everything which follows a ":"
				int ix = cellText.lastIndexOf(':');
				// For example, "Smith:42" has its last ':' at 5 and draws "Smith", while "  :42"
				// is drawn whole in pink.
				if(ix == -1) {
					g.drawString(cellText, 2, height - fontDescent);
				} else if(ix == cellText.length()-1) {
					// Trailing ':' - nothing is drawn
				} else {
					// See whether it's all blanks before ':'.  If so, we'll prettify it
					// by using a nice pink.
					boolean allBlanks = true;
					for(int i = 0; i < ix; i++) {
						char c = cellText.charAt(i);
						if(c != ' ') {
							allBlanks = false;
							break;
						}
					}

					if(allBlanks) {
						g.setColor(BLANK_FK_DISPLAY_VALUE_COLOR);
						g.drawString(cellText, 2, height - fontDescent);
					} else {
						// A prefix longer than the buffer is clamped to 499 characters.
						if(ix > charBuf.length) {
							ix = charBuf.length - 1;
						}

						cellText.getChars(0, ix, charBuf, 0);
						g.drawChars(charBuf, 0, ix, 2, height - fontDescent);
					}
				}
			} else {
				g.drawString(cellText, 2, height - fontDescent);
			}
		}
	}
}
