package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Thin wrapper over JSR-75 file connections; static helpers open and close their own connection,
 * while instance methods share one connection opened by open.
 */
public final class FileManager {
	private FileConnection connection = null;

	/**
	 * Delete file given FileName
	 *
	 * @param fileName name of file to delete
	 */
	public static void deleteFile(String fileName) throws IOException {
		// The failure is held until the connection is closed, so a failed delete or open still
		// releases the handle before the exception is rethrown.
		IOException savedException = null;
		FileConnection fileConnection = null;
		try {
			fileConnection = (FileConnection) Connector.open(fileName);
			// Deleting a missing file is not an error.
			if (fileConnection.exists()) {
				fileConnection.delete();
			}
		} catch (IOException e) {
			savedException = e;
		}

		if (fileConnection != null) {
			fileConnection.close();
		}

		if (savedException != null) {
			throw savedException;
		}
	}

	/**
	 * Rename a file
	 *
	 * @param fileName old file name
	 * @param newName new file name
	 */
	public static void rename(String fileName, String newName) throws IOException {
		// Same close-then-rethrow order as deleteFile; newName is handed directly to
		// FileConnection.rename.
		IOException savedException = null;
		Connection fileConnection = null;
		try {
			fileConnection = (FileConnection) Connector.open(fileName);
			((FileConnection) fileConnection).rename(newName);
		} catch (IOException e) {
			savedException = e;
		}

		if (fileConnection != null) {
			fileConnection.close();
		}

		if (savedException != null) {
			throw savedException;
		}


	}

	/**
	 * Checks is the file exists.
	 *
	 * @param fileName the name of the file to be checked.
	 */
	public static boolean exists(String fileName) {
		// Any I/O failure is reported as the file not existing, and a failed close does not change
		// the result.
		FileConnection fileConnection = null;
		boolean ex = false;
		try {
			fileConnection = (FileConnection) Connector.open(fileName);
			ex = fileConnection.exists();
		} catch (IOException e) {
			ex = false;
		}

		if (fileConnection != null) {
			try {
				fileConnection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ex;
	}

	/**
	 * Asks the system for the list of root devices available on this platform.
	 * The returned enumeration is a list of Strings with each item identifying
	 * the name of a root.
	 *  
	 * @return An enumeration of file system roots.
	 * @throws    SecurityException   if the  caller does not have security permission to access this method. 
	 */
	public static Enumeration listRoots() throws SecurityException {
		return FileSystemRegistry.listRoots();
	}

	/**
	 * Returns false instead of throwing; on failure the previous connection field is left as it
	 * was.
	 */
	public final boolean open(String url) {
		try {
			connection = (FileConnection) Connector.open(url);
			return true;
		} catch (Exception e) {
			// opening failed
		}
		return false;
	}

	/**
	 * Returns null when nothing is open or the listing fails, so callers must check for null.
	 */
	public final Enumeration list() {
		Enumeration enumeration = null;
		if (connection != null) {
			try {
				enumeration = connection.list();
			} catch (Exception e) {
				// listing failed
			}
		}
		return enumeration;
	}

	public final boolean isDirectory() {
		boolean isDirectory = false;
		if (connection != null) {
			try {
				isDirectory = connection.isDirectory();
			} catch (Exception e) {
				// treated as not a directory
			}
		}
		return isDirectory;
	}

	public final void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}
}
