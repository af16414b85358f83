/*
 * Drives an FTP session over a control connection to port 21, writing one command per line and
 * reading numbered replies. connect opens the session, login follows, and then the other command
 * methods can run; all of them except connect and disconnect do nothing, or return false or an
 * empty string, unless the state field is CONNECTED. The transfer methods use active mode: each
 * opens a listening socket on a free local port, announces it with a PORT command built by
 * calcPortCmdParameter, sends STOR, STOU or RETR, accepts the server's incoming data connection,
 * copies the bytes and then reads the completion reply. Every command is matched by a
 * checkResponse call that consumes its reply, so commands and replies stay in step on the shared
 * control streams. Local files are resolved against the user.dir working directory and may not lie
 * outside it.
 */
package NCTR.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class FtpModule
{
	// Types of replys
	private static final int  POSITIVE_PRELIMINARY_REPLY  = 1;
	/**
	 * These values are the first digit of a three-digit FTP reply code, which is what
	 * checkResponse returns; checkResponse returns 0 when no reply could be read.
	 */
	private static final int  POSITIVE_COMPLETION_REPLY  =2;
	private static final int  POSITIVE_INTERMEDIATE_REPLY =3;
	private static final int  TRANSIENT_NEGATIVE_REPLY     =4;
	private static final int  PERMANENT_NEGATIVE_REPLY     =5 ;

	// Session states
	private static final int IDLE = 1;
	private static final int CONNECTED = 2;
	/**
	 * Only connect sets CONNECTED, and only disconnect sets IDLE, after all three control streams
	 * close without error.
	 */
	private int state = IDLE;

	// Connection variables
	private Socket controlSocket = null;
	/**
	 * Replies are read line by line from this stream, and commands are written to the print stream
	 * with println.
	 */
	private DataInputStream controlInputStream = null;
	private PrintStream controlOutputStream = null;
	
	
	//	to run on UNIX (wait for explicit cr) and Win (don't wait)
	static final String NO_CR_FOR_WIN = (System.getProperties().getProperty("line.separator").length() == 2) ? "" : "\r";  // CRLF combination = Win, otherwise UNIX
	 static {
	   // When line.separator is one character, the constant is "\r", so println's "\n" after it
	   // ends each command with the CRLF that FTP expects; with a two-character separator println
	   // already writes "\r\n" and the constant is empty.
	   if ( NO_CR_FOR_WIN.length() != 0 )
	     { System.out.println("UNIX platform: explicit carriage returns enabled"); }
	   else
	     {	 System.out.println("Win platform: no explicit carriage returns");	}
	 }
/********************************************************************
 * Constructor
 ***************************************************/

	public FtpModule() {
	}

/********************************************************************
 * Printout functions
 ***************************************************/

	private void printText(String text) {
		// All commands and replies are echoed to standard output through this method.
		System.out.println(text);
	}
	
	private void printError(String text) {
		System.err.println(text);
	}

/********************************************************************
 * Main ftp control functions
 ***************************************************/
 
	public boolean connect(String remoteHost)
	{
		// Connecting again first sends QUIT over the open session and closes it, so the fields are
		// not replaced while a session is live.
		if (state == CONNECTED) disconnect();
		
		// Make a socket and a connection with the FTP-server
		try {
			controlSocket = new Socket(remoteHost, 21);
			controlInputStream = new DataInputStream(controlSocket.getInputStream());
			controlOutputStream = new PrintStream(controlSocket.getOutputStream());
			// The state becomes CONNECTED before the greeting is read, and the greeting's code is
			// discarded, so true only means the socket opened.
			state = CONNECTED;
		} catch (UnknownHostException e) {
			printError ( "ERR Don't know about host: "+remoteHost +"\n");
			return false;
		} catch (IOException e) {
			printError("ERR Couldn't get I/O for the connection to: "+remoteHost+"\n");
			return false;
		}
		checkResponse();
		return true;
	}

	public boolean disconnect()
	{
		// Before the first connect these fields are null, so nothing is sent and true is returned.
		if(controlSocket != null &&
		controlOutputStream != null && controlInputStream != null)
		{
			String cmd = new String("QUIT"+NO_CR_FOR_WIN);
			printText(cmd+"\n");
			controlOutputStream.println(cmd);
			checkResponse();

			try {
				// Close all
				controlOutputStream.close();
				controlInputStream.close();
				controlSocket.close();
				state = IDLE;
			} catch (IOException e) {
				printError("ERR I/O failed while closing connection!\n");
				return false;
			}
		}
		return true;
	}

	public boolean login(String user,String password)
	{
		// A 2xx reply to USER means no password is needed; a 3xx reply asks for PASS; any other
		// reply, or an idle session, gives false.
		if (state == CONNECTED) {
			String cmd = new String("USER "+user + NO_CR_FOR_WIN);
			printText(cmd+"\n");
			controlOutputStream.println(cmd);
			int response =  checkResponse();
			if(response == POSITIVE_COMPLETION_REPLY) return true;
			else if(response == POSITIVE_INTERMEDIATE_REPLY) {
				cmd = new String("PASS "+password + NO_CR_FOR_WIN);
				// The echo masks the password so it never reaches standard output.
				printText("PASS xxxxxx\n");
				controlOutputStream.println(cmd);
				if(checkResponse() == POSITIVE_COMPLETION_REPLY) return true;
			}
		}
		return false;
	}

	public String getCurrentDir()
	{
		String tmp="", reply="";
		// The reply is read here rather than through checkResponse because its text is needed, not
		// just its class. Lines are skipped until one starts with three digits and a space, so a
		// continuation line such as "257-..." is passed over. An empty string is returned when
		// idle, on a read error, or when the reply has fewer than two quote-separated tokens.
		if (state == CONNECTED) {
			String cmd=new String("PWD"+NO_CR_FOR_WIN);
			printText("PWD\n");
			controlOutputStream.println(cmd);
			try	{
				do {
					reply= controlInputStream.readLine();
					printText(reply+"\n");
					if (reply == null) throw new IOException("Connection closed");
				} while (reply.length() < 4 ||
					!(Character.isDigit(reply.charAt(0)) &&
					Character.isDigit( reply.charAt(1) ) &&
					Character.isDigit( reply.charAt(2) ) &&
					reply.charAt(3) == ' '));
			} catch (IOException e) {
				printError("ERR Error getting reply from controlport!\n");
				return "";
			}

			StringTokenizer tokens=new StringTokenizer(reply, "\"");
			int i=0;
			while(tokens.hasMoreTokens() && tmp.equals("") ) {
				String token = tokens.nextToken();
				// The directory is the second token of the PWD reply split at its quotes, so it
				// may hold spaces. For example, 257 "/my home" gives /my home.
				if (++i==2) tmp = token;
			}
		}
		return tmp;
	}

	public boolean chdir(String newDir)
	{
		// Only a 2xx reply to CWD counts as success.
		if (state==CONNECTED) {
			String cmd=new String("CWD "+newDir + NO_CR_FOR_WIN);
			printText(cmd+"\n");
			controlOutputStream.println(cmd);
			if(checkResponse() == POSITIVE_COMPLETION_REPLY) return true;
		}
		return false;
	}

	public void setType(String type){
		if (state == CONNECTED) {
			// The comparison is case-sensitive, and any other value, such as the "BINARY" that
			// getFile passes, selects image mode with TYPE I. The reply code is discarded.
			if(type.equals("ASCII")){
				controlOutputStream.println("TYPE A"+NO_CR_FOR_WIN);
				printText("TYPE A\n"); checkResponse();
			} else {
				controlOutputStream.println("TYPE I"+NO_CR_FOR_WIN);
				printText("TYPE I\n"); checkResponse();
			}
		}
	}

	public void setPort(ServerSocket socket)
	{
		if (state == CONNECTED) {
			// The reply is discarded; if calcPortCmdParameter could not get an address it returns
			// an empty string and the command goes out as "PORT " alone.
			String str = new String("PORT "+calcPortCmdParameter(socket) + NO_CR_FOR_WIN);
			printText(str+"\n");
			controlOutputStream.println(str);
			checkResponse();
		}
	}

	/**
	 * The reply is read but not returned, so callers of this, mkdir and rmdir cannot tell success
	 * from failure.
	 */
	public void delete(String fileName)
	{
		if (state == CONNECTED) {
			String str = new String("DELE "+fileName + NO_CR_FOR_WIN);
			printText(str+"\n");
			controlOutputStream.println(str);
			checkResponse();
		}
	}

	public void mkdir(String dirName)
	{
		if (state == CONNECTED) {
			String str = new String("MKD "+dirName + NO_CR_FOR_WIN);
			printText(str+"\n");
			controlOutputStream.println(str);
			checkResponse();
		}
	}

	public void rmdir(String dirName)
	{
		if (state == CONNECTED) {
			String str = new String("RMD "+dirName + NO_CR_FOR_WIN);
			printText(str+"\n");
			controlOutputStream.println(str);
			checkResponse();
		}
	}

	public void rename(String oldName,String newName)
	{
		if (state == CONNECTED) {
			String str = new String("RNFR "+oldName + NO_CR_FOR_WIN);
			printText(str+"\n");
			controlOutputStream.println(str);
			// RNTO may follow only after RNFR gets a 3xx reply; otherwise ABOR is sent and its
			// reply read, so the next command does not receive a stale reply.
			if (checkResponse() != POSITIVE_INTERMEDIATE_REPLY) {
				controlOutputStream.println("ABOR"+NO_CR_FOR_WIN);
				checkResponse();
			} else {
				str = new String("RNTO "+newName + NO_CR_FOR_WIN);
				printText(str+"\n");
				controlOutputStream.println(str);
				checkResponse();
			}
		}
	}

/*************************************************************
 * This function sends a local file from the working directory
 * to the remote server. With isServer = false the file is
 * stored under a unique name (STOU), otherwise with STOR.
 ****************************************************/
	 
 	public boolean sendFile(boolean isServer, String type,
							String fileName)
	{
		ServerSocket dataServerSocket=null;
		Socket dataSocket=null;
		String cmd = null;

		if (state != CONNECTED) {
			printError("ERR Not connected, unable to send file!\n");
			return false;
		}

		try {
			// Port 0 lets the system choose a free port, which setPort then tells the server.
			dataServerSocket = new ServerSocket(0);
		} catch (IOException e) {
			printError("ERR Could not get port for listening: " + e);
			return false;
		}

		// A null type leaves the server's current transfer type unchanged.
		if(type != null) setType(type);
		setPort(dataServerSocket);

		if (isServer) cmd=new String("STOR "+fileName + NO_CR_FOR_WIN);
		else  cmd=new String("STOU "+fileName + NO_CR_FOR_WIN); // Store Unique
		controlOutputStream.println(cmd);
		printText(cmd+"\n");
		// Only a 1xx reply means the server is about to connect to the listener; accept then
		// blocks until it does, since no timeout is set.
		if ((checkResponse()== POSITIVE_PRELIMINARY_REPLY)) {
			// Accept a connection
			try { dataSocket= dataServerSocket.accept();
			} catch (IOException e)  {
				printError("ERR Accept failed: "+
				  dataServerSocket.getLocalPort()+", "+e+"\n");
				return false;
			}

			try {
				OutputStream os = dataSocket.getOutputStream();
				RandomAccessFile raf;
				int count;
				byte[] buf = new byte[1024];
				// Create the correct workdir
				String workingDir;
				workingDir = System.getProperty("user.dir");
				// A name leading outside the working directory throws IOException here, which the
				// catch below handles by closing both sockets and reading the server's reply.
				String filePath=resolveLocalPath(workingDir, fileName);
				raf = new RandomAccessFile(filePath,"r");

				while((count = raf.read(buf))>0 ) {
					os.write(buf,0,count);
				}
				printText("\n");
				raf.close();
				// In stream mode, closing the data socket is what tells the server the file has
				// ended, so it must come before the completion reply is read.
				os.close();
				dataSocket.close();
				dataServerSocket.close();

				int response = checkResponse();
				if (response != POSITIVE_COMPLETION_REPLY)
					printError("FtpModule: Wha? Seemed to finish the sending " +
							"but response was not POSITIVE_COMPLETION_REPLY (2) !?" );
				return response == POSITIVE_COMPLETION_REPLY;
			} catch (IOException e) {
				printError("ERR "+ e.toString() +"\n");
				closeDataConnection(dataSocket, dataServerSocket);
				return false;
			}
		}

		// Reached when the reply to STOR or STOU was not 1xx; no data connection was accepted, so
		// only the listener needs closing.
		printError("ERR while trying to send file.\n");
		try {
			dataServerSocket.close();
		} catch (IOException e) {
			printError("ERR closing server socket.\n");
			return false;
		}
		return false;
	}


/*************************************************************
 * This function sends the contents of a stream to the remote
 * server. With isServer = false the file is stored under a
 * unique name (STOU), otherwise with STOR.
 ****************************************************/

	public boolean sendFile(boolean isServer, String type,
							String fileName, InputStream inputs )
	{
		// Follows the same steps as the file-based sendFile, but copies from the given stream
		// instead of a file in the working directory.
		ServerSocket dataServerSocket=null;
		Socket dataSocket=null;
		String cmd = null;

		if (state != CONNECTED) {
			printError("ERR Not connected, unable to send file!\n");
			return false;
		}

		try {
			dataServerSocket = new ServerSocket(0);
		} catch (IOException e) {
			printError("ERR Could not get port for listening: " + e);
			return false;
		}

		if(type != null) setType(type);
		setPort(dataServerSocket);

		if (isServer) cmd=new String("STOR "+fileName + NO_CR_FOR_WIN);
		else  cmd=new String("STOU "+fileName + NO_CR_FOR_WIN); // Store Unique
		controlOutputStream.println(cmd);
		printText(cmd+"\n");
		if ((checkResponse()== POSITIVE_PRELIMINARY_REPLY)) {
			// Accept a connection
			try { dataSocket= dataServerSocket.accept();
			} catch (IOException e)  {
				printError("ERR Accept failed: "+
				  dataServerSocket.getLocalPort()+", "+e+"\n");
				return false;
			}

			try {
				OutputStream os = dataSocket.getOutputStream();
				int count;
				byte[] buf = new byte[1024];

				while((count = inputs.read(buf))>0 )
					os.write(buf,0,count);
				printText("\n");
				// After a full copy the caller's stream is closed here, so it cannot be read
				// again.
				inputs.close();
				os.close();
				dataSocket.close();
				dataServerSocket.close();
				return checkResponse() == POSITIVE_COMPLETION_REPLY;
			} catch (IOException e) {
				printError("ERR "+ e.toString() +"\n");
				closeDataConnection(dataSocket, dataServerSocket);
				return false;
			}
		}

		printError("ERR while trying to send file.\n");
		try {
			dataServerSocket.close();
		} catch (IOException e) {
			printError("ERR closing server socket.\n");
			return false;
		}
		return false;
	}

/*************************************************************
 * This function gets a file from the remote server
 ***************************************************/

	public boolean getFile(String fileName)
	{
		ServerSocket dataServerSocket=null;
		Socket dataSocket = null;
		String workingDir;
		String cmd;

		if (state != CONNECTED) {
			printError("ERR Not connected, unable to get file!\n");
			return false;
		}

		// Make a server socket for data connection
		try {
			dataServerSocket = new ServerSocket(0);
		} catch (IOException e) {
			printError("ERR Could not get port for listening: " + e);
			return false;
		}

		// Binary mode is always set so the bytes arrive unchanged.
		setType("BINARY");
		setPort(dataServerSocket);

		// Send the command to remote server
		cmd=new String("RETR "+fileName + NO_CR_FOR_WIN);
		printText(cmd+"\n");
		controlOutputStream.println(cmd);

		if ((checkResponse()== POSITIVE_PRELIMINARY_REPLY)){
			// Start the connection accept procedure
			try {
				dataSocket= dataServerSocket.accept();
			} catch (IOException e)  {
				printError("ERR Accept failed: "+dataServerSocket.
				getLocalPort()+", "+e);
				return false;
			}

			// start the dataflow between the two sockets
			try {
				InputStream is = dataSocket.getInputStream();
				RandomAccessFile raf;
				int numOfBytes;
				byte[] buf = new byte[1024];

				// Create the correct workdir
				workingDir = System.getProperty("user.dir");
				String filePath=resolveLocalPath(workingDir, fileName);
				// Mode "rw" creates the file if it does not exist.
				raf = new RandomAccessFile(filePath,"rw");
				// a longer file of the same name keeps no tail of its old contents
				raf.setLength(0);

				 // The copy ends only when the server closes the data connection and read returns
				 // -1.
				 while((numOfBytes = is.read(buf))!= -1) {
					raf.write(buf,0,numOfBytes);
				}
				printText("\n");
				raf.close();
				// This local variable holds the reply class and hides the session field, which
				// stays unchanged.
				int state = checkResponse();
				is.close();
				dataSocket.close();
				dataServerSocket.close();
				return state == POSITIVE_COMPLETION_REPLY;
			} catch (IOException e) {
				printError("ERR "+e.toString()+"\n");
				closeDataConnection(dataSocket, dataServerSocket);
				return false;
			}
		}
		// Reached when RETR did not get a 1xx reply, so no data connection exists and only the
		// listener is closed.
		printError("ERR while trying to get file.\n");
		try {
			dataServerSocket.close();
		} catch (IOException e) {
			printError("ERR closing server socket.\n");
			return false;
		}
		return false;
	}

	// Closes the data connection of a failed transfer, and reads the server's reply to its end.
	private void closeDataConnection(Socket dataSocket, ServerSocket dataServerSocket)
	{
		// Callers reach this only after accept succeeded, so dataSocket is not null here.
		try {
			dataSocket.close();
			dataServerSocket.close();
		} catch (IOException e) {
			printError("ERR closing data connection.\n");
		}
		// The server sends a reply for the broken transfer; reading it here keeps the next command
		// from receiving it instead.
		checkResponse();
	}

        /**
         * Both paths are made canonical, which removes ".." parts and resolves links, before
         * comparing. For example, working directory /home/u with "../x" becomes /home/x and is
         * rejected. Path.startsWith compares whole name elements, so /home/u2 is not taken as
         * lying inside /home/u.
         */
        private static String resolveLocalPath(String workingDir, String fileName) throws IOException
        {
                File base = new File(workingDir).getCanonicalFile();
                File target = new File(base, fileName).getCanonicalFile();
                if (!target.toPath().startsWith(base.toPath()))
                    throw new IOException("File is outside the working directory: " + fileName);
                return target.getPath();
        }

        /**
         * Skips lines until one whose first three characters are digits and whose fourth is a
         * space, the form that ends a reply; a multi-line reply such as "230-Welcome" followed by
         * "230 Logged in" therefore yields one result. For "150 Opening data connection" it
         * returns 1.
         */
        public int checkResponse()
        {
                String str;
                try
                {
                    do {
                        str=controlInputStream.readLine();
                        printText(str+"\n");
                        if (str == null) throw new IOException("Connection closed");
                    } while (str.length() < 4 ||
                        !(Character.isDigit(str.charAt(0)) &&
                        Character.isDigit( str.charAt(1) ) &&
                        Character.isDigit( str.charAt(2) ) &&
                        str.charAt(3) == ' '));
                } catch (IOException e) {
                    printError("ERR Error getting response from controlport!");
                    return 0;
                }
                // The loop has already checked this character is a digit, so parseInt cannot fail
                // here.
                return Integer.parseInt(str.substring(0,1));
        }

        /**
         * Builds the six numbers of a PORT command: four address bytes followed by the port's high
         * and low bytes.
         */
        public String calcPortCmdParameter(ServerSocket dataSock)
        {
                byte[] addr;
                int port = dataSock.getLocalPort();
                InetAddress localHost;
                short[] saddr = new short[4];
                try
                {
                    // the address this end of the control connection has, which the server reaches
                    localHost = InetAddress.getByAddress(controlSocket.getLocalAddress().getAddress());
                }
                catch ( java.net.UnknownHostException e )
                {
                    return "";
                }

                addr = localHost.getAddress();

                // Java bytes are signed, so a negative value is shifted up by 256; -64 becomes
                // 192.
                for(int i=0;i<=3;i++) {
                    saddr[i] = addr[i];
                    if(saddr[i] < 0) saddr[i]=(short)(256 +saddr[i]);
                }
                // The port is split into two bytes: for port 50000, which is 0xC350, the result
                // ends ",195,80", since 195*256+80 = 50000.
                String portStr = new String(
                    saddr[0] + ","+saddr[1] + ","+
                    saddr[2] + ","+saddr[3] + ","+
                    ((port & 0xFF00) >> 8) + ","+
                    (port & 0xFF));
                return portStr;
        }
}
