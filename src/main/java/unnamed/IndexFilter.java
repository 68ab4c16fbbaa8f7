/*
 * Record filter that deserializes each record of store storeId into a MediaNode and accepts it
 * when field fieldIndex equals the query, or contains it when partial matching is on.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class IndexFilter implements RecordFilter
{
	private String searchValue;

	private int fieldIndex;

	private boolean partialMatch;

	private int storeId;

	public IndexFilter(int store, String query, int fieldIdx, boolean isSubstring)
	{
		searchValue=query;
        fieldIndex=fieldIdx;
        partialMatch=isSubstring;
        storeId=store;
	}
	
	public final boolean matches(byte [] record)
	{
		MediaNode node=MusicLibrary.deserializeEntry(storeId,record,0);
		String value=node.getString(fieldIndex);
		// Records lacking the field never match.
		if(value == null)
		{
			return false;
		}

		// The substring test is case-sensitive. When it misses, the equality check below also
		// fails.
		if(partialMatch)
		{
			if(value.indexOf(searchValue) >= 0)
			{
				return true;
			}
		}

		return value.equals(searchValue);
	}
}
