/*
 * Prints 1 to 19 with an ErrorFilter active and again after restoring the streams, then repeats
 * with a PatternErrorFilter holding one DBErrorPatternTrigger.
 */
package NCTR.util;

public class ErrorFilterTest
{
    public ErrorFilterTest()
    {
	ErrorFilter f = new ErrorFilter();
	
	f.activate();
	test();
	f.deactivate();
	test();
	System.out.println( "==============================");
	
	DBErrorPatternTrigger pt = new DBErrorPatternTrigger( 
						       "@ORACLE@SUBJECT@Key",
						       "Subject ID required for saving", 
						       "do nothing" ); 

	PatternErrorFilter pf = new PatternErrorFilter();
	pf.addPattern( pt );
	pf.activate();
	test();
	System.out.println("ORACLE -- SUBJECT -- Key");
	// Restores the streams the first filter saved when it was built, which were captured before
	// either filter was active.
	f.deactivate();
	test();
    
    }

    private void test(){
	for(int i=1; i<20; i++)
	    System.out.println( " " + i );
    }

	public static void main( String[] args )
	{
		new ErrorFilterTest();
	}
}
