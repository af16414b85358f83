/*
 * Runs FtpModule against an embedded Apache FtpServer on port 21 with one user whose home is a
 * temp directory, so each remote operation can be checked against files on disk. startServer also
 * points the user.dir property at a second temp directory, which the test expects FtpModule to
 * send from and save into. stopServer restores that property and stops the server. The single test
 * walks one session: connect, failed and good logins, directory changes, transfers, rename, delete
 * and disconnect, then calls made after the server has stopped.
 */
package NCTR.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** FtpModule against an FTP server on this machine (Apache FtpServer, on the port 21 it calls). */
public class FtpModuleTest {

  FtpServer server;
  File home;
  File local;
  String userDir;

  @Before
  public void startServer() throws Exception {
    home = Files.createTempDirectory("ftphome").toFile();
    local = Files.createTempDirectory("ftplocal").toFile();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    // Port 21 is the one FtpModule connects to.
    listener.setPort(21);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("tester");
    user.setPassword("secret");
    user.setHomeDirectory(home.getPath());
    // WritePermission grants the write access that mkdir, uploads, rename and delete need.
    user.setAuthorities(Arrays.asList(new Authority[] {new WritePermission()}));
    factory.getUserManager().save(user);
    server = factory.createServer();
    server.start();
    // The old value is kept so stopServer can restore it for later tests in the same JVM.
    userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", local.getPath()); // where files are sent from and got to
  }

  @After
  public void stopServer() {
    System.setProperty("user.dir", userDir);
    server.stop();
  }

  @Test
  public void sendsGetsRenamesAndDeletesFiles() throws Exception {
    FtpModule ftp = new FtpModule();
    assertTrue(ftp.connect("localhost"));
    assertFalse(ftp.login("tester", "wrong"));
    assertTrue(ftp.login("tester", "secret"));
    // Paths are shown from the user's home directory, which appears as '/'.
    assertEquals("/", ftp.getCurrentDir());
    ftp.mkdir("my data");
    assertTrue(ftp.chdir("my data"));
    assertEquals("/my data", ftp.getCurrentDir());

    Files.write(new File(local, "a.txt").toPath(), "first file".getBytes());
    // Sends a.txt from user.dir; a local file that does not exist makes sendFile return false.
    assertTrue(ftp.sendFile(true, "BINARY", "a.txt"));
    assertFalse(ftp.sendFile(true, null, "missing.txt"));
    // The stream overload uploads the 5 bytes as b.txt without any local file.
    assertTrue(ftp.sendFile(true, null, "b.txt", new ByteArrayInputStream("short".getBytes())));
    assertEquals("first file", new String(Files.readAllBytes(new File(home, "my data/a.txt").toPath())));

    ftp.rename("b.txt", "c.txt");
    assertTrue(new File(home, "my data/c.txt").isFile());
    // A longer local c.txt exists before the download, and the result must be exactly 'short', so
    // the download replaces the file rather than writing over its start.
    Files.write(new File(local, "c.txt").toPath(), "a much longer old local file".getBytes());
    // The count of listening sockets must be the same before and after, so the download leaves no
    // listening data socket behind.
    int listening = listeningSockets();
    assertTrue(ftp.getFile("c.txt"));
    assertEquals(listening, listeningSockets());
    assertArrayEquals("short".getBytes(), Files.readAllBytes(new File(local, "c.txt").toPath()));
    // A remote path climbing two levels up makes getFile return false.
    assertFalse(ftp.getFile("../../outside.txt"));

    ftp.delete("a.txt");
    ftp.delete("c.txt");
    assertTrue(ftp.chdir("/"));
    // Deleting a file that does not exist must not throw, or the test fails here.
    ftp.delete("my data/missing.txt");
    ftp.rmdir("my data");
    assertFalse(new File(home, "my data").exists());
    assertTrue(ftp.disconnect());
    // After disconnect, sendFile returns false.
    assertFalse(ftp.sendFile(true, null, "a.txt"));

    assertTrue(ftp.connect("localhost"));
    server.stop();
    // With the server stopped partway through the session, getCurrentDir returns the empty string
    // and login fails.
    assertEquals("", ftp.getCurrentDir());
    assertFalse(ftp.login("tester", "secret"));
  }

  /** The TCP sockets of this machine that listen for connections. */
  static int listeningSockets() throws Exception {
    // Counts lines in Linux's /proc/net/tcp and tcp6 whose state field is 0A, the code for LISTEN;
    // the state sits at index 4 because each line's leading spaces make the first split element
    // empty.
    int n = 0;
    for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
      for (String line : Files.readAllLines(new File(table).toPath()))
        if (line.split("\\s+")[4].equals("0A"))
          n++;
    return n;
  }
}
