/*
 * Identifies a table cell by its row array, compared by identity, and a column index; hashCode and
 * equals both use the array reference, so rows with equal contents stay distinct keys.
 */
package NCTR.database;

class PageDataCellIdentifier {

	public Object[] rowRef;
	public int cix;
	
	public PageDataCellIdentifier(Object[] rowRef, int cix) {
		this.rowRef = rowRef;
		this.cix = cix;
	}
	
	public int hashCode() {
		return this.rowRef.hashCode() + cix;
	}
	
	
	public boolean equals(Object other) {
		PageDataCellIdentifier idBox = (PageDataCellIdentifier)other;
		return (idBox.rowRef == this.rowRef
						&& idBox.cix == this.cix);
	}
	
	
}
