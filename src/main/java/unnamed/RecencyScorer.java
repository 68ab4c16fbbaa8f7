package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scores tracks from their last-played time, the time they were added and a priority mode,
 * and picks tracks to remove until a byte target and a minimum track count are met.
 *
 * Each time term is a piecewise-linear lookup over 21 segments of (elapsed ms >> 16).
 */
public final class RecencyScorer {

    // Segment base values for the time since the track was last played.
    private static final float[] coarseWeights = {
        1.2f, 0.8822092f, 0.6485776f, 0.47681758f, 0.35054404f, 0.257711f,
        0.1894625f, 0.13928796f, 0.10240094f, 0.05534579f, 0.02991337f,
        0.01616762f, 0.00873829f, 0.00255263f, 0.00074567f, 0.00021783f,
        6.363e-05f, 5.43e-06f, 4.6e-07f, 4e-08f, 0.0f
    };

    // Per-segment slope for the last-played term.
    private static final float[] coarseDeltas = {
        -7.7585646e-05f, -5.7038975e-05f, -4.193359e-05f, -3.0828498e-05f,
        -2.266432e-05f, -1.6662227e-05f, -1.2249642e-05f, -9.005622e-06f, -5.744036e-06f,
        -3.104544e-06f, -1.677948e-06f, -9.069e-07f, -3.77543e-07f, -1.10288e-07f,
        -3.2217e-08f, -9.411e-09f, -1.776e-09f, -1.52e-10f, -1.3e-11f, -1e-12f, 0.0f
    };

    // Segment base values for the time since the track was added.
    private static final float[] fineWeights = {
        0.8f, 0.5881395f, 0.43238503f, 0.3178784f, 0.23369603f, 0.17180732f,
        0.12630834f, 0.09285865f, 0.06826729f, 0.0368972f, 0.01994224f,
        0.01077841f, 0.00582553f, 0.00170175f, 0.00049712f, 0.00014522f,
        4.242e-05f, 3.62e-06f, 3.1e-07f, 3e-08f, 0.0f
    };

    // Per-segment slope for the time-since-added term.
    private static final float[] fineDeltas = {
        -5.1723764e-05f, -3.8025984e-05f, -2.7955726e-05f, -2.0552334e-05f,
        -1.5109548e-05f, -1.1108152e-05f, -8.166428e-06f, -6.003748e-06f, -3.829358e-06f,
        -2.069696e-06f, -1.118632e-06f, -6.046e-07f, -2.51695e-07f, -7.3525e-08f,
        -2.1478e-08f, -6.274e-09f, -1.184e-09f, -1.01e-10f, -9e-12f, -1e-12f, 0.0f
    };

    private static RecencyScorer instance;

    private RecencyScorer() {
    }

    /**
     * Created on first use; synchronized so concurrent first calls share one instance.
     */
    public static synchronized RecencyScorer getInstance() {
        if (instance == null) {
            instance = new RecencyScorer();
        }
        return instance;
    }

    // Manual-priority mode bonus: -1 => -2.0, 4 => 0.5, 5 => 1.0, others => 0.
    private static float priorityBonus(int mode) {
        switch (mode) {
            case -1:
                return -2.0f;
            case 4:
                return 0.5f;
            case 5:
                return 1.0f;
            default:
                return 0.0f;
        }
    }

    // Maps a unit count (>> 10) to a segment index, with wider segments at 32/64/128/256;
    // returns 21 past the last segment.
    private static int bucketIndex(long ms) {
        // The argument is shifted right by 10 again here, so from interpolate a segment spans
        // units of 2^26 ms. Only 0-19 or 21 come back: e.g. 40 gives (40>>3)+4 = 9, 200 gives
        // (200>>5)+12 = 18, 255 gives 19.
        int units = (int) (ms >> 10);
        if (units == 0) {
            return 0;
        }
        if (units < 32) {
            return units >> 2;
        }
        if (units < 64) {
            return (units >> 3) + 4;
        }
        if (units < 128) {
            return (units >> 4) + 8;
        }
        if (units < 256) {
            return (units >> 5) + 12;
        }
        return 21;
    }

