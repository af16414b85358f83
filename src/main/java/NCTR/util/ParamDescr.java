package NCTR.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a parameter with a name and a value
 */

public class ParamDescr implements Cloneable {
    /**
     * Type codes are compared by reference elsewhere, so these exact constants must be used, not
     * equal strings.
     */
    public static final String NUMERIC = "N";
    public static final String INTEGER = "I";
    public static final String STRING = "S";

    // legal values for valueType
    // may also be a collection of legal values (ArrayList of strings)

    public String name;

    // value is string, BigDecimal; or null if empty
    public Object value;

    // valueType is literally the constant "N" for numeric, "S" for string,
    //   or "I" for integer,
    // or an ArrayList object containing all valid values of the parameter;
    //  the values will be Strings
    public Object valueType;
    
    public ParamDescr() { }

    public ParamDescr(String name,Object value,Object valueType) { 
	this.name=name;
	this.value=value;
	this.valueType = valueType;
    }

    public Object clone() throws CloneNotSupportedException {
	Object o = super.clone();

	// Only the list of allowed values is copied; name and value stay shared, as Strings and
	// BigDecimals are immutable.
	if(valueType instanceof java.util.List)
	    ((ParamDescr)o).valueType = new ArrayList((List)valueType);
	// no need to copy BigDecimals or Strings since immutable

	return o;
    }

}
