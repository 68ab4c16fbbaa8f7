package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds 72-byte license records, keyed by the 4 latin-1 chars at 12 plus the 4 at 20. Also keeps
 * the activation key taken from the stored background and the metering usage entries.
 */
public final class LicenseStore implements ExtensionHandler {
	private String cachedKey = null;
	private String bluetoothAddress = null;
	private byte[] activationKey;

	private final Hashtable records = new Hashtable();
	private SettingsStore meteringStore;
	private long sessionTime = 0; // Last time exportMetering was run
	private final ListenerList dispatcher = new ListenerList();

	/**
	 * Stored foreground records are imported only if the stored background still yields an
	 * activation key. Values that fail are removed from the config.
	 */
	public LicenseStore() {
		String background = AppConfig.getInstance().get("screen.background");
		if (background != null) {
			if (validateBackground(background)) {
				String foreground = AppConfig.getInstance().get("screen.foreground");
				if (foreground != null && !importRecords(foreground)) {
					AppConfig.getInstance().remove("screen.foreground");
				}
			} else {
				AppConfig.getInstance().remove("screen.background");
			}
		}
	}

	/**
	 * flushAll is ignored. Every call drops all listeners.
	 */
	public void dispose(boolean flushAll) {
		flushQueue();
	}

	public int getVersion() {
		return 5;
	}

	public synchronized void addListener(PlayerListener2 l) {
		dispatcher.add(l);
	}

	private synchronized void flushQueue() {
		dispatcher.clear();
	}

	private void postEvent(int eventNo, Flag state) {
		dispatcher.fire(eventNo, state, null, this, 24);
	}

	/**
	 * Returns the stored Base64-encoded, encrypted device serial, creating and
	 * storing it on first use.
	 * @return
	 */
	public synchronized String getServerBackup() {
		AppConfig config = AppConfig.getInstance();
		String out = config.get("server.backup");
		if (out == null) {
			byte sn[] = new byte[32];

			// Layout: keyBytesB header, int 5 at byte 12, then a 16-byte device identity at bytes
			// 16..31.
			System.arraycopy(ByteCodec.keyBytesB, 0, sn, 0, ByteCodec.keyBytesB.length);
			ByteCodec.writeInt(sn, 5, 12);

			// Identity order: cached key or IMEI, then the Bluetooth address, then time plus
			// random bytes.
			if (fillWithCachedKey(sn, 16)) {
			} else if (fillWithBluetoothKey(sn, 16)) {
			} else {
				fillTimestampRandom(sn, 16);
			}

			int offset;
			ByteData key = new ByteData(ByteCodec.keyBytesA);
			BlockCipher cipher = new BlockCipher();
			cipher.init(true, key);
			// Encrypted in place. The loop relies on processBlock returning how many bytes it
			// handled.
			for (offset = 0; offset < sn.length;) {
				offset += cipher.processBlock(sn, offset, sn, offset);
			}

			out = Base64.encodeToString(sn);
			config.put("server.backup", out);
			config.clearStore();
		}
		// Once stored, the same value is returned unchanged on every later call.
		return out;
	}

	/**
	 * Fills sn[offset .. offset+16] with key + key. If no valid key is found,
	 * this function returns false
	 * @param sn
	 * @param offset The offset in sn to write the resulting string to. Assumes
	 *               you have that at least 32 bytes from that point as buffer,
	 *               since this function writes 16 bytes as key plus 16
	 *               cyclically repeated bytes past that.
	 * @return false if it wasn't possible to generate a key.
	 */
	private synchronized boolean fillWithCachedKey(byte[] sn, int offset) {
		boolean rc = false;
		String key = cachedKey;
		if (key == null) {
			key = ((DeviceIdProvider) ObjectCache.get(10)).getImei();
		}

		if (key != null) {
			byte[] b = key.getBytes();
			int i, len = b.length;
			if (len > 16) {
				len = 16;
			}
			// The padding loop indexes from 16 whatever offset is, so the result is contiguous
			// only for offset 16. Example: key "ABC" gives bytes 16..31 = "ABCABCABCABCABCA". An
			// empty key throws ArithmeticException from i % len.
			System.arraycopy(b, 0, sn, offset, len);
			if (len < 16) {
				for (i = len; i < 16; i++) {
					sn[i + 16] = b[i % len];
				}
			}
			rc = true;
		}

		return rc;
	}

