/*
 * Holds an ordered list of item record ids and stores it as a tagged record; types 10510 to 10512
 * also keep one long per entry in extras. toBytes and fromBytes convert the name, ids, extras,
 * timestamp, flag and position to and from tags 0 to 7. The ItemData objects in items are loaded
 * on demand through the MediaStore fetched with ObjectCache.get(2) whenever state is 0. insert,
 * setItems and remove keep items and ids in step by index, and getSize counts items only when
 * state is 3, otherwise ids.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class ItemList extends StorableRecord implements PlaylistSource
{
    /**
     * When 0, ensureLoaded asks the MediaStore to load items; getSize switches from ids to items
     * when it is 3.
     */
    public int state;
    public int type;
    /**
     * One Integer record id per entry; this is what toBytes stores, while items holds the loaded
     * objects.
     */
    public Vector ids;
    /**
     * Longs parallel to ids, used only for types 10510, 10511 and 10512; encodeEntries throws
     * ErrorCodeException 60005 if this is null for those types.
     */
    public Vector extras;
    public long timestamp;
    public int flag;
    /**
     * Starts at -1; fromBytes replaces it only when tag 7 holds something other than -1.
     */
    public int position;
    private Vector items;
    public boolean flagged;
    private IntObjectMap attributes;

    /**
     * Type 10001 is also what fromBytes assumes for records whose tag 1 count lacks the top-bit
     * marker.
     */
    public ItemList()
    {
        this.type = 10001;
        this.ids = new Vector();
        this.flag = 0;
        this.position = -1;
    }

    public ItemList(int listType)
    {
        this.type = listType;
        this.ids = new Vector();
        this.flag = 0;
        this.position = -1;
    }

    public ItemList(int listType, String name)
    {
        this.type = listType;
        this.ids = new Vector();
        this.flag = 0;
        this.position = -1;
        this.name = name;
    }

    /**
     * For each entry writes the id as an int and, for types 10510 to 10512, the long at the same
     * index in extras right after it; readEntries reads them back in that order.
     */
    private ByteStream encodeEntries()
    {
        ByteStream stream = new ByteStream();
        int count = this.ids == null ? 0 : this.ids.size();
        int index = 0;

        while(index < count)
        {
            stream.writeInt(((Integer) this.ids.elementAt(index++)).intValue());
            switch(this.type)
            {
                case 10510:
                case 10511:
                case 10512:
                    if(this.extras == null)
                    {
                        throw new ErrorCodeException(60005);
                    }
                    stream.writeLong(((Long) this.extras.elementAt(index - 1)).longValue());
            }

        }
        return stream;
    }

    /**
     * Only types 10001 and 10510 to 10512 write tags; any other type returns the bytes of a file
     * with no tags written. An IOException from the writer becomes ErrorCodeException 60005.
     */
    public final byte[] toBytes()
    {
        byte[] data;
        String name;
        TaggedRecordFile file = new TaggedRecordFile();
        try
        {
            switch(this.type)
            {
                case 10001:
                case 10510:
                case 10511:
                case 10512:
                    name = this.name;
                    if(name == null)
                    {
                        name = "";
                    }
                    file.writeString(0, name);
                    Vector vector = this.ids;
                    int count = vector == null ? 0 : vector.size();
                    // At store version 1 the count carries its top bit as a marker, so 3 entries
                    // are stored as 0x80000003; fromBytes masks the bit off and then reads tags 2
                    // and 3.
                    if(RecordStoreCache.getVersion() == 1)
                    {
                        count = count | -2147483648;
                    }
                    file.writeIntAt(1, count);
                    if(RecordStoreCache.getVersion() == 1)
                    {
                        file.writeByteAt(2, (byte) RecordStoreCache.getVersion());
                        file.writeIntAt(3, this.type);
                    }
                    // Tag 4 holds every entry as one blob built by encodeEntries.
                    file.writeBytes(4, this.encodeEntries().toByteArray());
                    // fromBytes reads these three tags back only when the byte in tag 2 is 1 or
                    // more.
                    if(RecordStoreCache.getVersion() >= 1)
                    {
                        file.writeLongAt(5, this.timestamp);
                        file.writeIntAt(6, this.flag);
                        file.writeIntAt(7, this.position);
                    }
                    break;
            }
        }
        catch(IOException e)
        {
            throw new ErrorCodeException(60005);
        }
        data = file.toByteArray();
        return data;
    }

    /**
     * Reads count entries from the tag 4 blob, an int id each followed by a long when hasLongs is
     * true, replacing ids and, for long-carrying types, extras.
     */
    private void readEntries(byte[] dataSource, int count) throws IOException
    {
        boolean enabled = this.hasLongs();
        if(enabled)
        {
            this.extras = new Vector();
        }

        this.ids = new Vector();
        ByteStream stream = new ByteStream(dataSource);
        int index = 0;

        while(index < count)
        {
            Integer entry = new Integer(stream.readInt());
            ++index;
            this.ids.addElement(entry);
            if(enabled)
            {
                this.extras.addElement(new Long(stream.readLong()));
            }
        }
    }

    /**
     * Reverses toBytes: name from tag 0 and count from tag 1. When the count's top bit is set, it
     * also reads the byte in tag 2 (held in the local named position) and the type in tag 3;
     * otherwise the type is 10001. Timestamp, flag and position come from tags 5 to 7 only when
     * that byte is 1 or more; otherwise timestamp becomes 0. Any IOException becomes
     * ErrorCodeException 60005.
     */
    public final void fromBytes(byte[] data, int recordId)
    {
        int count;
        long version = 0;
        int position = 0;
        SerializerStream file;

        try
        {
            file = TaggedRecordFile.decode(data);
            this.recordId = recordId;
            this.name = file.readString(0, "");
            int size = file.writeInt(1, 0);
            this.ids = new Vector();
            if((size & -2147483648) != 0)
            {
                count = 1;
            }
            else
            {
                count = 0;
            }
            if(count != 0)
            {
                position = file.writeByte(2, (byte) 0);
                // Clears the marker bit so size is the real entry count, for example 0x80000003
                // becomes 3.
                size &= 2147483647;
                this.type = file.writeInt(3, 0);
            }
            else
            {
                this.type = 10001;
            }
            // Decided by the stored type, read from tag 3 above.
            boolean flag = this.hasLongs();
            if(flag)
            {
                this.extras = new Vector();
            }
            // When isEmpty is true the entries come from the tag 4 blob; otherwise they are read
            // one after another with tag -1, an int and, for long-carrying types, a long each.
            if(file.isEmpty())
            {
                this.readEntries(file.readBytes(4, null), size);
            }
            else
            {
                for(int index = 0; index < size; ++index)
                {
                    Integer entry = new Integer(file.writeInt(-1, 0));
                    this.ids.addElement(entry);
                    if(flag)
                    {
                        this.extras.addElement(new Long(file.writeLong(-1, 0L)));
                    }
                }
            }
            if(position >= 1)
            {
                version = file.writeLong(5, 0L);
                this.flag = file.writeInt(6, 0);
                int entry2 = file.writeInt(7, -1);
                // A stored -1 leaves the current position as it is instead of overwriting it.
                if(entry2 != -1)
                {
                    this.position = entry2;
                }
            }
            this.timestamp = version;
            return;
        }
        catch(IOException e)
        {
            throw new ErrorCodeException(60005);
        }
    }

    /**
     * Returns a fresh list of the same type; no name, entries or state are carried over.
     */
    public final StorableRecord createEmpty()
    {
        return new ItemList(this.type);
    }

    /**
     * Rebuilds items by inserting each element at the front, so [a, b, c] becomes [c, b, a]; ids
     * and extras keep their order.
     */
    public final void reverse()
    {
        this.ensureLoaded();
        if(this.items == null)
        {
            return;
        }
        Vector tmp = new Vector();

        Enumeration enumeration = this.items.elements();
        while(enumeration.hasMoreElements())
        {
            tmp.insertElementAt(enumeration.nextElement(), 0);
        }

        this.items = tmp;
    }

    private static MediaStore getManager()
    {
        return (MediaStore) ObjectCache.get(2);
    }

    /**
     * contains, indexOf, itemAt, getTrackList, remove and reverse call this first; getSize, insert
     * and setItems do not trigger a load.
     */
    private void ensureLoaded()
    {
        if (this.state == 0)
        {
            getManager().loadPlaylistItems(this);
        }
    }

    public final boolean contains(ItemData item)
    {
        this.ensureLoaded();
        if(this.items != null)
        {
            int i = 0;
            while(i < this.items.size())
            {
                if(((ItemData) this.items.elementAt(i)).equals(item))
                {
                    return true;
                }

                i++;
            }
        }

        return false;
    }

    /**
     * Creates either vector if it is absent. A negative index, or one not below the current size,
     * appends, so with 2 items an index of 2 or 5 both place the item at position 2. ids gets the
     * item's recordId at the same place, while extras is not touched.
     */
    public final void insert(ItemData item, int index)
    {
        Integer id;
        if(this.items == null)
        {
            this.items = new Vector();
        }
        if(this.ids == null)
        {
            this.ids = new Vector();
        }
        id = new Integer(item.recordId);
        if(index < 0 || index >= this.items.size())
        {
            this.items.addElement(item);
            this.ids.addElement(id);
        }
        else
        {
            this.items.insertElementAt(item, index);
            this.ids.insertElementAt(id, index);
        }
    }

    public final void add(ItemData item)
    {
        this.insert(item, -1);
    }

    /**
     * Afterwards getSize returns 0 and toBytes stores a count of 0, since both treat a null vector
     * as empty.
     */
    public final void clear()
    {
        this.ids = null;
        this.items = null;
        this.extras = null;
    }

    /**
     * State 3 counts loaded items; any other state counts ids, which fromBytes fills without
     * loading items.
     */
    public final int getSize()
    {
        Vector vector = this.state == 3 ? this.items : this.ids;
        return vector == null ? 0 : vector.size();
    }

    /**
     * Maps null to 0, true to 1 and false to 2; toBytes saves the number in tag 6.
     */
    public final void setFlag(Boolean active)
    {
        if(active == null)
        {
            this.flag = 0;
        }
        else if((boolean) active)
        {
            this.flag = 1;
        }
        else
        {
            this.flag = 2;
        }
    }

    /**
     * Replaces both vectors, taking each id from the element's recordId; every element must be an
     * ItemData or the cast fails. A null argument leaves items null and ids empty, so getSize
     * reports 0 either way.
     */
    public final void setItems(Vector newItems)
    {
        this.ids = new Vector();
        if(newItems != null)
        {
            this.items = new Vector();
            int i = 0;

            while(i < newItems.size())
            {
                StorableRecord record = (ItemData) newItems.elementAt(i);
                ++i;
                this.items.addElement(record);
                this.ids.addElement(new Integer(record.recordId));
            }

        }
        else
        {
            this.items = null;
        }
    }

    /**
     * Returns -1 for a null item or when items is still null after loading; otherwise
     * Vector.indexOf compares with equals.
     */
    public final int indexOf(ItemData item)
    {
        this.ensureLoaded();
        return item != null && this.items != null ? this.items.indexOf(item) : -1;
    }

    public final ItemData getTrack(int i)
    {
        return this.itemAt(i);
    }

    /**
     * Needs items to exist after loading and i to be in range; otherwise a NullPointerException or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public final ItemData itemAt(int i)
    {
        this.ensureLoaded();
        return (ItemData) this.items.elementAt(i);
    }

    /**
     * Returns the internal vector itself, so changes made through it bypass ids.
     */
    public final Vector getTrackList()
    {
        this.ensureLoaded();
        return this.items;
    }

    /**
     * Removes only the first element equal to item, together with the entry at the same index in
     * ids and, for long-carrying types, in extras; item must not be null because its equals is
     * called.
     */
    public final void remove(ItemData item)
    {
        int i;
        this.ensureLoaded();
        if(this.items == null)
        {
            return;
        }

        for(i = 0; i < this.items.size(); ++i)
        {
            if(item.equals(this.items.elementAt(i)))
            {
                this.items.removeElementAt(i);
                if(this.hasLongs() && this.extras != null)
                {
                    this.extras.removeElementAt(i);
                }
                this.ids.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * The three types that carry one long per entry in extras.
     */
    private boolean isExtended()
    {
        switch(this.type)
        {
            case 10510:
            case 10511:
            case 10512:
                return true;
            default:
                return false;
        }
    }

    private boolean hasLongs()
    {
        return this.isExtended();
    }

    /**
     * Creates the map on the first call and returns the same instance afterwards.
     */
    public final IntObjectMap getQueue()
    {
        if(this.attributes == null)
        {
            this.attributes = new IntObjectMap();
        }

        return this.attributes;
    }
}
