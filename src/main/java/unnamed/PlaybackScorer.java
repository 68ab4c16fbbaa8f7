package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Process-wide singleton that gathers tracks until a duration and a count goal are met, then
 * passes them to removeTracks.
 */
public final class PlaybackScorer {
	private static final float[] baseTable = new float[]{1.2F, 0.8822092F, 0.6485776F, 0.47681758F, 0.35054404F, 0.257711F, 0.1894625F, 0.13928796F, 0.10240094F, 5.534579E-2F, 2.991337E-2F, 1.616762E-2F, 8.73829E-3F, 2.55263E-3F, 7.4567E-4F, 2.1783E-4F, 6.363E-5F, 5.43E-6F, 4.6E-7F, 4.0E-8F, 0.0F};
	private static final float[] baseSlopeTable = new float[]{-7.7585646E-5F, -5.7038975E-5F, -4.193359E-5F, -3.0828498E-5F, -2.266432E-5F, -1.6662227E-5F, -1.2249642E-5F, -9.005622E-6F, -5.744036E-6F, -3.104544E-6F, -1.677948E-6F, -9.069E-7F, -3.77543E-7F, -1.10288E-7F, -3.2217E-8F, -9.411E-9F, -1.776E-9F, -1.52E-10F, -1.3E-11F, -1.0E-12F, 0.0F};
	private static final float[] ageTable = new float[]{0.8F, 0.5881395F, 0.43238503F, 0.3178784F, 0.23369603F, 0.17180732F, 0.12630834F, 9.285865E-2F, 6.826729E-2F, 3.68972E-2F, 1.994224E-2F, 1.077841E-2F, 5.82553E-3F, 1.70175E-3F, 4.9712E-4F, 1.4522E-4F, 4.242E-5F, 3.62E-6F, 3.1E-7F, 3.0E-8F, 0.0F};
	private static final float[] ageSlopeTable = new float[]{-5.1723764E-5F, -3.8025984E-5F, -2.7955726E-5F, -2.0552334E-5F, -1.5109548E-5F, -1.1108152E-5F, -8.166428E-6F, -6.003748E-6F, -3.829358E-6F, -2.069696E-6F, -1.118632E-6F, -6.046E-7F, -2.51695E-7F, -7.3525E-8F, -2.1478E-8F, -6.274E-9F, -1.184E-9F, -1.01E-10F, -9.0E-12F, -1.0E-12F, 0.0F};
	private static PlaybackScorer instance;
	private int currentTrackId;

	private PlaybackScorer() {
		this.currentTrackId = -1;
	}

	public static synchronized PlaybackScorer getInstance() {
		if (PlaybackScorer.instance == null) {
			PlaybackScorer.instance = new PlaybackScorer();
		}
		return PlaybackScorer.instance;
	}

	/**
	 * Only ratings 4, 5 and -1 change the score; any other value adds 0.
	 */
	private static float ratingValue(final int n) {
		switch (n) {
			case 4: {
				return 0.5f;
			}
			case 5: {
				return 1.0f;
			}
			case -1: {
				return -2.0f;
			}
			default: {
				return 0.0f;
			}
		}
	}

	/**
	 * After shifting right by 10, values 0 to 31 map to buckets 0 to 7, 32 to 63 to 8 to 11, 64 to
	 * 127 to 12 to 15, and 128 to 255 to 16 to 19. Anything larger maps to 21, which interpolate
	 * turns into 0.
	 */
	private static int logBucket(final long n) {
		final int n2 = (int) (n >> 10);
		if (n2 == 0) {
			return 0;
		}
		if (n2 < 32) {
			return n2 >> 2;
		}
		if (n2 < 64) {
			return (n2 >> 3) + 4;
		}
		if (n2 < 128) {
			return (n2 >> 4) + 8;
		}
		if (n2 < 256) {
			return (n2 >> 5) + 12;
		}
		return 21;
	}

	private float baseScore(final long n) {
		return this.interpolate(n, PlaybackScorer.baseTable, PlaybackScorer.baseSlopeTable);
	}

