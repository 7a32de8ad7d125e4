/*
 * Listens on port 4110 and serves each accepted connection with a TCPAccepted on its own thread.
 * The loop ends only by an exception, which is logged, and the listening socket is then closed.
 */
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;

// TCPServer -- file server accept() connections thread, each connection served by a TCPAccepted

class TCPServer implements Runnable {

// PRIVATES

    private ServerSocket socket;

    final static int TCPServerPort=4110;

// THREAD

    public void run() {
	try {
	    socket=new ServerSocket(TCPServerPort);
	    while (true)
		new Thread(new TCPAccepted(socket.accept())).start();
	}
	catch (BindException bind) {
	    ShareFiles.logException(bind);
	    ShareFiles.appendTextArea("TCP: can't bind local port\n");
	}
	catch (IOException ioerr) {
	    ShareFiles.logException(ioerr);
	    ShareFiles.appendTextArea("TCP: main socket IO error\n");
	}
	finally {
	    try {
		if (socket!=null) socket.close();
	    } catch (IOException ioerr) {ShareFiles.logException(ioerr);}
	}
    }
}
