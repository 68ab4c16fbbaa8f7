package unnamed;

import javax.microedition.media.Manager;

public final class PathUtil {
    private PathUtil() {
        // prevent instantiation
    }

    public static String getAudioContentType(String filename) {
        String type = "audio/mpeg";
        String[] typesList = Manager.getSupportedContentTypes("file");
        if (filename.indexOf(".mp3") > 0) {

            int result = -1;
            for (int i = 0; i < typesList.length; i++) {
                new StringBuffer().append("testing supported type: ").append(typesList[i]).toString();
                if (typesList[i].indexOf("mp3") > 0) {
                    System.out.println(new StringBuffer().append("have mp3 support: ").append(typesList[i]).toString());
                    result = i;
                    break;
                } else if ("audio/mpeg".equals(typesList[i].toLowerCase())) {
                    if (result == -1) {
                        System.out.println(new StringBuffer().append(" have mpeg support: ").append(typesList[i]).toString());
                        result = i;
                    }
                }
            }
            if (result >= 0) {
                type = typesList[result];
            }
        } else {
            if (filename.indexOf(".3gp") > 0) {
                type = "audio/3gpp";
            } else if (filename.indexOf(".mp4") > 0) {
                type = "audio/mpeg";
            } else if (filename.indexOf(".aac") > 0) {
                type = "audio/3gpp";
            }
        }
        return type;
    }

    public static String replaceExtension(String path, String extension) {
        int ext = path.lastIndexOf('.');
        String newPath = path.substring(0, ext);
        newPath = new StringBuffer().append(newPath).append(extension).toString();
        return newPath;
    }

    public static String getFileName(String path) {
        int len = path.lastIndexOf('/');
        String name = path;
        if (len >= 0) {
            name = name.substring(len + 1);
        }
        return name;
    }

    /**
     * @param len
     *            - length of array to create
     */
    public static byte[] createFilledBytes(int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = 99;
        }
        return b;
    }

    /**
     * Turns a path into a file: URL; on an emulator or an unknown platform
     * the host localhost is used.
     * @param path
     * @return the file URL
     */
    public static String toFileUrl(String path) {
        String spath = path;
        if (!path.startsWith("file:")) {
            String host = "";
            String pf = System.getProperty("microedition.platform");
            if (pf == null || pf.indexOf("icroEmul") > 0) {
                host = "localhost";
            }
            if (!spath.startsWith("/")) {
                spath = new StringBuffer().append("/").append(spath).toString();
            }
            spath = new StringBuffer().append("file://").append(host).append(spath).toString();
        }
        return spath;
    }

    /**
     * Content (.RAD) file of the stored download of remote RAD/EA track id; downloads are keyed by
     * the track id, so parentId (the track's album) is not needed. Null when there is none.
     */
    public static String getSourcePath(int parentId, int id) {
        DownloadState download = ((DownloadManager2) ObjectCache.get(0)).getItem(id);
        return download == null ? null : download.getFileNames()[1];
    }

    /**
     * Key (EA) file, under the EA root, of the same download as getSourcePath; null when there is
     * none.
     */
    public static String getDestPath(int parentId, int id) {
        DownloadState download = ((DownloadManager2) ObjectCache.get(0)).getItem(id);
        return download == null ? null : download.getFileNames()[0];
    }

}
