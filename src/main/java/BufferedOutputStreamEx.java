/*
 * Writes a string followed by CRLF and flushes at once, so each reply leaves the buffer
 * immediately.
 */
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// BufferedOutputStreamEx

class BufferedOutputStreamEx extends BufferedOutputStream {

    public BufferedOutputStreamEx(OutputStream o) {
        super(o);
    }

    public void writeCRLF(String s) throws IOException {
        write(new StringBuffer(String.valueOf(s)).append("\r\n").toString().getBytes());
	flush();
    }
}
