/*
 * Checks the POP3 server on port 110 against a two-message mailbox written into the local dir that
 * ShareFilesTest.start sets. Each test gets its own connection, which must open with the greeting,
 * logs in, and sends commands line by line. send returns the one-line reply, and lines() collects
 * a multi-line reply up to "." joined with "|".
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// A POP3 client on port 110 against a two-message mailbox in the local dir

public class POPServerTest {

    private Socket socket;
    private BufferedReader in;
    private OutputStream out;

    @BeforeClass
    public static void setUp() throws Exception {
	ShareFilesTest.start();
	// The local dir is "local" once ShareFilesTest.start has run.
	FileOutputStream mailbox=new FileOutputStream("local/mailbox");
	mailbox.write(("From alice@example.org Mon Jan  1 00:00:00 2024\nSubject: first\n\nhello\n\n"
		       +"From bob@example.org Mon Jan  1 00:00:00 2024\nSubject: second\n\nworld\n").getBytes());
	mailbox.close();
    }

    @Before
    public void connect() throws Exception {
	socket=new Socket("localhost",110);
	in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
	out=socket.getOutputStream();
	// Every connection must begin with this greeting.
	assertEquals("+OK JavaShare ready",in.readLine());
    }

    @After
    public void close() throws Exception {
	socket.close();
    }

    private String send(String line) throws Exception {
	// POP3 lines end in CRLF.
	out.write((line+"\r\n").getBytes());
	return in.readLine();
    }

    private String lines() throws Exception {
	StringBuffer sb=new StringBuffer();
	// A multi-line reply ends with a line holding only a dot.
	for (String line=in.readLine();!line.equals(".");line=in.readLine())
	    sb.append(line).append("|");
	return sb.toString();
    }

    private void login() throws Exception {
	assertEquals("+OK JavaShare ready",send("USER alice"));
	assertEquals("+OK JavaShare ready",send("PASS secret"));
    }

    @Test
    public void session() throws Exception {
	login();
	// 145 is the sum of the two listed sizes, 74 and 71.
	assertEquals("+OK 2 145",send("STAT"));
	assertEquals("+OK 2 message(s)",send("LIST"));
	assertEquals("1 74|2 71|",lines());
	assertEquals("+OK 2 71",send("LIST 2"));
	assertEquals("+OK UIDL",send("UIDL"));
	assertEquals(2,lines().split("\\|").length);
	assertEquals("+OK 74",send("RETR 1"));
	assertEquals("From alice@example.org Mon Jan  1 00:00:00 2024|Subject: first||hello||",lines());
	assertEquals("+OK DELE",send("DELE 1"));
	// A message already marked deleted can't be deleted again.
	assertEquals("-ERR DELE",send("DELE 1"));
	// Only message 2 remains: one message of 71.
	assertEquals("+OK 1 71",send("STAT"));
	assertEquals("+OK bye.",send("QUIT"));
    }

    @Test
    public void rsetMissingMessagesAndBadArguments() throws Exception {
	login();
	assertEquals("-ERR invalid argument",send("LIST x"));
	assertEquals("+OK DELE",send("DELE 1"));
	assertEquals("-ERR LIST",send("LIST 1"));
	assertEquals("-ERR UIDL",send("UIDL 9"));
	assertEquals("-ERR RETR",send("RETR 9"));
	// RSET brings back message 1 deleted above, so LIST shows both again.
	assertEquals("+OK RSET",send("RSET"));
	assertEquals("+OK 2 message(s)",send("LIST"));
	assertEquals("1 74|2 71|",lines());
    }

    @Test
    public void droppedClientsEndOnlyTheirSession() throws Exception {
	// Closing before login, after USER and after PASS must each leave the server greeting the next
	// client.
	socket.close();
	connect();
	assertEquals("+OK JavaShare ready",send("USER alice"));
	socket.close();
	connect();
	login();
	socket.close();
	connect();
	login();
	assertEquals("+OK NOOP",send("NOOP"));
    }
}
