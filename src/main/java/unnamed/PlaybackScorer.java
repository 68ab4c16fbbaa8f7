/*
 * Scores tracks by rating, time since last play and time since download, then gathers tracks to
 * pass to MediaDatabase.removeTracks until a duration goal, and in later phases also a minimum
 * count, is reached. selectByQueueSize derives the count from library size and calls selectTracks.
 * selectTracks takes all orphan tracks first, then favourite, non-hidden tracks scoring below 0.5,
 * then others grouped by score. Scoring runs through scoreTrack into baseScore and ageScore, which
 * share interpolate over paired value and slope tables located by logBucket and expandBucket. The
 * current track, reread before each candidate, is never chosen.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PlaybackScorer {
	/**
	 * Each values table has 21 entries falling to 0 and pairs with a slope table of the same
	 * length giving the change per elapsed unit inside each bucket.
	 */
	private static final float[] baseTable = new float[]{1.2F, 0.8822092F, 0.6485776F, 0.47681758F, 0.35054404F, 0.257711F, 0.1894625F, 0.13928796F, 0.10240094F, 5.534579E-2F, 2.991337E-2F, 1.616762E-2F, 8.73829E-3F, 2.55263E-3F, 7.4567E-4F, 2.1783E-4F, 6.363E-5F, 5.43E-6F, 4.6E-7F, 4.0E-8F, 0.0F};
	private static final float[] baseSlopeTable = new float[]{-7.7585646E-5F, -5.7038975E-5F, -4.193359E-5F, -3.0828498E-5F, -2.266432E-5F, -1.6662227E-5F, -1.2249642E-5F, -9.005622E-6F, -5.744036E-6F, -3.104544E-6F, -1.677948E-6F, -9.069E-7F, -3.77543E-7F, -1.10288E-7F, -3.2217E-8F, -9.411E-9F, -1.776E-9F, -1.52E-10F, -1.3E-11F, -1.0E-12F, 0.0F};
	private static final float[] ageTable = new float[]{0.8F, 0.5881395F, 0.43238503F, 0.3178784F, 0.23369603F, 0.17180732F, 0.12630834F, 9.285865E-2F, 6.826729E-2F, 3.68972E-2F, 1.994224E-2F, 1.077841E-2F, 5.82553E-3F, 1.70175E-3F, 4.9712E-4F, 1.4522E-4F, 4.242E-5F, 3.62E-6F, 3.1E-7F, 3.0E-8F, 0.0F};
	private static final float[] ageSlopeTable = new float[]{-5.1723764E-5F, -3.8025984E-5F, -2.7955726E-5F, -2.0552334E-5F, -1.5109548E-5F, -1.1108152E-5F, -8.166428E-6F, -6.003748E-6F, -3.829358E-6F, -2.069696E-6F, -1.118632E-6F, -6.046E-7F, -2.51695E-7F, -7.3525E-8F, -2.1478E-8F, -6.274E-9F, -1.184E-9F, -1.01E-10F, -9.0E-12F, -1.0E-12F, 0.0F};
	private static PlaybackScorer instance;
	/**
	 * -1 means no current track; it is refreshed from the UiTheme object CURRENT_TRACK_ID.
	 */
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

	private static float ratingValue(final int rating) {
		// Rating 5 adds 1.0, 4 adds 0.5, -1 subtracts 2.0, and any other value adds nothing.
		switch (rating) {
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

	private static int logBucket(final long units) {
		// Shifted values 1 to 31 map to buckets 0 to 7 in steps of 4, 32 to 63 to 8 to 11 in steps
		// of 8, 64 to 127 to 12 to 15 in steps of 16, 128 to 255 to 16 to 19 in steps of 32, and
		// 256 or more to 21, which interpolate scores as 0.
		final int shifted = (int) (units >> 10);
		if (shifted == 0) {
			return 0;
		}
		if (shifted < 32) {
			return shifted >> 2;
		}
		if (shifted < 64) {
			return (shifted >> 3) + 4;
		}
		if (shifted < 128) {
			return (shifted >> 4) + 8;
		}
		if (shifted < 256) {
			return (shifted >> 5) + 12;
		}
		return 21;
	}

	private float baseScore(final long elapsed) {
		return this.interpolate(elapsed, PlaybackScorer.baseTable, PlaybackScorer.baseSlopeTable);
	}

	private float ageScore(final long elapsed) {
		return this.interpolate(elapsed, PlaybackScorer.ageTable, PlaybackScorer.ageSlopeTable);
	}

	private float scoreTrack(final ContentNode contentNode) {
		final long currentTimeMillis = System.currentTimeMillis();
		final long downloadTime = (long) contentNode.getValue(65565);
		final long lastPlayTime = (long) contentNode.getValue(65566);
		final byte rating = ((Byte) contentNode.getValue(11)).byteValue();
		// A rating of 5 with a play just now gives elapsed near 0, bucket 0, so 1.0 + 1.2 = 2.2
		// before any age term.
		float score = ratingValue(rating) + this.baseScore(currentTimeMillis - lastPlayTime);
		if (downloadTime >= 0L) {
			score += this.ageScore(currentTimeMillis - downloadTime);
		}
		return score;
	}

	private static long expandBucket(final long bucket) {
		// Inverse of logBucket: returns the lowest shifted value of a bucket, e.g. bucket 9 gives
		// (9 - 4) << 3 = 40.
		if (bucket < 8L) {
			return bucket << 2;
		}
		if (bucket < 12L) {
			return bucket - 4L << 3;
		}
		if (bucket < 16L) {
			return bucket - 8L << 4;
		}
		return bucket - 12L << 5;
	}

	// Piecewise-linear lookup over logarithmic buckets of the elapsed time
	private float interpolate(long elapsed, final float[] values, final float[] slopes) {
		if (elapsed > 0L) {
			// Milliseconds become 65536 ms units, and zero or negative elapsed time counts as
			// zero.
			elapsed >>= 16;
		} else {
			elapsed = 0L;
		}
		long offset;
		int logBucket;
		if (elapsed == 0L) {
			logBucket = 0;
			offset = 0L;
		} else {
			if ((logBucket = logBucket(elapsed)) > 20) {
				return 0.0f;
			}
			// Offset is the distance into the bucket: elapsed 41984 shifts to 41, bucket 9, start
			// 40 << 10 = 40960, offset 1024, so the result is values[9] + 1024 * slopes[9].
			offset = elapsed - (expandBucket(logBucket) << 10);
		}
		return values[logBucket] + offset * slopes[logBucket];
	}

	private static int bucketRating(final float score) {
		// selectTracks takes scores that land in 0 or 1 outright and groups the rest by score.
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

	private void refreshCurrentTrack() {
		this.currentTrackId = -1;
		final Integer trackId;
		if ((trackId = (Integer) UiTheme.getObject("CURRENT_TRACK_ID")) != null) {
			this.currentTrackId = trackId;
		}
	}

	private static long pickTracks(final Hashtable tracksById) {
		final MediaDatabase mediaDatabase = MediaDatabase.getInstance();
		final Vector ids = new Vector();
		final Enumeration keys = tracksById.keys();
		while (keys.hasMoreElements()) {
			ids.addElement(keys.nextElement());
		}
		// Chosen nodes go to removeTracks in the order Ordering2 gives their ids, and its result
		// is returned unchanged.
		HeapSort.sort(ids, new Ordering2());
		final Vector tracks = new Vector();
		for (int i = 0; i < ids.size(); ++i) {
			tracks.addElement((ContentNode) tracksById.get((Integer) ids.elementAt(i)));
		}
		return mediaDatabase.removeTracks(tracks, true, false);
	}

	/**
	 * durationGoal is the duration goal and countGoal the minimum track count.
	 */
	private long selectTracks(final long durationGoal, final int countGoal) {
		long totalDuration = 0L;
		final MediaDatabase mediaDatabase;
		// Orphan tracks are taken regardless of score or count goal; if their durations alone
		// reach the duration goal, the scan stops here.
		final int[] orphanIds = (mediaDatabase = MediaDatabase.getInstance()).getOrphanIds();
		final Hashtable chosen = new Hashtable();
		for (int i = 0; i < orphanIds.length; ++i) {
			final int trackId = orphanIds[i];
			// The current track is reread for every candidate, so a track that becomes current
			// during the scan is still skipped.
			this.refreshCurrentTrack();
			if (trackId != this.currentTrackId) {
				try {
					// A track whose lookup throws StatusException is skipped and adds no duration.
					final ContentNode track = mediaDatabase.getTrack(trackId, true);
					totalDuration += mediaDatabase.getDuration(track);
					chosen.put(new Integer(trackId), track);
				} catch (StatusException ex) {
				}
			}
		}
		if (totalDuration >= durationGoal) {
			return pickTracks(chosen);
		}
		final Hashtable idsByScore = new Hashtable();
		final int[] trackIds = mediaDatabase.getTrackIds();
		boolean done = false;
		for (int j = 0; j < trackIds.length; ++j) {
			final int trackId = trackIds[j];
			this.refreshCurrentTrack();
			if (trackId != this.currentTrackId) {
				try {
					final ContentNode track = mediaDatabase.getTrack(trackId, true);
					final long duration = mediaDatabase.getDuration(track);
					if (ItemFlags.isFavorite(track) && !ItemFlags.isHidden(track)) {
						final float scoreTrack;
						final int bucketRating;
						if ((bucketRating = bucketRating(scoreTrack = this.scoreTrack(track))) <= 1) {
							if (!chosen.contains(track)) {
								totalDuration += duration;
								chosen.put(new Integer(trackId), track);
							}
						} else {
							final Float scoreKey = new Float(scoreTrack);
							Vector<Integer> ids;
							if ((ids = (Vector<Integer>) idsByScore.get(scoreKey)) == null) {
								ids = new Vector<Integer>();
								idsByScore.put(scoreKey, ids);
							}
							ids.addElement(new Integer(trackId));
						}
					}
				} catch (StatusException ex) {
				}
				// Both goals must hold to stop early, and this check also runs after a failed
				// lookup.
				if (totalDuration >= durationGoal && chosen.size() >= countGoal) {
					done = true;
					break;
				}
			}
		}
		if (!done) {
			final Vector scores = new Vector();
			final Enumeration keys = idsByScore.keys();
			while (keys.hasMoreElements()) {
				scores.addElement(keys.nextElement());
			}
			// Score groups are visited in the order FloatComparator sorts them, with ids in each
			// group in the order they were met.
			HeapSort.sort(scores, new FloatComparator());
			for (int k = 0; k < scores.size(); ++k) {
				final Vector<Integer> ids = (Vector<Integer>) idsByScore.get((Float) scores.elementAt(k));
				for (int l = 0; l < ids.size(); ++l) {
					this.refreshCurrentTrack();
					final Integer trackId;
					if ((trackId = ids.elementAt(l)).intValue() != this.currentTrackId) {
						try {
							final ContentNode track = mediaDatabase.getTrack(trackId.intValue(), true);
							final long duration = mediaDatabase.getDuration(track);
							// containsKey keeps a track already chosen from being added or counted
							// twice.
							if (!chosen.containsKey(trackId)) {
								chosen.put(trackId, track);
								totalDuration += duration;
							}
						} catch (StatusException ex) {
						}
						if (totalDuration >= durationGoal && chosen.size() >= countGoal) {
							done = true;
							break;
						}
					}
				}
				if (done) {
					break;
				}
			}
		}
		// Reached both when the goals were met and when candidates ran out.
		return pickTracks(chosen);
	}

	public final long selectByQueueSize(final long durationGoal) {
		final MediaDatabase mediaDatabase;
		final int trackCount;
		int countGoal;
		// The minimum count grows with library size: 45 tracks give 5, and more than 100 give 7.
		if ((trackCount = (mediaDatabase = MediaDatabase.getInstance()).getTrackCount()) <= 10) {
			countGoal = 2;
		} else if (trackCount <= 20) {
			countGoal = 3;
		} else if (trackCount <= 30) {
			countGoal = 4;
		} else if (trackCount <= 60) {
			countGoal = 5;
		} else if (trackCount <= 100) {
			countGoal = 6;
		} else {
			countGoal = 7;
		}
		return this.selectTracks(durationGoal, countGoal);
	}
}
