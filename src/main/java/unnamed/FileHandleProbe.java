/*
 * Measures how many files the device lets the app keep open at once and saves the result in
 * AppConfig. runFileHandleTest takes a file limit from a config flag. createTestFiles then opens
 * up to that many files together in a scratch dbtest directory and counts how many succeed. After
 * that it closes and deletes them and removes the directory. The count becomes a profile index
 * from 0 to 4 and a spare-handle figure; both are stored as settings, and the index is returned.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileHandleProbe {
    private String basePath;
    public static final int[][] profiles = {
        { 1, 1, 1, 1 },
        { 2, 2, 1, 1 },
        { 3, 3, 1, 1 },
        { 4, 3, 2, 1 },
        { 5, 4, 3, 1 },
    };
    /**
     * Four-byte header that TestFile.openFile writes into every test file.
     */
    private static final byte[] magic = { (byte) 'M', (byte) 'M',
            (byte) 'C', (byte) '\n' };

    public final int runFileHandleTest() {
        int result = 0;
        String ramFree = System.getProperty("com.nokia.memoryramfree");
        AppConfig config = AppConfig.getInstance();
        // The flag defaults to whether a system property exists; when the flag is set, 5 files are
        // tried, otherwise 23.
        boolean enabled = config.getBoolean("db.rms.only", ramFree != null);
        int maxFiles;
        if (enabled) {
            maxFiles = 5;
        } else {
            maxFiles = 23;
        }
        int reported = createTestFiles(maxFiles);
        StringBuffer sb = new StringBuffer();
        sb.append("File test reports: ");
        sb.append(reported);
        int profileIdx;
        // Examples: 23 opened with the flag off gives profile 4 and maxfilehandles 18; 3 opened
        // gives profile 2 and 0; none opened gives profile 0 and 0.
        if (reported >= 5) {
            profileIdx = 5;
            if (!enabled) {
                result = reported - 5;
            }
        } else if (reported <= 0) {
            profileIdx = 1;
        } else {
            profileIdx = reported;
        }
        profileIdx--;
        config = AppConfig.getInstance();
        config.setInt("db.mode.maxfilehandles", result);

        config = AppConfig.getInstance();
        config.setInt("conn.profile", profileIdx);
        return profileIdx;
    }

    private static void closeAll(TestFile[] tf) {
        for (int i = 0; i < tf.length; i++) {
            TestFile f = tf[i];
            if (f != null) {
                f.close();
                tf[i] = null;
            }
        }
    }

    // Opens up to maxFiles test files at once and returns how many could be opened.
    private int createTestFiles(int maxFiles) {
        TestFile[] tf;
        FileConnection fc;
        tf = new TestFile[maxFiles];
        int fileIdx;
        fc = null;
        fileIdx = 0;
        try {
            // Prefers the database root and falls back to general storage.
            basePath = StorageLocator.getDbRoot();
            if (basePath == null) {
                basePath = StorageLocator.getStorageRoot();
            }

            StringBuffer sb = new StringBuffer();
            sb.append(basePath);
            sb.append("dbtest/");

            fc = FileUtil.openConnection(sb.toString(),
                    (Connector.READ | Connector.WRITE));

            if (!fc.exists()) {
                fc.mkdir();
            }
        } catch (Exception e) {
            // If the scratch directory cannot be prepared, the test reports 0 handles.
            if (fc != null) {
                try {
                    fc.delete();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                FileUtil.closeQuietly((Connection) fc);
            }
            return 0;
        }

        FileUtil.closeQuietly((Connection) fc);

        while (fileIdx < maxFiles) {
            StringBuffer sb2 = new StringBuffer();
            sb2.append(basePath);
            sb2.append("dbtest/testf");
            sb2.append(fileIdx);
            String path = sb2.toString();
            try {
                TestFile testFile = new TestFile(null);
                // Stored before opening, so a file that fails partway is still closed and deleted
                // by closeAll; fileIdx counts only files that opened fully.
                tf[fileIdx] = testFile;
                tf[fileIdx].openFile(path);
            } catch (Exception e) {               
                break;
            }
            fileIdx++;
        }

        // Every handle stays open until this point, which is what the count measures.
        closeAll(tf);

        try {
            StringBuffer sb3 = new StringBuffer();
            sb3.append(basePath);
            sb3.append("dbtest/");
            FileUtil.deleteTree(sb3.toString(), false);
        } catch (IOException e) {
        }

        return fileIdx;
    }

    public static byte[] getMagic() {
        // Returns the shared array itself, so callers must not change it.
        return magic;
    }
}
