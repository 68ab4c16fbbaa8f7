/*
 * Opens a file, parses it with ResponseParser, builds a ContentNode tree from the parser's element
 * callbacks, and checks that tree before returning it. Element events arrive through openElement,
 * text and closeElement: event 17 creates the root, each event 46 opens the next group, event 26
 * adds an entry under the current group, event 7 copies attributes 27 and 28 onto that entry, and
 * closing event 7 stores the text collected for it. A rule broken during parsing or checking
 * throws ErrorCodeException(45555), and load turns that into a null result.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileConfigLoader implements ResponseHandler {
	private boolean loadedFlag;
	private int groupLevel;
	private ContentNode rootRecord;
	private ContentNode currentRecord;
	private ContentNode pendingRecord;
	private String pendingValue;

	/**
	 * The parse state is reset on each call. The stream and connection are closed, and
	 * pendingRecord is dropped, whether loading succeeds or fails.
	 */
	public final ContentNode load(String path) {
		FileConnection connection = null;
		InputStream stream = null;
		try {
			connection = (FileConnection) Connector.open(path);
			stream = connection.openInputStream();

			groupLevel = 0;
			loadedFlag = false;
			rootRecord = null;
			ResponseParser parser = new ResponseParser(new MarkupNames());
			parser.parse(stream, null, this);
			processRoot(rootRecord);
		} catch (Exception e) {
			rootRecord = null;
		} finally {
			FileUtil.closeInput(stream);
			FileUtil.closeQuietly((Connection) connection);
			this.pendingRecord = null;
		}
		return rootRecord;
	}

	/**
	 * The groups of types 20000 and 20001 found under the root must both exist and have at least
	 * one child, and every child of each group must pass validateRecord.
	 */
	private void processRoot(ContentNode root) {
		ContentNode entity = root.findChildByType(20000);
		ContentNode dataField = root.findChildByType(20001);
		if (entity == null || dataField == null) {
			throw new ErrorCodeException(45555);
		} else if (entity.childCount() == 0 || dataField.childCount() == 0) {
			throw new ErrorCodeException(45555);
		} else {

			for (int i = 0, count = entity.childCount(); i < count; i++) {
				ContentNode record = entity.getChild(i);
				validateRecord(record);
			}

			for (int i = 0, count = dataField.childCount(); i < count; i++) {
				ContentNode record = dataField.getChild(i);
				validateRecord(record);
			}
		}
	}

	/**
	 * Each entry needs non-empty text under keys 24, 14 and 44, and non-negative integers under
	 * keys 28 and 27. A missing value fails in the same way as a bad one.
	 */
	private void validateRecord(ContentNode record) {
		String name;
		String value;
		String key;
		requireText(name = (String) record.getValue(24));
		requireText(value = (String) record.getValue(14));
		requireText(key = (String) record.getValue(44));


		Integer maxLength = record.getInteger(28);
		Integer minLength = record.getInteger(27);
		requireNonNegative(maxLength);
		requireNonNegative(minLength);
	}

	private static void requireText(String value) {
		if (!TextUtils.isNotEmpty(value)) {
			throw new ErrorCodeException(45555);
		}
	}

	private static void requireNonNegative(Integer value) {
		if (value == null || value.intValue() < 0) {
			throw new ErrorCodeException(45555);
		}
	}

	/**
	 * groupLevel only ever increases, so it numbers groups in order rather than by depth. The
	 * first group becomes a 20000 node that must carry an id (attribute 48, parsed as a long), the
	 * second becomes a 20001 node, and a third is rejected. Attribute 14, if present, becomes the
	 * node's name.
	 */
	private void beginRecord(AttributeList attrs) {
		boolean hasId = false;
		long id = 0L;
		String type = null;
		if (!loadedFlag) {
			throw new ErrorCodeException(45555);
		} else if (++this.groupLevel > 2) {
			throw new ErrorCodeException(45555);
		}

		if (attrs != null) {
			for (int i = 0, count = attrs.count; i < count; ++i) {
				Attribute attr;
				switch ((attr = attrs.get(i)).kind) {
					case 14:
						type = attr.value;
						break;
					case 48:
						id = Long.parseLong(attr.value);
						hasId = true;
				}
			}
		}

		// the first group holds entities, the second one data fields
		switch (this.groupLevel) {
			case 1:
				if (!hasId) {
					throw new ErrorCodeException(45555);
				}

				this.currentRecord = new ContentNode(20000);
				this.currentRecord.setValue(48, new Long(id));
				this.rootRecord.addChild(this.currentRecord);
				break;
			case 2:
				this.currentRecord = new ContentNode(20001);
				this.rootRecord.addChild(this.currentRecord);
		}

		if (type != null) {
			this.currentRecord.name = type;
		}

	}

	/**
	 * Creates the entry that later event 7 callbacks fill in. Its type depends on the current
	 * group: 11 in the first group and 20002 in the second. Only attributes 14, 24 and 46 are
	 * copied onto it, and an element without attributes is rejected.
	 */
	private void addEntries(AttributeList attrs) {
		int kind = -1;
		if (!this.loadedFlag) {
			throw new ErrorCodeException(45555);
		}
		switch (this.groupLevel) {
			case 1:
				kind = 11;
				break;
			case 2:
				kind = 20002;
				break;
		}

		if (attrs == null) {
			throw new ErrorCodeException(45555);
		} else {
			this.pendingRecord = new ContentNode(kind);

			int i = 0;

			for (int count = attrs.count; i < count; ++i) {
				Attribute attribute;
				switch ((attribute = attrs.get(i)).kind) {
					case 14:
					case 24:
					case 46:
						this.pendingRecord.setValue(attribute.kind, attribute.value);
					default:
				}
			}

			this.currentRecord.addChild(this.pendingRecord);
		}
	}

	/**
	 * Needs both attributes and an open entry. Only attributes 27 and 28 are copied onto that
	 * entry.
	 */
	private void addFields(AttributeList attrs) {
		if (!this.loadedFlag) {
			throw new ErrorCodeException(45555);
		} else if (attrs != null && this.pendingRecord != null) {

			int i = 0;
			for (int count = attrs.count; i < count; ++i) {
				Attribute attribute;
				switch ((attribute = attrs.get(i)).kind) {
					case 27:
					case 28:
						this.pendingRecord.setValue(attribute.kind, attribute.value);
					default:
				}
			}

		} else {
			throw new ErrorCodeException(45555);
		}
	}

	/**
	 * Stores the most recent text as value 44 of the entry and then clears it, so each closing of
	 * event 7 needs text of its own.
	 */
	private void commit() {
		if (!this.loadedFlag) {
			throw new ErrorCodeException(45555);
		} else if (this.pendingValue == null) {
			throw new ErrorCodeException(45555);
		} else {
			this.pendingRecord.setValue(44, this.pendingValue);
			this.pendingValue = null;
		}
	}

	/**
	 * Events before the first event 17 are ignored. After it, a second 17 and any event other than
	 * 7, 26 and 46 are also ignored.
	 */
	public final void openElement(int eventType, String name, AttributeList attributeList) {
		if (!this.loadedFlag) {
			if (eventType == 17) {
				this.rootRecord = new ContentNode(0);
				this.loadedFlag = true;
				return;
			}
		} else {
			switch (eventType) {
				case 7:
					this.addFields(attributeList);
					break;
				case 26:
					this.addEntries(attributeList);
					break;
				case 46:
					this.beginRecord(attributeList);
			}

		}
	}

	/**
	 * Only the last text seen is kept, because each call overwrites the previous one.
	 */
	public final void text(String string) {
		this.pendingValue = string;
	}

	public final void closeElement(int eventType, String name) {
		switch (eventType) {
			case 7:
				this.commit();
		}

	}
}