	/**
	 * Fills sn[offset .. offset+16] with bluetooth key + key. If no valid key is found,
	 * this function returns false
	 * @param sn
	 * @param offset The offset in sn to write the resulting string to. Assumes
	 *               you have that at least 32 bytes from that point as buffer,
	 *               since this function writes 16 bytes as bluetooth key plus 16
	 *               cyclically repeated bytes past that.
	 * @return false if it wasn't possible to generate a key.
	 */
	private boolean fillWithBluetoothKey(byte[] sn, int offset) {
		boolean rc = false;

		// This config flag skips Bluetooth, falling through to the timestamp identity.
		if (AppConfig.getInstance().getBoolean("disable.bluetooth.devicekey", false)) {
			return false;
		}

		try {
			String key = null;
			if (bluetoothAddress == null) {
				key = LocalDevice.getLocalDevice().getBluetoothAddress();
			} else {
				key = bluetoothAddress;
			}

			if (key != null) {
				byte[] b = key.getBytes();
				int i, len = b.length;
				if (len > 16) {
					len = 16;
				}
				System.arraycopy(b, 0, sn, offset, len);
				if (len < 16) {
					for (i = len; i < 16; i++) {
						sn[i + 16] = b[i % len];
					}
				}
				rc = true;
			}
		} catch (Throwable bdse) {
			// Any failure, including an absent Bluetooth stack, makes the caller fall back to the
			// timestamp identity.
			rc = false;
		}
		return rc;
	}

	/**
	 * Fills d[offset .. offset+16] with current timestamp/random. The buffer
	 * must be pre-allocated to at least 32 bytes.
	 * @param d
	 * @param offset
	 * @return always true.
	 */
	private static boolean fillTimestampRandom(byte[] d, int offset) {
		// The time takes bytes offset..offset+7. The loop writes bytes 24..31 through i + 16, and
		// nextInt(255) yields 0..254.
		ByteCodec.writeLong(d, System.currentTimeMillis(), offset);
		Random r = new Random();
		for (int i = 8; i < 16; i++) {
			d[i + 16] = (byte) r.nextInt(255);
		}
		return true;
	}

	public boolean setBackground(String background) {
		// Posts 402 on success and 403 on failure. A rejected background also clears activationKey
		// (see validateBackground).
		int eventType = 402;
		Flag success = Flag.ON;
		boolean retval = false;
		synchronized (this) {
			if (validateBackground(background)) {
				retval = true;
				AppConfig.getInstance().put("screen.background", background);
			} else {
				AppConfig.getInstance().remove("screen.background");
				eventType++;
				success = Flag.OFF;
			}
		}
		// Events are posted outside the lock.
		postEvent(eventType, success);
		return retval;
	}

	public boolean setForeground(String foreground) {
		// Posts 400 on success and 401 on failure. purgeExpired also posts 401.
		int eventType = 400;
		Flag success = Flag.ON;
		boolean retval = false;
		synchronized (this) {
			if (importRecords(foreground)) {
				retval = true;
				AppConfig.getInstance().put("screen.foreground", foreground);
				AppConfig.getInstance().clearStore();
				checkPrelisten(true);
			} else {
				AppConfig.getInstance().remove("screen.foreground");
				eventType++;
				success = Flag.OFF;
			}
		}
		postEvent(eventType, success);
		return retval;
	}

	public byte[] decryptRecord(byte[] header) {
		byte[] out = null;

		String key = StringUtil.latin1ToString(header, 12, 4) + StringUtil.latin1ToString(header, 20, 4);
		byte p[] = (byte[]) records.get(key);
		if (p != null) {
			byte[] key2 = new byte[16];
			// Bytes 56..71 of a stored record hold the key for records chained under it.
			System.arraycopy(p, 56, key2, 0, 16);
			ByteData kdata = new ByteData(key2);

			int offset;
			BlockCipher cipher = new BlockCipher();
			cipher.init(false, kdata);

			byte[] p2 = new byte[72];
			// Bytes 0..23 stay plain and only bytes 24..71 are decrypted. verifyBlock then checks
			// the decrypted 24..47 against the plain header, and bytes 48..63 are returned.
			System.arraycopy(header, 0, p2, 0, 24);
			for (offset = 24; offset < p2.length;) {
				offset += cipher.processBlock(header, offset, p2, offset);
			}

			if (verifyBlock(p2)) {
				out = new byte[16];
				System.arraycopy(p2, 48, out, 0, 16);
			}

			// This runs on every lookup hit, even when verification failed. It may purge the
			// time-limited records.
			checkPrelisten(false);
		}

		return out;
	}

