package NCTR.util;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * The SessionEnv class manages access to the System properties.
 *
 * <p> Works around security restrictions that may prohibit getting access
 * to the System properties, in particular for Applets under a security manager.
 *
 */
public final class SessionEnv {

  /**
   *  The <CODE>System</CODE> properties, or a limited copy of selected
   *  properties when access to them is denied.
   */
  private static Properties prop = null;

  //=================================================================
  // Class Data
  //=================================================================
  static final String [] appletInfo = {
    "java.version", "java.vendor", "java.vendor.url", "java.class.version",
    "os.name", "os.arch", "os.version", "file.separator",
    "path.separator", "line.separator"
  };


  //=================================================================
  // Class Constructors
  //=================================================================
  public SessionEnv() {
    // init() resets the shared static properties, so creating an instance re-runs it and discards
    // earlier setProperty values.
    init();
  }


  //=================================================================
  // Class Methods
  //=================================================================
  /**
   * Method to init the System properties. Applets security manager and
   * servlets need special care: when the System properties cannot be read,
   * only the properties listed in appletInfo are copied and the session is
   * marked as running in a browser.
   */
  private static void init() {
    boolean runningInBrowser = false;

    try {
      // Under a security manager this may throw SecurityException. The null check turns a null
      // result into the same fallback path.
      prop = System.getProperties();
      if (prop == null){
      	// Any exception here means full access was denied.
      	throw (new Exception());
      }
    } catch (Exception e) {
      System.out.println(" Applet security Detected... " +
          "DBSession.init() is limiting calls to System.getProperty()");
      // In the fallback, only the keys in appletInfo are copied, and keys whose value reads as
      // null are left out.
      prop = new Properties();

      if (prop != null){
      	for (int i = 0; i<appletInfo.length; i++) {
      		String ttr = System.getProperty(appletInfo[i]);
      		if (ttr != null)
      		prop.put(appletInfo[i],ttr);
      	}
      }
      runningInBrowser = true;
    }
    // Stored as "Y" or "N" inside the properties themselves. With full System properties, this
    // writes into the JVM-wide properties object.
    setRunningInBrowser(runningInBrowser);
  }

  public static Properties getProperties() {
    // Initialization is lazy and not synchronized, so concurrent first calls may each run init().
    if (prop == null) {
      init();}
    return prop;
  }

  public static void setProperties(Properties prop) {
    SessionEnv.prop = prop;}


  /**
   * Helper method for getting string params, returns default if it was null.
   */
  public static String getProperty(String propName, String defaultValue) {
    String val = getProperty(propName);
    if (val == null)
      val = defaultValue;
    return val;
  }

  public static String getProperty(String propName) {
    if (prop == null) {
      init();}
    String lhsVal = null;
    if (prop != null)
      lhsVal = (String) prop.get(propName);
    return lhsVal;
  }

  public static void setProperty(String propName, String val) {
    if (prop == null) {
      init();}
    if (prop != null)
      prop.put(propName, val);}

  public static void setHostName(String host){
    if (host != null  && host.length() > 0){
      setProperty("host.name", host);}}

  public static String getHostName(String defaultHost){
    return getProperty("host.name", defaultHost);}

  public static void setActiveApplet(Applet applet){
    // Non-String objects are put into the Properties, so getProperty on these keys would throw a
    // ClassCastException.
    getProperties().put("Active.Applet", applet);}

  public static Applet getActiveApplet(){
    return (Applet)getProperties().get("Active.Applet");}

  public static void setRunningInBrowser(boolean running) {
    getProperties().put("RunningInBrowser", running?"Y":"N");}

  public static boolean isRunningInBrowser(){
    String s = (String)getProperties().get("RunningInBrowser");
    // A missing flag counts as running in a browser. Any value not starting with 'Y' means false,
    // and an empty string would throw.
    return (s == null)?true:s.charAt(0) == 'Y'?true:false;
    // Default is true
  }

  /**
   * Loads an image relative to the active applet's document base if there is
   * one, otherwise from the given location, and waits until it is loaded.
   */
  public static Image getImage(String imgLocation, Component forObs) {

    Image img = null;
    Applet myapplet = getActiveApplet();

    if (myapplet != null) {
      try {

        URL codeBase = myapplet.getDocumentBase();
        if(codeBase!= null){
          try {
            // The image path is resolved relative to the applet's document base, for example
            // "img/a.gif" against the page URL.
            img = myapplet.getImage(new URL(codeBase,imgLocation));
          } catch (MalformedURLException e) {
            System.out.println("" + codeBase + " @ " + imgLocation + " Generated ->" + e );
          }
        }
      }catch (NullPointerException nPE){
        System.out.println("No applet context probably JRE or JREW.");
      }
    }

    if (img == null)
      img = Toolkit.getDefaultToolkit().getImage(imgLocation);

    if (img !=null) {
      MediaTracker mt = new MediaTracker(forObs);
      // Blocks until the image has fully loaded, so callers get usable dimensions. forObs must not
      // be null.
      mt.addImage(img, 0);
      try {
        mt.waitForAll();
      } catch (InterruptedException e) {
        // On interrupt, the possibly partial image is still returned.
        System.out.println("*** Error loading " + imgLocation + " ***");
      }
    }
    return img;
  }
}
