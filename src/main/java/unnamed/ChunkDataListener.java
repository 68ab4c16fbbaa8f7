package unnamed;

/**
 * Receives the element events of MarkupParser2: a start tag with its attributes, the end tag and
 * non-blank text.
 */
public interface ChunkDataListener
{
	/** A start tag: code page in the high 16 bits, tag id in the low 16. */
	void onChunkData(int type, AttributeList attributes);

	/** The end tag with the given tag id. */
	void onStatus(int tagId);

	/** Text content, trimmed. */
	void onContentType(String text);
}
