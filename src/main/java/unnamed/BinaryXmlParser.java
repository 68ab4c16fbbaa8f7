package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pull parser for binary XML (WBXML). Tag, attribute-start and attribute-value names come from
 * tables set per code page; a table entry i stands for token i + 5 (values: token i + 0x85).
 * next() returns 2 for a start tag, 3 for an end tag, 4 for text and 1 at the end of the document.
 */
public final class BinaryXmlParser
{
    /** Token of the current tag without its flag bits (-1 for a literal tag), also at its end tag. */
    public int tagId;
    public String tagName;
    /** Code page of the current tag; the readers put it in the high half of the tag id. */
    public int tagFlags;
    public int attributeCount;
    public String text;

    private String[][] tagTables = new String[1][];
    private String[][] attributeTables = new String[1][];
    private String[][] valueTables = new String[1][];

    private InputStream in;
    private String encoding;
    private byte[] stringTable;
    /** Next byte already read from the stream, or -2 when none is held. */
    private int peeked = -2;
    private int offset;

    private int tagPage;
    private int attributePage;

    private int[] attributeIds = new int[8];
    private String[] attributeNames = new String[8];
    private String[] attributeValues = new String[8];

    // open elements: token, name and code page of each
    private int depth;
    private int[] openIds = new int[8];
    private String[] openNames = new String[8];
    private int[] openPages = new int[8];
    /** Set after a start tag without content: the next call reports its end tag. */
    private boolean pendingEnd;

    public final void setTagTable(int page, String[] table)
    {
        tagTables = setTable(tagTables, page, table);
    }

    public final void setAttributeTable(int page, String[] table)
    {
        attributeTables = setTable(attributeTables, page, table);
    }

    public final void setValueTable(int page, String[] table)
    {
        valueTables = setTable(valueTables, page, table);
    }

    private static String[][] setTable(String[][] tables, int page, String[] table)
    {
        if (page >= tables.length)
        {
            String[][] grown = new String[page + 1][];
            System.arraycopy(tables, 0, grown, 0, tables.length);
            tables = grown;
        }
        tables[page] = table;
        return tables;
    }

    /**
     * Reads the header: version, public id (0 is followed by its string table index), charset
     * (MIBenum) and the string table. A null encoding takes the header's charset.
     */
    public final void setInput(InputStream stream, String enc) throws IOException, DocumentParseException
    {
        in = stream;
        peeked = -2;
        offset = 0;
        depth = 0;
        pendingEnd = false;
        tagPage = 0;
        attributePage = 0;
        attributeCount = 0;

        readByte(); // version
        if (readInt() == 0)
        {
            readInt();
        }
        int charset = readInt();
        if (enc == null)
        {
            enc = charset == 4 ? "ISO-8859-1" : "UTF-8";
        }
        encoding = enc;

        stringTable = new byte[readInt()];
        for (int i = 0; i < stringTable.length; ++i)
        {
            stringTable[i] = (byte) readByte();
        }
    }

    public final int next() throws IOException, DocumentParseException
    {
        attributeCount = 0;
        text = null;
        if (pendingEnd)
        {
            pendingEnd = false;
            return 3;
        }

        StringBuffer buffer = null;
        while (true)
        {
            int token = peekByte();
            boolean isText = token == 2 || token == 3 || token == 0x83 || token == 0xC3;
            // adjacent text tokens make one text event
            if (buffer != null && !isText)
            {
                text = buffer.toString();
                return 4;
            }
            if (token == -1)
            {
                if (depth > 0)
                {
                    throw new DocumentParseException("Unexpected EOF", this, null);
                }
                return 1;
            }
            readByte();
            if (isText)
            {
                if (buffer == null)
                {
                    buffer = new StringBuffer();
                }
                readValuePart(token, buffer);
                continue;
            }

            switch (token)
            {
            case 0: // SWITCH_PAGE
                tagPage = readByte();
                break;
            case 1: // END
                if (depth == 0)
                {
                    throw new DocumentParseException("Unexpected END", this, null);
                }
                --depth;
                tagId = openIds[depth];
                tagName = openNames[depth];
                tagFlags = openPages[depth];
                return 3;
            case 0x40: // EXT_I_0..2: not used, skipped
            case 0x41:
            case 0x42:
                readStrI();
                break;
            case 0x80: // EXT_T_0..2
            case 0x81:
            case 0x82:
                readInt();
                break;
            case 0xC0: // EXT_0..2
            case 0xC1:
            case 0xC2:
                break;
            case 0x43: // PI: attribute tokens up to END, skipped
                readAttributes();
                attributeCount = 0;
                break;
            default:
                readStartTag(token);
                return 2;
            }
        }
    }

