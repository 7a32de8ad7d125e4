/*
 * Serves one accepted TCP connection by reading a single command line (GETDIR, GETFILE or
 * PUTFILE), answering it over the same socket, then closing the socket. GETDIR lists the plain
 * files in the working directory with their sizes. GETFILE and PUTFILE first exchange size and
 * CRC32 lines so the peer can check a shared prefix and resume, then stream the remaining bytes
 * gzip-compressed. The streams are opened and used only inside run, and close runs in run's
 * finally block. truncate trims a partly received file after a corrupt gzip stream.
 */
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.Socket;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

/**
 * Used to handle an incoming connection
 */
class TCPAccepted implements Runnable {
    /**
     * Owned by this handler and closed by close() once run ends.
     */
    private Socket              socket;
    private BufferedOutputStream output;
    private BufferedInputStreamEx   input;

            /**
             *
             * @param s
             */
            public
    TCPAccepted(Socket s) {
	    socket = s;
    }

            private void
    close() {
	if(socket != null) {
	    try {
		socket.close();
	    } catch(IOException e) {
		ShareFiles.logException(e);
	    }
	}
    }

    // Whether the file lies in the shared folder, the one the program is started from
    private static boolean
    isShared(File file) throws IOException {
	// The appended separator stops a sibling such as /srv/share2 from matching /srv/share, and
	// canonical paths resolve "..", so "../x" from /srv/share becomes /srv/x and is rejected.
	return file.getCanonicalPath().startsWith(new File(".").getCanonicalPath() + File.separator);
    }

    // Drops the last 2048 bytes of the file, or deletes it if it is not larger than that
    private void
    truncate(String fileName) {
	File inputFile = null;
	File tempFile = null;
	FileInputStream inputStream = null;
	FileOutputStream outputStream = null;

	try {
	    inputFile = new File(fileName);
	    // A file of 2048 bytes or less is removed outright rather than left empty.
	    if(inputFile.length() <= 2048L) {
		inputFile.delete();
		return;
	    }
	    tempFile = new File(new StringBuffer("js-").append(fileName).toString());
	    inputFile.renameTo(tempFile);

	    inputStream = new FileInputStream(tempFile);
	    outputStream = new FileOutputStream(fileName);

	    // For a 5000-byte file maxBytes is 2952, and five full 512-byte reads leave 392. The sixth
	    // read writes only those 392 bytes, and the loop ends with maxBytes at 0.
	    long maxBytes = tempFile.length() - 2048L;
	    int  bytesRead;
	    byte readBuff[] = new byte[512];

	    do {
		bytesRead = inputStream.read(readBuff);
		if(bytesRead != -1) {
		    if(bytesRead >= maxBytes) {
			outputStream.write(readBuff, 0, (int)maxBytes);
			maxBytes = 0;
		    } else {
			outputStream.write(readBuff, 0, bytesRead);
			maxBytes -= bytesRead;
		    }
		}
	    } while(bytesRead != -1 && maxBytes != 0);
	} catch(FileNotFoundException e) {
	    ShareFiles.logException(e);
	} catch(IOException e) {
	    ShareFiles.logException(e);
	} finally {
	    try {
		if(outputStream != null) {
		    outputStream.close();
		}
		if(inputStream != null) {
		    inputStream.close();
		}
	    } catch(IOException e) {
		ShareFiles.logException(e);
	    }
	    // The renamed original is deleted here whether or not the copy finished.
	    if(tempFile != null) {
		tempFile.delete();
	    }
	}
    }

