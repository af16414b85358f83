package NCTR.sql.swing.database;

class CustomVerticalScrollBarModel extends javax.swing.DefaultBoundedRangeModel {

    private int rowHeight, prevRow, prevMaximum, prevExtent;

    public void setRowHeight(int value) { rowHeight = value; }

    /**
     * Snaps the value to whole rows. With rowHeight 20, a value of 45 becomes 40. setRowHeight
     * must be called first with a non-zero value, or the division throws.
     */
    protected void fireStateChanged() {
	int val0 = getValue();
	int row = val0 / rowHeight;
	// we'll only fire events on intervals of rowHeight, or on a new range (rows added, a resize)
	if (row==prevRow && val0!=0 && getMaximum()==prevMaximum && getExtent()==prevExtent) return;
	prevMaximum = getMaximum();
	prevExtent = getExtent();
	int max = getMaximum();
	// Near the bottom the value rounds up one row so the last row can be reached, capped at the
	// maximum.
	if (val0 + getExtent() >= max - rowHeight) {
	    row++;
	}
	int nuval = row * rowHeight;
	if (nuval > max) nuval = max;
	setValue(nuval);
	super.fireStateChanged();
	prevRow = row;
    }

    public CustomVerticalScrollBarModel() { }

}
