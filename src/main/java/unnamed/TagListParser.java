/*
 * Listener for StreamParser that collects two lists of IdExpiryEntry from a tagged stream, along
 * with a length and a repeat flag. Nothing is recorded until an element of type 56 arrives; its
 * attributes set length and check a scale value. After that, types 8 and 9 add to items and
 * altItems, and type 57 can set repeat. parse resets all state first.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public final class TagListParser implements Listener {
	public long length;
	public Vector items;
	public Vector altItems;
	private TagTable symbolTable;
	private boolean started;
	public boolean repeat;

	private void parseItem( StringPairList attrs) {
		int index = -1;
		int duration = 0;

		for (int i = 0; i < attrs.count; ++i) {
			ConfigValue attr;
			switch ((attr = attrs.get(i)).level) {
				case 5:
					// Attribute 5 is the id and 11 the duration. Entries without an id are
					// skipped, and the duration is cast to byte, so 300 is stored as 44.
					index = attr.asIntOr(-1);
					break;
				case 11:
					duration = attr.asIntOr(0);
			}
		}
		if (index != -1) {
			items.addElement(new IdExpiryEntry(index, (byte) duration));
		}
	}

	private void parseAltItem( StringPairList items) {
		int id = -1;
		int duration = 0;

		for (int i = 0; i < items.count; ++i) {
			ConfigValue attr;
			switch ((attr = items.get(i)).level) {
				case 5:
					id = attr.asIntOr(-1);
					break;
				case 11:
					duration = attr.asIntOr(0);
			}
		}
		if (id != -1) {
			altItems.addElement(new IdExpiryEntry(id, (byte) duration));
		}
	}

	public final void itemChanged(int type, StringPairList attrs) {
		int i;
		if (!started) {
			if (type == 56) {
				started = true;
				for (i = 0; i < attrs.count; ++i) {
					ConfigValue attr;
					switch ((attr = attrs.get(i)).level) {
						case 37:
							float scale;
							// Throws ErrorCodeException 45555 unless the value lies within 0.1 of
							// 1.0, so 1.05 passes and 1.2 fails.
							if (Math.abs((scale = attr.asFloatOr(-1.0F)) - 1.0F) > 0.1F) {
								throw new ErrorCodeException(45555);
							}
							break;
						case 59:
							length = attr.asLongOr(0L);
					}
				}
			}
			return;
		}

		switch (type) {
			case 8:
				parseItem(attrs);
				break;
			case 9:
				parseAltItem(attrs);
				break;
			case 57:
				parseRepeatFlag(attrs);
			default:
				break;
		}
	}

	private void parseRepeatFlag(StringPairList attrs) {
		for (int i = 0; i < attrs.count; ++i) {
			ConfigValue attr;
			switch ((attr = attrs.get(i)).level) {
				case 58:
					// Only the exact text true sets repeat; it is cleared only by reset.
					if ("true".equals(attr.rawValue)) {
						repeat = true;
					}
			}
		}
	}

	public final void textChanged(String text) {
	}

	public final void indexChanged(int index) {
	}

	public final void parse( InputStream inputStream) throws Exception {
		reset();
		StreamParser parser = new StreamParser(symbolTable);
		parser.parse(inputStream, null, this);
	}

	public final void reset() {
		length = -1L;
		repeat = false;
		started = false;
		altItems.removeAllElements();
		items.removeAllElements();
	}

	public TagListParser() {
		items = new Vector();
		altItems = new Vector();
		symbolTable = new TagTable();
	}
}
