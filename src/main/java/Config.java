/*
 * Holds the remote host, local directory and packet length, saved by Java serialization to
 * ShareFiles.cnf in the working directory. ReadConfig copies the fields of a stored Config into
 * this one and keeps the defaults when the file is absent. Every setter stores its value and then
 * rewrites the whole file through WriteConfig, which does nothing until the GUI exists.
 * setLocalDir also lists the directory's plain files and passes them to ShareFiles.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// Config.java -- application configuration

class Config implements Serializable {

// PRIVATES

    private final static String configFile="ShareFiles.cnf";

    /**
     * Used both as the starting value and when setPacketLength gets text that is not a number.
     */
    private final static int defaultPacketLength=512;

    private String remoteHost="demo.sharefiles.example";
    private String localDir=".";
    private int packetLength=defaultPacketLength;

// CONSTRUCTOR

    public Config() {
    }

// METHODS

    public synchronized void ReadConfig() {
    Config c;
	try  {
	    FileInputStream f=new FileInputStream(configFile);
            ObjectInputStream s=new ObjectInputStream(f);

            // The read object is a separate instance, so its fields are copied over and existing
            // references to this Config see the loaded values.
            c=(Config)s.readObject();
            f.close();

	    remoteHost=c.remoteHost;
	    localDir=c.localDir;
	    packetLength=c.packetLength;
	} catch (FileNotFoundException e) {
	} catch (IOException e)          {ShareFiles.logExceptionAndExit(e);}
	  catch (ClassNotFoundException e) {ShareFiles.logExceptionAndExit(e);}
	  catch (SecurityException se) { // applet
	      // A security refusal is logged but not fatal, so the default values stay in place.
	      ShareFiles.logException(se);
	  }
	  catch (Exception e) {
	      if (e.getClass().getName().equals("com.ms.security.SecurityExceptionEx"))
	          ShareFiles.logException(e);
	      ShareFiles.logExceptionAndExit(e);
	  }
    }

    private synchronized void WriteConfig() {
	// Setters called before the GUI is built leave the file untouched.
	if (!ShareFiles.isGuiCreated())
	    return;
	try {
	    FileOutputStream f=new FileOutputStream(configFile);
            ObjectOutputStream s=new ObjectOutputStream(f);

            s.writeObject(this);
            s.flush();
            f.close();

	} catch (IOException e)          {ShareFiles.logExceptionAndExit(e);}
	  catch (SecurityException se) { // applet
	      ShareFiles.logException(se);
	  }
	  catch (Exception e) {
	      if (e.getClass().getName().equals("com.ms.security.SecurityExceptionEx"))
	          ShareFiles.logException(e);
	      ShareFiles.logExceptionAndExit(e);
	  }
    }

// SETTERS & GETTERS

    public synchronized String getRemoteHost()   {return remoteHost;}
    public synchronized String getLocalDir()     {return localDir;}
    public synchronized int getPacketLength()    {return packetLength;}

    public synchronized void setRemoteHost(String remoteHost) {
	this.remoteHost=remoteHost;
	WriteConfig();
    }

    public synchronized void setLocalDir(String localDir) {
	try {
	    this.localDir=localDir;
	    WriteConfig();
	    // An empty directory text is still stored and saved, but no listing is attempted.
	    if (localDir.equals(""))
		return;
	    File d=new File(localDir);
	    // The filter keeps plain files only, so subdirectories are never offered.
	    String results[]=d.list(new FilenameFilter() {
		public boolean accept(File directory, String name) {
		    File f=new File(directory, name);
		    return f.isFile();
		}});
	    // list() returns null when the directory can't be read
	    if (results==null)
		return;
	    ShareFiles.setLocalFiles(results);
	} catch (SecurityException se) { // applet
	    ShareFiles.logException(se);
	}
	catch (Exception e) {
	    if (e.getClass().getName().equals("com.ms.security.SecurityExceptionEx"))
		ShareFiles.logException(e);
	    ShareFiles.logExceptionAndExit(e);
	}
    }

    public synchronized void updateLocalDir() {
	setLocalDir(getLocalDir());
    }

    /**
     * For example, "1024" gives 1024, while "" or "1k" gives 512; the file is rewritten in every
     * case.
     */
    public synchronized void setPacketLength(String packetLength) {
	try {
	    this.packetLength=Integer.parseInt(packetLength);
	}
 	catch (NumberFormatException n)	{this.packetLength=defaultPacketLength;}
	WriteConfig();
    }
}
