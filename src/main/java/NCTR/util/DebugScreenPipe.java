/*
 * Collects the characters written to the redirected System.out and System.err and hands them to
 * DebugScreen.append one line at a time, or in 4096-character chunks when no newline arrives.
 */
package NCTR.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*package private*/ class DebugScreenPipe extends FilterOutputStream {
    private DebugScreen dest;
    private StringBuffer buf;
    private static int BUFLEN = 4 * 1024;

    public DebugScreenPipe( DebugScreen dest, OutputStream out ) {
        super( out );
        this.dest = dest;
        buf = new StringBuffer( BUFLEN );
    }

    public void write( int ch ) throws IOException {
        // Each byte becomes one char.
        buf.append( (char)ch );
        if( ch == '\n' || buf.length() == buf.capacity() ) {
            dest.append( buf );
            buf = new StringBuffer( BUFLEN );
        }
    }

}
