package standin;

// A stand-in, not the real store server: writes the binary XML (WBXML) documents of the stand-in
// music store. Tag, attribute and value names are looked up in the program's own tables
// (unnamed.TagNames, code page 0), so a name becomes the token the program's parser expects:
// table entry i is token i + 5, a value entry i is token i + 0x85.

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import unnamed.TagNames;

public final class StoreWbxml {

	private static final TagNames NAMES = new TagNames();
	private static final String[] TAGS = NAMES.getGroup(0);
	private static final String[] ATTRIBUTES = TagNames.getAttributeNames();
	private static final String[] VALUES = NAMES.values;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Header: WBXML 1.3, unknown public id, charset UTF-8 (MIBenum 106), empty string table. */
	public StoreWbxml() {
		out.write(3);
		out.write(1);
		out.write(106);
		out.write(0);
	}

	/** Opens an element with content; attributes are name, value pairs, a null value is left out. */
	public StoreWbxml open(String tag, Object... attributes) {
		start(tag, 0x40, attributes);
		return this;
	}

	/** An element without content. */
	public StoreWbxml leaf(String tag, Object... attributes) {
		start(tag, 0, attributes);
		return this;
	}

	/** An element holding one text. */
	public StoreWbxml element(String tag, String text, Object... attributes) {
		return open(tag, attributes).text(text).close();
	}

	public StoreWbxml text(String text) {
		out.write(3); // STR_I
		string(text);
		return this;
	}

	public StoreWbxml close() {
		out.write(1); // END
		return this;
	}

	public byte[] bytes() {
		return out.toByteArray();
	}

	private void start(String tag, int content, Object[] attributes) {
		boolean any = false;
		for (int i = 1; i < attributes.length; i += 2) {
			any |= attributes[i] != null;
		}
		out.write(token(TAGS, tag) | content | (any ? 0x80 : 0));
		if (!any) {
			return;
		}
		for (int i = 0; i < attributes.length; i += 2) {
			if (attributes[i + 1] == null) {
				continue;
			}
			out.write(token(ATTRIBUTES, (String) attributes[i]));
			String value = attributes[i + 1].toString();
			int known = indexOf(VALUES, value);
			if (known >= 0) {
				out.write(0x85 + known);
			} else {
				out.write(3);
				string(value);
			}
		}
		out.write(1);
	}

	private void string(String text) {
		try {
			byte[] bytes = text.getBytes("UTF-8");
			out.write(bytes, 0, bytes.length);
			out.write(0);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int token(String[] table, String name) {
		int index = indexOf(table, name);
		if (index < 0) {
			throw new IllegalArgumentException("not in the program's tables: " + name);
		}
		return index + 5;
	}

	private static int indexOf(String[] table, String name) {
		for (int i = 0; i < table.length; i++) {
			if (name.equals(table[i])) {
				return i;
			}
		}
		return -1;
	}
}
