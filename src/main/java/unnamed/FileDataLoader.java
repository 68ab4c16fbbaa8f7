/*
 * Loads a file through the MicroEdition file connection API, streams it through MarkupParser with
 * this object as the event handler, and builds a DataNode tree rooted at node 0 that holds a 20000
 * table and a 20001 table of entries. The parser callbacks onData, setPendingText and onStatus
 * fill the tree through the shared fields current, entry and pendingText. When parsing ends,
 * processTables checks every entry, and any failure makes read return null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileDataLoader implements MarkupHandler {
	/**
	 * Number of 46 tags seen since the root was created; 1 builds the 20000 table and 2 builds the
	 * 20001 table.
	 */
	private int frameCount;
	/**
	 * Set when event 17 arrives; until then onData drops every event.
	 */
	private boolean initialized;
	private DataNode root;
	/**
	 * Table node most recently created by handleTableOne; new entries are attached to it.
	 */
	private DataNode current;
	/**
	 * Entry under construction; frame data and pending text are written onto it.
	 */
	private DataNode entry;
	/**
	 * Text handed over by the parser before a status 7 event; finishEntry consumes it.
	 */
	private String pendingText;

	public final DataNode read(String s) {
		InputStream is = null;
		FileConnection fc = null;

		try {
			fc = (FileConnection) Connector.open(s);
			is = fc.openInputStream();

			// Per-read state is reset here, including initialized and root, so a second read on
			// the same instance starts from a fresh tree.
			this.frameCount = 0;
			this.initialized = false;
			this.root = null;

			MarkupParser sp = new MarkupParser(new FileLoaderMarkupNames());
			// The parser calls back into this object while parsing, so the tree is complete when
			// parse returns.
			sp.parse(is, null, this);

			processTables(this.root);
		} catch (Exception e) {
			this.root = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}

			}

			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ioe) {
				}
			}
			// Dropping the entry keeps the last parsed entry from being held between reads.
			this.entry = null;
		}

		return this.root;
	}

	/**
	 * Both tables must exist and have at least one child, and every child must pass readFrame;
	 * otherwise the exception reaches the catch in read.
	 */
	private void processTables(DataNode root) {
		DataNode sourceTable = root.findChild(20000);
		DataNode sinkTable = root.findChild(20001);
		if ((sourceTable == null) || (sinkTable == null)) {
			throw new AlreadyRunningException(45555);
		}

		if ((sourceTable.getChildCount() == 0) || (sinkTable.getChildCount() == 0)) {
			throw new AlreadyRunningException(45555);
		}

		for (int i = 0; i < sourceTable.getChildCount(); i++) {
			DataNode source = sourceTable.getChildAt(i);
			readFrame(source);
		}
		for (int j = 0; j < sinkTable.getChildCount(); j++) {
			DataNode sink = sinkTable.getChildAt(j);
			readFrame(sink);
		}
	}

	/**
	 * Only checks values: 24, 14 and 44 must be non-empty, and 28 and 27 must be non-negative
	 * integers. Nothing is converted or stored.
	 */
	private void readFrame(DataNode frame) {
		String interfaceName = (String) frame.getValue(24);
		String deviceID = (String) frame.getValue(14);
		String port = (String) frame.getValue(44);

		Integer framesLength = frame.getIntValue(28);

		Integer frameRate = frame.getIntValue(27);

		checkNonEmpty(interfaceName);
		checkNonEmpty(deviceID);
		checkNonEmpty(port);
		checkNonNegative(framesLength);

		checkNonNegative(frameRate);
	}

	private static void checkNonEmpty(String strVal) {
		if (!StringUtil.isNotEmpty(strVal))
			throw new AlreadyRunningException(45555);
	}

	private static void checkNonNegative(Integer intVal) {
		// A missing value (null) fails the same way a negative one does.
		if ((intVal == null) || (intVal.intValue() < 0))
			throw new AlreadyRunningException(45555);
	}

	private void handleTableOne(MarkupTag tag) {
		if (!(this.initialized)) {
			throw new AlreadyRunningException(45555);
		}
		++this.frameCount;
		// For example, a third 46 tag makes frameCount 3 and throws before any of its attributes
		// are read.
		if (this.frameCount > 2) {
			throw new AlreadyRunningException(45555);
		}
		long totalFramesLength = 0L;
		boolean totalFramesFound = false;
		String version = null;
		if (tag != null){
			for (int i = 0; i < tag.attributeCount; ++i) {
				MarkupAttribute attr = tag.getAttribute(i);
				switch (attr.id) {
				case 48:
					// Non-numeric text makes Long.parseLong throw NumberFormatException, which
					// read turns into a null result.
					totalFramesLength = Long.parseLong(attr.value);
					totalFramesFound = true;
					break;
				case 14:
					version = attr.value;
					break;
				}
			}
		}
		switch (this.frameCount) {
		case 1:
			// Only the first table requires attribute 48; the second table takes no attributes
			// apart from the optional label.
			if (!(totalFramesFound)) {
				throw new AlreadyRunningException(45555);
			}
			this.current = new DataNode(20000);
			this.current.setValue(48, new Long(totalFramesLength));
			this.root.addChild(this.current);
			break;
		case 2:
			this.current = new DataNode(20001);
			this.root.addChild(this.current);
		}
		// Attribute 14 becomes the label of whichever table was just created.
		if (version != null)
			this.current.label = version;
	}

	private void handleTableTwo(MarkupTag tag) {
		if (!(this.initialized)) {
			throw new AlreadyRunningException(45555);
		}
		// The entry type follows the table being filled: 11 under the 20000 table and 20002 under
		// the 20001 table.
		int tableType = -1;
		switch (this.frameCount) {
		case 1:
			tableType = 11;
			break;
		case 2:
			tableType = 20002;
		}
		if (tag == null) {
			throw new AlreadyRunningException(45555);
		}
		this.entry = new DataNode(tableType);
		for (int i = 0; i < tag.attributeCount; ++i) {
			MarkupAttribute attr = tag.getAttribute(i);
			int cTable = attr.id;
			// Only attributes 24, 14 and 46 are copied; all others are dropped.
			switch (cTable) {
			case 24:
			case 14:
			case 46:
				this.entry.setValue(cTable, attr.value);
			}
		}

		this.current.addChild(this.entry);
	}

	private void handleFrameData(MarkupTag tag) {
		if (!(this.initialized)) {
			throw new AlreadyRunningException(45555);
		}
		// Frame data needs an open entry created by an earlier 26 tag.
		if ((tag == null) || (this.entry == null)) {
			throw new AlreadyRunningException(45555);
		}
		for (int i = 0; i < tag.attributeCount; ++i) {
			MarkupAttribute attr = tag.getAttribute(i);
			int c = attr.id;
			switch (c) {
			// 28 and 27 are stored as raw strings; readFrame later reads them through getIntValue.
			case 28:
			case 27:
				this.entry.setValue(c, attr.value);
			}
		}
	}

	private void finishEntry() {
		if (!(this.initialized)) {
			throw new AlreadyRunningException(45555);
		}
		// A status 7 event needs text delivered first through setPendingText; clearing it
		// afterwards means each text fills only one entry.
		if (this.pendingText == null) {
			throw new AlreadyRunningException(45555);
		}
		this.entry.setValue(44, this.pendingText);
		this.pendingText = null;
	}

	/**
	 * Events before 17 are ignored and 17 creates the root; a later 17 matches no case and has no
	 * effect.
	 */
	public final void onData(int c, String s, MarkupTag tag) {
		if (!(this.initialized)) {
			if (c == 17) {
				this.root = new DataNode(0);
				this.initialized = true;
			}

			return;
		}
		switch (c) {
		case 46:
			handleTableOne(tag);
			break;
		case 26:
			handleTableTwo(tag);
			break;
		case 7:
			handleFrameData(tag);
		}
	}

	public final void setPendingText(String text) {
		this.pendingText = text;
	}

	public final void onStatus(int c, String s) {
		switch (c) {
		case 7:
			finishEntry();
		}
	}
}
