/*
 * Draws a scrollable, printable bar chart of compound values grouped by assay, and shows value
 * boxes when a compound is clicked. initChart takes the assay table, which maps assay name to a
 * table of compound name to a Vector of Float values, and the compound id table. It then has
 * parseData build labels, colors and width, calculateMargin fix the vertical scale from the
 * current height, and setItems lay out one Item per bar. paint draws from that shared layout state
 * and redraws info boxes while flag is 1. mouseDown and chartUpdate change what is shown and queue
 * repaints, and print tiles the painted panel over as many pages as it needs.
 */
package NCTR.app.ekb.swingwebentry3_1;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class VBChartPanel extends JPanel implements Scrollable, Printable
{

	public Action printAction; 
	public String chartTitle = "";
	public Font titleFont = new Font("Arial",Font.BOLD,12);
	public FontMetrics titleMetrics = getFontMetrics(titleFont);
	public Font xLabelFont = new Font("Arial",Font.BOLD,12);
	public FontMetrics xLabelMetrics = getFontMetrics(xLabelFont);
	public Font yLabelFont = new Font("Arial",Font.BOLD,10);
  	public FontMetrics yLabelMetrics = getFontMetrics(yLabelFont);
  	public Font dataFont = new Font("Arial",Font.BOLD,10);
  	public FontMetrics dataMetrics = getFontMetrics(dataFont);

  	public int marginX = 10;
  	/**
  	 * The top and bottom margin is one x-label line plus 10 pixels, which leaves room for the
  	 * title above the plot and the assay labels below it.
  	 */
  	public int marginY = xLabelMetrics.getHeight()+10;
	public int  widthBar = 8;
    public int widthPanel;
    public int heightPanel;
  	/**
  	 * Maps assay name to a Hashtable of compound name to a Vector of Float values; initChart
  	 * replaces it as a whole.
  	 */
  	public Hashtable assay_hash = new Hashtable();
  	/**
  	 * Holds one compound table per assay, indexed in the same order as xLabels, xAssay and xScale;
  	 * parseData builds it.
  	 */
  	public Hashtable[] cmp_hash = null;	
    /**
     * Maps compound name to its bar color; keyed by compound alone, so a compound is drawn in one
     * color in every assay.
     */
    public Hashtable cmp_color_hash = new Hashtable();
	/**
	 * Maps compound name to an Integer that is drawn as "#id" above each bar; drawChart needs an
	 * entry for every compound it draws.
	 */
	public Hashtable cmp_id_hash ;
	/**
	 * Holds the Items laid out by setItems, in drawing order; while it is null, paint draws no
	 * chart.
	 */
	public Vector itemsVec = null;
	public int numLabels = 0;
	public String[] xLabels = null;

	public int maxLabelWidth = 5;
	/**
	 * When true, the next setItems lays out only selected_comps; setItems clears it after the last
	 * assay.
	 */
	public boolean replot = false;
	public String[] selected_comps = null;
    

  	public VBChartPanel()
  	{
	setSize(400, 250); 
	printAction = new PrintAction(this, "Print");
  	}

  	/**
  	 * Resets the panel to 400 by 250 and loads new data. With either table null or empty it clears
  	 * the chart state and returns true. Otherwise the three layout steps must run in this order:
  	 * calculateMargin sizes the arrays that setItems fills, and setItems needs the labels built by
  	 * parseData.
  	 */
  	public boolean initChart(Hashtable a_hash, Hashtable c_id_hash)
  	{
	    setSize(400, 250);
  	    widthPanel = 400;
  	    heightPanel = 250;
  	    setToolTipText("Graphical representation of the experiment table records");
  	    flag = 0;
  	    assay_hash = a_hash;
	    cmp_id_hash = c_id_hash;
  	    setBackground(Color.white);
  	    if ((assay_hash == null) || (assay_hash.size() == 0) || (cmp_id_hash == null) || (cmp_id_hash.size() == 0)) 
  	    {
	      cmp_hash = null;
	      cmp_color_hash = new Hashtable();
  	      itemsVec = null;
  	      return true;
  	    }

	    if (parseData()) 
	    {
                calculateMargin();
		setItems();
		return true;
	    } else 
		return false;
  	}

  	public Dimension getDimension()
  	{
    	    return (new Dimension(widthPanel, getSize().height));
  	}

  	protected boolean parseData()
  	{
	    // Builds one x label per assay and collects each assay's compound table. Hashtable key
	    // order is unspecified, so the assay order on the chart follows the enumeration, not the
	    // order of insertion.
	    numLabels = assay_hash.size();
	    xLabels = new String[numLabels];
	    int[] number = new int[numLabels];
	    int total = 0;
	    int i = 0;

	    cmp_hash = new Hashtable[numLabels];
	    Random r = new Random();
	    for(Enumeration beans = assay_hash.keys(); beans.hasMoreElements();)
	    {
	      String label = (String) beans.nextElement();
	      xLabels[i] = label;
	      // The label suffix gives the value unit: assays whose name contains "Binding" get
	      // logRBA, those containing "Escreen" get logRPP, and all others get logRP.
	      if (label.indexOf("Binding") != -1)
	      {
	          xLabels[i] += " (logRBA) ";
	      }
	      else if (label.indexOf("Escreen") != -1)
	      {
	          xLabels[i] += " (logRPP) ";
	      }
	      else {
	          xLabels[i] += " (logRP) ";
	      }
	      cmp_hash[i] = (Hashtable)assay_hash.get(label);
	      number[i] = cmp_hash[i].size();
	      total += number[i];
	      // assign a random color to each compound
	      for(Enumeration cmp = cmp_hash[i].keys(); cmp.hasMoreElements();)
	      {
	          String c_label = (String) cmp.nextElement();
		  // Color(int) takes the low 24 bits as RGB and is opaque; a compound met again in a later
		  // assay gets a new color that replaces the earlier one.
		  int c_color = r.nextInt();
                  Color col = new Color(c_color);
	          cmp_color_hash.put(c_label, col);
	      }
	      i++;
	    }
	    // Allows two bar widths per compound entry plus one, plus a fixed 350 pixels; for example,
	    // 10 entries over all assays give 8 * 21 + 350 = 518.
	    widthPanel = widthBar * (2*total+1) + 350;
	    return true;
  	}

  	public void chartUpdate (String[] list)
  	{
	      // Lays out only the listed compounds: replot makes setItems skip the rest, flag 0 hides
	      // any info boxes, and the repaint is requested within 10 ms.
	      selected_comps = list;
	      replot = true;
	      setItems();
              flag = 0;
              repaint(10);
  	}

  	/**
  	 * Pixel y of value -6, which is the bottom line of the plot.
  	 */
  	public int  zeroLine;
  	/**
  	 * Pixels per value unit.
  	 */
  	public float yScale;
  	public int[] xScale;
  	public int[] xAssay;
	public int indiv_widthPanel;
  	public int[] indiv_xScale;
  	public int[] indiv_xAssay;

  	void calculateMargin()
  	{
	    // The plot spans ten value units between the two margins. With height 250 and marginY 25,
	    // zeroLine is 225 and yScale is 20, so value v sits at y = 225 - 20 * (v + 6): -6 at the
	    // bottom line and 4 at the top line.
	    zeroLine = getSize().height - marginY;
	    yScale = (float)(zeroLine - marginY) / (float)10.0;
	    xAssay = new int[numLabels];
	    xScale = new int[numLabels];
  	}

  	public void setItems()
  	{
	    itemsVec = new Vector();
    	    // Bars start four bar widths right of the margin and advance two bar widths each;
    	    // after each assay, xAssay holds the section's right edge and xScale its width.
    	    int xAt = marginX + 4 * widthBar;
	    Vector vec = new Vector();
	    //choose selected compound
	    if (((selected_comps != null) && ((selected_comps[0]).equals("Show chart for all selected compounds"))))
	    {
	      // When the first selected entry is this sentinel text, all compounds are drawn and the
	      // rest of the selection is ignored.
	      replot = false;
	    }
            for(int i=0; i<numLabels; i++) {
	        if (!replot) {
	          for(Enumeration names = cmp_hash[i].keys(); names.hasMoreElements();)
	          {
		    String element = (String)names.nextElement();
		    vec = (Vector)cmp_hash[i].get(element);
	            int[] item_size = getItemSize(vec);
		    itemsVec.addElement(new Item(element, vec, xAt, item_size[0], item_size[1]));
		    xAt += 2 * widthBar;
	            vec = new Vector();
	          }
                } else {
		  // A selected compound missing from this assay gets no slot, so no gap is left for it.
		  for(int j = 0; j < selected_comps.length; j++) {
	            vec = (Vector)cmp_hash[i].get(selected_comps[j]);
                    if (vec != null) {
	              int[] item_size = getItemSize(vec);
		      itemsVec.addElement(new Item(selected_comps[j], vec, xAt, item_size[0], item_size[1]));
		      xAt += 2 * widthBar;
		    }
	            vec = new Vector();
		  }
		  if (i == (numLabels-1)) {
		    replot = false;
		  }
	        }
		// Example: bars at 42, 58 and 74 leave xAt at 90, so xScale[0] is 80. A 120-pixel label
		// widens it to 130, moves xAssay[0] to 140 and starts the next assay at 148.
		xAssay[i] = xAt;
	    	int strLen = xLabelMetrics.stringWidth(xLabels[i]);
		if (i >= 1) {
	    	  xScale[i] = xAt - xAssay[i-1];
		} else {
	    	  xScale[i] = xAt - marginX;
		}
	        if (strLen > xScale[i]) {
	    	  xScale[i] = (10 + strLen);
		  if (i >= 1)
		    xAssay[i] = xAssay[i-1] + xScale[i];
		  else 
		    xAssay[i] = marginX + xScale[i];
		  xAt = xAssay[i] + widthBar;
		}
            }
  	}

    /**
     * Returns {top y, height} of a bar using the current zeroLine and yScale; vec must hold at
     * least one Float. With several values the bar spans min to max, and a min below -6 is raised
     * to -5.8. For example, with zeroLine 225 and yScale 20, {-2, 1} gives a top of 225 - 20 * 7 =
     * 85 and a height of 60. A single value gives its own y and a height of widthBar.
     */
    public int[] getItemSize(Vector vec)
    {
	    int num = vec.size();
	    float min_val;
	    float max_val;
	    int p1;
	    int h;
	    float low_limit =  (float)-6.0;
	    int v_size[] = new int[2];

            if (num != 1) 
            {
    	        min_val = ((Float) vec.elementAt(0)).floatValue();
    	        max_val = ((Float) vec.elementAt(0)).floatValue();
    	        for(int k = 0; k < num; k++)
    	        {
	            float value = ((Float) vec.elementAt(k)).floatValue();
	            min_val = Math.min(min_val, value);
	            max_val = Math.max(max_val, value);
    	        }

	        if (min_val < low_limit) {
	    	min_val = new Float(-5.8);
	        }

    	        p1 = (int)(zeroLine - yScale * (max_val + 6));
    	        h = (int)(0 + (max_val - min_val) * yScale);
  		v_size[0] = p1;
		v_size[1] = h;
	        return v_size;
            } else {
    	        min_val = ((Float) vec.elementAt(0)).floatValue();

	        if (min_val < low_limit) {
		    min_val = new Float(-5.8);
	        }
    	        p1 = (int)(zeroLine - yScale * (min_val+6));
		v_size[0] =p1;
		v_size[1] = widthBar;
	        return v_size;
            }
    }

    /**
     * Does the same computation as getItemSize, but against a caller-given zero line and scale,
     * for the single-compound layout built in getIndivCmpItemsVec.
     */
    public int[] getItemSizeIndiv(Vector vec, int zLine, float yS)
    {
	    int num = vec.size();
	    float min_val;
	    float max_val;
	    int p1;
	    int h;
	    float low_limit =  (float)-6.0;
	    int v_size[] = new int[2];

            if (num != 1) 
            {
    	        min_val = ((Float) vec.elementAt(0)).floatValue();
    	        max_val = ((Float) vec.elementAt(0)).floatValue();
    	        for(int k = 0; k < num; k++)
    	        {
	            float value = ((Float) vec.elementAt(k)).floatValue();
	            min_val = Math.min(min_val, value);
	            max_val = Math.max(max_val, value);
    	        }

	        if (min_val < low_limit) {
	    	    min_val = new Float(-5.8);
	        }

    	        p1 = (int)(zLine - yS * (max_val + 6));
    	        h = (int)(0 + (max_val - min_val) * yS);
  		v_size[0] = p1;
		v_size[1] = h;
	        return v_size;
            } else {
    	        min_val = ((Float) vec.elementAt(0)).floatValue();
	        if (min_val < low_limit) {
		    min_val = new Float(-5.8);
	        }
    	        p1 = (int)(zLine - yS * (min_val+6));
		v_size[0] =p1;
		v_size[1] = widthBar;
	        return v_size;
            }
    }

  public void drawChart(Graphics g)
  {
    int p;
    String cmp_name;
    Vector vec;
    int bX;
    int bY;
    int bH;
    g.setColor(Color.red);
    g.drawRect(0, 0, getSize().width-1, getSize().height-1);
    // chart title
    g.setColor(Color.black);
    g.setFont(xLabelFont);
    g.drawString("GRAPHIC ACTIVITY PROFILE", marginX, xLabelMetrics.getHeight());
    g.setColor(Color.gray);
    // Background bands in value units: gray covers -6 to -2, light gray covers -2 to 0, and dark
    // gray is painted over the gray from -6 to -5.
    g.fillRect(marginX+1, (int)(zeroLine-4*yScale), getSize().width-marginX-3, (int)(4*yScale)+1) ; 
    g.setColor(Color.lightGray);
    g.fillRect(marginX+1, (int)(zeroLine-6*yScale), getSize().width-marginX-3, (int)(2*yScale)) ; 
    g.setColor(Color.darkGray);
    g.fillRect(marginX+1, (int)(zeroLine-1*yScale), getSize().width-marginX-3, (int)(1*yScale)+1) ; 
    // bottom and top horizontal lines
    g.setColor(Color.black);
    g.drawLine(marginX, zeroLine, getSize().width-5, zeroLine);
    g.drawLine(marginX, marginY, getSize().width-5, marginY);
    // y-axis title
    g.setColor(Color.blue);
    g.setFont(yLabelFont);
    g.drawString("  relative potency", marginX, marginY + yLabelMetrics.getHeight());
    //x-axis
    g.setFont(xLabelFont);
    for(int i=0; i<numLabels; i++) {
        // Each label starts at the left edge of its assay section. A separator sits half a bar
        // left of each section's right edge, and none is drawn after the last section.
        p = xAssay[i]-xScale[i];
    	if (i < numLabels-1) {
             g.setColor(Color.darkGray);
    	     g.drawLine(xAssay[i]-widthBar/2, marginY, xAssay[i]-widthBar/2, zeroLine+1);
        }
        drawXLabel(g, p, i);
    }
    g.setColor(Color.blue);
    g.setFont(yLabelFont);
    g.drawString("  assay (endpoint) ", marginX, (zeroLine + xLabelMetrics.getHeight()) + yLabelMetrics.getHeight());
    g.setColor(Color.black);
    g.setColor(Color.black);
    g.drawLine(marginX, marginY, marginX, zeroLine);
    g.setColor((Color.blue).darker().darker());
    // Nine ticks one unit apart, labelled -5 through 3. Tick k sits at value k - 5, which matches
    // the bar mapping zeroLine - yScale * (v + 6).
    for(int k = 0; k < 9; k++) {
        p = (int)(zeroLine - (k + 1) * yScale);
        g.drawLine(marginX - 1, p, marginX + 1, p);
        g.setFont(yLabelFont);
        g.drawString(String.valueOf(k - 5), marginX + 2, p);
    }
    g.setColor(Color.black);
  
    vec = new Vector();
    // Bars more than 20 pixels outside the clip's horizontal span are skipped, so partial repaints
    // and printed tiles draw only the bars near their area.
    Rectangle clip = g.getClipBounds();
    int s_cx = clip.x; 
    int s_cw = clip.width;

    for (Enumeration ii = itemsVec.elements(); ii.hasMoreElements(); ){
        Item item = (Item)ii.nextElement();
        cmp_name = item.getCmpName();
        vec = item.getVec();
        bX = item.getX();
	if ((bX < (s_cx-20)) || (bX > (s_cx+s_cw+20)))
		continue;
        bY = item.getY();
        bH = item.getH();
	// cmp_id_hash must hold an Integer for every drawn compound name; a missing entry throws here.
	int cID = ((Integer)cmp_id_hash.get(cmp_name)).intValue();
        drawBar(g, (Color)cmp_color_hash.get(cmp_name), vec, bX, bY, bH, cID);
    }
  }
  
  void drawXLabel(Graphics g, int bX, int i)
  {
    g.setColor(((Color.blue)).darker());
    g.drawString(xLabels[i], bX, zeroLine + xLabelMetrics.getHeight());
  }
  
  /**
   * A multi-value bar is padded by half a bar width at both ends and gets a 3-pixel dot at each
   * raw value. A single value is drawn as a filled square with one dot at its center. Both kinds
   * put "#cID" 5 pixels above the bar's top.
   */
  void drawBar(Graphics g, Color color, Vector vec, int bX, int bY, int bH, int cID)
  {
    int v_size = vec.size();
    int[] p1 = new int[v_size];
    
    g.setFont(dataFont);
    if(v_size != 1)
    {
      g.setColor(color);
      g.fillRect(bX, bY - widthBar/2, widthBar, bH+widthBar);
      g.setColor(Color.black);
      g.drawString("#"+cID, bX, bY - widthBar/2 - 5);
      for(int k = 0; k < v_size; k++) {
        float y_val = ((Float)vec.elementAt(k)).floatValue();
        p1[k] = (int)(zeroLine - yScale * (y_val+6));
        g.fillRect(bX + widthBar/2, p1[k] - 2, 3, 3);
      }
    }
    else
    {
      g.setColor(Color.black);
      g.drawRect(bX, bY - widthBar/2, widthBar, widthBar);
      g.drawString("#"+cID, bX, bY - widthBar/2 - 5);
      g.setColor(color);
      g.fillRect(bX, bY - widthBar/2, widthBar, widthBar);
      g.setColor(Color.black);
      g.fillRect(bX + widthBar/2, bY - 2, 3, 3);
    }
  }
  
  public Item showItem;
  /**
   * Is 1 while info boxes for showItem's compound are shown; paint redraws the boxes only then.
   */
  public int flag;
  /**
   * Union of the info boxes drawn in the latest drawAllInfo pass, used later to erase them.
   */
  public Rectangle dirtyRect;
  /**
   * Number of boxes drawn in the current pass; 0 makes drawInfo start a new dirtyRect instead of
   * growing the existing one.
   */
  public int msgCount = 0;
  public boolean InfoOnly = false;

  //draw information    
  public void drawInfo(Graphics g) 
  {
    // Draws a two-line box to the right of showItem's bar, holding the compound name and then
    // "value: " with each value followed by "; ". The box is as wide as the longer line plus 4
    // pixels.
    g.setFont(dataFont);
    String information = "value: ";
    String str = showItem.getCmpName();
    Vector vec = showItem.getVec();
    int v_size = vec.size();
    int bX = showItem.getX();
    int bY = showItem.getY();
    int strLen = dataMetrics.stringWidth(str);
    int fHeight = dataMetrics.getHeight();
    for(int i = 0; i < v_size; i++)
      information += "" + ((Float)vec.elementAt(i)).floatValue() + "; ";

    int nW = strLen;
    int nL = dataMetrics.stringWidth(information);
    if(nL > strLen)
      nW = nL;         

    g.setColor(Color.black);
    g.fillRect(bX + widthBar+1, bY, nW+4, 2*fHeight);
    g.setColor(new Color(214,240,254));  // light blue
    g.drawString(str, bX + widthBar+2, bY+fHeight-3);
    g.drawString(information, bX + widthBar+2, bY+2*fHeight-3);
    if(msgCount != 0)
      dirtyRect.add(new Rectangle(bX + widthBar+1, bY, nW+4, 2*fHeight));
    else
      dirtyRect = new Rectangle(bX + widthBar+1, bY, nW+4, 2*fHeight);
  }

  //search the show information
  public void drawAllInfo(Graphics g, String name) {
      // A compound has one Item in each assay it appears in, so each of those Items gets a box.
      // msgCount is reset first, so dirtyRect covers only this pass.
      if (itemsVec != null) {
      msgCount = 0;
      flag = 1;
    for (Enumeration ii = itemsVec.elements(); ii.hasMoreElements(); )
    {
      Item item = (Item)ii.nextElement();
      if(name.equals(item.getCmpName()))
      {
	showItem = item;
	drawInfo(g);
	msgCount++;
      }
    }
      } else {
	return;	
      }
  }
   
  public void paint(Graphics gr)
  {
    // super.paint fills the white background, and the chart and any info boxes are then drawn over
    // it.
    super.paint(gr);
    if(itemsVec != null) {
      drawChart(gr);
    }
    if((flag == 1) && (showItem != null))
      drawAllInfo(gr, showItem.getCmpName());
  }
  
  
  public void update(Graphics g)
  {
      paint(g);
  }

  /**
   * Needs dirtyRect to have been set by an earlier drawInfo. The repaint is only queued, so the
   * boxes disappear on the next paint.
   */
  public void repaintDirtyRegion()
  {
    msgCount = 0;
    repaint(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
  }
  
  public boolean mouseDown(MouseEvent e, int bx, int by) 
  {
    // The old boxes are queued for repaint first. A hit then draws the new boxes at once through
    // getGraphics, and because flag stays 1 the queued paint draws them again. A miss clears flag
    // and showItem, so that paint leaves only the chart.
    if((showItem != null) && (dirtyRect != null))
    {
      repaintDirtyRegion();
    }
    if (itemsVec != null) {
    if(find(bx, by))
    {
      String str = showItem.getCmpName();
      Graphics g = this.getGraphics();
      drawAllInfo(g, str);
      g.dispose();
    }
    else
    {
      flag = 0;
      showItem = null;
      System.err.println("click no where");
    }
    }
    return true;
  }
  
  public boolean find(int bx1, int by1)
  {
    // Stops at the first Item whose itemFind accepts the point and stores it in showItem as a side
    // effect; itemsVec must be non-null.
    for (Enumeration ii = itemsVec.elements(); ii.hasMoreElements(); )
    {
      Item item = (Item)ii.nextElement();
      if(item.itemFind(bx1, by1))
      {
        showItem = item;
        return true;
      }
    }
    return false;
  }
  /**
   * Lays out one compound alone, using the caller's origin, bar width, scale and label metrics,
   * and fills indiv_xAssay, indiv_xScale and indiv_widthPanel. Unlike setItems, it advances two
   * bar widths for every assay even when the compound is absent, so each assay keeps its slot. It
   * needs parseData to have run, for xLabels and cmp_hash.
   */
  public Vector getIndivCmpItemsVec(String indivCmp, int indiv_zL, float indiv_yScale, FontMetrics fM, int inaX, int iwB)
  {
      // With inaX 10 and iwB 8 the first slot is at 42. If no label needs widening, three assays
      // end at 90, so indiv_widthPanel becomes 300.
      int indiv_xAt = inaX + 4 * iwB;
      Vector v_list = new Vector();
      Vector vec;
      indiv_xAssay = new int[numLabels];
      indiv_xScale = new int[numLabels];
    for(int i=0; i<numLabels; i++) {
	if (indivCmp != null) {
          vec = (Vector)cmp_hash[i].get(indivCmp);
	} else {
          vec = null;
        }
        if (vec != null) {
          int[] item_size = getItemSizeIndiv(vec, indiv_zL, indiv_yScale);
	  v_list.addElement(new Item(indivCmp, vec, indiv_xAt, item_size[0], item_size[1]));
        }
	indiv_xAt += 2 * iwB;
	vec = new Vector();
	indiv_xAssay[i] = indiv_xAt;
	int strLen = fM.stringWidth(xLabels[i]);
	if (i >= 1) {
	    indiv_xScale[i] = indiv_xAt - indiv_xAssay[i-1];
	} else {
	    indiv_xScale[i] = indiv_xAt - inaX;
	}
        if (strLen > indiv_xScale[i]) {
	    indiv_xScale[i] = (10 + strLen);
	    if (i >= 1)
		indiv_xAssay[i] = indiv_xAssay[i-1] + indiv_xScale[i];
	    else 
		indiv_xAssay[i] = inaX + indiv_xScale[i];
	    indiv_xAt = indiv_xAssay[i] + iwB;
        }
    }
        // minimum width is 300
        if (indiv_xAt < 300) {
	    indiv_widthPanel = 300;
        } else {
	    indiv_widthPanel = indiv_xAt;
	}
        return v_list;
  }
public Graphics getVBCGraphics()
{
    return getGraphics();
}

    //stuff for  printing 
    public Dimension getPreferredSize()
  {
		// Computed chart width and height plus 10 and 20 pixels; for example, width 518 gives 528
		// by 270. Scroll panes use this size because the panel does not track the viewport.
		return new Dimension(widthPanel + 10, heightPanel + 20);
  }

   /**
    * Splits the panel into page-sized tiles, rounding both tile counts up, and numbers pages
    * across and then down. For example, a 528 by 270 panel on a 468 by 648 imageable area needs 2
    * by 1 tiles: page 0 is column 0, page 1 is column 1, and page 2 falls in row 1 and returns
    * NO_SUCH_PAGE.
    */
   public int print(Graphics g, PageFormat fmt, int pageNum) 
                     throws PrinterException
   {
      Graphics2D g2 = (Graphics2D)g;
      g2.setColor(Color.black);
      int fontHeight = g2.getFontMetrics().getHeight();
      int fontDesent = g2.getFontMetrics().getDescent();

      int pageHeight = (int)fmt.getImageableHeight();
      int pageWidth = (int)fmt.getImageableWidth();

      int xPage = getSize().width / pageWidth;
      if ((getSize().width % pageWidth) !=0)
          xPage ++;

      int yPage = getSize().height / pageHeight;
      if ((getSize().height % pageHeight) !=0)
          yPage ++;

      int nPgRgt = pageNum % xPage;
      int nPgDwn = pageNum / xPage;

      if (nPgDwn >= yPage)
         return (Printable.NO_SUCH_PAGE);

      g2.translate(fmt.getImageableX(), fmt.getImageableY());
      // The page tag, giving column and row, goes just below the imageable area and is drawn
      // before the tile offset is applied.
      g2.drawString("Page: "+nPgRgt+"R, "+nPgDwn+"D", 
                                    pageWidth/2-55, pageHeight+fontHeight-fontDesent); 

      // Shifts and clips the graphics so that only this tile of the panel lands in the imageable
      // area.
      g2.translate(-(nPgRgt*pageWidth), -(nPgDwn*pageHeight));
      g2.setClip(nPgRgt * pageWidth, nPgDwn * pageHeight, pageWidth, pageHeight);

      paint(g2);
      g2.translate(nPgRgt*pageWidth, nPgDwn*pageHeight);
      g2.translate(-(nPgRgt*pageWidth), 0);
      g2.setClip(nPgRgt * pageWidth, 0, pageWidth, 0);
      paint(g2);
      return (Printable.PAGE_EXISTS);
   }
   public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }
    
    /**
     * {@inheritDoc}
     */
    public int getScrollableUnitIncrement(
            Rectangle visibleRect,
            int orientation,
            int direction) {
               
        // Both directions scroll 50 pixels per unit.
        if (orientation == SwingConstants.VERTICAL)
          return 50;
        else
          return 50;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getScrollableBlockIncrement(
            Rectangle visibleRect,
            int orientation,
            int direction) {
        // A block scroll moves by one full visible extent.
        if (orientation == SwingConstants.VERTICAL) 
          return visibleRect.height ;
        else
          return visibleRect.width ;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

}
