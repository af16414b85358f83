package NCTR.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.filechooser.FileFilter;

/**
 The <code>MultiFileFilter</code> class is used to
    filter for a list of filename extensions.
    Use it, rather than a vanilla <code>FileFilter</code>,
    in the <code>setFileFilter()</code> method in <code>JFileChooser</code>
 */

public class MultiFileFilter extends FileFilter {

    ArrayList extList;
    String extStr;  // if there is only one extension in the filter
    String descr=""; // (Optional) description

    /** Creates a <code>MultiFileFilter</code> with the given list of filter
     * extensions. */
    public MultiFileFilter(ArrayList extList, String descr) {
	this.extList=extList;
	this.descr = descr;
    }

    /** Creates a <code>MultiFileFilter</code> with the given extension
     */
    public MultiFileFilter(String ext, String descr) {
	this.extStr = ext;
	this.descr = descr;
    }

    public boolean accept(File f) {
        // Directories are always accepted so the chooser can still navigate.
        if (f.isDirectory()) {
            return true;
        }

        String extension = null;
        String s = f.getName();
        // A leading dot (i == 0) or a trailing dot leaves no extension, so such names are
        // rejected.
        int i = s.lastIndexOf('.');

        if (i > 0 &&  i < s.length() - 1) {
            // Lower-cased before comparing, so the listed extensions only match when they are
            // lower case themselves.
            extension = s.substring(i + 1).toLowerCase();
        }

        if (extension != null) {
	    boolean foundMatch = false;
	    // The list takes precedence; with neither list nor single extension set, every file except
	    // directories is rejected.
	    if(extList != null) {
		Iterator e = extList.iterator();
		while (e.hasNext()&&!foundMatch) {
		    // Elements are compared through toString, so non-String entries still work.
		    if(extension.equals(e.next().toString()))
			foundMatch = true;
		}
	    } else if(extStr != null) {
		if(extension.equals(extStr)) {
		    foundMatch = true;
		}
	    }
	    return foundMatch;
        } else {
            return false;
        }
    }

    public String getDescription() { return descr; }

}
