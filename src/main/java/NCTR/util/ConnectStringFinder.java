/*
 * Obtains database connect strings by reaching the lookup implementation only through reflection.
 * The constructor loads and instantiates NCTR.util.ConnectStringFinderImpl and finds its
 * findConnectStringFor(String) method. Later lookups invoke that method on the stored instance. If
 * any step fails, a dialog reports it and the method field stays null, so lookups then return
 * null.
 */
package NCTR.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

public class ConnectStringFinder
{
	Object finderImpl;
	Method finderMethod;

	public ConnectStringFinder()
	{	
		try {
			Class finderClass = Class.forName("NCTR.util.ConnectStringFinderImpl");
		
			finderImpl = finderClass.newInstance();
			// The String class is resolved once and cached in the static stringClass field for the
			// parameter-type array.
			finderMethod = finderClass.getMethod("findConnectStringFor", new Class[] {(stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass});

		} catch (Throwable t) {
			// Every Throwable from loading, instantiating or looking up the method ends here; only
			// the dialog wording depends on whether it is an InvocationTargetException.
			if (t instanceof InvocationTargetException)
			{ String msg = t.getMessage();
			  JOptionPane.showMessageDialog(null,
			                                "There was an error looking up the database connect string:\n"+msg,
			                                "Error During JDBC String Lookup",
			                                JOptionPane.ERROR_MESSAGE);
		    }
		    else
			{
              JOptionPane.showMessageDialog(null,
                                            "Error: "+t.getMessage(),
                                            "Error",
                                            JOptionPane.ERROR_MESSAGE);
		    }
		}
	}
	

	public String findConnectStringFor(String name)
		throws IllegalAccessException, InvocationTargetException
	{
		// Null, as for an unknown name, when the constructor could not make the implementation.
		if (finderMethod == null)
			return null;
		Object args[] = {name};
		// An exception thrown inside the implementation's method reaches the caller wrapped in
		// InvocationTargetException.
		String connectString = (String) finderMethod.invoke(finderImpl, args);
		return connectString;
	}
	
	
	public static void main(String[] params) throws Exception {

		// Times construction, which includes the reflective load and the implementation's fetch,
		// together with one lookup of a sample name.
		long start = System.currentTimeMillis();
		String connect = new ConnectStringFinder().findConnectStringFor("PROD.WORLD");
		
		long finish = System.currentTimeMillis();
		System.out.println("Got connect string : " + connect + " in " + (finish-start) + " ms");
	}
	

	//////////////////////    
	// Lazily resolved String class, used for the reflective method lookup.
	////////////////////// 
	static Class stringClass;
	static Class loadClass (String class_name)
	{
		try {
			return Class.forName(class_name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}

}
