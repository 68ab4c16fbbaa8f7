package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.bluetooth.LocalDevice;

/**
 * Class for storing individual index cache entries.
 *
 */
public final class MeteredLicense implements ExtendedListener {
	
	/** Cached device key name */
	private String cachedKeyName = null;
	
	/** Cached Bluetooth address */
	private String bluetoothAddress = null;
	
	/** Encryption key for the service */
	private byte[] foregroundKey;
	
	/** Records in cache */
	private Hashtable records;

	/** The records in the meter */
	private RecordPreferences meter;
	
	/** The last meter timestamp */
	private long lastMeterTime = 0;
	  
	/** MessageHandler listeners */
	private final ListenerList listeners = new ListenerList();

	/** Creates a new index cache manager */
	public MeteredLicense() {
		this.records = new Hashtable();
		
		// Check if there is a background license key
		String background;
		if ((background = AppSettings.getInstance().getString("screen.background")) != null) {
			if (loadKey(background)) {
				String foreground;
				if (((foreground = AppSettings.getInstance().getString("screen.foreground")) != null)
						&& (loadRecords(foreground) == false)) {
					AppSettings.getInstance().remove("screen.foreground");
				}
			}
			else {
				AppSettings.getInstance().remove("screen.background");
			}
		}
	}
	
    /**
     * Does nothing.
     */
    public final void onStart() {
    }

	/**
	 * The priority of this class.
	 *
	 * @return the priority
	 */
	public final int getPriority() {
		return 5;
	}
	  
    /**
     * Adds a listener for events from this metered license manager. This 
     * method can be safely called from any thread.
     *
     * @param listener the listener
     */
    public final synchronized void addListener(MessageHandler listener) {
    	this.listeners.add(listener);
    }
    
    private void notifyListeners(int state) {
    	this.listeners.dispatch(state, Switch.ON, null, this);
    }
    
    /**
     * Gets or creates the encrypted server backup string.
     * @return the backup string
     */
    public final synchronized String getServerBackup() {
    	String backup;
    	if ((backup = AppSettings.getInstance().getString("server.backup")) == null) {
            // Create tag and version header
    		byte[] backupBytes = new byte[32];
    		System.arraycopy(ByteUtil2.tagBytes, 0, backupBytes, 0, ByteUtil2.tagBytes.length);
    		ByteUtil2.writeInt(backupBytes, 5, 12);
            
    		
    		// Write device identifier
    		if ((fillWithKeyName(backupBytes, 16) == false)
    				&& (fillWithBluetoothAddress(backupBytes, 16) == false)) {
    			fillWithRandom(backupBytes, 16);
    		}
    		
    		// Encrypt block
    		ByteBlock key = new ByteBlock(ByteUtil2.keyBytes, 0, 16);
    		Cipher backupCipher;
    		backupCipher = new Cipher();
	    	backupCipher.init(true, key);
			for (int i = 0; i < backupBytes.length; i += backupCipher.processBlock(backupBytes, i, backupBytes, i)) {
	        }
    		
    		// Convert block to Base64 string
    		backup = Base64.encode(backupBytes);
    		AppSettings.getInstance().setString("server.backup", backup);
    	}
		
		return backup;
    }
    
    /**
     * Writes the device key name to the specified position.
     * @param block The block to write to
     * @param pos The position
     * @return true if a key name was available, otherwise false
     */
	private synchronized boolean fillWithKeyName(final byte[] block, final int pos) {
		boolean result = false;
		String keyName;
		
		// Use device ID if no name is cached
		if ((keyName = cachedKeyName) == null) {
			keyName = ((DeviceCapabilities)UiTheme.getMidletItem(13)).getImei();
		}

		if (keyName != null) {
			
			// Truncate key if necessary and pad using other characters until
			// the final length is 16 characters
	    	byte[] keyBytes = keyName.getBytes();
	    	int len = keyBytes.length;
	    	if (len > 16) {
	    		len = 16;
	    	}
	    	System.arraycopy(keyBytes, 0, block, pos, len);
			if (len < 16) {
				for (int i = len; i < 16; i++) {
					block[i + 16] = keyBytes[i % len];
				}
			}
			result = true;
		}
		
		return result;
	}
	
