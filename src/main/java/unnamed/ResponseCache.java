/*
 * Serves cached responses and merges concurrent requests for the same key: the first request that
 * misses the cache is fetched from the network while later ones for that key wait in pending.
 * wrapStream tees the network stream into memory, and onWriteFinished stores the copy and answers
 * or fails every request waiting on the key. Subclasses supply the storage through store and
 * findEntry, which run with the pending lock held.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class ResponseCache implements EventHandler2 {
	
	/**
	 * Requests waiting on a key, the one being fetched included; guarded by synchronizing on this
	 * vector.
	 */
	private Vector pending = new Vector(); // <Entry>

	private static final class Entry {
		String key;
		ResourceRequest request;
		TeeInputStream tee = null;
		/**
		 * Set by wrapStream; onWriteFinished stores the copy only while the current time has not
		 * passed it.
		 */
		long expiry;
		boolean neverExpire;
		Entry(String key, ResourceRequest request, boolean neverExpire) { this.key = key; this.request = request; this.neverExpire = neverExpire;	}
	}
	
	public abstract void store(String key, byte[] content, long expiry, boolean neverExpire);
	public abstract VersionedBlob findEntry(String url, boolean includeExpired, boolean includeNeverExpire);
	
	public abstract long getMaxAge();
	
	public void setOnline(boolean online) {}
	
	public abstract void dispose(boolean enabled);
	
	public void onStored(String key) {}
		
	private boolean isPending(String key) {
		Entry e;
		for (int i = 0; i < pending.size(); i++) {
			if ((e = (Entry)pending.elementAt(i)).key.equals(key)) return true;
		}
		return false;			
	}
	
	private void addPending(String key, ResourceRequest request, boolean neverExpire) {
		Entry e = new Entry(key, request, neverExpire);
		pending.addElement(e);
	}
		
	/**
	 * Returns true when the request was answered or queued behind another for the key, false when
	 * the caller must fetch it. A first call (exceptionOnCacheMiss false) ignores expired entries;
	 * a retry accepts them, and on a second miss fails every request waiting on the key.
	 */
	public final boolean load(String key, ResourceRequest request, boolean exceptionOnCacheMiss,  boolean allowExpired){ 
		Entry e;
		
		synchronized (pending) {
			// if this is a retry, remove the request from the pending queue and look the cache entry up again
			if (exceptionOnCacheMiss) {
				for (int i = pending.size() - 1; i >= 0; i--) {
					e = (Entry) pending.elementAt(i);
					if (e.request == request) {
						pending.removeElementAt(i);						
						break;
					}					
				}
			}
			else {
				// Another request already fetching this key will answer this one from
				// onWriteFinished.
				if (isPending(key)) {
					addPending(key, request, allowExpired);
					return true;
				}
			}
			VersionedBlob blob = null;
			if ((blob = findEntry(key, exceptionOnCacheMiss, allowExpired)) == null) {
				if (!exceptionOnCacheMiss) {					
					// The request becomes the one that fetches; wrapStream later attaches its tee
					// to this entry.
					addPending(key, request, allowExpired);
				}
				else {	
					for (int i = pending.size() - 1; i >= 0; i--) {
						e = (Entry) pending.elementAt(i);
						if (e.key.equals(key)) {
							pending.removeElementAt(i);							
							e.request.onException(new IOException("request failed"));
						}
					}					
				}
				return false;
			}
			
			request.deliverCached(new ByteArrayInputStream(blob.data), blob.data.length, blob.version);			
			// A retry that finds the entry also answers every request waiting on the key.
			if (exceptionOnCacheMiss) {				
				for (int i = pending.size() - 1; i >= 0; i--) {					
					e = (Entry) pending.elementAt(i);
					if (e.key.equals(key)) {
						pending.removeElementAt(i);
						e.request.deliverCached(new ByteArrayInputStream(blob.data), blob.data.length, blob.version);
					}
				}

			}
			return true;
		}		
		
	}
	
	/**
	 * Finds the entry holding this tee; if none does, key stays null and nothing else is answered.
	 * Waiting requests for the same key are served from the cache, or from the copied bytes
	 * stamped with the current time when the store did not keep them; on failure they get
	 * finalError.
	 */
	public final void onWriteFinished(Exception finalError, TeeInputStream stream) {
		Entry e = null;
		Entry entry;
		String key = null;
		boolean success;
		
		synchronized (pending) {
			// get the entry we were just saving/updating
			success = (finalError == null);
			for (int i = pending.size() - 1; i >= 0; i--) {
				entry = (Entry) pending.elementAt(i);
				if (entry.tee == stream) {
					e = entry;
					key = e.key;
					pending.removeElementAt(i);
					boolean expired = System.currentTimeMillis() > e.expiry;
					if (success && !expired) {
						store(key, ((ByteArrayOutputStream)stream.out).toByteArray(), e.expiry, e.neverExpire);						
					}								
					break;					
				}
			}
			
			for (int i = pending.size() - 1; i >= 0; i--) {
				entry = (Entry) pending.elementAt(i);
				if (entry.key.equals(key)) {
					pending.removeElementAt(i);
					ResourceRequest r = entry.request;
					VersionedBlob blob;
					if ((blob = findEntry(key, !success, entry.neverExpire)) == null) {						
						blob = new VersionedBlob(((ByteArrayOutputStream)stream.out).toByteArray(), System.currentTimeMillis());
					}
					
					if (success) {
						r.deliverCached(new ByteArrayInputStream(blob.data), blob.data.length, blob.version);						
					}
					else {
						r.onException(finalError);
					}
				}
			}
		}
		
	}
	
	public final InputStream wrapStream(InputStream source, ResourceRequest request, String key, long putLimit, long expiry) {
		Entry e;
		
		// The tee copies what is read from source into a byte array that onWriteFinished later
		// stores.
		TeeInputStream tee = new TeeInputStream(source, new ByteArrayOutputStream(), this, putLimit);
		int j;
		synchronized (pending) {
			// Only the request's own pending entry gets the tee; a request without one is streamed
			// but never stored.
			for (j = 0; j < pending.size(); j++) {
				e = (Entry) pending.elementAt(j);
				if (e.request == request) {
					e.tee = tee;
					e.expiry = expiry;
					break;
				}
			}
		}
		return tee;
	}
}
