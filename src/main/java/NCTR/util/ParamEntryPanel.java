package NCTR.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Lets the user enter values for a list of ParamDescr objects
 *
 */

public class ParamEntryPanel extends JPanel {
    // map from param name to entry component (JTextfield, combo) 
    Map paramNameToEntryComponentMap;

    // map from param name to param descr
    Map paramNameToParamDescrMap;

    // stored list of orig ParamDescrs
    List origParamDescrs;

    /** parse param names and symbolic values out of text */
    public ParamEntryPanel(String text) throws ParseException {
	this(paramDescriptionsFromString(text));
    }

    /** Use this constructor if you already have a list of ParamDescr
     */
    public ParamEntryPanel(List paramDescrs) {
	if(paramDescrs == null)
	    throw new RuntimeException("ParamEntryPanel constructor requires non-null params list");
	// The caller's list is copied, but the ParamDescr objects inside stay shared.
	origParamDescrs = new ArrayList(paramDescrs);

	// map from param names to descriptions and entry fields
	paramNameToEntryComponentMap = new HashMap();
	paramNameToParamDescrMap = new HashMap();

	// parameters:
	setLayout(new GridBagLayout());

	GridBagConstraints c = new GridBagConstraints();
	c.anchor = GridBagConstraints.CENTER;
	c.fill   = GridBagConstraints.HORIZONTAL;

	// names at left
	// choices at right
	c.gridx=15; c.gridy=10;
	// A 20-pixel strut in column 15 separates the name column (10) from the entry column (20).
	add(Box.createHorizontalStrut(20), c); // separator

	Iterator i = paramDescrs.iterator();
	while(i.hasNext()) {
	    ParamDescr pd = (ParamDescr)i.next();
	    // Duplicate names overwrite earlier entries, so only the last one is read back, though all
	    // are shown.
	    paramNameToParamDescrMap.put(pd.name,pd);
	    JComponent c2;
	    
	    // if value is a list, use combo
	    // TODO: verify default if not in list of allowed vals
	    if(pd.valueType instanceof List) {
		JComboBox combo = new JComboBox(((List)pd.valueType).toArray());
		if(pd.value != null)
		    combo.setSelectedItem(pd.value);
		c2 = combo;
	    } else {
		JTextField field = new JTextField(10);
		if(pd.value != null)
		    field.setText(pd.value.toString());
		c2 = field;
	    }
	    paramNameToEntryComponentMap.put(pd.name,c2);

	    c.gridx=10;
	    add(new JLabel(pd.name), c);
	    c.gridx=20;
	    add(c2,c);

	    // Rows step by 10; GridBag only uses relative order, so the gaps leave room for inserted
	    // rows.
	    c.gridy += 10;
	}
    }

    /** NULL values are returned as null Object; others are returned as either
	BigDecimals or Strings.

	If the text of any element can't be parsed as a number but the
	valueType said it was numeric, ex is thrown.
    */
    public Map getParamValues() throws NumberFormatException {
	Map m = new HashMap();
	for(Iterator i=(paramNameToEntryComponentMap.keySet()).iterator();
	    i.hasNext(); ) {
	    ParamDescr pd = (ParamDescr)paramNameToParamDescrMap.get(i.next());
	    JComponent c2 = (JComponent)paramNameToEntryComponentMap.get(pd.name);

	    String es;
	    if(c2 instanceof JComboBox)
		es = (String)(((JComboBox)c2).getSelectedItem());
	    else
		es = ((JTextField)c2).getText().trim();
	    Object val;

	    // convert to BigDecimal if numeric
	    if(es == null || es.length()==0) {
		val = null;
	    } else if (pd.valueType == ParamDescr.INTEGER) {
		// Integer parsing first, so "1.5" in an integer field throws NumberFormatException.
		val = new BigDecimal(new Integer(es).intValue());
	    } else if (pd.valueType == ParamDescr.NUMERIC) {
		val = new BigDecimal(es);
	    } else {
		val = es;
	    }
	    m.put(pd.name,val);
	}
	return m;
    }

