package NCTR.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Output stream that copies every byte to the wrapped System.out while collecting characters into
 * lines for check().
 */
public class ErrorFilter extends FilterOutputStream{
	
	
	StringBuffer buf;
	PrintStream oldSysOut;
	PrintStream oldSysErr;
	
	protected boolean debugFlag = true;
	/**
	 * Lines end at line feed, which ends a printed line on every platform.
	 */
	protected  char eol = '\n';
	
	
/////////////////////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Create an ErrorFilter.
	 *
	 */
	public ErrorFilter() {
		// Keeps a reference to the stream current at construction; activate() later replaces
		// System.out, but writes still go to it.
		super( System.out );
		   oldSysOut = System.out;
		   oldSysErr = System.err;
		   buf = new StringBuffer( 200 );
	 
	}
	
/////////////////////////////////////////////////////////////////////////////////////////////////	
		
	/**
	 * Install ErrorFilter and route system err and out to the new filter.
	 *
	 */
	public void activate(){
		System.out.println("Rerouting System.out and System.err ");
		// Both replacement streams feed this filter, so error text ends up on the original
		// standard output.
		System.setErr( new PrintStream(this) );
		System.setOut( new PrintStream(this) );
	}
	/**
	 * Restores the streams captured at construction, not those present when activate() was called.
	 */
	public void deactivate(){
		System.out.println("Restoring System.out and System.err ");
		System.setErr( oldSysErr );
		System.setOut( oldSysOut );
	}
	
	
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public void write(byte[] buffer, int off, int len) throws IOException{
		for( int i = 0; i < len; i++ )
			write(buffer[off+i]);
	}

	/**
	 * Each byte is cast to a char on its own, so multi-byte characters are split in the buffered
	 * text.
	 */
	public void write(int c) throws IOException {
		//filtering code
		char cc = (char)c;
		if( cc ==eol ) {
			String s = buf.toString();
			buf.setLength(0); //reset
			check(s);
		}else
			buf.append(cc);
			
		out.write(c); // output to the standard destination.
	}
	

	protected void check( String msg){
		// Prints through System.out, which re-enters this filter while it is active.
		if ( msg.indexOf("13") != -1)
			System.out.println("***");
    }
	


}