	private boolean fillWithBluetoothAddress(final byte[] block, final int pos) {
		boolean result = false;
		try {
			String keyName;
			if (bluetoothAddress == null) {
				keyName = LocalDevice.getLocalDevice().getBluetoothAddress();
			}
			else {
				keyName = bluetoothAddress;
			}
			if (keyName != null) {
				
				// Truncate key if necessary and pad using other characters until
				// the final length is 16 characters
		    	byte[] keyBytes = keyName.getBytes();
		    	int len = keyBytes.length;
		    	if (len > 16) {
		    		len = 16;
		    	}
		    	System.arraycopy(keyBytes, 0, block, pos, len);
				if (len < 16) {
					for (int i = len; i < 16; i++) {
						block[i + 16] = keyBytes[i % len];
					}
				}
				result = true;
			}
		}
		catch (Throwable t) {
			result = false;
		}
		
		return result;
	}
	
	private static boolean fillWithRandom(final byte[] block, final int pos) {
		ByteUtil2.writeLong(block, System.currentTimeMillis(), pos);
		Random rand = new Random();
		for (int i = 8; i < 16; i++) {
			block[i + 16] = (byte)rand.nextInt(0xff);
		}
		return true;
	}
    
    /**
     * Sets a new background license key.
     * 
     * @param key the new background key information or null to remove the key
     * @return true if the background key was set, false if the key was invalid
     */
    public final boolean setBackground(final String key) {
		boolean result = false;
		int event = 402;
		synchronized (this) {
			if (loadKey(key)) {
				result = true;
				AppSettings.getInstance().setString("screen.background", key);
			}
			else {
				AppSettings.getInstance().remove("screen.background");
				event = 403;
			}
		}
		notifyListeners(event);
		return result;
    }
	
	/**
	 * Sets a set of preload keys from an encoded string.
	 * @param base64 the input string
	 * @return true if the records were valid, otherwise false
	 */
	public final boolean setForeground(final String base64) {
		boolean result = false;
		int event = 400;
		synchronized (this) {
			if (loadRecords(base64)) {
				result = true;
				AppSettings.getInstance().setString("screen.foreground", base64);
				AppSettings.getInstance().flush();
				checkPrelisten(true);
			}
			else {
				AppSettings.getInstance().remove("screen.foreground");
				event = 401;
			}
		}
		notifyListeners(event);
		return result;
	}
	
	/**
	 * Decrypts a record block.
	 * @param block the encrypted record
	 * @return the decrypted record or null if decryption failed
	 */
	public final byte[] decryptRecord(final byte[] block) {
		byte[] result = null;
		String recordKey = new String(block, 12, 4) + new String(block, 20, 4);
		byte[] keyRecord;
		if ((keyRecord = (byte[]) records.get(recordKey)) != null) {
			byte[] key = new byte[16];
			System.arraycopy(keyRecord, 56, key, 0, 16);
	    	ByteBlock encKey = new ByteBlock(key, 0, 16);
	    	
	    	Cipher c;
	    	c = new Cipher();
	        c.init(false, encKey);  
	        byte[] inputBytes = new byte[72];
	        System.arraycopy(block, 0, inputBytes, 0, 24);
	        int index = 24;
	        while (index < 72) {
	        	index += c.processBlock(block, index, inputBytes, index);
	        }
	        
	        // Evaluate record
	        if (verifyBlock(inputBytes)) {
	        	result = new byte[16];
	        	System.arraycopy(inputBytes, 48, result, 0, 16);
	        }
	        
	        // Update pre-listen time
	        checkPrelisten(false);
		}
		
		return result;
	}

	/**
	 * Checks if there is an unexpired record for the given reference.
	 * @param record the index reference that is to be accessed
	 * @return true if a valid record was found, otherwise false
	 */
	public final synchronized boolean hasValidRecord(final byte[] record) {
		boolean result = false;

		if ((records != null) && (record != null)) {
			String nextKey, first = new String(record, 12, 4) + new String(record, 20, 4);
			byte[] segment;
			
			// Follow the chain of records
			segment = (byte[]) records.get(first);
			while (segment != null) {
				// Check if we have an expiration date
				if (ByteUtil2.regionEquals(segment, 16, "NULL".getBytes(), 0, 4)) {
					long expires = ByteUtil2.readUnsignedLong48(segment, 48);
					long currentTime = System.currentTimeMillis() / 1000;
					if (expires == 0) {
						result = true;
						break;
					}
					else if (currentTime < expires) {
						result = true;
						break;
					}
				}

				// Get next record
				nextKey = new String(segment, 12, 4) + new String(segment, 16, 4);
				segment = (byte[]) records.get(nextKey);
			}
		}
		return result;
	}
	