	/**
	 * Follows the chain of records for the given note.
	 * @return true if a NULL-keyed record in the chain is perpetual or has not
	 * yet expired
	 */
	public synchronized boolean isActive(byte[] note) {
		boolean active = false;

		if (note != null) {
			String recordHead = StringUtil.latin1ToString(note, 12, 4) + StringUtil.latin1ToString(note, 20, 4);
			// The next key in the chain is the 8 chars at byte 12 of the current record. The loop
			// ends only on a missing key or an active NULL record.
			for (byte data[] = (byte[]) records.get(recordHead); data != null; data = (byte[]) records.get(recordHead)) {
				if (ByteCodec.regionEquals(data, 16, "NULL".getBytes(), 0, 4)) {
					// Expiry is a 48-bit count of seconds at byte 48. 0 means perpetual.
					long expires = ByteCodec.readLong48(data, 48);
					long now = System.currentTimeMillis() / 1000;
					if (expires == 0 /* Perpetual */
							|| now < expires) {
						active = true;
						break;
					}
				}

				recordHead = StringUtil.latin1ToString(data, 12, 8);
			}
		}
		return active;
	}

	/**
	 * Deletes all time-limited records and the stored foreground.
	 */
	public void purgeExpired() {
		synchronized (this) {
			Vector toRemove = null;

			// Keys are collected first and removed afterwards, so the Hashtable is not changed
			// while it is being enumerated.
			Enumeration keys = records.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				byte[] record = (byte[]) records.get(key);
				long expiry = ByteCodec.readLong48(record, 48);
				// Every record with a nonzero expiry is removed, expired or not.
				if (expiry != 0L // Skip perpetual licenses
						) {
					if (toRemove == null) {
						toRemove = new Vector();
					}
					toRemove.addElement(key);
				}
			}
			removeKeys(toRemove);

			AppConfig.getInstance().remove("screen.foreground");
		}
		// Posted outside the lock.
		postEvent(401, Flag.ON);
	}

	private void removeKeys(Vector toRemove) {
		if (toRemove != null) {
			for (int i = 0; i < toRemove.size(); i++) {
				records.remove(toRemove.elementAt(i));
			}
		}
	}

	/**
	 * Adds a usage element to the meteringStore
	 * @param streamID
	 * @param clientID
	 * @param numPlays
	 */
	public synchronized void recordUsage(int streamID, int clientID, int numPlays) {
		if (numPlays < 1) {
			return;
		}

		long now = System.currentTimeMillis() / 1000;
		try {

			SettingsStore meteringStore = this.getMeteringStore();

			// 18-byte usage entry: stream ID, client ID, timestamp and play count.
			byte[] usage = new byte[18];

			// 18-byte entry: stream ID at 0, client ID at 4, seconds at 8, play count as a short
			// at 16.
			ByteCodec.writeInt(usage, streamID, 0);
			ByteCodec.writeInt(usage, clientID, 4);
			ByteCodec.writeLong(usage, now, 8);
			ByteCodec.writeShort(usage, numPlays, 16);

			String b64 = Base64.encodeToString(usage);
			// Entries are keyed by timestamp.
			meteringStore.put(Long.toString(now), b64);
			meteringStore.save();

		} catch (Exception e) {
			;
		}
	}

	/**
	 * Return the metering store, or create it if it hasn't already been created.
	 * @return
	 * @throws RecordStoreException
	 */
	private SettingsStore getMeteringStore() throws RecordStoreException {
		if (meteringStore == null) {
			meteringStore = new SettingsStore("metering");
			meteringStore.load();
		}
		return meteringStore;
	}

	/**
	 * Exports usage data as an encrypted, Base64-encoded string.
	 * @return
	 */
	public synchronized String exportMetering() {
		String out = null;

		byte[] file = null;
		try {
			SettingsStore meteringStore = getMeteringStore();
			if (this.activationKey == null) {
				return null;
			}

			int records = meteringStore.size();
			if (records == 0) {
				return null;
			}

			// A 40-byte header plus 18 bytes per entry. Example: 3 entries give 94, padding 16 -
			// 14 = 2, length 96. A filelen already a multiple of 16 gets a full 16 bytes of
			// padding, not 0.
			int filelen = 40 + records * 18;
			// Remembered so that redeemToken can match the server's reply to this export.
			sessionTime = System.currentTimeMillis() / 1000;

			// Pad file so it has a size that's a whole multiple of 16 bytes
			int padding = 16 - filelen % 16;

			int length = filelen + padding;
			file = new byte[length];

			// File header:
			System.arraycopy(ByteCodec.keyBytesB, 0, file, 0, ByteCodec.keyBytesB.length);
			ByteCodec.writeInt(file, 5, 12);
			ByteCodec.writeInt(file, 2, 16);
			ByteCodec.writeLong(file, sessionTime, 20);
			ByteCodec.writeLong(file, System.currentTimeMillis() / 1000, 28);
			ByteCodec.writeInt(file, records, 36);

			int pos = 40;
			Enumeration elements = meteringStore.elements();
			while (elements.hasMoreElements()) {
				String b64 = (String) elements.nextElement();
				byte[] usage = Base64.decode(b64);
				// Each stored entry must decode to at least 18 bytes.
				System.arraycopy(usage, 0, file, pos, 18);
				pos += 18;
			}

			// Fill the padding with bytes copied from the start of the file
			for (int i = 0; i < padding; i++) {
				file[pos + i] = file[i];
			}

			// Encrypt block:
			int offset = 0;
			ByteData key = new ByteData(activationKey);
			BlockCipher cipher = new BlockCipher();
			cipher.init(true, key);
			while (offset < length) {
				offset += cipher.processBlock(file, offset, file, offset);
			}
		} catch (Exception e1) {
			; // Ignore
		}

		if (file != null) {
			out = Base64.encodeToString(file);
		}
		return out;
	}

	/**
	 * Deletes all usage data following a successful server-side upload of
	 * metering data.
	 * @param token a Base64-encoded server token that needs to verify against
	 *              the session key that was sent out to the server, if data
	 *              is to be removed.
	 * @return true if all data was removed successfully.
	 */
	public synchronized boolean redeemToken(String token) {
		boolean rc = false;

		// The token must be Base64 of exactly 8 bytes. Only one whose 48-bit value equals the last
		// export's sessionTime deletes the store. Clearing sessionTime afterwards means a repeated
		// token no longer matches.
		if (token != null && token.length() == Base64.encodedLength(8)) {
			byte[] bin = Base64.decode(token);
			if (bin != null && bin.length == 8) {
				long sessionToken = ByteCodec.readLong48(bin, 0);
				if (sessionToken == this.sessionTime && (rc = deleteMeteringStore())) {
					sessionTime = 0;
				}
			}

		}
		return rc;
	}

	/**
	 * Deletes all usage data following a successful server-side upload of
	 * metering data.
	 * @return true if all data was removed successfully.
	 */
	private synchronized boolean deleteMeteringStore() {
		boolean rc = false;
		try {
			SettingsStore.deleteStore("metering");
			// Dropping the cached map makes getMeteringStore open a fresh store on next use.
			meteringStore = null;
			rc = true;
		} catch (Exception e) {
			;
		}
		return rc;
	}

	/**
	 * Bytes 24..47 must repeat bytes 0..23. This is how a decrypted record is judged correct.
	 */
	private static boolean verifyRecord(byte[] b) {
		boolean rc = false;

		if (ByteCodec.regionEquals(b, 0, b, 24, 4)
				&& ByteCodec.readInt(b, 4) == ByteCodec.readInt(b, 28)
				&& ByteCodec.readInt(b, 8) == ByteCodec.readInt(b, 32)
				&& ByteCodec.regionEquals(b, 12, b, 36, 4)
				&& ByteCodec.regionEquals(b, 16, b, 40, 4)
				&& ByteCodec.regionEquals(b, 20, b, 44, 4)) {
			rc = true;
		}

		return rc;
	}

	private static boolean verifyBlock(byte[] b) {
		boolean rc = false;

		if (ByteCodec.regionEquals(b, 0, b, 24, 4)
				&& ByteCodec.readInt(b, 4) == ByteCodec.readInt(b, 28)
				&& ByteCodec.readInt(b, 8) == ByteCodec.readInt(b, 32)
				&& ByteCodec.regionEquals(b, 12, b, 36, 4)
				&& ByteCodec.regionEquals(b, 16, b, 40, 4)
				&& ByteCodec.regionEquals(b, 20, b, 44, 4)) {
			rc = true;
		}

		return rc;
	}

	private boolean verifyHeader(byte[] b) {
		boolean rc = false;

		int version;
		// The version is read from activationKey. The only caller passes activationKey itself, so
		// both checks look at the same bytes.
		if (ByteCodec.regionEquals(b, 0, ByteCodec.keyBytesB, 0, ByteCodec.keyBytesB.length)
				&& (version = ByteCodec.readInt(activationKey, 12)) == 5) {
			rc = true;
		}

		return rc;
	}

	private boolean validateBackground(String background) {
		boolean retval = false;

		// Must be Base64 of exactly 32 bytes. The first decrypted block must carry the header. The
		// second block then becomes the activation key, and on failure any earlier key is dropped.
		if (background == null || background.length() != Base64.encodedLength(32)) {
			return false;
		}

		byte[] b = Base64.decode(background);
		if (b == null || b.length != 32) {
			return false;
		}

		activationKey = new byte[16];
		ByteData key = new ByteData(ByteCodec.keyBytesA);
		BlockCipher cipher = new BlockCipher();
		cipher.init(false, key);

		cipher.processBlock(b, 0, activationKey, 0);
		retval = verifyHeader(activationKey);
		if (retval) {
			cipher.processBlock(b, 16, activationKey, 0);
		} else {
			activationKey = null;
		}

		return retval;
	}

	private boolean importRecords(String licensedata) {
		if (licensedata == null) {
			return false;
		} else if (activationKey == null) {
			return false;
		}

		boolean retval = true;
		byte[] decrypt = Base64.decode(licensedata);
		// The data must be whole 72-byte records.
		if (decrypt == null || decrypt.length % 72 != 0) {
			return false;
		}

		int i;
		for (i = 0; i < decrypt.length; i += 72) {
			// Stored records sharing each incoming 4-char prefix are removed first. They stay
			// removed even if the import then fails.
			removePrefix(StringUtil.latin1ToString(decrypt, i + 12, 4));
		}

		int offset;
		byte[] keyData2 = null;
		byte[] decrypt2 = new byte[72];
		int len = decrypt.length;

		for (offset = 0; len > 0 && retval;) {
			System.arraycopy(decrypt, offset, decrypt2, 0, decrypt2.length);

			// A record whose field at 16 is "NULL" or zero decrypts with the activation key. Any
			// other record needs its parent already stored or stored earlier in this same data.
			keyData2 = findKey(decrypt2);
			if (keyData2 == null) {
				retval = false;
				break;
			}

			ByteData key = new ByteData(keyData2);
			BlockCipher cipher = new BlockCipher();
			cipher.init(false, key);

			for (i = 24; i < decrypt2.length;) {
				i += cipher.processBlock(decrypt2, i, decrypt2, i);
			}
			if (i == decrypt2.length) {
				if (verifyRecord(decrypt2)) {
					// A duplicate key fails the import and stops the loop. Records stored before
					// it stay.
					retval = storeRecord(decrypt2);
				} else {
					retval = false;
				}
			}

			offset += decrypt2.length;
			len -= decrypt2.length;
		}

		return retval;
	}

	/**
	 * Removes all records whose key starts with the given prefix.
	 * @param prefix
	 */
	private void removePrefix(String prefix) {
		if (prefix != null) {
			Vector keysToRemove = null;

			Enumeration keys = records.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				if (key.startsWith(prefix)) {
					if (keysToRemove == null) {
						keysToRemove = new Vector();
					}
					keysToRemove.addElement(key);
				}
			}
			removeKeys(keysToRemove);
		}
	}

	private byte[] findKey(byte[] a) {
		byte[] out = null;

		if (a != null && a.length == 72) {
			if (StringUtil.latin1ToString(a, 16, 4).equals("NULL") || ByteCodec.readInt(a, 16) == 0) {
				out = activationKey;
			} else {
				byte[] data = (byte[]) records.get(StringUtil.latin1ToString(a, 12, 8));
				if (data != null) {
					out = new byte[16];
					System.arraycopy(data, 56, out, 0, 16);
				}
			}
		}
		return out;
	}

	private boolean storeRecord(byte[] a) {
		boolean success = true;
		String key = StringUtil.latin1ToString(a, 12, 4) + StringUtil.latin1ToString(a, 20, 4);
		if (!records.containsKey(key)) {
			byte[] b = new byte[72];
			// A copy is stored because the caller reuses its buffer for the next record.
			System.arraycopy(a, 0, b, 0, b.length);
			records.put(key, b);
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Stores the current time as the prelisten start time. When not importing
	 * and the stored start time lies in the future, the time-limited records
	 * are purged instead.
	 * @param importing
	 * @return true if the start time was stored
	 */
	private boolean checkPrelisten(boolean importing) {
		boolean retval = true;
		long now = System.currentTimeMillis() / 1000;
		if (!importing) {
			String startS = AppConfig.getInstance().get("prelisten.start.time");
			if (startS != null) {
				// A stored value that is not a number makes parseLong throw out of this method.
				long end = Long.parseLong(startS);
				// A start time later than now purges the time-limited records instead of being
				// overwritten.
				if (now < end) {
					retval = false;
				}
			}
		}

		if (retval) {
			String nowS = Long.toString(now);
			AppConfig.getInstance().put("prelisten.start.time", nowS);
		} else {
			purgeExpired();
		}

		return retval;
	}
}
