/*
 * Holds one test file for FileHandleProbe: openFile creates it at the given path and writes the
 * four-byte magic header, and close deletes it and then closes it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;

public final class TestFile {
    private FileBuffer file;
    private int openMode = Connector.READ_WRITE;

    private TestFile() {
    }

    public final void openFile(String path) throws Exception {
        byte[] magic = new byte[4];
        magic[0] = (byte) 'M';
        magic[1] = (byte) 'M';
        magic[2] = (byte) 'C';
        try {
            // Open failures reach the caller; file stays null if the FileBuffer could not be
            // created.
            this.file = new FileBuffer(path, this.openMode, true);
            this.file.resetInputOnWrite = false;
            this.file.write(FileHandleProbe.getMagic());
        } catch (Exception e) {
            
            throw e;
        }
    }

    public final void close() {
         // Delete and close each swallow their IOException, so close also works on a file that
         // failed partway, and it does nothing when none was created.
         if (this.file != null) {
            try {
                this.file.delete();
            } catch (IOException e2) {
                
                StringBuffer sb = new StringBuffer();
                sb.append("closeFileProcess: cannot delete: ");
                sb.append(this.file.path);
            }
            try {
                this.file.close();
            } catch (IOException e) {
                
                StringBuffer sb2 = new StringBuffer();
                sb2.append("closeFileProcess: cannot close: ");
                sb2.append(this.file.path);
            }
        }
    }

    /**
     * The tag argument is ignored; this is the only public way to construct one.
     */
    public TestFile(ConstructorTag tag) {
        this();
    }
}
