/*
 * Rewrites the file named by the first argument so that every line ends with the platform line
 * separator. It copies the file line by line into a file with ".tmp" appended, then puts that copy
 * in the original's place.
 */
package NCTR.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ConvertLineSeps
{
  public static void main(String[] args)
  {
    File input = new File( args[0] );
    File output_tmp1 = new File( args[0] + ".tmp" );
    try
    {
      BufferedReader in = new BufferedReader( new FileReader( input) );
      BufferedWriter out = new BufferedWriter( new FileWriter( output_tmp1) );
      String aux;
      // readLine accepts \n, \r or \r\n endings, and newLine writes the platform separator.
      while( (aux=in.readLine()) != null )
      {
	      out.write(aux);
	      out.newLine();
      }
      in.close();
      out.close();
      // The temporary file replaces the input only if the delete succeeds. I/O errors are reported.
      if( input.delete() ) output_tmp1.renameTo(input);
    }
    catch( FileNotFoundException ex ) { System.err.println( ex ); }
    catch( IOException ex ) { System.err.println( ex ); }
  }
}
