package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ConnectionProfiler {

	// connection profiles, one row per profile number
	public final static int profileTable[][] = {
		{1, 1, 1, 1},
		{2, 2, 1, 1},
		{3, 3, 1, 1},
		{4, 3, 2, 1},
		{5, 4, 3, 1},
	};

	// test files held open while probing
	private FileHandle[] testFiles = new FileHandle[23];

	private String testDirectory;

	// probes how many files can be open at once and stores the matching profile
	public final int applyProfile() {
		int maxConnections = probeFileHandles();

		int maxFileConnections;
		int profileNo;
		if (maxConnections >= 5) {
			maxFileConnections = maxConnections - 5;
			profileNo = 5-1;
		} else if (maxConnections > 0) {
			maxFileConnections = 0;
			profileNo = maxConnections-1;
		} else {
			maxFileConnections = 0;
			profileNo = 0; // do we have *any* connection allowed?
		}

		// store this value in the app config
		AppConfig.getInstance().put("db.mode.maxfilehandles", "" + maxFileConnections);
		AppConfig.getInstance().put("conn.profile", "" + profileNo);
		return profileNo;
	}

	private void closeTestFiles() {
		for (int i = 0; i < testFiles.length; ++i) {
			if (testFiles[i] != null) {
				testFiles[i].close();
				testFiles[i] = null;
			}
		}
	}

	private int probeFileHandles() {
		// initialize opened test files
		for (int i = 0; i < testFiles.length; ++i) {
			testFiles[i] = null;
		}

		// create the test directory
		FileConnection testDirConn = null;

		try {
			testDirectory = System.getProperty("fileconn.dir.music");
			if (testDirectory == null) {
				testDirectory = PathUtil.toFileUrl(StoragePaths.getDataRoot());
			}
			new StringBuffer().append("testing ConnectionProfiler in ").append(testDirectory).append("dbtest/").toString();
			testDirConn = (FileConnection)Connector.open(testDirectory + "dbtest/", Connector.READ_WRITE);
			if (!testDirConn.exists()) {
				testDirConn.mkdir();
			}
		} catch (Exception e) {
			// skip the test when an exception occurred, return 0
			// that triggers the lowest-level profile.
			if (testDirConn != null) {
				try {
					testDirConn.delete();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				try {
					testDirConn.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return 0;
		}

		// open test files and see where things break
		int maxConnections = 0;
		for (int i = 0; i < testFiles.length; ++i)
		{
			String fileName = testDirectory + "dbtest/" + "testf" + i;
			try {
				testFiles[i] = new FileHandle();
				testFiles[i].open(fileName);
				maxConnections++;
			} catch (Exception e) {
				new StringBuffer().append("There's a limit in open file handles (").append(maxConnections).append(").").toString();
				break;
			}
		}

		closeTestFiles();
		// remove the test directory
		if (testDirConn != null) {
			try {
				testDirConn.delete();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			try {
				testDirConn.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return maxConnections;
	}

	////////////////////////////////////////////////////////////////////////
	// file handle implementation

	private final static class FileHandle
	{
		private int mode = Connector.READ_WRITE;
		private FileConnection connection = null;
		private InputStream inputStream;
		private OutputStream outputStream;

		public final void open(String fileName) throws Exception {
			// OPEN

			try {
				connection = (FileConnection)Connector.open(fileName, mode);
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			// CREATE

			try {
				if (connection != null && !connection.exists()) {
					connection.create();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			// INPUT

			try {
				inputStream = connection.openInputStream();
			} catch (Exception e2) {
				e2.printStackTrace();
				throw e2;
			}

			// OUTPUT

			try {
				outputStream = connection.openOutputStream();
			} catch (Exception e2) {
				e2.printStackTrace();
				throw e2;
			}
		}

		public final void close()
		{
			// close the streams, then delete and close the file
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					;
				}
				inputStream = null;
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					;
				}
				outputStream = null;
			}
			if (connection != null) {
				try {
					connection.delete();
				} catch (IOException e) {
					;
				}
				try {
					connection.close();
				} catch (IOException e) {
					;
				}
				connection = null;
			}
		}
	}
}
