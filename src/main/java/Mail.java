/*
 * Keeps a static list of messages parsed from the "mailbox" file in the configured local directory
 * and answers POP3 commands over it. parseMailbox clears the list, then splits the file into
 * messages at lines starting with "From " that follow a blank line. LIST, UIDL, RETR, STAT, DELE
 * and RSET work on 1-based message numbers. Deletion only sets a flag, which RSET clears and the
 * next parseMailbox discards. Sizes are counted in chars of the stored CRLF-terminated text.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;

// A mail message

class Mail {

// PRIVATES

    private static Vector mails=new Vector();

    private StringBuffer header;
    private StringBuffer body;
    private boolean deleted=false;
    /**
     * The id is the CRC32 of header plus body in decimal, so identical messages get the same id.
     */
    private String uniqueId;

// CLEAN

    public static void clean() {
        mails=new Vector();
    }

// LOWLEVEL ACCESS

    private static Mail mailAt(int i) {
        return (Mail)mails.elementAt(i);
    }

// COMMANDS

    public static void LIST(BufferedOutputStreamEx out) throws IOException {
	int i;
	int elts=0;

	// Deleted messages are counted first because the +OK line must state how many entries follow.
	for (i=0;i<mails.size();i++)
	    if (!mailAt(i).deleted)
		elts++;
        out.writeCRLF(new StringBuffer("+OK ").append(elts)
            .append(" message(s)").toString());
        for (i=0;i<mails.size();i++)
	    if (!mailAt(i).deleted)
        	out.writeCRLF(new StringBuffer().append(i+1).append(" ")
		    .append(mailAt(i).header.length()+
			    mailAt(i).body.length()).toString());
        out.writeCRLF(".");
    }

    public static void LIST(BufferedOutputStreamEx out,int elt) throws IOException {
        // elt is 1-based, and elt-1 is only used after the range checks pass.
        if (elt<1 || elt>mails.size() || mailAt(elt-1).deleted) {
            out.writeCRLF("-ERR LIST");
            return;
        }
        out.writeCRLF(new StringBuffer("+OK ").append(elt).append(" ")
            .append(mailAt(elt-1).header.length()+
                    mailAt(elt-1).body.length()).toString());
    }

    public static void UIDL(BufferedOutputStreamEx out) throws IOException {
        out.writeCRLF("+OK UIDL");
        for (int i=0;i<mails.size();i++)
	    if (!mailAt(i).deleted)
        	out.writeCRLF(new StringBuffer().append(i+1).append(" ")
		    .append(mailAt(i).uniqueId).toString());
        out.writeCRLF(".");
    }

    public static void UIDL(BufferedOutputStreamEx out,int elt) throws IOException {
        if (elt<1 || elt>mails.size() || mailAt(elt-1).deleted) {
            out.writeCRLF("-ERR UIDL");
            return;
        }
        out.writeCRLF(new StringBuffer("+OK ").append(elt).append(" ")
            .append(mailAt(elt-1).uniqueId).toString());
    }

    public static void RETR(BufferedOutputStreamEx out,int elt) throws IOException {
        if (elt<1 || elt>mails.size() || mailAt(elt-1).deleted) {
            out.writeCRLF("-ERR RETR");
            return;
        }
        out.writeCRLF(new StringBuffer("+OK ").append(mailAt(elt-1).header.length()+mailAt(elt-1).body.length()).toString());
	// header and body lines already end with CRLF
	out.write(mailAt(elt-1).header.toString().getBytes());
        out.writeCRLF("");
	out.write(mailAt(elt-1).body.toString().getBytes());
        out.writeCRLF(".");
    }

    public static String STAT() {
	int elts=0;
	int octets=0;
	for (int i=0;i<mails.size();i++)
	    if (!mailAt(i).deleted) {
		elts++;
		// Example: two undeleted messages of 100 and 250 chars give "2 350".
		octets+=mailAt(i).header.length()+mailAt(i).body.length();
	    }
	return new StringBuffer(Integer.toString(elts)).append(" ").append(Integer.toString(octets)).toString();
    }

    public static void RSET() {
        for (int i=0;i<mails.size();i++)
	    mailAt(i).deleted=false;
    }

    public static boolean DELE(int elt) {
        // Deleting an already deleted message fails, so repeating DELE 1 answers -ERR.
        if (elt<1 || elt>mails.size() || mailAt(elt-1).deleted)
	    return false;
	else {
	    mailAt(elt-1).deleted=true;
	    return true;
	}
    }

// CONSTRUCTOR

    private Mail(StringBuffer header,StringBuffer body) {
	this.header=header;
	this.body=body;
	CRC32 crc=new CRC32();
	crc.update(new StringBuffer().append(header).append(body)
	    .toString().getBytes());
	this.uniqueId=Long.toString(crc.getValue());
    }

// ADD-ONs

    public static void addMail(StringBuffer header,StringBuffer body) {
        mails.addElement(new Mail(header,body));
    }

    public static void parseMailbox() {
    BufferedInputStreamEx in=null;

        // The list is cleared first, so a missing file leaves an empty mailbox rather than the
        // previous one.
        clean();
	try {
            final int BODY=1;
            final int HEADER=0;
            // Parsing starts in BODY with an empty previousLine, so a "From " first line opens the
            // first message. Lines before the first "From " line go into a body that is dropped,
            // because the header is still empty.
            int state=BODY;
            StringBuffer header=new StringBuffer();
            StringBuffer body=new StringBuffer();
            String line;
            String previousLine="";

            in=new BufferedInputStreamEx(new FileInputStream(new File(ShareFiles.config.getLocalDir(),"mailbox")));
            line=in.readln();
            // protect the mailbox against single dots
            if (line!=null && line.equals("."))
                line=">.";
            while (line!=null) {
                if (state==BODY && previousLine.length()==0 && line.startsWith("From ")) {
                    if (header.length()!=0)
                        addMail(header,body);
                    header=new StringBuffer(line).append("\r\n");
                    body=new StringBuffer();
                    state=HEADER;
                }
                else if (state==BODY)
                    // lines are stored with CRLF endings
                    body.append(line).append("\r\n");
                else if (state==HEADER && line.length()==0)
                    state=BODY;
                else if (state==HEADER)
                    // lines are stored with CRLF endings
                    header.append(line).append("\r\n");
                previousLine=line;
                line=in.readln();
                // protect the mailbox against single dots
                if (line!=null && line.equals("."))
                    line=">.";
            }
            // This adds the last message, which has no following "From " line to trigger adding
            // it.
            if (header.length()!=0)
                addMail(header,body);
        } catch (FileNotFoundException fnf) {ShareFiles.logException(fnf);ShareFiles.setLabelText("Mailbox file not found");}
          catch (IOException ioe)           {ShareFiles.logException(ioe);ShareFiles.setLabelText("POP3 IO error");}
          finally {
            // Closing here releases the file after errors as well.
            try {if (in!=null) in.close();}
            catch (IOException ioe) {ShareFiles.setLabelText("IOException when closing mailbox");}
        }
    }
}
