package unnamed;

import java.io.IOException;

public final class ItemData extends StorableRecord implements ScrobbleState {

	private static final char[] PATH_SEPARATOR = new char[]{'/'};

	public int artistIndex = -1;
	public int albumIndex = -1;
	public int genreIndex = -1;
	private String rawName;
	public byte mode = 0;
	public int flags;
	public int rank = -1;
	public int parentId = -1;
	public int id = -1;
	private String encodedPath;
	public int sortOrder = -1;
	public long fileSize = -1;
	public long timestamp = -1;
	public long accessed = -1;
	public long created = -1;
	public String artist;
	public String album;
	public String genre;
	public byte kind;
	// true while rawName holds the encoded (placeholder) form
	private boolean decoded;

	public final byte[] toBytes() {
		SerializerStream codec = new TaggedRecordFile();
		try {
			this.encodePlaceholders();
			codec.writeString(0, name);
			codec.writeIntAt(1, this.artistIndex);
			codec.writeIntAt(2, this.albumIndex);
			codec.writeIntAt(3, this.genreIndex);
			codec.writeString(4, this.rawName);
			codec.writeByteAt(5, this.mode);
			if (RecordStoreCache.getVersion() == 0) {
				byte lowFlags = (byte) this.flags;
				if ((lowFlags & ~0x7f) != 0) {
					throw new IllegalArgumentException();
				}
				codec.writeByteAt(6, lowFlags);
			} else {
				// high bit marks that tag 6 holds the format version instead of the flags
				codec.writeByteAt(6, (byte) (0x80 | (byte) RecordStoreCache.getVersion()));
			}
			codec.writeIntAt(7, this.id);
			codec.writeIntAt(8, this.parentId);
			codec.writeIntAt(9, this.rank);
			codec.writeString(10, this.encodedPath);
			codec.writeIntAt(11, this.sortOrder);
			if (RecordStoreCache.getVersion() > 0) {
				codec.writeIntAt(16, this.flags);
				codec.writeLongAt(12, this.fileSize);
				codec.writeLongAt(13, this.timestamp);
				codec.writeLongAt(14, this.accessed);
				codec.writeLongAt(15, this.created);
			}
		} catch (IOException e) {
			throw new ErrorCodeException(60006);
		}
		return codec.toByteArray();
	}

	public final Object getField(int field) {
		switch (field) {
			case 2:
				return new Integer(this.artistIndex);
			case 3:
				return new Integer(this.albumIndex);
			case 4:
				return new Integer(this.genreIndex);
			case 5:
				return new Integer(this.id);
			case 6:
				return new Integer(this.parentId);
			case 7:
				return this.getName();
			case 8:
				return null;
			case 9:
				return this.name;
			default:
				return super.getField(field);
		}
	}

	public final int fieldHash(int field) {
		switch (field) {
			case 2:
				return this.artistIndex;
			case 3:
				return this.albumIndex;
			case 4:
				return this.genreIndex;
			case 5:
				return this.id;
			case 6:
				return this.parentId;
			case 7:
				return this.getName().hashCode();
			case 8:
				return -1;
			default:
				return super.fieldHash(field);
		}
	}

	public final void fromBytes(byte[] data, int id) {
		this.recordId = id;
		int version = 0;
		try {
			SerializerStream codec = SerializerStream.decode(data);
			this.name = codec.readString(0, "");
			this.artistIndex = codec.writeInt(1, -1);
			this.albumIndex = codec.writeInt(2, -1);
			this.genreIndex = codec.writeInt(3, -1);
			this.rawName = codec.readString(4, "");
			this.decoded = true;
			this.mode = codec.writeByte(5, (byte) 0);
			byte flagsByte = codec.writeByte(6, (byte) 0);
			if ((flagsByte & ~0x7f) == 0) {
				this.flags = flagsByte;
			} else {
				int version2 = flagsByte & 0x7f;
				version = version2;
			}
			this.id = codec.writeInt(7, -1);
			this.parentId = codec.writeInt(8, -1);
			this.rank = codec.writeInt(9, -1);
			this.encodedPath = codec.readString(10, "");
			this.sortOrder = codec.writeInt(11, -1);
			if (version >= 1) {
				this.flags = codec.writeInt(16, 0);
				this.fileSize = codec.writeLong(12, -1);
				this.timestamp = codec.writeLong(13, -1);
				this.accessed = codec.writeLong(14, -1);
				this.created = codec.writeLong(15, -1);
			} else {
				this.fileSize = -1;
				this.timestamp = 0;
				this.accessed = 0;
				this.created = -1;
			}
		} catch (IOException e) {
			throw new ErrorCodeException(60005);
		}
	}

	public final StorableRecord createEmpty() {
		return new ItemData();
	}

	public final String getPath() {
		MediaStore lib = catalog();
		PersistentStringIndex texts = lib.getQuery();
		return StorableRecord.decodeString(this.encodedPath, texts);
	}

	public final void setPath(String path) {
		this.encodedPath = encodeWithSeparators(path, catalog().getQuery(), PATH_SEPARATOR);
	}

	public final boolean hasNamePrefix(String prefix) {
		String fullName = null;
		if (this.decoded) {
			fullName = StorableRecord.decodeString(this.rawName, catalog().getQuery());
		} else {
			fullName = this.rawName;
		}
		return fullName.startsWith(prefix);
	}

	public final String getName() {
		this.decodePlaceholders();
		return this.rawName;
	}

	public final void setName(String name) {
		this.rawName = name;
		this.decoded = false;
	}

	public final void setKind(int kind) {
		this.kind = (byte) kind;
	}

	public final void setLocked(boolean locked) {
		if (locked) {
			this.flags |= 4;
		} else {
			this.flags &= ~4;
		}
	}