    public void run() {
	String dataLine;

	try {
	    output = new BufferedOutputStream(socket.getOutputStream());
	    input = new BufferedInputStreamEx(socket.getInputStream());

	    // The first line selects the command, and null (the peer closed without sending) ends the
	    // handler.
	    dataLine = input.readln();
	    if(dataLine == null) {
		return;
	    }

	    if(dataLine.equals("GETDIR")) {	// Returns names and sizes of the files in the local directory
		String files[];
		// The filter keeps regular files only, so directories are not listed.
		files = new File(".").list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
			    return new File(dir, name).isFile();
			}
		    });
		if(files == null) {
		    return;
		}
		for(int i = 0; i < files.length; i++) {
		    // Each file yields two lines, its name and then its size in bytes, with no end marker.
		    output.write(new StringBuffer(files[i]).append("\n").toString().getBytes());
		    output.write(new StringBuffer(Long.toString(new File(files[i]).length())).append("\n").toString().getBytes());
		}
		output.flush();
	    } else if(dataLine.equals("GETFILE")) {	// Return this file
		GZIPOutputStream gzOut = null;
		FileInputStream fileInput = null;
		File file;
		String filename;
		String theirsize;
		String transmitted;


		filename = input.readln();
		if(filename == null) {
		    return;
		}

		file = new File(filename);
		// The peer gets no reply for an unreadable or out-of-folder file, only the closed socket.
		if(!file.canRead() || !isShared(file)) {
		    System.out.println(new StringBuffer("Can't read file ").append(filename).toString());
		    return;
		}

		output.write(new StringBuffer(Long.toString(file.length())).append("\n").toString().getBytes());
		output.flush();

		theirsize = input.readln();
		if(theirsize == null) {
		    return;
		}

		// The peer's size is the length of its local copy, and the CRC over that many leading
		// bytes of our file lets it check that the prefixes match.
		long offset = Long.parseLong(theirsize);
		try {
		    fileInput = new FileInputStream(file);

		    CRC32 crc = new CRC32();
		    byte buffer[] = new byte[512];
		    int bytesRead;
		    // The loop counts down the prefix still to hash. With offset 1000, the first read
		    // leaves 488 and the second hashes 488 bytes and stops. A file shorter than the offset
		    // is hashed whole up to EOF.
		    for(int bytesToRead = (int)offset;;) {
			bytesRead = fileInput.read(buffer);
			if(bytesRead > 0) {
			    if(bytesToRead < bytesRead) {
				crc.update(buffer, 0, bytesToRead);
				bytesToRead = 0;
			    } else {
				crc.update(buffer, 0, bytesRead);
				bytesToRead -= bytesRead;
			    }
			}
			if(bytesRead == -1 || bytesToRead == 0) {
			    break;
			}
		    }

		    output.write(new StringBuffer(Long.toString(crc.getValue())).append("\n").toString().getBytes());
		    output.flush();

		    fileInput.close();
		    // The file is reopened because the CRC pass moved the first stream; the peer's next
		    // line gives where sending starts.
		    fileInput = new FileInputStream(file);

		    transmitted = input.readln();
		    if(transmitted == null) {
			return;
		    }

		    fileInput.skip(Long.parseLong(transmitted));
		    // Closing gzOut writes the gzip trailer and also closes output, which marks the end of
		    // the data for the peer.
		    gzOut = new GZIPOutputStream(output);	// Need to have created earlier?
		    byte buff[] = new byte[512];
		    int len = fileInput.read(buff, 0, buff.length);
		    while(len != -1) {
			gzOut.write(buff, 0, len);
			len = fileInput.read(buff, 0, buff.length);
		    }
		} finally {
		    if(gzOut != null) {
			gzOut.close();
		    }
		    if(fileInput != null) {
			fileInput.close();
		    }
		}
	    } else if(dataLine.equals("PUTFILE")) {	// PUT: our size and CRC, then their data
		String filename;
		String offsetstr;
		FileOutputStream fileOutput = null;
		GZIPInputStream gzipInput = null;

		filename = input.readln();
		if(filename == null) {
		    return;
		}

		File file = new File(filename);
		// Paths outside the working directory are dropped without reply.
		if(!isShared(file)) {
		    return;
		}
		// An empty file is created so that its length (0) and CRC can be reported below.
		if(!file.exists()) {
		    (new FileOutputStream(file)).close();
		}

		// Our size and whole-file CRC let the peer decide how much to send.
		output.write(new StringBuffer(Long.toString(file.length())).append("\n").toString().getBytes());

		CRC32 crc = new CRC32();
		byte buffer[] = new byte[512];
		int bytesRead;
		FileInputStream buffInput = new FileInputStream(file);
		try {
		do {
		    bytesRead = buffInput.read(buffer);
		    if(bytesRead > 0) {
			crc.update(buffer, 0, bytesRead);
		    }
		} while(bytesRead != -1);
		} finally {
		buffInput.close();
		}

		output.write(new StringBuffer(Long.toString(crc.getValue())).append("\n").toString().getBytes());
		output.flush();

		offsetstr = input.readln();
		if(offsetstr == null) {
		    return;
		}

		long offset = Long.parseLong(offsetstr);

		try {
		    // A nonzero offset appends to the existing file, and zero overwrites it from the
		    // start.
		    fileOutput = new FileOutputStream(filename, offset != 0);
		    gzipInput = new GZIPInputStream(input);

		    byte buff[] = new byte[512];
		    int len = gzipInput.read(buff, 0, buff.length);
		    while (len != -1) {
			fileOutput.write(buff, 0, len);
			len = gzipInput.read(buff, 0, buff.length);
		    }
		} catch (ZipException ze) {
		    // The file is closed before truncate renames it, which drops the last 2048 bytes or
		    // the whole file if it is that small.
		    if(fileOutput != null) {
			fileOutput.close();
		    }
		    // Setting it to null stops the finally block from closing it a second time.
		    fileOutput = null;
		    truncate(filename);
		} finally {
		    if(gzipInput != null) {
			gzipInput.close();
		    }
		    if(fileOutput != null) {
			fileOutput.close();
		    }
		}
	    }
	} catch(EOFException e) {
		ShareFiles.logException(e);
		return;
	} catch(IOException e) {
		ShareFiles.logException(e);
		return;
	} finally {
	    close();
	}
    }
}
