/*
 * Static helpers for files reached through FileConnection URLs: opening connections, deleting
 * files and directory trees, reading and writing whole files, copying, moving and closing streams
 * while ignoring errors. Most methods open their own connection and close it in a finally block,
 * so callers pass paths; prepareFile and hideFile work on a connection the caller owns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes the entries first, then the directory at path. Entries ending in '/' are
     * directories: they are descended into only when recursive is true, otherwise they go to
     * deleteAndGetSize like files, and deleting a non-empty directory fails there.
     */
    public static void deleteTree(String path, boolean recursive) throws IOException {
        FileConnection fc = null;
        try {
            fc = openReadWrite(path);
            if (fc.exists()) {
                // The listing includes hidden entries and is copied into a Vector before any
                // delete, so the deletes never run against a live enumeration.
                Enumeration en = fc.list("*", true);
                Vector items = new Vector();
                while (en.hasMoreElements()) {
                    items.addElement(en.nextElement());
                }
                String baseUrl = fc.getURL();
                for (int i = 0; i < items.size(); i++) {
                    String entry = (String) items.elementAt(i);
                    StringBuffer urlBuf = new StringBuffer().append(baseUrl).append(entry);
                    String entryUrl = urlBuf.toString();
                    boolean isDir = entryUrl.charAt(entryUrl.length() - 1) == '/';
                    if (isDir && recursive) {
                        deleteTree(entryUrl, recursive);
                    } else {
                        deleteAndGetSize(entryUrl);
                    }
                }
                fc.delete();
            }
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * Returns the size the file had before deletion, or 0 when it did not exist. A delete that
     * throws but leaves no file behind counts as success. IOException and SecurityException pass
     * through; any other failure becomes a plain IOException.
     */
    public static long deleteAndGetSize(String fileUrl) throws IOException {
        long size = 0;
        FileConnection fc = null;
        try {
            fc = openReadWrite(fileUrl);
            if (fc.exists()) {
                long claimedSize = fc.fileSize();
                try {
                    fc.delete();
                } catch (Exception ex) {
                    boolean survived = fc.exists();
                    if (survived) {
                        throw ex;
                    }
                }
                size = claimedSize;
            }
        } catch (IOException io) {
            throw io;
        } catch (SecurityException se) {
            throw se;
        } catch (Exception e) {
            throw new IOException();
        } finally {
            closeQuietly(fc);
        }
        return size;
    }

    /**
     * Hides the file, ignoring any failure, before renaming it; dstName is the new name in the
     * same directory, as FileConnection.rename requires.
     */
    public static void renameFile(String path, String dstName) throws IOException {
        FileConnection fc = null;
        try {
            fc = openReadWrite(path);
            hideFile(fc);
            fc.rename(dstName);
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * A SecurityException counts as present, while a malformed URL or an I/O error counts as
     * missing.
     */
    public static boolean exists(String path) {
        FileConnection fc = null;
        try {
            fc = openConnection(path, Connector.READ);
            return fc.exists();
        } catch (IOException e) {
            return false;
        } catch (SecurityException se) {
            return true;
        } catch (IllegalArgumentException e2) {
            return false;
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * On a SecurityException it retries with ?drm=enc appended to the path; it returns -1 when the
     * file is missing or anything fails.
     */
    public static long sizeOf(String path) {
        FileConnection fc = null;
        try {
            try {
                fc = openConnection(path, Connector.READ);
            } catch (SecurityException se) {
                StringBuffer drmUrl = new StringBuffer().append(path).append("?drm=enc");
                fc = openConnection(drmUrl.toString(), Connector.READ);
            }
            if (!fc.exists()) {
                return -1L;
            }
            return fc.fileSize();
        } catch (Exception e) {
        } finally {
            closeQuietly(fc);
        }
        return -1;
    }

    /**
     * Reads the whole file into one array. Files over Integer.MAX_VALUE bytes are refused, and
     * readFully throws EOFException if the file yields fewer bytes than fileSize reported.
     */
    public static byte[] readBytes(String path) throws IOException {
        FileConnection fc = null;
        DataInputStream dis = null;
        try {
            fc = openConnection(path, Connector.READ);
            long size = fc.fileSize();
            if (size > Integer.MAX_VALUE) {
                throw new IOException("File is too large to be read into memory");
            }
            byte[] buf = new byte[(int) size];
            dis = fc.openDataInputStream();
            dis.readFully(buf);
            return buf;
        } finally {
            closeInput(dis);
            closeQuietly(fc);
        }
    }

    public static void writeStream(String path, InputStream in, long dataLen, boolean overwrite) throws IOException {
        writeStreamOpts(path, in, dataLen, overwrite, false);
    }

    /**
     * Writes at most dataLen bytes from in. An existing file is rewritten only when overwrite is
     * true; otherwise it is left untouched and nothing is read. Errors are not rethrown: a file
     * this call was writing is deleted instead.
     */
    private static void writeStreamOpts(String path, InputStream in, long dataLen, boolean overwrite, boolean hidden) throws IOException {
        FileConnection fc = null;
        OutputStream os = null;
        boolean shouldWrite = false;
        try {
            fc = openConnection(path, Connector.READ_WRITE);
            boolean exists = fc.exists();
            if (exists) {
                if (overwrite) {
                    shouldWrite = true;
                    fc.truncate(0L);
                }
            } else {
                shouldWrite = true;
                fc.create();
            }
            if (hidden) {
                fc.setHidden(hidden);
            }
            if (shouldWrite) {
                os = fc.openOutputStream();
                // Example: dataLen 5000 gives a 2048-byte buffer and reads of up to 2048, 2048 and
                // then 904 bytes. A read may return less, and remaining falls by what each read
                // actually returned.
                int bufSize = Math.min(2048, (int) dataLen);
                byte[] buf = new byte[bufSize];
                long remaining = dataLen;
                while (remaining > 0L) {
                    if (remaining < bufSize) {
                        bufSize = (int) remaining;
                    }
                    int n = in.read(buf, 0, bufSize);
                    // A stream that ends early stops the copy and keeps the bytes written so far.
                    if (n == -1) {
                        break;
                    }
                    os.write(buf, 0, n);
                    remaining -= n;
                }
            }
        } catch (Exception e) {
            if (fc != null && fc.exists() && shouldWrite) {
                try {
                    fc.delete();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } finally {
            closeOutput(os);
            closeQuietly(fc);
        }
    }

    /**
     * Leaves fc on an empty file, whether it existed before or is new.
     */
    public static void prepareFile(FileConnection fc) throws IOException {
        if (fc.exists()) {
            fc.truncate(0L);
        } else {
            fc.create();
        }
    }

    public static void hideFile(FileConnection fc) {
        try {
            fc.setHidden(true);
        } catch (Exception e) {
        }
    }

    /**
     * Connector.open may return another connection type for a non-file URL; that connection is
     * closed and an IOException thrown.
     */
    public static FileConnection openConnection(String path, int mode) throws IOException {
        Connection connection = Connector.open(path, mode);
        try {
            return (FileConnection) connection;
        } catch (ClassCastException cce) {
            closeQuietly(connection);
            throw new IOException();
        }
    }

    public static FileConnection openReadWrite(String path) throws IOException {
        return openConnection(path, Connector.READ_WRITE);
    }

    /**
     * The close helpers accept null and swallow close errors, so they can run in finally blocks
     * without replacing the exception already in flight.
     */
    public static void closeQuietly(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeInput(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeOutput(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeWriter(Writer w) {
        if (w != null) {
            try {
                w.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeReader(Reader r) {
        if (r != null) {
            try {
                r.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copying a path onto itself is a no-op, since emptying the destination would erase the
     * source. The source is opened through Connector.openInputStream. On an IOException, including
     * one from closing the output, the destination is deleted if it had already been emptied or
     * created, and the error is then rethrown.
     */
    private static void copyFile(String srcPath, String dstPath) throws IOException {
        if (srcPath.equals(dstPath)) {
            return;
        }
        FileConnection fc = null;
        InputStream in = null;
        OutputStream out = null;
        IOException ioErr = null;
        boolean prepared = false;
        try {
            in = Connector.openInputStream(srcPath);
            fc = openConnection(dstPath, Connector.READ_WRITE);
            prepareFile(fc);
            prepared = true;
            out = fc.openOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (IOException io) {
            ioErr = io;
        } finally {
            closeInput(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException io2) {
                    ioErr = io2;
                }
            }
            closeQuietly(fc);
        }
        if (ioErr != null) {
            try {
                if (prepared) {
                    deleteAndGetSize(dstPath);
                }
            } catch (Exception e) {
            }
            throw ioErr;
        }
    }

    /**
     * Copies, then deletes the source; if the copy throws, the source is kept.
     */
    public static void moveFile(String srcPath, String dstPath) throws IOException {
        if (srcPath.equals(dstPath)) {
            return;
        }
        copyFile(srcPath, dstPath);
        deleteAndGetSize(srcPath);
    }

    /**
     * Deletes fileUrl, then each parent given by FileUtils.parentUrl. It stops, without error, on
     * reaching termination or at the first failed delete, such as a directory that still has
     * entries; termination itself is never deleted, and it must match exactly as a string.
     */
    public static void deletePathUpTo(String fileUrl, String termination) {
        String url = fileUrl;
        while (!url.equals(termination)) {
            FileConnection fc = null;
            try {
                fc = openReadWrite(url);
                fc.delete();
            } catch (Exception e) {
                return;
            } finally {
                closeQuietly(fc);
            }
            url = FileUtils.parentUrl(url);
        }
    }
}
