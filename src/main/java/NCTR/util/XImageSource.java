package NCTR.util;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.util.HashMap;
import java.util.Map;

/**
 * An image producer for an icon given as an XPM string array: the header line
 * "width height ncolors chars-per-pixel", then one line per color ("key c color",
 * where color is None, #rrggbb or a color name), then the pixel rows.
 */
public class XImageSource extends MemoryImageSource {

  public XImageSource(String[] xpm) {
    this(xpm, header(xpm));
  }

  private XImageSource(String[] xpm, int[] hdr) {
    // The scan size equals the width, so pixel (x,y) sits at y*w+x with no row padding.
    super(hdr[0], hdr[1], ColorModel.getRGBdefault(), pixels(xpm, hdr), 0, hdr[0]);
  }

  private static int[] header(String[] xpm) {
    // A header with fewer than four numbers throws; tokens after the fourth are ignored.
    String[] toks = xpm[0].trim().split("\\s+");
    int[] hdr = new int[4];
    for (int i=0; i<4; i++)
      hdr[i] = Integer.parseInt(toks[i]);
    return hdr;
  }

  private static int[] pixels(String[] xpm, int[] hdr) {
    int w=hdr[0], h=hdr[1], ncolors=hdr[2], cpp=hdr[3];
    Map colors = new HashMap();
    for (int i=1; i<=ncolors; i++) {
      String line = xpm[i];
      // Only the last token is kept as the color, so a line with several keys uses its final
      // value.
      String[] toks = line.substring(cpp).trim().split("\\s+");
      colors.put(line.substring(0,cpp), new Integer(argb(toks[toks.length-1])));
    }
    int[] pix = new int[w*h];
    for (int y=0; y<h; y++) {
      // Pixel rows follow the header and the ncolors color lines; with 2 colors, row 0 is xpm[3].
      String row = xpm[1+ncolors+y];
      // A pixel code missing from the color table makes the unboxing throw NullPointerException.
      for (int x=0; x<w; x++)
        pix[y*w+x] = ((Integer)colors.get(row.substring(x*cpp,(x+1)*cpp))).intValue();
    }
    return pix;
  }

  private static int argb(String color) {
    if (color.equalsIgnoreCase("None"))
      return 0;
    if (color.startsWith("#"))
      return 0xff000000 | Integer.parseInt(color.substring(1),16);
    try {
      // A name is looked up, lower-cased, among Color's static fields, e.g. "Black" gives
      // Color.black; any other name throws IllegalArgumentException.
      return ((Color)Color.class.getField(color.toLowerCase()).get(null)).getRGB();
    } catch (Exception e) {
      throw new IllegalArgumentException("unknown XPM color: " + color);
    }
  }
}