	private float ageScore(final long n) {
		return this.interpolate(n, PlaybackScorer.ageTable, PlaybackScorer.ageSlopeTable);
	}

	/**
	 * Both fields are subtracted from currentTimeMillis as millisecond times. The term for field
	 * 65565 is added only when that field is nonnegative.
	 */
	private float scoreTrack(final ContentNode contentNode) {
		final long currentTimeMillis = System.currentTimeMillis();
		final long longValue = (long) contentNode.getValue(65565);
		final long longValue2 = (long) contentNode.getValue(65566);
		final byte rating = ((Byte) contentNode.getValue(11)).byteValue();
		float n = ratingValue(rating) + this.baseScore(currentTimeMillis - longValue2);
		if (longValue >= 0L) {
			n += this.ageScore(currentTimeMillis - longValue);
		}
		return n;
	}

	private static long expandBucket(final long n) {
		if (n < 8L) {
			return n << 2;
		}
		if (n < 12L) {
			return n - 4L << 3;
		}
		if (n < 16L) {
			return n - 8L << 4;
		}
		return n - 12L << 5;
	}

	// Piecewise-linear lookup over logarithmic buckets of the elapsed time
	private float interpolate(long n, final float[] array, final float[] array2) {
		// Elapsed time is counted in units of 65536 ms; zero or negative time gives the first
		// table entry. Example: 2048 units gives bucket 0, so the base score is 1.2 + 2048 ×
		// -7.7585646E-5 ≈ 1.041.
		if (n > 0L) {
			n >>= 16;
		} else {
			n = 0L;
		}
		long n3;
		int logBucket;
		if (n == 0L) {
			logBucket = 0;
			n3 = 0L;
		} else {
			if ((logBucket = logBucket(n)) > 20) {
				return 0.0f;
			}
			n3 = n - (expandBucket(logBucket) << 10);
		}
		return array[logBucket] + n3 * array2[logBucket];
	}

	/**
	 * Below 0 gives 0, below 0.5 gives 1, below 0.8 gives 2, below 1.2 gives 3, and anything else
	 * gives 4.
	 */
	private static int bucketRating(final float n) {
		if (n < 0.0f) {
			return 0;
		}
		if (n < 0.5) {
			return 1;
		}
		if (n < 0.8) {
			return 2;
		}
		if (n < 1.2) {
			return 3;
		}
		return 4;
	}

	private void refreshCurrentTrack() {
		this.currentTrackId = -1;
		final Integer n;
		if ((n = (Integer) UiTheme.getObject("CURRENT_TRACK_ID")) != null) {
			this.currentTrackId = n;
		}
	}

	/**
	 * Ids are sorted with Ordering2 before the tracks go to removeTracks, whose result is
	 * returned.
	 */
	private static long pickTracks(final Hashtable hashtable) {
		final MediaDatabase mediaDatabase = MediaDatabase.getInstance();
		final Vector vector = new Vector();
		final Enumeration keys = hashtable.keys();
		while (keys.hasMoreElements()) {
			vector.addElement(keys.nextElement());
		}
		HeapSort.sort(vector, new Ordering2());
		final Vector vector2 = new Vector();
		for (int i = 0; i < vector.size(); ++i) {
			vector2.addElement((ContentNode) hashtable.get((Integer) vector.elementAt(i)));
		}
		return mediaDatabase.removeTracks(vector2, true, false);
	}