    /** Use this accessor to retrieve the ParamDescr list that corresponds
     * to the SELECTED list. The "value" attribute of each ParamDescr
     * is changed to correspond to the current selection; the user may
     * have changed these settings from the time the ParamEntryPanel
     * was initially created. As per the immutability contract in
     * ParamDescr, any "value" field that happens to be an object that is
     * itself mutable may change out from under you if you manipulate those
     * values. You can assume that the "value" field is BigDecimal
     * if it's numeric.
     */
    public List getParamDescriptionsForCurrentValues() {
	List l = new ArrayList(origParamDescrs.size());
	// Read before cloning, so a parse failure throws before any descriptor is built.
	Map m = getParamValues();
	Iterator i = origParamDescrs.iterator();
	try {
	    while(i.hasNext()) {
		ParamDescr pd = (ParamDescr)((ParamDescr)i.next()).clone();
		// Names absent from the map get a null value.
		pd.value = m.get(pd.name);
		l.add(pd);
	    }
	} catch (CloneNotSupportedException e) {
	    System.err.println("Huh? Can't clone ParamDescr!? : " + e.getMessage());
	    return null;
	}
	return l;
    }

    /**
     * Return a map from param names (String) to Objects for values
     * where the objects are the types described by the constants,
     * or null for an empty value 
     */
    public static Map valuesMapForParams(List l) {
	Map m = new HashMap();
	for(Iterator i=l.iterator(); i.hasNext(); ) {
	    ParamDescr pd = (ParamDescr)i.next();
	    m.put(pd.name, pd.value);
	}
	return m;
    }

    /** Return a list of ParamDescr objects corresponding to the parameters...
     * Construct a new ParamDescr for each one.
     * Formatted thus:
     *  name=value;name2=value;name3= .;name4= #;name5= "strval1" "str val2"...
     *  Values may be enclosed in quotes.
     *  '.' with no quotes means null
     *  '#' with no quotes means a null integer value [BigDecimal]
     * Will throw ParseException if the string is malformed.
     */
    public static List paramDescriptionsFromString(String s) throws ParseException {
	List l = new ArrayList();
	try {
	    // Entries are separated by ';' or line breaks; empty entries are skipped by the tokenizer.
	    StringTokenizer st = new StringTokenizer(s, ";\r\n");
	    while(st.hasMoreTokens()) {
		ParamDescr pd = new ParamDescr();
		// Splitting on '=' means only the text before a second '=' is taken as the value.
		StringTokenizer st2 = new StringTokenizer(st.nextToken().trim(),"=");
		pd.name = st2.nextToken().trim();
		
		// A bare name with no '=' gets a null numeric value.
		if(!st2.hasMoreTokens()) {
		    // no values at all - value is ambiguous
		    pd.value = null;
		    pd.valueType = ParamDescr.NUMERIC;
		} else {
		    String valStr = st2.nextToken().trim();
		    // empty value -- ambiguous as above
		    if(valStr.length()==0 ||valStr.equals(".")) {
			pd.value = null;
			pd.valueType = ParamDescr.NUMERIC;
		    } else if (valStr.equals("#")) {
			// really just an integer placeholder with null value
			pd.value = null;
			pd.valueType = ParamDescr.INTEGER;
		    } else {
			if(valStr.startsWith("\"")) {
			    // string or array of strings
			    int endQuote = valStr.indexOf('"',1);
			    if(endQuote == -1)
				throw new ParseException("Expected closing \" in value string "+valStr+", in "+s,0);
			    // The first quoted string is the default value; anything after its closing quote
			    // makes the type a list.
			    pd.value = valStr.substring(1,endQuote);
			    if(endQuote != valStr.length()-1) {
				// array if more stuff after first close quote
				valStr = valStr.substring(endQuote+1);
				// Parentheses and commas separate list items, so "a" ("a","b") yields the list a
				// and b.
				StringTokenizer st3 = new StringTokenizer(valStr,",)(");
				pd.valueType = new ArrayList();
				while(st3.hasMoreTokens()) {
				    String elemStr = st3.nextToken().trim();
				    if(elemStr.length() == 0) continue; // the blank before the parenthesis
				    if(elemStr.startsWith("\""))
					elemStr = elemStr.substring(1,elemStr.length()-1);
				    ((List)pd.valueType).add(elemStr);
				}
			    } else {
				// simple string
				pd.valueType = ParamDescr.STRING;
			    }
			} else {
			    // simple number -- try int, then BigDecimal
			    try {
				// Whole numbers become INTEGER, as in 5; otherwise, as in 2.5, NUMERIC via
				// BigDecimal.
				pd.value = new BigDecimal(new Integer(valStr).intValue());
				pd.valueType = ParamDescr.INTEGER;
			    } catch (NumberFormatException nfeInt) {
				pd.value = new BigDecimal(valStr);
				pd.valueType = ParamDescr.NUMERIC;
			    }
			}
		    }
		}
		l.add(pd);
	    }
	} catch (Throwable t) {
	    // Any failure, including a missing name, becomes a ParseException whose message is the
	    // whole input.
	    throw new ParseException(s,0);
	}
	return l;
    }

}
