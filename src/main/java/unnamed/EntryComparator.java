package unnamed;

/**
 * Orders cache entries by a chosen field: 6 sorts by key case-insensitively, 5 by id, and 65554 or
 * 50 by integer value. Equal values never return 0. Other keys compare as 0.
 */
public final class EntryComparator implements Comparator {

	    private int sortKey;
	    private boolean desc;

	    public EntryComparator(int sortKey, boolean desc) {
	        this.sortKey = sortKey;
	        this.desc = desc;
	    }

	    public final int compare(Object o1, Object o2) {
	        ContentNode item1 = (ContentNode)o1;
	        ContentNode item2 = (ContentNode)o2;
	        int direction = 0;
	        if (sortKey == 6) {
	            String keyName = item1.name;
	            String itemKey = item2.name;
	            direction = keyName.toLowerCase().compareTo(itemKey.toLowerCase());
	        } else if (sortKey == 5) {
	            direction = item1.id > item2.id ? 1 : -1;
	        } else if (sortKey == 65554 || sortKey == 50) {
	            int e1 = ((Integer)item1.getValue(sortKey)).intValue();
	            int e2 = ((Integer)item2.getValue(sortKey)).intValue();
	            direction = e1 > e2 ? 1 : -1;
	        }
	        return desc ? 0 - direction : direction;
	    }

	}