	/**
	 * n is the duration goal and n2 the minimum track count.
	 */
	private long selectTracks(final long n, final int n2) {
		long n3 = 0L;
		final MediaDatabase mediaDatabase;
		final int[] orphanIds = (mediaDatabase = MediaDatabase.getInstance()).getOrphanIds();
		final Hashtable hashtable = new Hashtable();
		for (int i = 0; i < orphanIds.length; ++i) {
			final int n4 = orphanIds[i];
			// Re-read for each candidate so the track current at that moment is left out.
			this.refreshCurrentTrack();
			if (n4 != this.currentTrackId) {
				// A track whose lookup throws StatusException is skipped and adds no duration.
				try {
					final ContentNode track = mediaDatabase.getTrack(n4, true);
					n3 += mediaDatabase.getDuration(track);
					hashtable.put(new Integer(n4), track);
				} catch (StatusException ex) {
				}
			}
		}
		// If the orphans alone reach the duration goal they are all taken, without checking the
		// count.
		if (n3 >= n) {
			return pickTracks(hashtable);
		}
		final Hashtable hashtable2 = new Hashtable();
		final int[] trackIds = mediaDatabase.getTrackIds();
		boolean b = false;
		for (int j = 0; j < trackIds.length; ++j) {
			final int n5 = trackIds[j];
			this.refreshCurrentTrack();
			if (n5 != this.currentTrackId) {
				try {
					final ContentNode track2 = mediaDatabase.getTrack(n5, true);
					final long duration = mediaDatabase.getDuration(track2);
					// Only visible favorites count. Scores in bucket 0 or 1 are taken at once; the
					// rest are grouped by exact score for a second pass.
					if (ItemFlags.isFavorite(track2) && !ItemFlags.isHidden(track2)) {
						final float scoreTrack;
						final int bucketRating;
						if ((bucketRating = bucketRating(scoreTrack = this.scoreTrack(track2))) <= 1) {
							// Hashtable.contains checks the stored tracks, not the ids.
							if (!hashtable.contains(track2)) {
								n3 += duration;
								hashtable.put(new Integer(n5), track2);
							}
						} else {
							final Float n6 = new Float(scoreTrack);
							Vector<Integer> vector;
							if ((vector = (Vector<Integer>) hashtable2.get(n6)) == null) {
								vector = new Vector<Integer>();
								hashtable2.put(n6, vector);
							}
							vector.addElement(new Integer(n5));
						}
					}
				} catch (StatusException ex2) {
				}
				// Stops as soon as both the duration goal and the count goal are met.
				if (n3 >= n && hashtable.size() >= n2) {
					b = true;
					break;
				}
			}
		}
		// Otherwise score groups are added in FloatComparator order until both goals are met or
		// candidates run out.
		if (!b) {
			final Vector vector2 = new Vector();
			final Enumeration keys = hashtable2.keys();
			while (keys.hasMoreElements()) {
				vector2.addElement(keys.nextElement());
			}
			HeapSort.sort(vector2, new FloatComparator());
			for (int k = 0; k < vector2.size(); ++k) {
				final Vector<Integer> vector3 = (Vector<Integer>) hashtable2.get((Float) vector2.elementAt(k));
				for (int l = 0; l < vector3.size(); ++l) {
					this.refreshCurrentTrack();
					final Integer n7;
					if ((n7 = (Integer) vector3.elementAt(l)).intValue() != this.currentTrackId) {
						try {
							final ContentNode track3 = mediaDatabase.getTrack(n7.intValue(), true);
							final long duration2 = mediaDatabase.getDuration(track3);
							if (!hashtable.containsKey(n7)) {
								hashtable.put(n7, track3);
								n3 += duration2;
							}
						} catch (StatusException ex3) {
						}
						if (n3 >= n && hashtable.size() >= n2) {
							b = true;
							break;
						}
					}
				}
				if (b) {
					break;
				}
			}
		}
		return pickTracks(hashtable);
	}

	/**
	 * The count goal grows with library size: up to 10 tracks gives 2, then 20 gives 3, 30 gives
	 * 4, 60 gives 5, 100 gives 6, and more gives 7.
	 */
	public final long selectByQueueSize(final long n) {
		final MediaDatabase mediaDatabase;
		final int trackCount;
		int n2;
		if ((trackCount = (mediaDatabase = MediaDatabase.getInstance()).getTrackCount()) <= 10) {
			n2 = 2;
		} else if (trackCount <= 20) {
			n2 = 3;
		} else if (trackCount <= 30) {
			n2 = 4;
		} else if (trackCount <= 60) {
			n2 = 5;
		} else if (trackCount <= 100) {
			n2 = 6;
		} else {
			n2 = 7;
		}
		return this.selectTracks(n, n2);
	}
}