	public final void setReadOnly(boolean readOnly) {
		if (readOnly) {
			this.flags |= 0x400;
		} else {
			this.flags &= ~0x400;
		}
	}

	public final boolean isLocked() {
		if ((this.flags & 4) != 0) {
			return true;
		}
		return false;
	}

	public final void setFlags(byte mode) {
		this.mode = mode;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final byte getFlags() {
		return this.mode;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	public final boolean isSystem() {
		if ((this.flags & 0x200) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isReadOnly() {
		if ((this.flags & 0x400) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isPlainFile() {
		if ((this.flags & 0x40) == 0 && (this.flags & 0x2000) == 0 && (this.flags & 0x100) == 0 && this.id >= 0) {
			return true;
		}
		return false;
	}

	public final String getDisplayName() {
		int flags = this.flags;
		if ((flags & 0x40) == 0 && (flags & 2) != 0) {
			return this.getName();
		}
		MediaStore lib = catalog();
		PersistentStringIndex texts = lib.getQuery();
		return StorableRecord.decodeString(this.encodedPath, texts);
	}

	public final boolean isDirectory() {
		if ((this.flags & 0x2000) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isHidden() {
		if ((this.flags & 0x40) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isLink() {
		if ((this.flags & 0x100) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isSpecial() {
		int flags = this.flags;
		if ((flags & 0x2040) != 0) {
			return true;
		}
		return false;
	}

	public final int compareField(StorableRecord other, int field) {
		ItemData item = (ItemData) other;
		switch (field) {
			case 10:
				// items with a sort order come first, the rest are ordered by name
				int order1 = this.sortOrder;
				int order2 = item.sortOrder;
				int result;
				if ((order1 >= 0 || order2 >= 0) && order1 != order2) {
					if (order1 < 0) {
						result = 1;
					} else if (order2 < 0) {
						result = -1;
					} else if (order1 > order2) {
						result = 1;
					} else {
						result = -1;
					}
				} else {
					String name1 = this.name.toLowerCase();
					String name2 = item.name.toLowerCase();
					result = name1.compareTo(name2);
				}
				return result;
			default:
				return super.compareField(other, field);
		}
	}

	public final boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof ItemData)) {
			return false;
		}
		if (((ItemData) other).recordId != this.recordId) {
			return false;
		}
		if (this.recordId == -1) {
			if (this.id == ((ItemData) other).id && this.parentId == ((ItemData) other).parentId) {
				return true;
			}
			return false;
		}
		return true;
	}

	public final int hashCode() {
		int hash = this.recordId;
		if (hash == -1) {
			hash = this.id;
		}
		return hash;
	}

	// replaces the owner and group names in rawName with the markers \u0002\u0002 and \u0002\u0003
	private void encodePlaceholders() {
		if (this.decoded) {
			return;
		}
		this.decoded = true;
		String storageRoot = StorageLocator.getStorageRoot();

		if (this.rawName == null) {
			return;
		}
		String encoded = encodeWithPrefix(this.rawName, storageRoot, catalog().getQuery());
		if (encoded.length() == this.rawName.length()) {
			return;
		}
		this.rawName = encoded;
		String text = encoded;
		if (this.artist != null && this.artist.length() > 2) {
			int i = text.indexOf(this.artist);
			if (i >= 0) {
				StringBuffer sb = new StringBuffer(text.length());
				sb.append(text.substring(0, i));
				sb.append('\u0002');
				sb.append('\u0002');
				sb.append(text.substring(i + this.artist.length()));
				text = sb.toString();
			}
		}
		if (this.album != null && this.album.length() > 2) {
			int i = text.indexOf(this.album);
			if (i >= 0) {
				StringBuffer sb = new StringBuffer(text.length());
				sb.append(text.substring(0, i));
				sb.append('\u0002');
				sb.append('\u0003');
				sb.append(text.substring(i + this.album.length()));
				text = sb.toString();
			}
		}
		this.rawName = text;
	}

	private static MediaStore catalog() {
		return (MediaStore) ObjectCache.get(2);
	}

	// expands the markers written by encodePlaceholders back into the owner and group names
	private void decodePlaceholders() {
		if (!this.decoded) {
			return;
		}
		this.decoded = false;
		MediaStore lib = catalog();
		PersistentStringIndex texts = lib.getQuery();

		String text = StorableRecord.decodeString(this.rawName, texts);
		if (text == null) {
			return;
		}
		if (text.length() == this.rawName.length()) {
			return;
		}

		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (true) {
			int i = text.indexOf('\u0002', pos);
			if (i < 0) {
				break;
			}
			i++;
			int code = text.charAt(i);
			String single = "";
			switch (code) {
				case 2:
					if (this.artist == null) {
						this.artist = lib.getArtistById(this.artistIndex).name;
					}
					single = this.artist;
					break;
				case 3:
					if (this.album == null) {
						this.album = lib.getAlbumById(this.albumIndex).name;
					}
					single = this.album;
					break;
			}
			sb.append(text.substring(pos, i - 1));
			sb.append(single);
			pos = i + 1;
		}
		sb.append(text.substring(pos));
		this.rawName = sb.toString();
	}

	public static ItemData create(String title, String artist, String album,
	                              String genre, String fileName, String path, int id,
	                              int parentId, int rank, int sortOrder, long fileSize) {
		ItemData file = new ItemData();
		file.name = title;
		file.artist = artist;
		file.album = album;
		file.genre = genre;
		file.setName(fileName);
		file.setPath(path);
		file.id = id;
		file.parentId = parentId;
		file.rank = rank;
		file.sortOrder = sortOrder;
		file.fileSize = fileSize;
		return file;
	}
}
