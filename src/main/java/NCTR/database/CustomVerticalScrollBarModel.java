package NCTR.database;

import javax.swing.DefaultBoundedRangeModel;

/**
 * This is the scrollbar model we set on the scrollbars we create for
 * TableEdits. It attempts to make the scrollbar stop on row boundaries.
 */
class CustomVerticalScrollBarModel extends DefaultBoundedRangeModel {
    
    /**
     * rowHeight must be set to a positive value before the model fires any change, or the division
     * below throws ArithmeticException.
     */
    private int rowHeight;
    private int prevRow;
    private int prevMaximum, prevExtent;

    public CustomVerticalScrollBarModel() {
    }

    /*=========================================================
    / setRowHeight()
    /========================================================*/
    /**
     * Set the row height. It will be used to adjust the
     * vertical scrollbar position.
     */
    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    /*=========================================================
    / fireStateChanged()
    /========================================================*/
    /**
     * This is where we twist the knob.  We make sure that the
     * scrollbar position rests on row boundaries.
     */
    protected void fireStateChanged() {

        int curValue = getValue();
        int curRow = curValue / rowHeight;
        // Events within the same row are swallowed, so listeners see only row-boundary moves, a
        // return to the top, or a new range (rows added, or the window resized).
        if (curRow != prevRow || curValue == 0 || getMaximum() != prevMaximum || getExtent() != prevExtent) {
            prevMaximum = getMaximum();
            prevExtent = getExtent();
            int viewportTop = curValue + getExtent();
            int maxVal = getMaximum();
            // Snapping happens only when more than a row remains below the viewport. Near the
            // bottom the value is left as is, so the last row can still be reached.
            if (viewportTop < maxVal - rowHeight) {
		// Adjust the position of the viewport top to be the row boundary
		// below the current position.
		int newPos = rowHeight * curRow;
		if (newPos > maxVal) {
		    newPos = maxVal;
		}
		// setValue fires again, re-entering here; by then curRow is unchanged but prevRow has not
		// yet been updated, which is why prevRow is set after the outer fire.
		setValue(newPos);
		super.fireStateChanged();
		prevRow = curRow;
            } else {
		super.fireStateChanged();
		prevRow = curRow;
            }
        }
    }
}
