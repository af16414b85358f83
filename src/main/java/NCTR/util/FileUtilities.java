package NCTR.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class FileUtilities
{
    /**
	 * prefix for the names of the zip entries written into blobs by writeFileToBlob()
	 */
    public static String AUTOZIPPED_ENTRY_PREFIX = "FileUtilities_zipped_";


    /**
     *  returns the text of the line likely to be the column headers from tab or comma delimited file.
     *
     *   If the found line contains a numeric field, the reader is reset to the start of that line.
     *
	 *   Otherwise the reader is left at a position AFTER the line that was returned.
     *<br>
     *
     * @param delims a String consisting of characters to be used as column delimiters.  Only the first
     	* character is counted when looking for the headers line.  If this argument is expressed by a literal,
     	* remember to use escape sequences for special characters, as with the "\t".
     * @return the text of the likely column headers line, OR null if no line had enough delimiters, or if it
     *   contained a numeric field (in that situation, the column headers line is assumed to not exist in this file).
     *
     * @param MAX_LINES_TO_TEST read-ahead limit passed to reader.mark()
     *
	 * @param min_occurs minimum number of occurrences of the delimiter for a line to be taken as the headers line
     * @param allow_empty_fields not used
     *
     * @throws IOException if the reader can't be read or reset
     */
    public static String readColumnHeadersLine( final BufferedReader reader, final String delims, final int MAX_LINES_TO_TEST, final int min_occurs, final boolean allow_empty_fields ) throws IOException
    {
        // Any delimiters after the first are used only when splitting fields for the number test.
        final char DELIM = delims.charAt( 0 );
	
        // Mark before each line so reset() can go back to the start of the found line;
        // MAX_LINES_TO_TEST is a character read-ahead limit, not a line count.
        reader.mark( MAX_LINES_TO_TEST );
	
        String line = null;
	    int delim_count;

        while( (line = reader.readLine()) != null )
        {
		    delim_count = countOccurrencesOfChar( DELIM, line );
		    if( delim_count >= min_occurs )
				break;

            // Re-mark after each rejected line so the mark stays at the start of the next one.
            reader.mark( MAX_LINES_TO_TEST );
        }

        // A numeric field means the line is data; the reader is put back so that line is read
        // again as data.
        if( line != null && lineContainsNumberField( line, delims ) )
        {
            // no column headers; just data
            reader.reset();

            return null;
        }
	
        return line;
    }
    

	public static int countOccurrencesOfChar( char c, String s )
	{
		int occurs = 0;

		for( int ctr = s.length() - 1; ctr >= 0; ctr-- )
		{
			if( s.charAt( ctr ) == c )
			{
				occurs++;
			}
		}

		return occurs;
	}



    public static boolean lineContainsNumberField( final String line, final String delims )
    {
	
        // StringTokenizer skips empty fields, so consecutive delimiters add no tokens.
        for( final StringTokenizer st = new StringTokenizer( line, delims ); st.hasMoreTokens(); )
	{
            final String tokstr = st.nextToken().trim();
	    
	    try{
		// Any token parseable as float counts, including forms like "1e5" or "NaN".
		Float.parseFloat( tokstr );
		return true; // yes at least one of the fields is numeric; consider the line to be data
	    }catch( NumberFormatException nfe ){}
	    
        }
	
	return false;
    }
    





	/**
	 * calculates the CRC32 checksum for the given stream (and then closes it)
	 */
    public static long getCRCCheckSum( InputStream is ) throws IOException
    {
	CRC32 crc = new CRC32();

	byte[] buff = new byte[4096];
	int n;

	// Reads until end of stream; a read of 0 bytes just loops.
	while( (n = is.read( buff )) >= 0 )
	    crc.update( buff, 0, n );
	
	is.close();

	return crc.getValue();
    }

    
    
    /**
     * replaces a blob's content by overwriting the blob with data from the given file and closing
     * all streams.
     */
    public static void writeFileToBlob( Blob write_to_me, File write_me ) throws IOException, SQLException
    {
	try{
	    writeFileToBlob( write_to_me, write_me, false );
	}catch( UserCanceledException uce ){
	    // Cannot happen without a progress monitor, so the exception is only logged.
	    System.err.println( "Huh? FileUtilities.writeFileToBlob() threw UserCanceledException without progress dialog option !?" ); 
	}
    }
    
    

    /**
     * replaces a blob -- now with progress dialog --
     * 
     */
    public static void writeFileToBlob( Blob write_to_me, File write_me, boolean with_progress ) 
	throws IOException, SQLException, UserCanceledException   
    {
	writeFileToBlob( write_to_me, write_me, with_progress, true );
    }

    

    /**
     * @param write_me will be COMPRESSED into the blob as an entry named AUTOZIPPED_ENTRY_PREFIX + write_me.getName()
     * when insert_zipped is true, and written uncompressed when insert_zipped is false.
     */
    public static void writeFileToBlob( Blob write_to_me, File write_me, boolean with_progress, boolean insert_zipped ) 
	throws IOException, SQLException, UserCanceledException   
    {
	// This stream is closed only inside the try below, so a failure before it leaves it open.
	InputStream is = new FileInputStream( write_me );
	
	ProgressMonitor pm = null;

	if( with_progress ){
	    is = new ProgressMonitorInputStream(null, "Inserting " + write_me.getName(), is);
	    pm = ((ProgressMonitorInputStream)is).getProgressMonitor();
	}

	OutputStream os = null;

	// Casts to the Oracle driver class; any other Blob type throws ClassCastException.
	OutputStream zip_os = ((oracle.sql.BLOB)write_to_me).getBinaryOutputStream();

	if( insert_zipped ){	    
	    ZipOutputStream zos = new ZipOutputStream( zip_os );
	    // Highest compression level.
	    zos.setLevel( 9 );
	    
	    zos.putNextEntry( new ZipEntry( AUTOZIPPED_ENTRY_PREFIX + write_me.getName() ) );
	    
	    os = zos;
	    
	}else{
	    os = zip_os;
	}
		
	// Buffer sized to the driver's chunk size for blob writes.
	byte[] buff = new byte[ ((oracle.sql.BLOB)write_to_me).getChunkSize() ];
	int n = -1;

	try{
	    while( (n = is.read( buff ) ) != -1 ){
		// The check runs before each write, so cancelling stops after the chunk already read.
		if( pm != null && pm.isCanceled() )
		    throw new UserCanceledException();
		
		os.write( buff, 0, n );
	    }
	    
	}catch( InterruptedIOException ie ){
	    // ProgressMonitorInputStream signals cancel as InterruptedIOException; it is reported as a
	    // user cancel.
	    throw new UserCanceledException();
	    
	}finally{
	    is.close();
	    // Closing the zip stream also writes the zip trailer; without it the blob holds an
	    // incomplete archive.
	    os.close();
	}
    }
    

    
    public static void writeBlobToFile( Blob write_me, File write_to_me, boolean append_to_file ) throws IOException, SQLException
    {
	byte[] buff = new byte[4096];
	
	FileOutputStream fos = new FileOutputStream( write_to_me.getPath(), append_to_file );
	// Always unzips, so it reads only blobs written zipped; only the first entry is copied.
	ZipInputStream zis = new ZipInputStream( write_me.getBinaryStream() );

	zis.getNextEntry(); // don't care what the name is, since we're unzipping it to the file
	
	int n;

	while( (n = zis.read( buff )) >= 0)
	    fos.write(buff,0,n);
	
	fos.close();
	zis.close();
    }



    /**
     * reads contents of an Excel file into a temporary tab or comma delimited text file, returning
     * this file.
     *
     * @param delimiter character that will be used to separate columns
     * @exception BiffException if excel file has another problem
     * @exception IOException if problems occur writing the temp file
     */
    public static File tempTextFileFromExcelFile( File excel_file, char delimiter ) throws IOException, BiffException
    {
	// Only the first sheet is converted; the caller owns and must delete the temp file.
	File tmp = File.createTempFile( "xls_", "_to_txt" );
	Workbook wb = Workbook.getWorkbook( excel_file );
	BufferedWriter bw = new BufferedWriter( new FileWriter( tmp ) );

	Cell rowCells[] = null;
	Sheet sheet = wb.getSheet( 0 );

	for( int rCtr =0; rCtr < sheet.getRows(); rCtr++ )
	{
	    rowCells = sheet.getRow( rCtr );
	    
	    // An empty row has no cells and gives an empty line.
	    if( rowCells.length > 0 )
		bw.write( rowCells[0].getContents() );

	    for( int cCtr = 1; cCtr < rowCells.length; cCtr++ )
	    {
		bw.write( delimiter );
		
		// Empty cells leave just the delimiter, keeping the column positions of later cells.
		if( rowCells[cCtr].getType() != CellType.EMPTY )
		    bw.write( rowCells[cCtr].getContents() );
	    }

	    bw.newLine();
	}

	bw.close();
	wb.close();

	return tmp;
    }




    /**
       skips all blank lines from the reader and returns the first non blank line
       (or null at the end).  The reader is not reset.
    */
    public static String nextNonBlankLineFrom( BufferedReader fr ) throws IOException
    {
	String s = null;

	while( (s = fr.readLine()) != null && s.trim().length() == 0 );

	return s;
    }





	/**
	 * returns a List of Strings read from the supplied reader
	 * @see readColumnHeadersLine
	 * @return a List containing a sequence of Strings, or null if no column headers could be found.  The reader
		* is left at a position AFTER the line that was returned.
	 */
    public static List getColumnHeaders( BufferedReader reader, String delims, int max_lines_to_test, int min_occurs ) throws IOException
    {
		// Uses the read-ahead limit and minimum delimiter count given, with empty fields allowed.
		String columns_line = readColumnHeadersLine( reader, delims, max_lines_to_test, min_occurs, true );
	
		if( columns_line == null )
			return null;
		
		List headers = new ArrayList( 20 );

		// Empty header fields are dropped by the tokenizer, so the list can be shorter than the
		// delimiter count suggests.
		for( StringTokenizer st = new StringTokenizer( columns_line, delims ); st.hasMoreTokens(); )
		{
			headers.add( st.nextToken() );
		}

		return headers;
    }
		
	


	/**
	 * Determines the file extension.<br>
	 * Extension returned will be lowercase.<br>
	 * <br>
	 * @return the extension for the given file, null if there isn't one.<br><br>
	 */
	public static String getExtension( File f ) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		// A leading dot (hidden files) or a trailing dot gives no extension; "a.TXT" gives "txt".
		if( i > 0 &&  i < s.length() - 1 ) {
			ext = s.substring(i+1).toLowerCase();
		}
		
		return ext;
	}

}
