package NCTR.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 *  Table model showing one row per user and one checkbox column per
 *  privilege type.
 *
 */
class PrivsDialogTableModel extends AbstractTableModel {
  /**
   * This is the same Map object the dialog holds, not a copy, so edits here show up through
   * getUserPrivilegesMap().
   */
  Map allUserPrivs;
  List privTypes;
  /**
   * Row order is the sorted user names and must stay sorted after every add, so that rows map to
   * users consistently.
   */
  ArrayList userNames;
  static Class stringClass;
  static Class booleanClass;


  /**
   *  Constructor for the PrivsDialogTableModel object
   *
   *@param  allUserPrivs  The Map that maps all users' List of privileges
   *@param  privTypes     The List of all privilege types for users
   */
  public PrivsDialogTableModel( Map allUserPrivs, List privTypes ) {
    super();
    this.allUserPrivs = allUserPrivs;
    this.privTypes = privTypes;
    this.userNames = new ArrayList( this.allUserPrivs.keySet() );
    // Sorting needs comparable keys, and null keys would fail here.
    Collections.sort( userNames );
  }


	@Override
  public int getRowCount() {
    return userNames.size();
  }


	@Override
  public int getColumnCount() {
    return 1 + privTypes.size();
  }


	@Override
  public String getColumnName( int column ) {
    if( column == 0 ) {
      return "User";
    }
    return (String)privTypes.get( column - 1 );
  }


	@Override
  public Class getColumnClass( int column ) {
    if( column == 0 ) {
      // Resolved lazily and cached. Column 0 is text; every other column is Boolean, which makes
      // JTable render checkboxes.
      return ( stringClass == null ? 
          (stringClass = PrivsDialogTableModel.classForName( "java.lang.String" ) ) 
          : stringClass );
    }
    return ( booleanClass == null ? 
        (booleanClass = PrivsDialogTableModel.classForName( "java.lang.Boolean" ) ) 
        : booleanClass );
  }


	@Override
  public Object getValueAt( int row, int column ) {
    String uniqueUserIdentifier = (String)userNames.get( row );
    if( column == 0 ) {
      return uniqueUserIdentifier;
    }

    List privs = (List)allUserPrivs.get( uniqueUserIdentifier );
    if( privs == null ) {
      // A user with a null List has no privileges, so every box shows unchecked.
      return new Boolean( false );
    }
    return new Boolean( privs.contains( privTypes.get( column - 1 ) ) );
  }


	@Override
  public void setValueAt( Object value, int row, int column ) {
    boolean privileged = ( (Boolean)value ).booleanValue();
    String uniqueUserIdentifier = (String)userNames.get( row );
    // Column 0 is not editable, so column is always at least 1 here and column - 1 indexes
    // privTypes.
    String privType = (String)privTypes.get( column - 1 );
    List privs = (List)allUserPrivs.get( uniqueUserIdentifier );

    if( privs == null ) {
      if( privileged ) {
        // Arrays.asList gives a fixed-size List. It is never modified in place, because the else
        // branch copies it first.
        allUserPrivs.put( uniqueUserIdentifier, 
            Arrays.asList( new String[]{ privType } ) );
      }
    } else {
      // list of privileges cannot be modified directly, copy once to make
      // changes and place it at the User key.  Initial value of List is
      // unknown so cannot use the base List class.
      ArrayList tmp = new ArrayList( privs );
      if( privileged ) {
        // Adding does not check for an existing entry. The table only sends true for an unchecked
        // box, so duplicates should not arise.
        tmp.add( privType );
      } else {
        // remove(Object) drops only the first match. A List left empty stays empty rather than
        // becoming null.
        tmp.remove( privType );
      }
      // Putting a new List under the same key avoids changing a List that may be shared with the
      // caller's original Map.
      allUserPrivs.put( uniqueUserIdentifier, tmp );
    }
  }


	@Override
  public boolean isCellEditable( int row, int col ) {
    return ( col == 0 ? false : true );
  }


  /**
   *  Add a user to this data model. Usually, the unique user identifier is an
   *  Oracle user name from the database to which the client has connected.
   *
   *@param  uniqueUserIdentifier  The unique user identifier
   *@param  defaultPrivs          The default permissions to give the user on his
   *      addition to the model.
   */
  public void addUser( String uniqueUserIdentifier, List defaultPrivs ) {
    // A name that is already present keeps its privileges; the defaults are not reapplied.
    if( !userNames.contains( uniqueUserIdentifier ) ) {
      if( ( defaultPrivs == null ) || ( defaultPrivs.size() == 0 ) ) {
        // An empty or null default list is stored as null, matching the "no privileges"
        // representation.
        allUserPrivs.put( uniqueUserIdentifier, null );
      } else {
        allUserPrivs.put( uniqueUserIdentifier, new ArrayList( defaultPrivs ) );
      }
      userNames.add( uniqueUserIdentifier );
      Collections.sort( userNames );
    }
    // Fired even when nothing changed; the table just redraws.
    fireTableDataChanged();
  }


  /**
   * Looks up a class by name, converting a ClassNotFoundException into a
   * NoClassDefFoundError.
   */
  static Class classForName( String className ) 
  {
    try {
    	return Class.forName( className );
    } catch( ClassNotFoundException e ) {throw new NoClassDefFoundError( e.getMessage() );}
  }
}
