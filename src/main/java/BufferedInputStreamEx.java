/*
 * Reads text lines byte by byte, widening each byte to a char. readln returns the line without its
 * LF. readCRLF also strips a trailing CR and logs when no CR precedes the LF. Both return null
 * only at end of stream with nothing read.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

// BufferedInputStreamEx

class BufferedInputStreamEx extends BufferedInputStream {

    public BufferedInputStreamEx (InputStream i) {
        super(i);
    }

    public String readln() throws IOException {
        int c;
        StringBuffer sb=new StringBuffer();
	for (c=read(); c!='\n' && c!=-1; c=read())
            sb.append((char)c);
       	if (c==-1 && sb.length()==0)
       	    return null;
        else
            return sb.toString();
    }

    public String readCRLF() throws IOException {
        int c;
        StringBuffer sb=new StringBuffer();

	for (c=read(); c!='\n' && c!=-1; c=read())
            sb.append((char)c);
	if (c==-1 && sb.length()==0)
	    return null;
	else if (sb.length()!=0 && sb.charAt(sb.length()-1)=='\r')
	    sb.setLength(sb.length()-1);
	else
	    ShareFiles.appendTextArea("No CR before LF\n");
	return sb.toString();
    }
}
