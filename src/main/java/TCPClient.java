/*
 * Carries out one transfer against the file server on the configured remote host, on the thread a
 * button click starts. run picks getDir, getFile or putFile by the command and reports done or
 * failed in the status label. Every request opens a new socket through connect, which sets socket,
 * output and input and sends the command line and, except for GETDIR, the file name. File data
 * travels gzip-compressed in packet-length chunks, and a CRC32 of a prefix decides whether a
 * partial copy is resumed. After GETFILE the local list is refreshed; PUTFILE then reruns getDir
 * on a second connection.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// TCPClient -- one request to the remote host's file server, in its own thread: GETDIR, GETFILE or PUTFILE

class TCPClient implements Runnable {

// PRIVATES

    private String command;
    /**
     * Null for GETDIR.
     */
    private String fileName;
    private Socket socket;
    private BufferedOutputStream output;
    private BufferedInputStreamEx input;

// CONSTRUCTOR

    public TCPClient(String command,String fileName) {
	this.command=command;
	this.fileName=fileName;
    }

// THREAD

    public void run() {
	try {
	    // Any command other than GETDIR and GETFILE is treated as PUTFILE.
	    if (command.equals("GETDIR"))
		getDir();
	    else if (command.equals("GETFILE"))
		getFile();
	    else
		putFile();
	    ShareFiles.setLabelText(new StringBuffer(command).append(" done").toString());
	} catch (Exception e) {
	    ShareFiles.logException(e);
	    // A null message shows as "failed: null".
	    ShareFiles.setLabelText(new StringBuffer(command).append(" failed: ").append(e.getMessage()).toString());
	}
    }

// PROTOCOL

    private void connect(String request) throws IOException {
	socket=new Socket(ShareFiles.config.getRemoteHost(),TCPServer.TCPServerPort);
	output=new BufferedOutputStream(socket.getOutputStream());
	input=new BufferedInputStreamEx(socket.getInputStream());
	writeln(request);
	if (!request.equals("GETDIR"))
	    writeln(fileName);
    }

    private void writeln(String line) throws IOException {
	// Each line is flushed at once, because the server answers before more data arrives.
	output.write(new StringBuffer(line).append("\n").toString().getBytes());
	output.flush();
    }

    private void getDir() throws IOException {
	Vector files=new Vector();
	String name;

	connect("GETDIR");
	try {
	    // The server sends a name line and a size line per file until it closes: "a.txt" and "120"
	    // become "a.txt 120".
	    while ((name=input.readln())!=null)
		files.addElement(new StringBuffer(name).append(" ").append(input.readln()).toString());
	} finally {
	    socket.close();
	}
	// The list changes only when the whole listing was read.
	ShareFiles.setRemoteFiles(files);
    }

    private void getFile() throws IOException {
	File file=new File(ShareFiles.config.getLocalDir(),fileName);
	// File.length gives 0 for a missing file, so the request starts at 0 and crc(file,0) never
	// opens it.
	long size=file.length();

	connect("GETFILE");
	try {
	    // Any line, even an empty one, means the server can read the file; end of stream means it
	    // refused.
	    if (input.readln()==null)
		throw new FileNotFoundException(new StringBuffer(fileName).append(" can't be read on the remote host").toString());
	    // The server answers our size with the CRC of that many of its first bytes: with 3000
	    // matching local bytes the second size line stays 3000 and only the remaining bytes
	    // arrive.
	    writeln(Long.toString(size));
	    // resume when the server's first bytes are our copy
	    if (!Long.toString(crc(file,size)).equals(input.readln()))
		size=0;
	    writeln(Long.toString(size));
	    // Appends when resuming; a size of 0 truncates the file.
	    FileOutputStream fileOutput=new FileOutputStream(file,size!=0);
	    try {
		// The gzip stream reads from the same buffered input, so bytes already buffered after the
		// text lines aren't lost.
		copy(new GZIPInputStream(input),fileOutput);
	    } finally {
		fileOutput.close();
	    }
	} finally {
	    socket.close();
	}
	ShareFiles.config.updateLocalDir();
    }

    private void putFile() throws IOException {
	File file=new File(ShareFiles.config.getLocalDir(),fileName);

	connect("PUTFILE");
	try {
	    long size=Long.parseLong(input.readln());
	    // resume when the server's copy is our first bytes
	    if (size>file.length() || !Long.toString(crc(file,size)).equals(input.readln()))
		size=0;
	    writeln(Long.toString(size));
	    FileInputStream fileInput=new FileInputStream(file);
	    try {
		// The server already has these bytes.
		fileInput.skip(size);
		GZIPOutputStream gzOut=new GZIPOutputStream(output);
		copy(fileInput,gzOut);
		// finish writes the gzip trailer without closing output, which would close the socket.
		gzOut.finish();
		gzOut.flush();
	    } finally {
		fileInput.close();
	    }
	    // The half-close marks the end of the data.
	    socket.shutdownOutput();
	    // the server closes once the file is written
	    while (input.read()!=-1)
		;
	} finally {
	    socket.close();
	}
	getDir();
    }

// FILES

    private static void copy(InputStream in,OutputStream out) throws IOException {
	// getPacketLength sets the chunk size for every copy.
	byte buffer[]=new byte[ShareFiles.config.getPacketLength()];
	int len;
	while ((len=in.read(buffer))!=-1)
	    out.write(buffer,0,len);
    }

    // the CRC32 of the first length bytes of the file
    private static long crc(File file,long length) throws IOException {
	CRC32 crc=new CRC32();
	// The CRC of nothing, computed without opening the file.
	if (length==0)
	    return crc.getValue();
	byte buffer[]=new byte[ShareFiles.config.getPacketLength()];
	FileInputStream in=new FileInputStream(file);
	int len;
	try {
	    // Each read asks for at most what remains: length 3000 with a 1024-byte buffer reads 1024,
	    // 1024, 952; a shorter file stops at its end.
	    while (length>0 && (len=in.read(buffer,0,(int)Math.min(buffer.length,length)))!=-1) {
		crc.update(buffer,0,len);
		length-=len;
	    }
	} finally {
	    in.close();
	}
	return crc.getValue();
    }
}
