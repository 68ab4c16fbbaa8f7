package standin;

// A stand-in, not the real store server: the catalog of the stand-in music store (read from
// store-catalog.txt) and the files it hands out, made in code from a catalog entry: a short MP3
// with an ID3v2.3 tag and silent MPEG frames, and a plain PNG cover picture.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class StoreCatalog {

	/** kind -> id -> fields (field 0 is the kind, field 1 the id; see store-catalog.txt). */
	private final Map<String, Map<Integer, String[]>> items = new HashMap<String, Map<Integer, String[]>>();

	StoreCatalog(String file) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\\|");
				String kind = fields[0];
				if (!items.containsKey(kind)) {
					items.put(kind, new LinkedHashMap<Integer, String[]>());
				}
				items.get(kind).put(Integer.valueOf(fields[1]), fields);
			}
		} finally {
			in.close();
		}
	}

	String[] get(String kind, int id) {
		Map<Integer, String[]> map = items.get(kind);
		return map == null ? null : map.get(Integer.valueOf(id));
	}

	Collection<String[]> all(String kind) {
		Map<Integer, String[]> map = items.get(kind);
		return map == null ? new ArrayList<String[]>() : map.values();
	}

	/** The items of a kind whose field number field holds the id value. */
	List<String[]> where(String kind, int field, int value) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] item : all(kind)) {
			if (Integer.parseInt(item[field]) == value) {
				found.add(item);
			}
		}
		return found;
	}

	// The chain track -> album -> artist -> genre, by the field layout of store-catalog.txt.
	String[] albumOf(String[] track) {
		return get("album", Integer.parseInt(track[2]));
	}

	String[] artistOf(String[] album) {
		return get("artist", Integer.parseInt(album[2]));
	}

	String[] genreOf(String[] artist) {
		return get("genre", Integer.parseInt(artist[2]));
	}

	/**
	 * The track's file: an ID3v2.3 tag (title, artist, album, track number, genre, Latin-1 text)
	 * and MPEG-1 Layer III frames (32 kbit/s, 32 kHz, mono, 144 bytes, silent), as many as the
	 * track's length gives, at most ten seconds.
	 */
	byte[] mp3(String[] track) {
		String[] album = albumOf(track);
		String[] artist = artistOf(album);
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", track[6]);
		textFrame(frames, "TPE1", artist[3]);
		textFrame(frames, "TALB", album[4]);
		textFrame(frames, "TRCK", track[3]);
		textFrame(frames, "TCON", genreOf(artist)[2]);
		int size = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(3);
		out.write(0);
		out.write(0);
		// the tag size is "syncsafe": 7 bits a byte
		out.write(size >> 21 & 0x7F);
		out.write(size >> 14 & 0x7F);
		out.write(size >> 7 & 0x7F);
		out.write(size & 0x7F);
		out.write(frames.toByteArray(), 0, size);
		byte[] frame = new byte[144];
		frame[0] = (byte) 0xFF; // sync, MPEG-1, Layer III, no CRC
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x18; // 32 kbit/s, 32000 Hz, no padding
		frame[3] = (byte) 0xC0; // mono
		int count = Math.min(Integer.parseInt(track[4]), 10) * 32000 / 1152;
		for (int i = 0; i < count; i++) {
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	private static void textFrame(ByteArrayOutputStream out, String id, String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("ISO-8859-1");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		int length = bytes.length + 1;
		for (int i = 0; i < 4; i++) {
			out.write(id.charAt(i));
		}
		out.write(length >> 24);
		out.write(length >> 16 & 0xFF);
		out.write(length >> 8 & 0xFF);
		out.write(length & 0xFF);
		out.write(0);
		out.write(0);
		out.write(0); // text encoding ISO-8859-1
		out.write(bytes, 0, bytes.length);
	}

	/** A cover picture: squares in a colour drawn from the name, so each item has its own. */
	static byte[] png(String name, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color colour = Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.8f);
		for (int i = 0; i < 4; i++) {
			g.setColor(i % 2 == 0 ? colour : colour.darker());
			g.fillRect(i * width / 8, i * height / 8, width - i * width / 4, height - i * height / 4);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
