package unnamed;

import javax.microedition.media.Manager;

public final class FileUtils {

    /**
     * The lower-cased extension picks a candidate list, and pickSupported returns the first
     * candidate the platform lists for the file protocol, or that list's own fallback. Only an
     * extension outside the three groups leaves result null and ends as audio/mpeg. For example,
     * "Song.MP3" gives "mp3", and a platform that lists audio/mpeg but not audio/mp3 yields its
     * audio/mpeg entry.
     */
    public static String getAudioContentType(String path) {
        String ext = getExtension(path);
        String[] supported = Manager.getSupportedContentTypes("file");
        String result = null;
        if ("mp3".equals(ext)) {
            result = pickSupported(supported, new String[] { "audio/mp3", "audio/mpeg", "audio/mpeg" }, "audio/mpeg");
        } else if ("mp4".equals(ext)) {
            result = pickSupported(supported, new String[] { "audio/mp4", "audio/3gp", "audio/mpeg" }, "audio/mp4");
        } else if ("rad".equals(ext) || "aac".equals(ext) || "3gp".equals(ext)) {
            result = pickSupported(supported, new String[] { "audio/mp4a-latm", "audio/3gpp", "audio/mp4", "audio/3gp", "video/3gpp" }, "audio/mp4");
        }
        if (result == null) {
            result = "audio/mpeg";
        }
        return result;
    }

    /**
     * Candidates are tried in order and the loop stops at the first hit, so earlier entries take
     * priority. The string returned is the platform's own entry from supported.
     */
    private static String pickSupported(String[] supported, String[] candidates, String fallback) {
        int idx = -1;
        for (int i = 0; i < candidates.length && idx < 0; i++) {
            idx = TextUtils.indexOfFrom(candidates[i], supported, 0);
        }
        String content = null;
        if (idx >= 0) {
            content = supported[idx];
        }
        if (content == null) {
            content = fallback;
        }
        return content;
    }
	
	/**
	 * A dot counts only when it comes after the last '/' (char 47), so dots in directory names are
	 * kept. ext is appended as given, so it must include its own dot: ("/a.b/song.wav", ".mp3")
	 * gives "/a.b/song.mp3", and an empty ext only strips the extension.
	 */
	public static String replaceExtension(String path, String ext) {
		String base = path;
		int pos = path.lastIndexOf('.');
		if (pos != -1) {
			if (pos > path.lastIndexOf(47)) {
				base = path.substring(0, pos);
			}
		}
		if (ext.length() > 0) {
			return base + ext;
		} else {
			return base;
		}
	}
	
	/**
	 * Keeps the trailing '/'. A path with no slash, or whose last slash is at index 0, comes back
	 * unchanged: "/music/a.mp3" gives "/music/", while "/a.mp3" gives "/a.mp3".
	 */
	public static String getParentDir(String path) {
		String parent = path;
		int pos = path.lastIndexOf(47);
		if (pos > 0) {
			parent = parent.substring(0, pos + 1);
		}
		return parent;
	}
	
	/**
	 * Same slash rule as getParentDir: "dir/x.mp3" gives "x.mp3", and "/x.mp3" is returned whole.
	 */
	public static String fileName(String path) {
		String name = path;
		int pos = path.lastIndexOf(47);
		if (pos > 0) {
			name = name.substring(pos + 1);
		}
		return name;
	}
	
	/**
	 * The dot must be past index 0 and after the last '/', so ".cfg" and "/a.b/song" both give "".
	 * "/a/B.MP3" gives "mp3".
	 */
	public static String getExtension(String path) {
		String ext = "";
		int pos = path.lastIndexOf('.');
		if (pos > 0) {
			if (pos > path.lastIndexOf(47)) {
				ext = path.substring(pos + 1).toLowerCase();
			}
		}
		return ext;
	}
	
	public static String getRootUrl(String url) {
		if (!url.startsWith("file://")) {
			throw new IllegalArgumentException();
		} else {
			int first = url.indexOf(47, "file://".length());
			if (first == -1) {
				throw new IllegalArgumentException();
			}
			int second = url.indexOf(47, first + 1);
			if (second == -1) {
				throw new IllegalArgumentException();
			}
			return url.substring(0, second + 1);
		}
	}
	
