/*
 * Serves POP3 on port 110 to one client at a time from a single thread. For each accepted
 * connection it reparses the mailbox. It then requires a line starting with "user", then one
 * starting with "pass", without checking their arguments. After that it dispatches commands to
 * Mail until "quit" or end of stream, and closes the client socket before accepting the next one.
 * Commands are matched by lowercase prefix.
 */
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

// POPServer -- POP3 accept() connections thread

class POPServer implements Runnable {

// PRIVATES

    private ServerSocket socket;

    private final static int POPServerPort=110;

// THREAD

    public void run() {
	try {
	    acceptConnections();
        }
	catch (IOException ioerr) {
		ShareFiles.logException(ioerr);
		ShareFiles.appendTextArea("POP3: acceptConnections() IO error\n");
	}
    }

    private void acceptConnections() throws IOException {
		String s;

	    try {
			socket=new ServerSocket(POPServerPort);
            // The label lets an end of stream at any stage drop the client and return to accept;
            // the inner finally still closes that client's socket.
            accept: while (true) {
                Socket clientSocket=socket.accept();
                ShareFiles.appendTextArea("POP3: connection accepted\n");
                // The mailbox is parsed per connection, so deletions from an earlier session are
                // forgotten and changes to the file show up.
                Mail.parseMailbox();
				try {
			            BufferedOutputStreamEx out=new BufferedOutputStreamEx(clientSocket.getOutputStream());
			            BufferedInputStreamEx in=new BufferedInputStreamEx(clientSocket.getInputStream());
			            out.writeCRLF("+OK JavaShare ready");	
				    while (true) {
		    			s=in.readCRLF();
					if (s==null)
						continue accept;
		    			else if (s.toLowerCase().startsWith("user"))
						break;
					else
						out.writeCRLF("-ERR auth");
				    }
			            out.writeCRLF("+OK JavaShare ready");
				    while (true) {
		    			s=in.readCRLF();
					if (s==null)
						continue accept;
		    			else if (s.toLowerCase().startsWith("pass"))
						break;
					else
						out.writeCRLF("-ERR auth");
				    }
			            out.writeCRLF("+OK JavaShare ready");
				    while (true) {
		    			s=in.readCRLF();
					try {
					if (s==null)
						continue accept;
		    			else if (s.toLowerCase().startsWith("noop"))
		    		    		out.writeCRLF("+OK NOOP");
		    			else if (s.toLowerCase().startsWith("rset")) {
		    			    Mail.RSET();
		    			    out.writeCRLF("+OK RSET");
		    			}
		    			else if (s.toLowerCase().startsWith("stat"))
		    		    		out.writeCRLF(new StringBuffer("+OK ").append(Mail.STAT()).toString());
		    			else if (s.toLowerCase().startsWith("list")) {
		    		    		// "list" alone, or with one trailing char, lists every message.
		    		    		// Otherwise the text from the sixth char on is the number, so
		    		    		// "LIST 2" gives 2 and "LIST x" answers "-ERR invalid argument".
		    		    		if (s.length()<=5)
			    		    		Mail.LIST(out);
		    		    		else
		    			    		Mail.LIST(out,Integer.parseInt(s.substring(5)));
		    			}
		    			else if (s.toLowerCase().startsWith("uidl")) {
		    		    		if (s.length()<=5)
			    		    		Mail.UIDL(out);
		    		    		else
		    			    		Mail.UIDL(out,Integer.parseInt(s.substring(5)));
		    			}
		    			else if (s.toLowerCase().startsWith("retr")) {
		    		    		if (s.length()<=5)
		    		    		    out.writeCRLF("-ERR RETR");
			    		    	else
		    			    		Mail.RETR(out,Integer.parseInt(s.substring(5)));
		    			}
		    			else if (s.toLowerCase().startsWith("quit"))
		    				out.writeCRLF("+OK bye.");
		    			else if (s.toLowerCase().startsWith("dele ")) {
		    		    		if (Mail.DELE(Integer.parseInt(s.substring(5))))
			    		    		out.writeCRLF("+OK DELE");
			    		    	else
			    		    		out.writeCRLF("-ERR DELE");
		    			}
		    			else
						out.writeCRLF("-ERR invalid command");
					} catch (NumberFormatException nfe) {
						out.writeCRLF("-ERR invalid argument");
					}
					// This is checked after replying, so "+OK bye." is sent before the loop ends
					// and the socket closes.
					if (s.toLowerCase().startsWith("quit"))
						break;
				    }
				}
				catch (IOException ioerr) {
					ShareFiles.logException(ioerr);
					ShareFiles.appendTextArea("POP3: service socket IO error\n");
				}
				finally {
				    if (clientSocket!=null) clientSocket.close();
				}
            }
	    }
	    catch (BindException bind) {
	            ShareFiles.logException(bind);
		    ShareFiles.appendTextArea("POP3: can't bind local port\n");
	    }
	    catch (IOException ioerr) {
		ShareFiles.logException(ioerr);
		ShareFiles.appendTextArea("POP3: main socket IO error\n");
	    }
            finally {
                // The listening socket is closed only when the endless accept loop is left through
                // an exception, such as a bind failure.
                if (socket!=null) socket.close();
            }
	}
}
