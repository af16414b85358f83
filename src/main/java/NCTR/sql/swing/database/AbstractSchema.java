package NCTR.sql.swing.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSchema implements Schema {

    protected Map
	    display_fields_map; // tablename -> display fields

    protected Map
	    map_table_to_field_info; // tablename -> [Field]

    protected List fk_paths;

    protected String jdbcDriver, jdbcConnectString, schemaName;

    public Map getTableToDisplayFieldsMap() {
	return display_fields_map;
    }

    public Map getTableToFieldsMap() {
	return map_table_to_field_info;
    }

    public Set getTableNames() {
	return map_table_to_field_info.keySet();
    }

    public String getName() {
	return schemaName;
    }

    public String getJdbcDriverName() {
	return jdbcDriver;
    }

    public String getJdbcConnectString() {
	return jdbcConnectString;
    }

    /**
     * Keys are expected in upper case, since the table name is upper-cased before the lookup. An
     * unknown table gives null, and a null name throws NullPointerException.
     */
    public Field[] getFieldsForTable(String table) {
	return
		(Field[]) map_table_to_field_info.get(table.toUpperCase());
    }

    public Collection getFKPaths() {
	return fk_paths;
    }

    // returns a List of FkPathNodes which describe the chain of FKs found in the
    // first FK path joining tableA and tableB. If no chain of FKs is joining both
    // tables, returns null.
    //
    public List findFkPath(String tableA, String tableB) {
	// Paths are tried in the order getFKPaths() yields them, and the first path holding both
	// tables wins. A null path collection means no match.
	List l;
	if (getFKPaths() != null) {
	    for (Iterator it = getFKPaths().iterator(); it.hasNext(); ) {
		l = getPathSegment((List) it.next(), tableA, tableB);
		if (l != null) {
		    return l;
		}
	    }
	}
	return null;
    }

    // for internal use by findFkPath(,) only !
    //
    protected List getPathSegment(List path, String tableA, String tableB) {
	FkPathNode node;
	int i = 0, j, ixa = -1, ixb = -1;
	for (Iterator it = path.iterator();
	     it.hasNext() && (ixa == -1 || ixb == -1);
	     i++) {
	    node = (FkPathNode) it.next();
	    if (node.tableName.equalsIgnoreCase(tableA)) {
		ixa = i;
	    }
	    else if (node.tableName.equalsIgnoreCase(tableB)) {
		ixb = i;
	    }
	}
	if (ixa != -1 && ixb != -1) {
	    // we need to define a new path segment describing the FK relationship
	    // between item at index ixa and item at index ixb.
	    //
	    if (ixa > ixb) { // reverse the set of FKPathNodes between ixa and ixb
		// The result runs from ixa down to ixb. The ixb end gets its prev links cleared and the
		// ixa end gets its next links cleared.
		List l0 = new ArrayList(ixa - ixb + 1);
		for (j = ixa; j >= ixb; j--) {
		    node = (FkPathNode) path.get(j);
		    l0.add(new FkPathNode(node.tableName,
			    (j == ixb ? null : node.fkPrev),
					  (j == ixb ? null : node.prevPkRefd),
			    (j == ixa ? null : node.fkNext),
			    (j == ixa ? null : node.nextPkRefd)));
		}
		return l0;
	    }
	    else {
		List l = new ArrayList(path.subList(ixa, ixb + 1));
		FkPathNode _a = (FkPathNode) l.get(0);
		FkPathNode _b = (FkPathNode) l.get(l.size() - 1);
		// The first node is rebuilt only when it has a prev link. Its next-link values go into the
		// prev slots and its next slots are nulled.
		if (_a.fkPrev != null) {
		    l.set(0, new FkPathNode(_a.tableName,
				_a.fkNext, _a.nextPkRefd,
					    null,
					    null));
		}
		if (_b.fkNext != null) {
		    l.set(l.size() - 1, new FkPathNode(_b.tableName,
			    null, null,
				   _b.fkPrev, _b.prevPkRefd));
		}
		return l;
	    }
	}
	return null;
    }

}
