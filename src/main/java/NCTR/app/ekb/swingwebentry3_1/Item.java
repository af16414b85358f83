/*
 * Holds one drawn item's data: a compound name, a vector of values, its x, y position and height
 * h, with the width fixed at 10. itemFind tests whether a point falls on the item.
 */
package NCTR.app.ekb.swingwebentry3_1;

import java.util.Vector;

public class Item
{
	private String cmp_name;
        private String assay_name;
        private String end_type;
	private Vector end_vec;
	private int x,y;
	private int h,w;


	public Item(String cmp_name, Vector end_vec, int x, int y, int h)
	{
             this.cmp_name = cmp_name;
		 this.end_vec = end_vec;
		 this.x=x;
		 this.y=y;
		 this.h = h;
		 w = 10;
	}
	      
        public String getCmpName() {
             return cmp_name;
        }

	public Vector getVec() {
		return end_vec;
	}
	
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getH() {
		return h;
	}
	/**
	 * Hit test with a 5-pixel margin (w/2) above and below. With x=20, y=50 and h=30, it matches
	 * cx from 20 to 30 and cy from 45 to 85.
	 */
	public boolean itemFind(int cx, int cy) {
		if(   (x<=cx) && (cx<=x+w)
			&& ((y-w/2) <= cy) && (cy <= y+h+w/2) )
		     return true;
		else
	                 return false;
	}
}
