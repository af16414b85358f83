package NCTR.util;

/**
 * A tree node with an arbitrary root object and a list of child trees
 */

public class ObjectTree {
    /** Label described by this tree node; any object */
    public Object root;
    
    /** Children -- may be null */
    public ObjectTree childTrees [];

    /** Get the label/root for this tree node; any object */
    public Object getRoot() { return root; }

    /** Get the ObjectTree list of children for this tree node; may be null */
    public ObjectTree [] getChildTrees() {return childTrees; }

    /** Create a new ObjectTree with the specified root and child ObjectTree list
     */
    public ObjectTree(Object newroot, ObjectTree newchildren[]) {
	// Children are stored as given, not copied; a null array marks a leaf.
	root = newroot;
	childTrees = newchildren;
    }
}
