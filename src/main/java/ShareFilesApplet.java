/*
 * Applet entry point: it constructs ShareFiles with two images loaded relative to the page, then
 * runs its main with no arguments.
 */
import java.applet.Applet;
import java.awt.BorderLayout;

// ShareFilesApplet.java -- Java applet version

public class ShareFilesApplet extends Applet {
    public void init() {
	setLayout(new BorderLayout());
       	new ShareFiles(getImage(getDocumentBase(),"sam.gif"),getImage(getDocumentBase(),"about.gif"));
	ShareFiles.main(new String[] {});
    }
}