    private void readStartTag(int token) throws IOException, DocumentParseException
    {
        int id = token & 0x3F;
        if (id == 4) // LITERAL
        {
            tagId = -1;
            tagName = readStrT();
        }
        else
        {
            tagId = id;
            tagName = resolve(tagTables, tagPage, id - 5, token);
        }
        tagFlags = tagPage;

        if ((token & 0x80) != 0)
        {
            readAttributes();
        }

        if ((token & 0x40) != 0)
        {
            if (depth == openIds.length)
            {
                int[] ids = new int[depth * 2];
                String[] names = new String[depth * 2];
                int[] pages = new int[depth * 2];
                System.arraycopy(openIds, 0, ids, 0, depth);
                System.arraycopy(openNames, 0, names, 0, depth);
                System.arraycopy(openPages, 0, pages, 0, depth);
                openIds = ids;
                openNames = names;
                openPages = pages;
            }
            openIds[depth] = tagId;
            openNames[depth] = tagName;
            openPages[depth] = tagFlags;
            ++depth;
        }
        else
        {
            pendingEnd = true;
        }
    }

    /** Reads attribute starts and their values up to the END token. */
    private void readAttributes() throws IOException, DocumentParseException
    {
        attributeCount = 0;
        int token = readByte();
        while (token != 1)
        {
            if (token == 0)
            {
                attributePage = readByte();
                token = readByte();
                continue;
            }

            int id;
            String name;
            if (token == 4) // LITERAL
            {
                id = -1;
                name = readStrT();
            }
            else if (token < 0x80)
            {
                id = token;
                name = resolve(attributeTables, attributePage, token - 5, token);
            }
            else
            {
                throw new DocumentParseException("Unexpected token " + token, this, null);
            }

            StringBuffer value = new StringBuffer();
            token = readByte();
            while (readValuePart(token, value))
            {
                token = readByte();
            }

            if (attributeCount == attributeIds.length)
            {
                int[] ids = new int[attributeCount * 2];
                String[] names = new String[attributeCount * 2];
                String[] values = new String[attributeCount * 2];
                System.arraycopy(attributeIds, 0, ids, 0, attributeCount);
                System.arraycopy(attributeNames, 0, names, 0, attributeCount);
                System.arraycopy(attributeValues, 0, values, 0, attributeCount);
                attributeIds = ids;
                attributeNames = names;
                attributeValues = values;
            }
            attributeIds[attributeCount] = id;
            attributeNames[attributeCount] = name;
            attributeValues[attributeCount] = value.toString();
            ++attributeCount;
        }
    }

    /**
     * Appends what a value token stands for; returns false for a token that is no part of a value
     * (END, LITERAL or an attribute start).
     */
    private boolean readValuePart(int token, StringBuffer value) throws IOException, DocumentParseException
    {
        switch (token)
        {
        case 0: // SWITCH_PAGE
            attributePage = readByte();
            return true;
        case 2: // ENTITY
            value.append((char) readInt());
            return true;
        case 3: // STR_I
            value.append(readStrI());
            return true;
        case 0x83: // STR_T
            value.append(readStrT());
            return true;
        case 0xC3: // OPAQUE
            byte[] data = new byte[readInt()];
            for (int i = 0; i < data.length; ++i)
            {
                data[i] = (byte) readByte();
            }
            value.append(new String(data, encoding));
            return true;
        case 0x40: // EXT_I_0..2: not used, skipped
        case 0x41:
        case 0x42:
            readStrI();
            return true;
        case 0x80: // EXT_T_0..2
        case 0x81:
        case 0x82:
            readInt();
            return true;
        case 0xC0: // EXT_0..2
        case 0xC1:
        case 0xC2:
            return true;
        }
        if (token < 0x80)
        {
            return false;
        }
        value.append(resolve(valueTables, attributePage, token - 0x85, token));
        return true;
    }

    private String resolve(String[][] tables, int page, int index, int token) throws DocumentParseException
    {
        String[] table = page < tables.length ? tables[page] : null;
        if (table == null || index < 0 || index >= table.length || table[index] == null)
        {
            throw new DocumentParseException("id " + token + " undef. in page " + page, this, null);
        }
        return table[index];
    }

    public final int getAttributeId(int index)
    {
        return attributeIds[index];
    }

    public final String getAttributeName(int index)
    {
        return attributeNames[index];
    }

    public final String getAttributeValue(int index)
    {
        return attributeValues[index];
    }

    /** Number of bytes read so far. */
    public final int getPosition()
    {
        return offset;
    }

    private int peekByte() throws IOException
    {
        if (peeked == -2)
        {
            peeked = in.read();
        }
        return peeked;
    }

    private int readByte() throws IOException, DocumentParseException
    {
        int b = peekByte();
        peeked = -2;
        if (b == -1)
        {
            throw new DocumentParseException("Unexpected EOF", this, null);
        }
        ++offset;
        return b;
    }

    /** mb_u_int32: 7 bits a byte, high bit set on all but the last. */
    private int readInt() throws IOException, DocumentParseException
    {
        int result = 0;
        int b;
        do
        {
            b = readByte();
            result = (result << 7) | (b & 0x7F);
        }
        while ((b & 0x80) != 0);
        return result;
    }

    private String readStrI() throws IOException, DocumentParseException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = readByte()) != 0)
        {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), encoding);
    }

    private String readStrT() throws IOException, DocumentParseException
    {
        int start = readInt();
        if (start >= stringTable.length)
        {
            throw new DocumentParseException("String table index " + start + " out of range", this, null);
        }
        int end = start;
        while (end < stringTable.length && stringTable[end] != 0)
        {
            ++end;
        }
        return new String(stringTable, start, end - start, encoding);
    }
}
