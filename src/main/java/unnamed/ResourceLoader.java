/*
 * Reads a markup file through a FileConnection and builds a ContentNode tree from the parser's
 * callbacks. A kind-17 chunk creates the root. Each kind-46 chunk then opens a section, first a
 * 20000 node and then a 20001 node. A kind-26 chunk adds an entry to the open section, and kind 7
 * adds size values to that entry. A status of 7 attaches the last content-type string to it. After
 * parsing, both sections must be non-empty and every entry must carry a label, id, icon and
 * non-negative sizes.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * ResourceLoader.java
 * 
 */
public final class ResourceLoader implements ChunkDataListener
{
	private boolean started;

	private int state;

	private ContentNode result, current, pending;

	private String pendingName;

	/**
	 * The parse state is reset before each run, so one loader can be reused; any Exception
	 * reaching the catch turns the result into null.
	 */
	public final ContentNode load(final String string)
	{
		InputStream stream = null;
		FileConnection connection = null;
		try
		{
			connection = (FileConnection) Connector.open(string);

			stream = connection.openInputStream();
			this.state = 0;
			this.started = false;
			this.result = null;

			final MarkupParser2 parser = new MarkupParser2(new TagNames());
			parser.parse(stream, null, this);

			validateResult(result);
		}
		catch (final Exception e)
		{
			this.result = null;
		}
		finally
		{
			FileUtil.closeInput(stream);
			FileUtil.closeQuietly((Connection) connection);
			// pending is cleared whether or not the parse succeeded, so a later load cannot write
			// into an entry from an earlier tree.
			pending = null;
		}

		return result;
	}

	private void validateResult(final ContentNode root)
	{
		// If no kind-17 chunk arrived, result is null, and this call throws a NullPointerException
		// that load turns into a null result.
		final ContentNode menuList = root.findChildByType(20000);
		final ContentNode guiList = root.findChildByType(20001);

		boolean valid = menuList != null && guiList != null;
		// Both sections need at least one child; each child of both is then checked by
		// validateItem.
		valid = valid && menuList.childCount() != 0 && guiList.childCount() != 0;
		if (!valid)
		{
			throw new StatusException(45555);
		}

		for (int i = 0; i < menuList.childCount(); i++)
		{
			final ContentNode child = menuList.getChild(i);
			validateItem(child);
		}
		for (int i = 0; i < guiList.childCount(); i++)
		{
			final ContentNode child = guiList.getChild(i);
			validateItem(child);
		}
	}

	private void validateItem(final ContentNode entry)
	{
		final String label = (String) entry.getValue(24);
		final String id = (String) entry.getValue(14);
		final String icon = (String) entry.getValue(44);
		final Integer width = entry.getInteger(28);
		final Integer height = entry.getInteger(27);

		// The first failed check throws StatusException 45555 and stops validation.
		checkNonEmpty(label);
		checkNonEmpty(id);
		checkNonEmpty(icon);
		checkNonNegative(width);
		checkNonNegative(height);
	}

	private static void checkNonEmpty(final String string)
	{
		if (!TextUtils.isNotEmpty(string))
		{
			throw new StatusException(45555);
		}
	}

	private static void checkNonNegative(final Integer integer)
	{
		if (integer == null || integer.intValue() < 0)
		{
			throw new StatusException(45555);
		}
	}

	private void readStartRecord(final AttributeList list)
	{
		if (!started)
		{
			throw new StatusException(45555);
		}

		// state counts start records: the first creates the 20000 section and must carry kind 48,
		// the second creates the 20001 section, and a third is rejected.
		this.state++;
		if (state > 2)
		{
			throw new StatusException(45555);
		}

		long version = 0;
		String versionCode = null;
		boolean readVersion = false;

		if (list != null)
		{
			for (int i = 0; i < list.count; i++)
			{
				Attribute attribute = list.get(i);
				switch (attribute.kind)
				{
					case 48:
						// A non-numeric kind-48 value throws a NumberFormatException here.
						version = Long.parseLong(attribute.value);
						readVersion = true;
						break;
					case 14:
						versionCode = attribute.value;
						break;
				}
			}
		}

		switch (state)
		{
			case 1:
				if (!readVersion)
				{
					throw new StatusException(45555);
				}

				current = new ContentNode(20000);
				current.setValue(48, new Long(version));

				this.result.addChild(current);
				break;
			case 2:
				current = new ContentNode(20001);
				this.result.addChild(current);
				break;
		}

		// A kind-14 attribute renames whichever section was just created.
		if (versionCode != null)
		{
			current.name = versionCode;
		}
	}

	private void readEntries(final AttributeList list)
	{
		if (!started)
		{
			throw new StatusException(45555);
		}

		// Entries under the first section get kind 11 and those under the second get kind 20002;
		// for any other state, kind stays -1.
		int kind = -1;
		switch (state)
		{
			case 1:
				kind = 11;
				break;
			case 2:
				kind = 20002;
				break;
		}

		if (list == null)
		{
			throw new StatusException(45555);
		}

		// The new entry becomes pending, the target of later type records and content-type
		// flushes, until the next entry replaces it.
		pending = new ContentNode(kind);
		for (int i = 0; i < list.count; i++)
		{
			Attribute attribute = list.get(i);
			switch (attribute.kind)
			{
				case 14:
				case 24:
				case 46:
					pending.setValue(attribute.kind, attribute.value);
					break;
			}
		}

		current.addChild(pending);
	}

	private void readTypeRecord(final AttributeList list)
	{
		if (!started)
		{
			throw new StatusException(45555);
		}
		if (list == null || pending == null)
		{
			throw new StatusException(45555);
		}

		// Only kinds 27 and 28 are copied onto the pending entry, as strings; other kinds are
		// ignored.
		for (int i = 0; i < list.count; i++)
		{
			Attribute attribute = list.get(i);
			switch (attribute.kind)
			{
				case 27:
				case 28:
					pending.setValue(attribute.kind, attribute.value);
					break;
			}
		}
	}

	private void flushPending()
	{
		if (!started)
		{
			throw new StatusException(45555);
		}
		// A status 7 with no preceding content-type string is rejected; the name is then consumed
		// so it cannot attach to the next entry as well.
		if (pendingName == null)
		{
			throw new StatusException(45555);
		}

		pending.setValue(44, pendingName);
		pendingName = null;
	}

	// ///////////////////////////////////////////////

	@Override
	public final void onChunkData(final int kind, final AttributeList list)
	{
		if (!started)
		{
			// Nothing is read until the document start tag arrives
			if (kind == 17)
			{
				this.result = new ContentNode(0);
				started = true;
			}

			return;
		}

		// Once started, chunk kinds other than 46, 26 and 7 are ignored.
		switch (kind)
		{
			case 46:
				readStartRecord(list);
				break;
			case 26:
				readEntries(list);
				break;
			case 7:
				readTypeRecord(list);
				break;
		}
	}

	@Override
	public final void onContentType(final String string)
	{
		// Only the latest string is kept; it waits here until a status 7 moves it onto the pending
		// entry.
		this.pendingName = string;
	}

	@Override
	public final void onStatus(final int status)
	{
		switch (status)
		{
			case 7:
				flushPending();
				break;
		}
	}
}
