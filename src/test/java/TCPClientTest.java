/*
 * Drives the window's Dir, Get and Put buttons against the program's own file server, with the
 * remote host set to localhost. Remote files therefore live in the working directory and local
 * ones in "local". Each transfer is checked through the status label and the bytes on disk, and
 * raw sockets check how the server handles a broken upload and paths outside its folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// The window's client against the program's own file server, which shares the working directory

public class TCPClientTest {

    @BeforeClass
    public static void setUp() throws Exception {
	ShareFilesTest.start();
	ShareFilesTest.type(ShareFiles.remoteHostField,"localhost");
    }

    private static byte[] data(int seed,int length) {
	byte data[]=new byte[length];
	// A fixed seed gives the same bytes on every run.
	new Random(seed).nextBytes(data);
	return data;
    }

    private static void write(String name,byte data[],int length) throws Exception {
	FileOutputStream out=new FileOutputStream(name);
	out.write(data,0,length);
	out.close();
    }

    // clicks the button and waits for the outcome in the status label
    private static String click(final JButton button) throws Exception {
	ShareFiles.setLabelText("");
	SwingUtilities.invokeAndWait(() -> button.doClick());
	// Polls for up to 200 times 50 ms, ten seconds, until the client thread sets the label.
	for (int i=0;i<200 && ShareFiles.label.getText().equals("");i++)
	    Thread.sleep(50);
	return ShareFiles.label.getText();
    }

    private static void select(final JList list,final String item) throws Exception {
	SwingUtilities.invokeAndWait(() -> list.setSelectedValue(item,false));
	// Fails when the item isn't in the list.
	assertEquals(item,list.getSelectedValue());
    }

    // the copy starts missing, then with the source's first bytes, then with other bytes
    private static byte[][] starts(byte source[]) {
	// Each start is written as 3000 bytes: none means a full transfer, the source's prefix a
	// resume, other bytes a CRC mismatch and a restart from 0.
	return new byte[][] {null,source,data(2,3000)};
    }

    @Test
    public void getNewResumedAndRestarted() throws Exception {
	byte source[]=data(1,5000);
	write("get.bin",source,5000);
	for (byte start[] : starts(source)) {
	    new File("local/get.bin").delete();
	    if (start!=null)
		write("local/get.bin",start,3000);
	    assertEquals("GETDIR done",click(ShareFiles.dirButton));
	    // The listing joins name and size.
	    select(ShareFiles.remoteFiles,"get.bin 5000");
	    assertEquals("GETFILE done",click(ShareFiles.getButton));
	    assertArrayEquals(source,Files.readAllBytes(new File("local/get.bin").toPath()));
	}
	// the local files list was read again after the download
	select(ShareFiles.localFiles,"get.bin");
	new File("get.bin").delete();
	// The Get button still has "get.bin 5000" selected while the server now has no such file.
	assertEquals("GETFILE failed: get.bin can't be read on the remote host",click(ShareFiles.getButton));
	assertTrue(ShareFiles.textArea.getText().contains("FileNotFoundException: get.bin can't be read"));
    }

    @Test
    public void putNewResumedAndRestarted() throws Exception {
	byte source[]=data(3,5000);
	write("local/put.bin",source,5000);
	// Refreshes the local list so the new file can be selected.
	ShareFiles.config.updateLocalDir();
	for (byte start[] : starts(source)) {
	    new File("put.bin").delete();
	    if (start!=null)
		write("put.bin",start,3000);
	    select(ShareFiles.localFiles,"put.bin");
	    assertEquals("PUTFILE done",click(ShareFiles.putButton));
	    assertArrayEquals(source,Files.readAllBytes(new File("put.bin").toPath()));
	    // The upload ends with a new listing that shows the full size.
	    select(ShareFiles.remoteFiles,"put.bin 5000");
	}
    }

    @Test
    public void brokenPutDropsTheLast2048Bytes() throws Exception {
	write("broken.bin",data(4,5000),5000);
	Socket socket=new Socket("localhost",TCPServer.TCPServerPort);
	OutputStream out=socket.getOutputStream();
	BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
	out.write("PUTFILE\nbroken.bin\n".getBytes());
	assertEquals("5000",in.readLine());
	// The server's CRC line is read and ignored.
	in.readLine();
	// Claims the full 5000 bytes, then sends data that isn't gzip.
	out.write("5000\nthis is no gzip data\n".getBytes());
	socket.shutdownOutput();
	while (in.read()!=-1)
	    ;
	socket.close();
	// The test expects 2952 bytes, 5000 minus 2048, to remain.
	assertEquals(5000-2048,new File("broken.bin").length());
    }

    @Test
    public void filesOutsideTheSharedFolderAreRefused() throws Exception {
	write("../outside.bin",data(5,100),100);
	String path=new File("../outside.bin").getCanonicalPath();
	for (String command : new String[] {"GETFILE","PUTFILE"}) {
	    Socket socket=new Socket("localhost",TCPServer.TCPServerPort);
	    // A full path to a file one level up is sent as the name.
	    socket.getOutputStream().write((command+"\n"+path+"\n").getBytes());
	    // For both commands the server closes without sending anything.
	    assertEquals(-1,socket.getInputStream().read());
	    socket.close();
	}
	// The outside file keeps its 100 bytes.
	assertEquals(100,new File(path).length());
    }
}