    // Term for the time since the track was last played.
    private float coarseScore(long lastPlayedMs) {
        return interpolate(lastPlayedMs, coarseWeights, coarseDeltas);
    }

    // Term for the time since the track was added.
    private float fineScore(long createdMs) {
        return interpolate(createdMs, fineWeights, fineDeltas);
    }

    private float scoreItem(ItemData p) {
        // Each call reads the clock itself, so items scored in one pass use slightly different
        // times.
        long now = System.currentTimeMillis();
        long created = p.created;
        long lastPlayed = p.accessed;

        // lastPlayed has no guard: a time in the future gives a negative elapsed value, which
        // interpolate scores at the full 1.2. With mode -1 the total is at most 1.2 + 0.8 - 2.0 =
        // 0.0, so such tracks always score below 0.5.
        float score = priorityBonus(p.mode) + coarseScore(now - lastPlayed);
        // A negative created time leaves out the added-time term instead of scoring it.
        if (created >= 0) {
            score += fineScore(now - created);
        }
        return score;
    }

    // Start of a segment, in units of 1024, for a segment index.
    private static long bucketBase(long index) {
        if (index < 8) {
            return index << 2;
        }
        if (index < 12) {
            return (index - 4) << 3;
        }
        if (index < 16) {
            return (index - 8) << 4;
        }
        return (index - 12) << 5;
    }

    // Piecewise-linear lookup: weights[i] + offset * deltas[i] for the segment of elapsedMs >> 16.
    private float interpolate(long elapsedMs, float[] weights, float[] deltas) {
        // Zero or negative elapsed times stay at units 0 and return weights[0] unchanged.
        long units = 0;
        if (elapsedMs > 0) {
            units = elapsedMs >> 16;
        }

        int bucketIndex;
        long byteOffset;
        if (units == 0) {
            bucketIndex = 0;
            byteOffset = 0;
        } else {
            bucketIndex = bucketIndex(units);
            if (bucketIndex > 20) {
                // Index 21 means units of at least 256 << 10 = 262144, an elapsed time of at least
                // 2^34 ms; the term is then 0.
                return 0.0f;
            }
            // The offset is counted from the segment start. E.g. units 4096: index (4096>>10)>>2 =
            // 1, base 4, so the offset is 0 and the term is coarseWeights[1], 0.8822092.
            byteOffset = units - (bucketBase(bucketIndex) << 10);
        }
        // Deltas are never positive and the offset is never negative, so a term never exceeds
        // weights[0]: 1.2 for last played, 0.8 for added.
        return weights[bucketIndex] + byteOffset * deltas[bucketIndex];
    }

    private static int bucketOf(float score) {
        if (score < 0.0f) {
            return 0;
        }
        if (score < 0.5) {
            return 1;
        }
        if (score < 0.8) {
            return 2;
        }
        if (score < 1.2) {
            return 3;
        }
        return 4;
    }

    // Sorts the selected ids and passes the matching items, in that order, to the media store.
    private static long packSelection(Hashtable selected) {
        MediaStore mediaStore = (MediaStore) ObjectCache.get(2);

        Vector ids = new Vector();
        Enumeration keys = selected.keys();
        while (keys.hasMoreElements()) {
            ids.addElement(keys.nextElement());
        }
        // Hashtable key order is unspecified; sorting makes deleteTracks receive the items in the
        // order HeapSorter gives under IntegerComparator.
        HeapSorter.sort(ids, IntegerComparator.INSTANCE);

        Vector items = new Vector();
        for (int i = 0; i < ids.size(); i++) {
            ItemData p = (ItemData) selected.get((Integer) ids.elementAt(i));
            items.addElement(p);
        }

        return mediaStore.deleteTracks(items, true, false);
    }