	/**
	 * Every byte gets the value 99. A negative size throws from the array allocation.
	 */
	public static byte[] createFilledBytes(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = 99;
		}
		return data;
	}
	
	public static String toFileUrl(String path) {
		if (!path.startsWith("file://")) {
			StringBuffer buf = new StringBuffer("file://");
			if (path.length() == 0 || path.charAt(0) != '/') {
				buf.append('/');
			}
			buf.append(path);
			return buf.toString();
		} else {
			return path;
		}
	}
	
	public static String relativePath(String path) {
		if (!path.startsWith("file://")) {
			return path;
		}
		int pos = path.indexOf(47, "file://".length());
		if (pos == -1) {
			pos = "file://".length() - 1;
		}
		return path.substring(pos + 1);
	}
	
	public static String parentUrl(String url) {
		int len = url.length() - 1;
		if (url.charAt(len) == '/') {
			len--;
		}
		int pos = url.lastIndexOf(47, len);
		if (pos > -1) {
			String parent = url.substring(0, pos + 1);
			int off = parent.indexOf(47, "file://".length());
			if (off != -1) {
				if (parent.indexOf(47, off + 1) != -1) {
					return parent;
				}
			}
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * s must be strictly longer than prefix, so a string equal to the prefix returns false.
	 */
	public static boolean hasPrefixIgnoreCase(String s, String prefix) {
		return s.length() > prefix.length() && s.substring(0, prefix.length()).equalsIgnoreCase(prefix);
	}
	
	public static String resolveUrl(String base, String relative) {
		if (relative == null || base == null) {
			return null;
		} else if (relative.startsWith("file://")) {
			return relative;
		} else {
			String resolved = base;
			if (base.charAt(resolved.length() - 1) != '/') {
				resolved = new StringBuffer().append(resolved).append('/').toString();
			}
			String rest = relative;
			for (boolean more = true; more; more = rest.startsWith("../")) {
				if (rest.startsWith("../")) {
					rest = rest.substring("../".length());
					resolved = parentUrl(resolved);
				}
			}
			return resolved + rest;
		}
	}
	
	/**
	 * max must be positive; longer input is cut to its first max characters.
	 */
	private static String truncate(String in, int max) {
		if (max <= 0) {
			throw new IllegalArgumentException();
		} else if (in.length() > max) {
			return in.substring(0, max);
		} else {
			return in;
		}
	}

    // Keeps only characters allowed by the "filename.charset" setting; each run of dropped characters becomes '_'
    public static String sanitizeFileName(final String fileName) {
        final Settings settings = Settings.getInstance();
        String mask = settings.getValue("filename.charset");
        if (mask == null) {
            mask = "alphanum";
        }
        // Only the part before the first comma selects the mode, so "latin1,x" acts as "latin1".
        final int comma = mask.indexOf(',');
        if (comma >= 0) {
            mask = mask.substring(0, comma);
        }
        int useAlphaNum;
        int maxCharCode;
        // unicode, latin1 and ascii accept any character up to their limit except control codes
        // 0-31 and 127-159. Any other value, including the "alphanum" default, accepts only ASCII
        // letters, digits and '-'.
        if (mask.equals("unicode")) {
            useAlphaNum = 0;
            maxCharCode = 65535;
        }
        else if (mask.equals("latin1")) {
            useAlphaNum = 0;
            maxCharCode = 255;
        }
        else if (mask.equals("ascii")) {
            useAlphaNum = 0;
            maxCharCode = 126;
        }
        else {
            useAlphaNum = 1;
            maxCharCode = 122;
        }
        final StringBuffer sb = new StringBuffer(fileName.length());
        boolean pendingSep = false;
        for (int i = 0; i < fileName.length(); ++i) {
            final char c = fileName.charAt(i);
            boolean valid = true;
            if (useAlphaNum != 0) {
                valid = ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '-');
            }
            else if (c < ' ' || (c >= '\u007f' && c <= '\u009f') || c > maxCharCode) {
                valid = false;
            }
            // INVALID_CHARS applies on top of the mode. Because '_' is in it, an underscore in the
            // output can only come from a replaced run.
            if (valid) {
                for (int j = 0; j < FileUtils.INVALID_CHARS.length; ++j) {
                    if (c == FileUtils.INVALID_CHARS[j]) {
                        valid = false;
                        break;
                    }
                }
            }
            // The '_' is emitted lazily, just before the next kept character, so trailing rejected
            // characters add nothing. "a:b?" gives "a_b".
            if (valid) {
                if (pendingSep) {
                    sb.append('_');
                    pendingSep = false;
                }
                sb.append(c);
            }
            else {
                pendingSep = true;
            }
        }
        String result = sb.toString();
        int charCode;
        int k;
        // Leading spaces, '_' and '.' are stripped. The backward loop below strips only trailing
        // spaces and '_', and leaves charCode at -1 when nothing remains.
        for (k = 0; k < result.length(); ++k) {
            charCode = result.charAt(k);
            if (charCode != 32 && charCode != 95 && charCode != 46) {
                break;
            }
        }
        if (k > 0) {
            result = result.substring(k);
        }
        for (charCode = result.length() - 1; charCode >= 0; --charCode) {
            final int charCode2 = result.charAt(charCode);
            if (charCode2 != 32 && charCode2 != 95) {
                break;
            }
        }
        if (charCode < result.length() - 1) {
            result = result.substring(0, charCode + 1);
        }
        // A positive album/artist limit wins. Otherwise the limit is 15 if a player filename limit
        // is set, else unlimited. The result is then capped by max.filename.length (22 by
        // default), so with nothing set names stop at 22 characters. A non-positive
        // max.filename.length makes truncate throw.
        int maxLength = settings.getInt("max.album.artist.dir.name.length", -1);
        if (maxLength <= 0) {
            final int maxPlayer = settings.getInt("player.max.filename.length", -1);
            if (maxPlayer > 0) {
                maxLength = 15;
            }
            else {
                maxLength = Integer.MAX_VALUE;
            }
        }
        final int safeLimit = Math.min(maxLength, settings.getInt("max.filename.length", 22));
        return truncate(result, safeLimit);
    }

    /**
     * Characters refused in every mode, whatever the charset range allows.
     */
    private static final char[] INVALID_CHARS;
    static {
        INVALID_CHARS = new char[] { '%', '/', '\\', ':', '\"', '|', '<', '>', '?', '*', '_' };
    }

    private FileUtils() {
    }
}
