/*
 * Builds the main window, then starts the POP server and the file server, each on its own thread.
 * main reads the settings into config first, because the settings fields are filled from it and
 * edit it through their documents. The window's buttons start one TCPClient thread per click, and
 * those threads, like the servers, report back through the static methods at the end, which write
 * to the shared static widgets. guiCreated turns true only once the window exists and before
 * either server starts.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

// ShareFiles.java -- the main window; starts the program and its servers

public class ShareFiles {

// PRIVATES

    private final static String digits="0123456789";
    /**
     * Characters the remote host field accepts: letters, digits, dot and hyphen.
     */
    private final static String hostChars="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.-"+digits;
    /**
     * The local dir field also accepts underscore, both slashes, colon, space and tilde.
     */
    private final static String pathChars=hostChars+"_/\\: ~";

    /**
     * Static because main, createGui and its listeners are static; only the constructor sets the
     * two images.
     */
    private static Image picture;
    private static Image aboutPicture;
    private static boolean guiCreated=false;

    static Config config;

    static JTextField remoteHostField;
    static JTextField localDirField;
    static JTextField packetLengthField;
    /**
     * Filled through setLocalFiles; Put sends its selected name as it stands.
     */
    static JList localFiles=new JList();
    /**
     * Holds the "name size" strings that TCPClient.getDir builds.
     */
    static JList remoteFiles=new JList();
    static JButton dirButton=new JButton("Dir");
    static JButton getButton=new JButton("Get");
    static JButton putButton=new JButton("Put");
    /**
     * Status line where each TCPClient reports "done" or "failed".
     */
    static JLabel label=new JLabel(" ");
    static JTextArea textArea=new JTextArea(8,60);

// CONSTRUCTOR

    public ShareFiles(Image picture,Image aboutPicture) {
	ShareFiles.picture=picture;
	ShareFiles.aboutPicture=aboutPicture;
    }

// MAIN

    public static void main(String args[]) {
	// The settings must be read before createGui, which fills and binds the fields from config.
	config=new Config();
	config.ReadConfig();
	// Images are loaded from the class's resources only when no earlier constructor call set them,
	// so a caller can supply its own before main.
	if (picture==null)
	    new ShareFiles(Toolkit.getDefaultToolkit().getImage(ShareFiles.class.getResource("sam.gif")),
			   Toolkit.getDefaultToolkit().getImage(ShareFiles.class.getResource("about.gif")));
	try {
	    createGui();
	} catch (NoSuchMethodException e) {logExceptionAndExit(e);}
	// isGuiCreated reports this flag to the other classes.
	guiCreated=true;
	new Thread(new POPServer()).start();
	new Thread(new TCPServer()).start();
    }

// WINDOW

    private static JTextField configField(String setter,String chars,String value) throws NoSuchMethodException {
	// getMethod finds the public setter taking one String; the field's document is a
	// ConfigDocument built from config, that setter and the allowed characters, with 20 columns.
	JTextField field=new JTextField(new ConfigDocument(config,Config.class.getMethod(setter,new Class[] {String.class}),chars),null,20);
	// The initial value goes in through that same document.
	field.setText(value);
	return field;
    }

    private static void createGui() throws NoSuchMethodException {
	JFrame frame=new JFrame("ShareFiles");
	// Three rows of label and field pairs.
	JPanel settings=new JPanel(new GridLayout(3,2));
	remoteHostField=configField("setRemoteHost",hostChars,config.getRemoteHost());
	localDirField=configField("setLocalDir",pathChars,config.getLocalDir());
	packetLengthField=configField("setPacketLength",digits,Integer.toString(config.getPacketLength()));
	settings.add(new JLabel("Remote host"));
	settings.add(remoteHostField);
	settings.add(new JLabel("Local dir"));
	settings.add(localDirField);
	settings.add(new JLabel("Packet length"));
	settings.add(packetLengthField);

	JButton about=new JButton("About");
	about.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		JOptionPane.showMessageDialog(null,new ImageIcon(aboutPicture),"About",JOptionPane.PLAIN_MESSAGE);
	    }});
	JPanel top=new JPanel(new BorderLayout());
	top.add(new JLabel(new ImageIcon(picture)),BorderLayout.WEST);
	top.add(settings,BorderLayout.CENTER);
	top.add(about,BorderLayout.EAST);

	// One listener serves all three buttons and tells them apart by event source; each transfer
	// runs on a new thread so network waits don't block the Swing event thread.
	ActionListener transfers=new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Dir needs no selection; Get or Put with nothing selected falls through to "No file
		// selected".
		if (e.getSource()==dirButton)
		    new Thread(new TCPClient("GETDIR",null)).start();
		else if (e.getSource()==putButton && localFiles.getSelectedValue()!=null)
		    new Thread(new TCPClient("PUTFILE",(String)localFiles.getSelectedValue())).start();
		else if (e.getSource()==getButton && remoteFiles.getSelectedValue()!=null) {
		    // the list shows each remote file as its name, a space and its size
		    String file=(String)remoteFiles.getSelectedValue();
		    // Cutting at the last space keeps names that contain spaces: "my file.txt 5000" gives
		    // "my file.txt".
		    new Thread(new TCPClient("GETFILE",file.substring(0,file.lastIndexOf(' ')))).start();
		}
		else
		    setLabelText("No file selected");
	    }};
	dirButton.addActionListener(transfers);
	getButton.addActionListener(transfers);
	putButton.addActionListener(transfers);
	JPanel local=new JPanel(new BorderLayout());
	local.add(new JScrollPane(localFiles),BorderLayout.CENTER);
	local.add(putButton,BorderLayout.SOUTH);
	JPanel remote=new JPanel(new BorderLayout());
	JPanel remoteButtons=new JPanel(new GridLayout(1,2));
	remoteButtons.add(dirButton);
	remoteButtons.add(getButton);
	remote.add(new JScrollPane(remoteFiles),BorderLayout.CENTER);
	remote.add(remoteButtons,BorderLayout.SOUTH);
	// Local files on the left with Put, remote files on the right with Dir and Get.
	JPanel files=new JPanel(new GridLayout(1,2));
	files.add(local);
	files.add(remote);

	JPanel bottom=new JPanel(new BorderLayout());
	// The text area is a read-only log written by appendTextArea.
	textArea.setEditable(false);
	bottom.add(label,BorderLayout.NORTH);
	bottom.add(new JScrollPane(textArea),BorderLayout.CENTER);

	frame.getContentPane().add(top,BorderLayout.NORTH);
	frame.getContentPane().add(files,BorderLayout.CENTER);
	frame.getContentPane().add(bottom,BorderLayout.SOUTH);
	try {
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	} catch (SecurityException se) { // applet
	    logException(se);
	}
	frame.pack();
	frame.setVisible(true);
    }

// CALLED BY THE OTHER CLASSES

    public static boolean isGuiCreated() {
	return guiCreated;
    }

    /**
     * These methods are called from client and server threads, not only from the window.
     */
    public static void setLocalFiles(String files[]) {
	localFiles.setListData(files);
    }

    public static void setRemoteFiles(Vector files) {
	remoteFiles.setListData(files);
    }

    public static void setLabelText(String text) {
	label.setText(text);
    }

    public static void appendTextArea(String text) {
	textArea.append(text);
    }

    public static void logException(Exception e) {
	// The exception's text and a newline go to the log, and the stack trace goes to standard
	// error.
	appendTextArea(new StringBuffer(e.toString()).append("\n").toString());
	e.printStackTrace();
    }

    public static void logExceptionAndExit(Exception e) {
	logException(e);
	// Exit status 1 after logging.
	System.exit(1);
    }
}
