/*
 * Starts the real program once per run of the tests and checks the settings fields through the
 * same calls that typing makes. start deletes the settings file, creates the "local" dir, runs
 * main, and points the local dir at "local", which the other test classes rely on.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// Starts the program as a user does, in the working directory that the pom gives the tests, and types into its settings

public class ShareFilesTest {

    private static boolean started=false;

    /**
     * Synchronized and guarded so main, and its servers with their fixed ports, start only once
     * however many test classes call it.
     */
    static synchronized void start() throws Exception {
	if (started)
	    return;
	new File("ShareFiles.cnf").delete();
	new File("local").mkdir();
	ShareFiles.main(new String[] {});
	started=true;
	type(ShareFiles.localDirField,"local");
    }

    static void type(final JTextField field,final String text) throws Exception {
	// invokeAndWait runs the edit on the event thread and returns only after it has finished, so
	// the assertions see its effects.
	SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    @BeforeClass
    public static void setUp() throws Exception {
	start();
    }

    @Test
    public void localDirListsItsFilesAndIsWrittenToTheSettings() throws Exception {
	new File("typed").mkdir();
	new FileOutputStream("typed/one.txt").close();
	// Deleting the settings file shows that the typed value is written anew.
	new File("ShareFiles.cnf").delete();
	type(ShareFiles.localDirField,"typed");
	assertEquals(1,ShareFiles.localFiles.getModel().getSize());
	assertEquals("one.txt",ShareFiles.localFiles.getModel().getElementAt(0));
	Config read=new Config();
	read.ReadConfig();
	assertEquals("typed",read.getLocalDir());
	// Restores "local" for the other tests.
	type(ShareFiles.localDirField,"local");
    }

    @Test
    public void packetLengthRefusesLetters() throws Exception {
	type(ShareFiles.packetLengthField,"1024");
	// With nothing selected this inserts at the caret; the test expects the whole insert refused
	// and the config unchanged.
	SwingUtilities.invokeAndWait(() -> ShareFiles.packetLengthField.replaceSelection("2k"));
	assertEquals("1024",ShareFiles.packetLengthField.getText());
	assertEquals(1024,ShareFiles.config.getPacketLength());
    }
}
