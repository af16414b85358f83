/*
 * Loads the application's GIF images from the classpath and wraps each in a Swing ImageIcon. Every
 * getter builds a fresh icon on each call from a fixed resource name under the shared
 * NCTR/app/arraytrack/vs2/images folder, and nothing is cached between calls. The numbered-circle
 * getters all route through getCircleIcon, which builds the file name from an integer.
 */
package NCTR.app.ekb.swingwebentry3_1;

import javax.swing.ImageIcon;

/**
 * Holds only static getters. The images live under a folder outside this class's own package, so
 * moving or renaming that folder or any GIF breaks the matching getter.
 */
public class ImageIcons {

  /**
   * Resolved once when the class initialises and shared by every getter. ClassLoader.getResource
   * takes names relative to the classpath root, so the paths below must not start with a slash.
   */
  static ClassLoader classLoader = ImageIcons.class.getClassLoader();

    /**
     * Like each getter here, it passes getResource's URL straight to the ImageIcon constructor; a
     * missing resource yields a null URL and there is no fallback image.
     */
    public static ImageIcon getNCTRIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/nctrlogo.gif"));
  }

  public static ImageIcon getEDKBIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/edkb.gif"));
  }

  public static ImageIcon getRefreshIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/refresh.gif"));
  }

  public static ImageIcon getPersonIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/person_small.gif"));
  }

  public static ImageIcon getPersonChooserIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/person_check.gif"));
  }

  public static ImageIcon getBookIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/book.gif"));
  }

  public static ImageIcon getHomeIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/home.gif"));
  }

  public static ImageIcon getHelpIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/help.gif"));
  }

  public static ImageIcon getUpdateIcon() {
        return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/update.gif"));
  }

  public static ImageIcon getDatabaseIcon(){
    // The file name differs from the plain base name used by the neighbouring import and export
    // database icons, so a rename must match it exactly.
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/database_24x24.gif"));
  }

  public static ImageIcon getDatabaseImportIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/database_import.gif"));
  }

  public static ImageIcon getSmallGreenCheckIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/smallgreencheck.gif"));
  }

  public static ImageIcon getSmallRedXIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/smallredx.gif"));
  }

  public static ImageIcon getDatabaseExportIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/database_export.gif"));
  }

  public static ImageIcon getCreateNewDocumentIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/create_new.gif"));
  }

  public static ImageIcon getSpreadsheetDataIcon(){
    // Loads base_table_16x16.gif, whose name does not follow the getter's name.
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/base_table_16x16.gif"));
  }

  public static ImageIcon getQualityControlIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/quality_control.gif"));
  }

  /**
   * Accepts any int and puts it into the file name unchecked; only the numbers that have a
   * matching circle GIF on the classpath resolve to a resource.
   */
  public static ImageIcon getCircleIcon(int num){
    // For example, num = 3 gives NCTR/app/arraytrack/vs2/images/circle_3.gif, and num = -1 gives
    // circle_-1.gif, which getResource will not find unless such a file exists.
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/circle_" + num+ ".gif"));
  }

  /**
   * This and the next three getters fix the argument at 1 through 4 so callers need no number.
   */
  public static ImageIcon getCircle1Icon(){
    return  getCircleIcon(1);
  }

  public static ImageIcon getCircle2Icon(){
    return  getCircleIcon(2);
  }

  public static ImageIcon getCircle3Icon(){
    return  getCircleIcon(3);
  }

  public static ImageIcon getCircle4Icon(){
    return  getCircleIcon(4);
  }

  public static ImageIcon getArrowIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/arrow.gif"));
  }

  public static ImageIcon getBulletIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/bullet.gif"));
  }

  public static ImageIcon getGeneIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/gene.gif"));
  }

  public static ImageIcon getProteinIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/protein.gif"));
  }

  public static ImageIcon getKeggIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/kegg.gif"));
  }

  public static ImageIcon getPathwayIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/pathway.gif"));
  }

  public static ImageIcon getArrayIcon(){
    // Loads array_bordered.gif, which is a different image from the array.gif that getImgIcon
    // returns.
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/array_bordered.gif"));
  }

  public static ImageIcon getArraysOnSlideIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/slide.gif"));
  }

  public static ImageIcon getImgIcon(){
    // Uses array.gif, not the bordered variant, so changing one of these two getters does not
    // affect the other.
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/array.gif"));
  }

  public static ImageIcon getToxLibIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/tox.gif"));
  }

  public static ImageIcon getBarChartIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/barchart.gif"));
  }

  public static ImageIcon getGAPIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/gap.gif"));
  }

  public static ImageIcon getChipCompIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/chipComp.gif"));
  }

  public static ImageIcon getScatterPlotIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/scatter.gif"));
  }

  public static ImageIcon getClusterIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/cluster.gif"));
  }

  public static ImageIcon getDeleteIcon(){
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/trashcan.gif"));
  }

  public static ImageIcon getSpotFireIcon(){
    // Loads the last image in the set. As with the others, adding a new icon means adding both a
    // GIF in the images folder and a getter that names it.
    return new ImageIcon(classLoader.getResource("NCTR/app/arraytrack/vs2/images/spotfire.gif"));
  }

}
