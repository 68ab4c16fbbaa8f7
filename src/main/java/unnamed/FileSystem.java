package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File helpers. The instance methods open, list, isDirectory and close
 * work on a single connection held by the instance.
 */
public final class FileSystem {

	private FileConnection connection = null;
	
    /**
     * Deletes a file.
     * @param fileName - The name of the file to be deleted. This must be
     *     a fully qualified name.
     */
    public static void deleteFile(String fileName) throws IOException {
        FileConnection c = null;
        IOException err = null;
        try {
            c = (FileConnection) Connector.open(fileName);
            if (c.exists()) {
                c.delete();
            }
        }
        catch (IOException ex) {
            err = ex;
        }
        if (c != null) {
            c.close();
        }
        if (err != null) {
            throw err;
        }
    }
    
    /**
     * Renames a file; the file is marked hidden before it is renamed.
     * @param fileName - The name of the file to be renamed. This must be
     *     a fully qualified name.
     * @param newFileName - The renamed file name.
     */
    public static void renameFile(String fileName, String newFileName) throws IOException {
        FileConnection c = null;
        IOException err = null;
        try {
            c = (FileConnection) Connector.open(fileName);
            c.setHidden(true);
            c.rename(newFileName);
        }
        catch (IOException ex) {
            err = ex;
        }
        if (c != null) {
            c.close();
        }
        if (err != null) {
            throw err;
        }
    }

    public static boolean fileExists(String fileName) {
        FileConnection c = null;
        boolean exists = false;
        try {
            c = (FileConnection) Connector.open(fileName);
            exists = c.exists();
        }
        catch (IOException ex) {}
        
        if (c != null) {
            try {
                c.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return exists;
    }

    /**
     * Returns the Enumeration for the file system roots available to the
     * Java application, as given by FileSystemRegistry.listRoots().
     * @return the enumeration of available file system roots.
     * @throws SecurityException if access to the requested
     * file systems and data roots is denied
     */
    public static Enumeration listRoots() throws SecurityException {
        return FileSystemRegistry.listRoots();
    }

    /**
     * Open a filesystem connection.
     * 
     * @param fileName the name of the file to be opened
     * @return Whether the operation was successful.
     */
    public boolean open(String fileName) {
        boolean ret = false;

        new StringBuffer().append("open(").append(fileName)
                                        .append(")").toString();
        try {
            connection = (FileConnection) Connector.open(fileName);
            ret = true;
        }
        catch (Exception e) {
            new StringBuffer().append("Error opening ")
                                            .append(fileName).append(" :")
                                            .append(e.toString()).toString();
        }

        return ret;
    }

    /**
     * List a filesystem.
     * 
     * @return An Enumeration of the directory entries from the current connection,
     * or null when no connection is open or listing fails.
     */
    public Enumeration list() {
        Enumeration en = null;
        if (this.connection != null) {
            try {
                en = connection.list();
            }
            catch (Exception e) {
                new StringBuffer().append("list() error: ")
                                                .append(e.toString())
                                                .toString();
            }
        }
        return en;
    }

    /**
     * Is this a directory.
     * 
     * @return Return true if it is a directory.
     */
    public boolean isDirectory() {
        boolean ret = false;

        if (this.connection != null) {
            try {
                ret = this.connection.isDirectory();
            }
            catch (Exception e) {
                new StringBuffer().append("isDirectory() error: ")
                                                .append(e.toString())
                                                .toString();
            }
        }

        return ret;
    }

    /**
     * Close this FileConnection.
     */
    public void close() {
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (Exception e) {
                new StringBuffer().append("close() error: ")
                                                .append(e.toString())
                                                .toString();
            }
        }
    }

}
