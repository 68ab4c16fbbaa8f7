/*
 * Runs one file-system job on its own thread and reports the result to a PageParser listener. A
 * caller stores the job's input through loadFiles or findFile (or neither, for loadRoots) and
 * those methods start the thread. run then picks the job from the fields: a directory listing goes
 * to loadPlaylistPage, a name search walks every root depth-first through searchDir and listDir,
 * and a roots listing goes to loadFileRoots. Thread.start may run only once per instance, so each
 * job needs a new FileBrowserThread; a second start lands in the catch and only prints.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Runs long-lived file traversal operations away from the MIDlet UI.
*/
public final class FileBrowserThread extends Thread {

    /**
     * Receives results on the worker thread; null suppresses every callback except showNoChannels
     * in scanForFile.
     */
    public PageParser listener = null;
    /**
     * Job selectors read by run: a non-null dirPath wins over findName, and both null means list
     * roots.
     */
    public String dirPath = null, findName = null;

    public FileBrowserThread (PageParser listener) {
        this.listener = listener;
    }

    public final void loadRoots() {
        try {
            start();
        } catch (Exception e) {
            System.out.println("FileBrowser getRoots():" + e.toString());
        }
    }

    public final void loadFiles( String dirPath) {
        this.dirPath = dirPath;
        try {
            start();
        } catch (Exception e) {
            System.out.println("FileBrowser getFiles():" + e.toString());
        }
    }

    public final void findFile (String fileName) {
        findName = fileName;
        try {
            start();
        } catch (Exception e) {
            System.out.println("FileBrowser findFile():" + e.toString());
        }
    }

    /**
     * Runs the job chosen by the fields; the listener callbacks therefore execute on this worker
     * thread, not the UI thread.
     */
    public final void run () {
        Vector plist = null;
        if (dirPath != null) {
            plist = listDir(dirPath , true, true);
            if (listener != null)
                listener.loadPlaylistPage (dirPath, plist);
        } else if (findName != null) {
            scanForFile(findName);
        } else {
            Vector list = listRoots();
            if (listener != null)
                listener.loadFileRoots(list);
        }
    }

    /**
     * Copies each root name from FileSystem.listRoots into a Vector; on an exception the roots
     * gathered so far are returned.
     */
    private static Vector listRoots() {
        String prop = null;
        Vector fileRoots = new Vector();

        try {
            Enumeration enumeration =     FileSystem.listRoots();
            while (enumeration.hasMoreElements()) {
                prop = (String) enumeration.nextElement();
                fileRoots.addElement(prop);
            }
        }catch (Exception e) {
            new StringBuffer()
                    .append("processRoots() error: ")
                    .append(e.toString())
                    .toString();
        }

        return fileRoots;
    }

    /**
     * Returns the entry names under path, keeping directories when showDirs is set and plain files
     * when showFiles is set. Each name is appended directly to path, so path must already end with
     * a separator. An entry that fails to open is left out, and any exception returns what was
     * collected so far.
     */
    private static Vector listDir(String path, boolean showFiles, boolean showDirs) {
        String name = null;
        Vector files = new Vector();
        FileSystem fs = new FileSystem();
        new StringBuffer()
                .append("processDir(")
                .append(path)
                .append(",files=")
                .append(showFiles)
                .append(",folders=")
                .append(showDirs)
                .append(")")
                .toString();

        try {
            if (fs.open(path)) {
                Enumeration enumeration = fs.list();
                // The listing is taken before closing, so the same FileSystem object can be
                // reopened on each child entry below.
                fs.close();
                if (enumeration == null) return files;

                while (enumeration.hasMoreElements()) {
                    name = (String) enumeration.nextElement();

                    if (fs.open(path+name)) {
                        if (fs.isDirectory() && showDirs) {
                            files.addElement(name);
                        }
                        if (!fs.isDirectory() && showFiles) {
                            files.addElement(name);
                        }
                        fs.close();
                    }
                }
            }
        }catch (Exception e) {
            new StringBuffer()
                    .append("processDir() error: ")
                    .append(e.toString())
                    .toString();
        }

        return files;
    }

    /**
     * Searches each root in turn, stopping at the first one where searchDir reports a hit; if no
     * root matches, the listener is told through showNoChannels.
     */
    private void scanForFile(String fName) {

        boolean doneSearching = false;
        new StringBuffer()
                .append("scanForFile(")
                .append(fName)
                .append(")")
                .toString();

        Enumeration enumeration = FileSystem.listRoots();
        if (enumeration != null) {
            while ((enumeration.hasMoreElements()) && !doneSearching)
                doneSearching = searchDir("file:///" + enumeration.nextElement(), fName);
        }

        if (!doneSearching) listener.showNoChannels();
    }

    /**
     * Depth-first search that compares fName exactly with each entry name, so "a.mp3" matches only
     * an entry named "a.mp3". Entries ending in "/" are treated as directories and searched by
     * appending them to rootDirPath. On the first match the listener gets the containing directory
     * and the name, and true propagates up so no further entries or roots are visited.
     */
    private boolean searchDir(String rootDirPath, String fName) {
        boolean found = false;

        Vector files = listDir(rootDirPath, true, true);
        for (int j = 0; j < files.size(); j++) {
            if ( !found) {

                String cName = (String)files.elementAt(j);


                if (fName.equals(cName)) {
                    found = true;
                    if (listener != null)
                        listener.loadUrlWithSuffix(rootDirPath, (String) files.elementAt(j));
                    return found;
                } else if (cName.endsWith("/")) {
                    if ( !found)
                        found = searchDir(rootDirPath+cName, fName);
                }
            }
        }

        return found;
    }
}