	/**
	 * Clears all records from the licence cache that have an expiration date.
	 */
	public final void clearForeground() {
		// Get all keys and values
		synchronized (this) {
			Enumeration keys = records.keys();
			Enumeration values = records.elements();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				byte[] segment = (byte[])values.nextElement();
		        long expires = ByteUtil2.readUnsignedLong48(segment, 48);
		        if (expires != 0) {
		        	records.remove(key);
		        }
			}
			
			AppSettings.getInstance().remove("screen.foreground");
		}
		notifyListeners(401);
	}
	
	/**
	 * Updates the meter for a certain event
	 * @param version the event version of the accounting record
	 * @param region the region to charge or 0 if no region was used
	 * @param eventCount the seconds consumed
	 */
	public final synchronized void recordMetering(final int version, final int region, final int eventCount) {
		if (eventCount < 1) {
			return;
		}
		
		// Create timestamp, then try to add it to the license record
		final long timestamp = System.currentTimeMillis() / 1000;
		try {
			if (meter == null) {
				meter = new RecordPreferences("metering");
				meter.load();
			}
			
			// Create meter record
			byte[] block = new byte[16 + 2];
			ByteUtil2.writeInt(block, version, 0);
			ByteUtil2.writeInt(block, region, 4);
			ByteUtil2.writeLong(block, timestamp, 8);
			ByteUtil2.writeShort(block, eventCount, 16);
			String record = Base64.encode(block);
			meter.put(Long.toString(timestamp), record);
			meter.save();
		}
		catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Generates a metering report.
	 * @return a report string or null if report generation failed.
	 */
	public final synchronized String buildMeteringReport() {
		String result = null;
		byte[] report = null;
		try {
			if (meter == null) {
				meter = new RecordPreferences("metering");
				meter.load();
			}

			if (foregroundKey == null) {
				return null;
			}
			
			// Get metering count
			int recordCount;
			if ((recordCount = meter.size()) == 0) {
				return null;
			}
			
			// Create buffer
			int length = 32 + recordCount * (4 + 4 + 8 + 2);
			
			// Set report time
			lastMeterTime = System.currentTimeMillis() / 1000;
			
			// Expand buffer to be a multiple of the cipher block size
			int bufferLength = length + (16 - length % 16);

			report = new byte[bufferLength];
	        
	        // Write tag
	        System.arraycopy(ByteUtil2.tagBytes, 0, report, 0, ByteUtil2.tagBytes.length);
	        
	        // Write version
	        ByteUtil2.writeInt(report, 5, 12);
	        
	        // Write metering information
	        ByteUtil2.writeInt(report, 1, 16);
	        ByteUtil2.writeLong(report, lastMeterTime, 20);
	        ByteUtil2.writeInt(report, recordCount, 28);
	        
	        // Write entries
	        int index = 32;
	        Enumeration stringEnumeration = meter.elements();
	        while (stringEnumeration.hasMoreElements()) {
	        	String string = (String)stringEnumeration.nextElement();
	        	byte[] entry = Base64.decode(string);
        		System.arraycopy(entry, 0, report, index, 4 + 4 + 8 + 2);
        		index += 4 + 4 + 8 + 2;
	        }
	        
	        // Duplicate first bytes
	        for (int i = 0; i < bufferLength - length; i++) {
	        	report[index + i] = report[i];
	        }
			
       		// Encrypt block
       		index = 0;
      		ByteBlock key = new ByteBlock(foregroundKey, 0, 16);
      		Cipher backupCipher;
      		backupCipher = new Cipher();
   	    	backupCipher.init(true, key);
      		while (index < report.length) {
      			index += backupCipher.processBlock(report, index, report, index);
          }
		}
		catch (Exception e) {
			// Ignore
		}
		
		// Return result
		if (report != null) {
			result = Base64.encode(report);
		}
		return result;
	}
	
	/**
	 * Clears the meter if the server has successfully processed the last meter report.
	 * @param acknowledge an encoded acknowledgement string
	 * @return true on success, otherwise false
	 */
	public final synchronized boolean acknowledgeMetering(final String acknowledge) {
		boolean result = false;
		
		// Check acknowledge parameters
		byte[] reportAcknowledge;
		long reportTime;
		if ((acknowledge != null) 
				&& (acknowledge.length() == Base64.encodedLength(8))
				&& ((reportAcknowledge = Base64.decode(acknowledge)) != null)
				&& (reportAcknowledge.length == 8)
				&& ((reportTime = ByteUtil2.readUnsignedLong48(reportAcknowledge, 0)) == lastMeterTime)) {
			
			// Evaluate metering status
			try {
				meter.clear();
				meter.save();
				result = true;
				lastMeterTime = 0;
			}
			catch (Exception e) {
				// Ignore
			}
		}
		
		return result;
	}

	/**
	 * Verifies that all characters are correct in a metered license block.
	 * @param block 72 decrypted bytes
	 * @return true if all characters were correctly decrypted
	 */
	private static boolean checkBlock(final byte[] block) {
		boolean valid = false;
		if (ByteUtil2.regionEquals(block, 0, block, 24, 4)
				&& (ByteUtil2.readInt(block, 4) == ByteUtil2.readInt(block, 28))
				&& (ByteUtil2.readInt(block, 8) == ByteUtil2.readInt(block, 32))
				&& ByteUtil2.regionEquals(block, 12, block, 36, 4)
				&& ByteUtil2.regionEquals(block, 16, block, 40, 4)
				&& ByteUtil2.regionEquals(block, 20, block, 44, 4)) {
			valid = true;
		}
		
		return valid;
	}

	/**
	 * Checks whether a block is valid. This is not a security function.
	 * @param block 72 decrypted bytes to check
	 * @return true if the block is valid, otherwise false
	 */
	private static boolean verifyBlock(final byte[] block) {
		boolean valid = false;
		if (ByteUtil2.regionEquals(block, 0, block, 24, 4)
				&& (ByteUtil2.readInt(block, 4) == ByteUtil2.readInt(block, 28))
				&& (ByteUtil2.readInt(block, 8) == ByteUtil2.readInt(block, 32))
				&& ByteUtil2.regionEquals(block, 12, block, 36, 4)
				&& ByteUtil2.regionEquals(block, 16, block, 40, 4)
				&& ByteUtil2.regionEquals(block, 20, block, 44, 4)) {
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * Validates the setup key from this server
	 * @param keyBytes the decrypted key header
	 * @return true if the info was valid
	 */
	private boolean verifyKey(final byte[] keyBytes) {
        boolean valid = false;
        if (ByteUtil2.regionEquals(keyBytes, 0, ByteUtil2.tagBytes, 0, ByteUtil2.tagBytes.length)) {
            int keyVersion = ByteUtil2.readInt(foregroundKey, 12);
            if (keyVersion == 5) {
                valid = true;
            }
        }
        return valid;
    }

	/**
	 * Sets a background key from an encoded string.
	 * @param base64 the input string
	 * @return true if the key was valid, otherwise false
	 */
	private boolean loadKey(final String base64) {
		boolean result = false;
		if ((base64 == null) || (base64.length() != Base64.encodedLength(32))) {
			return false;
		}
		
		byte[] encryptedBlock;
		if (((encryptedBlock = Base64.decode(base64)) != null) && (encryptedBlock.length == 32)) {
			// Decrypt the key header, then the key itself
			foregroundKey = new byte[16];
	    	ByteBlock encKey = new ByteBlock(ByteUtil2.keyBytes, 0, 16);

	    	Cipher c;
	    	c = new Cipher();
	        c.init(false, encKey);
	        c.processBlock(encryptedBlock, 0, foregroundKey, 0);
	        if ((result = verifyKey(foregroundKey)) == true) {
	        	c.processBlock(encryptedBlock, 0 + 16, foregroundKey, 0);
	        }
	        else {
	        	foregroundKey = null;
	        }
		}
		
		return result;
	}
	
    /**
	 * Sets a set of preload keys from an encoded string.
	 * @param base64 the input string
	 * @return true if all records were valid, otherwise false
	 */
	private boolean loadRecords(final String base64) {
		boolean result = true;
		if (base64 == null) {
			return false;
		}
		
		if (foregroundKey == null) {
			return false;
		}
		
		// Decode input string
		byte[] encryptedBlocks;
		if (((encryptedBlocks = Base64.decode(base64)) != null) && (encryptedBlocks.length % (24 + 48) == 0)){
			// Remove previous records
			int blockCount = encryptedBlocks.length;
			int blockIndex = 0;
			for (int i = 0; i < blockCount; i += 24 + 48) {
				removeEntriesWithPrefix(new String(encryptedBlocks, i + 12, 4));
			}
			
			// Go thourgh all blocks
			blockIndex = 0;
			int index = 0;
			byte[] block = new byte[24 + 48];
			while ((blockCount > 0) && result) {
				
				// Extract unencrypted header
				System.arraycopy(encryptedBlocks, blockIndex, block, 0, 24 + 48);
				
				// Get encryption key
				byte[] key;
				if ((key = findKeyFor(block)) == null) {
					result = false;
				}
				else {
			    	ByteBlock keyBlock = new ByteBlock(key, 0, 16);
					Cipher c;
					c = new Cipher();
					c.init(false, keyBlock);
					
					// Decrypt block
					index = 24;
					while (index < 24 + 48) {
						index += c.processBlock(block, index, block, index);
					}
					
					// Verify block
					if (index == 24 + 48) {
						if (checkBlock(block)) {
							// Store data
							result = storeEntry(block);
						}
						else {
							result = false;
						}
					}
				}
				blockIndex += 24 + 48;
				blockCount -= 24 + 48;
			}
		}
		else {
			return false;
		}
		return result;
	}

    /**
     * Removes all entries that start with the described prefix.
     * @param prefix the first four characters of a key
     */
	private void removeEntriesWithPrefix(String prefix) {
		if (prefix != null) {
			// Get all keys
			Enumeration keys = records.keys();
			String key;
			
			// Go through all keys
			while (keys.hasMoreElements()) {
				key = (String)keys.nextElement();
				if (key.startsWith(prefix)) {
					records.remove(key);
				}
			}
		}
	}
	
	/**
	 * Gets the decryption key for a metered key record.
	 * @param block the record to check
	 * @return the decryption key or null if no key was found
	 */
	private byte[] findKeyFor(byte[] block) {
		byte[] result = null;
		if ((records == null) || (block == null) || (block.length != 24 + 48)) {
			return null;
		}
		
		// This is a key signature, return this key
		String signature = new String(block, 16, 4);
		int signatureValue = ByteUtil2.readInt(block, 16);
		if (signature.equals("NULL") || (signatureValue == 0)) {
			result = foregroundKey;
		}
		else {
			String recordKey = new String(block, 12, 4) + new String(block, 16, 4);
			byte[] keyRecord;
			if ((keyRecord = (byte[]) records.get(recordKey)) != null) {
				result = new byte[16];
				System.arraycopy(keyRecord, 56, result, 0, 16);
			}
		}
		
		return result;
	}
	
	/**
	 * Stores a metered key record in the index cache.
	 * @param block the record to store
	 * @return true if key was added to the record cache, otherwise false
	 */
	private boolean storeEntry(byte[] block) {
		boolean result = true;
		String recordKey = new String(block, 12, 4) + new String(block, 20, 4);
		if ((records != null) && (records.containsKey(recordKey) == false)) {
			byte[] record = new byte[24 + 48];
			System.arraycopy(block, 0, record, 0, 24 + 48);
			records.put(recordKey, record);
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Verifies that pre-loading is allowed at this point in time.
	 * @return true if pre-loading is allowed, otherwise false
	 */
	private boolean checkPrelisten(boolean start) {
		boolean result = true;
		long currentTime = System.currentTimeMillis() / 1000;
		String lastPrelistenStr;
		
		// Check pre-listen time
		if ((!start) && ((lastPrelistenStr = AppSettings.getInstance().getString("prelisten.start.time")) != null)) {
			long nextListenTime = Long.parseLong(lastPrelistenStr);
			if (currentTime < nextListenTime) {
				result = false;
			}
		}
		
		// Evaluate results from check
		if (result) {
			// Set new pre-listen time
			String currentTimeStr = Long.toString(currentTime);
			AppSettings.getInstance().setString("prelisten.start.time", currentTimeStr);
		}
		else {
			// Clear temporary records
			clearForeground();
		}
		
		return result;
	}
}