    // Takes all pending tracks first; if they fall short of bytesToFree, adds eligible tracks
    // with the lowest scores until both bytesToFree and minCount are met.
    private long selectItems(long bytesToFree, int minCount) {
        long totalSize = 0;
        MediaStore mediaStore = (MediaStore) ObjectCache.get(2);

        int[] pendingIds = mediaStore.getPendingIds();
        Hashtable selected = new Hashtable();
        for (int i = 0; i < pendingIds.length; i++) {
            int id = pendingIds[i];
            try {
                ItemData p = mediaStore.getTrack(id, true);
                totalSize += mediaStore.getTrackLength(p);
                selected.put(new Integer(id), p);
            } catch (ErrorCodeException e) {
            }
        }

        // Pending tracks alone are returned here without checking minCount; with bytesToFree of 0
        // or less this always happens, even when nothing is pending.
        if (totalSize >= bytesToFree) {
            return packSelection(selected);
        }

        // Tracks scoring below 0.5 are taken right away; the others are grouped by score.
        Hashtable buckets = new Hashtable();
        int[] trackIds = mediaStore.getTrackIds();
        boolean done = false;
        for (int i = 0; i < trackIds.length; i++) {
            int id = trackIds[i];
            try {
                ItemData p = mediaStore.getTrack(id, true);
                long trackSize = mediaStore.getTrackLength(p);
                // Only tracks with isSystem() true and not read-only are candidates. The length is
                // read first, so an ErrorCodeException from it skips the track as well.
                if (!p.isSystem() || p.isReadOnly()) {
                    continue;
                }

                float score = scoreItem(p);
                int bucket = bucketOf(score);
                if (bucket <= 1) {
                    if (!selected.contains(p)) {
                        totalSize += trackSize;
                        selected.put(new Integer(id), p);
                    }
                } else {
                    // Tracks with equal scores share one Float key, and their list keeps scan
                    // order.
                    Float key = new Float(score);
                    Vector list = (Vector) buckets.get(key);
                    if (list == null) {
                        list = new Vector();
                        buckets.put(key, list);
                    }
                    list.addElement(new Integer(id));
                }
            } catch (ErrorCodeException e) {
            }

            // Checked after every scanned track except those skipped above; once met, the rest of
            // trackIds is never scored, so a later low-scoring track can stay unselected.
            if (totalSize >= bytesToFree && selected.size() >= minCount) {
                done = true;
                break;
            }
        }

        // Pass 2: add the grouped tracks in ascending score order until the thresholds are met.
        if (!done) {
            Vector sortedScores = new Vector();
            Enumeration keys = buckets.keys();
            while (keys.hasMoreElements()) {
                sortedScores.addElement(keys.nextElement());
            }
            HeapSorter.sort(sortedScores, new FloatComparator());

            // A bucket is finished unless the thresholds are met inside it. If every bucket runs
            // out, the selection is still passed on, short of the target.
            for (int i = 0; i < sortedScores.size() && !done; i++) {
                Float key = (Float) sortedScores.elementAt(i);
                Vector bucket = (Vector) buckets.get(key);
                for (int j = 0; j < bucket.size(); j++) {
                    Integer id = (Integer) bucket.elementAt(j);
                    try {
                        ItemData p = mediaStore.getTrack(id.intValue(), true);
                        long trackSize = mediaStore.getTrackLength(p);
                        if (!selected.containsKey(id)) {
                            selected.put(id, p);
                            totalSize += trackSize;
                        }
                    } catch (ErrorCodeException e) {
                    }

                    if (totalSize >= bytesToFree && selected.size() >= minCount) {
                        done = true;
                        break;
                    }
                }
            }
        }

        return packSelection(selected);
    }

    /**
     * Selects tracks to free at least bytesToFree bytes; larger collections require more
     * tracks to be selected.
     *
     * @param bytesToFree target byte count to free
     * @return the media store's result for the selected tracks
     */
    public final long select(long bytesToFree) {
        MediaStore mediaStore = (MediaStore) ObjectCache.get(2);
        int trackCount = mediaStore.getSize();

        int minTracks;
        // E.g. 45 tracks require at least 5 selected; more than 100 require 7.
        if (trackCount <= 10) {
            minTracks = 2;
        } else if (trackCount <= 20) {
            minTracks = 3;
        } else if (trackCount <= 30) {
            minTracks = 4;
        } else if (trackCount <= 60) {
            minTracks = 5;
        } else if (trackCount <= 100) {
            minTracks = 6;
        } else {
            minTracks = 7;
        }
        return selectItems(bytesToFree, minTracks);
    }
}
