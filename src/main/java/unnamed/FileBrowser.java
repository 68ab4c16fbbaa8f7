/*
 * Runs one file-system request on a background thread and reports the result to the listener: a
 * listing of the roots, a listing of one directory, or a depth-first search for a file name across
 * all roots. Each request method stores its argument and starts the thread, and run picks the work
 * by checking dirPath first, then findName, and otherwise lists the roots. listDirectory reuses a
 * single FileManager, opening the parent to read its entries and then each child to sort out files
 * from folders. scanForFile walks the roots and hands each one to searchDir, which recurses into
 * entries ending in "/" and stops at the first exact match.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class FileBrowser extends Thread {
    public FileBrowserListener listener = null;
    /**
     * dirPath and findName select the work in run; if both are set, dirPath wins, and if both are
     * null the roots are listed.
     */
    public String dirPath = null;
    public String findName = null;

    public FileBrowser(FileBrowserListener l) {
        this.listener = l;
    }

    public final void listRoots() {
        try {
            // A Thread can be started only once, so each instance serves a single request; a
            // second request makes start throw, and the exception is only printed.
            start();
        } catch (Exception exc) {
            System.out.println(new StringBuffer().append("FileBrowser getRoots():").append(exc.toString()).toString());
        }
    }

    public final void listFiles(String path) {
        this.dirPath = path;
        try {
            start();
        } catch (Exception exc) {
            System.out.println(new StringBuffer().append("FileBrowser getFiles():").append(exc.toString()).toString());
        }
    }

    public final void findFile(String name) {
        this.findName = name;
        try {
            start();
        } catch (Exception exc) {
            System.out.println(new StringBuffer().append("FileBrowser findFile():").append(exc.toString()).toString());
        }
    }

    public final void run() {
        Vector files = null;

        if (this.dirPath != null) {
            // Both flags are true, so the listener gets files and folders mixed, in listing order.
            files = listDirectory(this.dirPath, true, true);
            if (this.listener != null) {
                this.listener.onDirectoryListed(this.dirPath, files);
            }
        } else if (this.findName != null) {
            scanForFile(this.findName);
        } else {
            files = getRoots();
            if (this.listener != null) {
                this.listener.onRootsListed(files);
            }
        }
    }

    private static Vector getRoots() {
        Vector roots = new Vector();

        try {
            Enumeration e = FileManager.listRoots();
            while (e.hasMoreElements()) {
                String root = (String) e.nextElement();
                roots.addElement(root);
            }
        } catch (Exception ex) {
            new StringBuffer().append("processRoots() error: ").append(ex.toString()).toString();
        }

        return roots;
    }

    /**
     * Entry names are appended straight onto parent, so parent must end with a separator. An
     * exception stops the walk and returns whatever was collected before it.
     */
    private static Vector listDirectory(String parent, boolean doFiles, boolean doDirs) {
        Vector results = new Vector();
        FileManager streams = new FileManager();

        new StringBuffer().append("processDir(").append(parent).append(",files=").append(doFiles).append(",folders=").append(doDirs).append(")").toString();

        try {
            if (streams.open(parent)) {
                Enumeration e = streams.list();
                // The parent is closed before the loop because the same FileManager object is
                // reopened on each child.
                streams.close();
                if (e != null) {
                    while (e.hasMoreElements()) {
                        String next = (String) e.nextElement();
                        // Entries that cannot be opened are skipped and not reported.
                        if (streams.open(new StringBuffer().append(parent).append(next).toString())) {
                            if (streams.isDirectory() && doDirs) {
                                results.addElement(next);
                            }
                            if (!streams.isDirectory() && doFiles) {
                                results.addElement(next);
                            }
                            streams.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            new StringBuffer().append("processDir() error: ").append(ex.toString()).toString();
            try {
                streams.close();
            } catch (Exception closeEx) {
            }
        }

        return results;
    }

    private void scanForFile(String targetName) {
        boolean found = false;
        new StringBuffer().append("scanForFile(").append(targetName).append(")").toString();

        Enumeration e = FileManager.listRoots();
        if (e != null) {
            while (e.hasMoreElements() && !found) {
                String root = new StringBuffer().append("file:///").append(e.nextElement()).toString();
                // The loop condition ends the walk at the first root where searchDir reports a
                // match.
                found = searchDir(root, targetName);
            }
        }

        if (!found) {
            this.listener.onFileNotFound();
        }
    }

    private boolean searchDir(String parent, String target) {
        boolean found = false;
        Vector files = listDirectory(parent, true, true);

        for (int i = 0; i < files.size(); i++) {
            if (!found) {
                String name = (String) files.elementAt(i);

                // The match is on the bare entry name; the listener gets the containing directory
                // and the name as two separate values.
                if (target.equals(name)) {
                    found = true;
                    if (this.listener != null) {
                        this.listener.onFileFound(parent, (String) files.elementAt(i));
                    }
                    return found;
                }

                if (name.endsWith("/") && !found) {
                    found = searchDir(new StringBuffer().append(parent).append(name).toString(), target);
                }
            }
        }

        return found;
    }
}
