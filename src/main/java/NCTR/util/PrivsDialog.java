package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 *  Swing modal dialog for adding users and editing their privileges.  The
 *  model for the data presented is a Map keyed by Strings containing user
 *  names (the keys should never be null) which store List objects containing
 *  the currently-selected privilege/group Strings.  Note that the keys should
 *  be the user names <b>as they resolve to actual database identifiers</b>.
 *  User names typed into the dialog are converted to upper case.
 */

public class PrivsDialog extends JDialog {
  /**
   * Keyed by user name; each value is a List of granted privilege Strings, or null for a user with
   * none. The table model edits this same Map in place.
   */
  Map allUserPrivs;
  boolean wasAccepted;

  PrivsDialogTableModel tableModel;
  /**
   * Stays null when no defaults are given or the given List is empty, so new users then start with
   * a null privilege List.
   */
  List newUserDefaultPrivs;

  // for use by getAllNctrNetworkUserNamesUppercase() to connect to DB; the system property
  // "privsdialog.connect.string" replaces it
  final static String SHARED_SCHEMA_CONNECT_STRING // prod
      = System.getProperty("privsdialog.connect.string", "jdbc:oracle:thin:USER/PASSWORD@db.example:1526:prod");

	/**
   *  Construct a dialog. The privTypes and initialUserPrivs must not be null.
   *
   *@param  parent     The owner of this dialog
   *@param  title      The title of this dialog
   *@param  privTypes  A List containing the column headers (privilege or group
   *      names) of the columns that are editable by checking checkboxes.  All
   *      Strings must be unique
   *@param  initialUserPrivs  A Map containing the initial contents of the
   *      dialog.  Its keys are the user names and the data stored is a List
   *      containing the privilege types as Strings that are granted to that
   *      user.  All user names and privilege types must be valid so that no data
   *      is lost when the dialog completes.
   *@param  newUserDefaultPrivs  A List of privilege types as Strings that
   *      correspond to the List used in privTypes.  These are the initial
   *      privileges that will be turned on automatically for a new user.
   */
  public PrivsDialog( Frame parent, String title, List privTypes, 
      Map initialUserPrivs, List newUserDefaultPrivs ) 
  {
    // The dialog is modal, so show() blocks the caller until OK or Cancel disposes it.
    super( parent, title, true );    
    
    if( (privTypes == null) || (initialUserPrivs == null) )
    {throw new IllegalArgumentException( "Privilege types or initial_user_privs" +
        " passed null but is required" );}  // end throw
    
    // create new HashMap; the List objects in it are shared with the given Map
    allUserPrivs = new HashMap( initialUserPrivs );
    
    // Copied so that later changes to the caller's List do not alter the defaults for new users.
    if( (newUserDefaultPrivs != null) && (newUserDefaultPrivs.size() > 0) )
    {this.newUserDefaultPrivs = new ArrayList( newUserDefaultPrivs );}
    
    // defaults to no
    wasAccepted = false;

    // create and add new-user portion
    JPanel p1 = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
    JButton new_user_button = new JButton( "add user" );
    final JTextField new_user_text = new JTextField( 20 );

    ActionListener new_user_al = new ActionListener() 
    {
      public void actionPerformed( ActionEvent e ) {
        // Trimmed and upper-cased so that typed names match the Map keys, which must be the
        // database identifiers.
        String upperCaseUserName 
        = new_user_text.getText().trim().toUpperCase();

        // Blank or whitespace-only input is ignored rather than adding an empty user name.
        if( upperCaseUserName.length() > 0 ) {
          // tableModel is assigned further down the constructor, but it is set before the dialog
          // can be shown and this listener can fire.
          tableModel.addUser( upperCaseUserName, PrivsDialog.this.newUserDefaultPrivs );}
      } // end actionPerformed
    };  // end ActionListener anonymous class
    new_user_button.addActionListener( new_user_al );
    // Registered on the text field too, so pressing Enter adds the user the same way the button
    // does.
    new_user_text.addActionListener( new_user_al );
    p1.add( new_user_button );
    p1.add( new_user_text );

    getContentPane().setLayout( new BorderLayout() );
    getContentPane().add( p1, BorderLayout.NORTH );

    // create and add privileges table
    tableModel = new PrivsDialogTableModel( allUserPrivs, privTypes );
    getContentPane().add( new JScrollPane( new JTable( tableModel ) ), 
    BorderLayout.CENTER );

    // create and add the ok/cancel panel
    JPanel p2 = new JPanel( new FlowLayout() );
    getContentPane().add( p2, BorderLayout.SOUTH );
    final JButton ok_button = new JButton( "OK" );
    final JButton cancel_button = new JButton( "Cancel" );
    p2.add( ok_button );
    p2.add( cancel_button );

    // create and assign ok/cancel ActionListeners
    ActionListener button_listener = new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        // Only the OK button sets true. Closing the window by other means leaves the value false.
        wasAccepted = (e.getSource() == ok_button);
        // Edits are already in allUserPrivs, so Cancel does not undo them in the Map. Callers must
        // check wasAccepted() before using the result.
        dispose();   // discards the form
      }
    };  // end button listener
    ok_button.addActionListener( button_listener );
    cancel_button.addActionListener( button_listener );

  }  // end constructor




  //
  // ACCESSORS
  //

  /**
   * Overridden show() so that the dialog appears at a default size.
   */
  public void show() {
    // The size is reset on every show(), so any resizing done before the call is overridden.
    setSize( new Dimension( 400, 400 ) );
    super.show();
  }


  /**
   *  Returns the Map of user names to their Lists of privileges as edited in
   *  the dialog.
   *
   *@return    The userPrivilegesMap value
   */
  public Map getUserPrivilegesMap() {
    // Returns the live Map, not a copy. Its privilege Lists may be ones shared with the caller's
    // Map, new ArrayLists, or fixed-size Lists.
    return allUserPrivs;
  }


  /**
   *  Call after the dialog is dispatched to detemine which button the user used,
   *  the ok button or the cancel button.
   *
   *@return    true if the OK button was pressed, false if Cancel was.
   */
  public boolean wasAccepted() {
    return wasAccepted;
  }
  
  
  /**
   * The Connection opened here is closed before this method returns.
   */
  public static List getAllNctrNetworkUserNamesUppercase() throws SQLException {
    Connection conn = DriverManager.getConnection( SHARED_SCHEMA_CONNECT_STRING );
    try {
      return PrivsDialog.getAllNctrNetworkUserNamesUppercase( conn, "SHARED.userdir" );
    } finally {
      conn.close();}
  }
  
  
  /**
   * Returns all the non-null network IDs (column "network_id") found in the
   * given directory table, ordered by network ID.
   * 
   * @param networkdbConn
   * @param networkdirTableName must be in format "database_user.database_table_name"
   * @return s a list of the network ID Strings
   * @throws SQLException 
   *
   */
  public static List getAllNctrNetworkUserNamesUppercase( 
      Connection networkdbConn, String networkdirTableName )
  throws SQLException {
    // The initial capacity of 500 only presizes the list; more rows still fit.
    List s = new ArrayList(500);
    Statement stmt = null;

    try {
      stmt = networkdbConn.createStatement();
      // The table name is concatenated straight into the SQL text, so it must be a plain
      // schema.table identifier.
      ResultSet rs = stmt.executeQuery( new StringBuffer() 
          .append("SELECT network_id FROM ")
          .append( networkdirTableName )
          .append( " ORDER BY 1").toString() );

      while( rs.next() ) {
        String userName = rs.getString(1);

        // Rows with a null network_id are skipped, so the count can be lower than the table's row
        // count.
        if( userName != null ) {
          s.add( userName );}
      }
    } finally {
      // Closing the Statement also closes its ResultSet, even when iteration throws.
      if( stmt != null ) {
        stmt.close();}}
    return s;
  }


  //
  // TEST
  //

  public static void main( String [] args ) {
    List privTypes = new ArrayList();
    privTypes.add( "Read" );
    privTypes.add( "Write" );

    Map userPrivs = new HashMap();
    // A null privilege List is allowed and shows as all boxes unchecked.
    userPrivs.put( "jdoe", null );
    List asmithPrivs = new ArrayList();
    asmithPrivs.add( "Read" );
    userPrivs.put( "asmith", asmithPrivs );    
    List bjonesPrivs = new ArrayList();
    bjonesPrivs.add( "Read" );
    bjonesPrivs.add( "Write" );
    userPrivs.put( "bjones", bjonesPrivs );

    PrivsDialog dlg = new PrivsDialog( 
        null, "Set Privileges", privTypes, userPrivs, null );

    dlg.show();

    if( dlg.wasAccepted() ) {
      Map up = dlg.getUserPrivilegesMap();
      for( Iterator iter = up.keySet().iterator(); iter.hasNext(); ) {
        String key = (String)iter.next();
        System.out.println( "User: " + key );
        System.out.println( " -> " + up.get(key) );
      } // end for
    } else {
      System.out.println( "Dialog was cancelled" );
    }            
    // Needed because the disposed Swing dialog can leave AWT threads that keep the JVM running.
    System.exit( 0 );
  }  // end main
  
}  // end class
