/*
 * Runs a BinaryXmlParser over a stream and relays its events to two receivers, either of which may
 * be null. The reader's attribute, value and tag tables are loaded from TagNames before input is
 * attached. At each start tag the ResultListener2 hears the tag id and name, then every attribute
 * id and value, and the ChunkDataListener gets the gathered attributes with a packed chunk type.
 * End tags reach both receivers, and non-blank text reaches the ChunkDataListener.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MarkupParser2
{
    /**
     * Supplies the value table and the tag-name groups; the attribute table comes from a static
     * TagNames method instead.
     */
    private TagNames config;

    public MarkupParser2(TagNames config)
    {
        this.config = config;
    }

    public final void parse(InputStream stream, ResultListener2 callback, ChunkDataListener listener) throws IOException
    {
        try
        {
            // configure the reader
            final BinaryXmlParser reader = new BinaryXmlParser();
            reader.setAttributeTable(0, TagNames.getAttributeNames());
            reader.setValueTable(0, config.values);
            // Each group index becomes the reader's tag table at that same index, so the group
            // count fixes how many tag tables the reader has.
            for (int i = 0; i < config.groupCount(); ++i)
            {
                reader.setTagTable(i, config.getGroup(i));
            }

            reader.setInput(stream, null);
            
            int event = reader.next();
            // event 1 ends the document
            while (event != 1)
            {
                switch(event)
                {
                // reported when a new tag started
                case 2:
                {
                    if (callback != null)
                    {
                        callback.onError(reader.tagId, reader.tagName);
                    }

                    // Packs the tag flags into the upper 16 bits and the low 16 bits of the id
                    // below them; for flags 1 and id 5 this gives 0x00010005, or 65541.
                    final int chunkType = reader.tagFlags << 16 | reader.tagId & 0xffff;
                    final AttributeList props = new AttributeList();
                    for (int i = 0; i < reader.attributeCount; ++i)
                    {
                        int id = reader.getAttributeId(i);
                        String name = reader.getAttributeName(i);
                        String value = reader.getAttributeValue(i);
                        props.addAttribute(id, name, value);
                        if (callback != null)
                        {
                            callback.onResult(id, value);
                        }
                    }

                    if (listener != null)
                    {
                        listener.onChunkData(chunkType, props);
                    }

                    break;
                }

                // reported when tag has closed
                case 3:
                {
                    if (callback != null)
                    {
                        callback.onComplete();
                    }

                    if (listener != null)
                    {
                        listener.onStatus(reader.tagId);
                    }

                    break;
                }

                // reported at string nodes
                case 4:
                {
                    // Whitespace-only text trims to an empty string and is not forwarded.
                    String text = reader.text.trim();
                    if (listener != null && text.length() > 0)
                    {
                        listener.onContentType(text);
                    }

                    break;
                }
                }

                event = reader.next();
            }
        }
        catch (DocumentParseException e)
        {
            // Parse errors from the reader surface as a StatusException with code 2; other
            // exceptions pass through uncaught.
            throw new StatusException(2);
        }
    }
}
