/*
 * Orders ContentNode objects by one field picked by sortKey: the name, ignoring case, for 6, the
 * id for 5, or the Integer stored under 65554 or 50 through getValue. Any other key makes every
 * pair compare equal, and desc negates the result.
 */
package unnamed;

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
	            String name1 = item1.name;
	            String name2 = item2.name;
	            direction = name1.toLowerCase().compareTo(name2.toLowerCase());
	        } else if (sortKey == 5) {
	            direction = item1.id > item2.id ? 1 : -1;
	        } else if (sortKey == 65554 || sortKey == 50) {
	            int value1 = ((Integer)item1.getValue(sortKey)).intValue();
	            int value2 = ((Integer)item2.getValue(sortKey)).intValue();
	            direction = value1 > value2 ? 1 : -1;
	        }
	        return desc ? 0 - direction : direction;
	    }

	}
