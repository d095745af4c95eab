package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.utils.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache that puts currently used elements in RAM and saves older elements
 * on disk.
 */
public class CacheWithAsyncDiskBacking {

	private static class SavingToDiskThread extends Thread {
		
		/**
		 * Overwritten in the constructor; the value is in milliseconds.
		 */
		private long ttl = 1000 * 60 * 6;
		
		public SavingToDiskThread() {
			setName("SavingToDiskThread");
			setDaemon(true);
			setPriority(MIN_PRIORITY);
			// WSDLDIFF_TTL is in milliseconds. The default of 3600000 is one hour, logged as
			// "3600s".
			String ttlp = System.getProperty("WSDLDIFF_TTL", "3600000");
			ttl = Long.parseLong(ttlp);
			Log.info("Cache TTL is " + (ttl / 1000) + "s");
		}
		
		@Override
		public void run() {
			Log.warning(SavingToDiskThread.class.getName() + " started");
			while (true) {
				try {
					// Passes run every 15 s. Sleeping first also gives the class's static
					// initializer time to assign cache, which happens after this thread is
					// started.
					sleep(1000 * 15);

					// Taken before the scan, so the over-50 test uses this count even if entries
					// change during the pass.
					int totalObjects = cache.size();
					
					// If there are any objects that have been in 
					// memory too long, save them to disk
					long oldestTimestamp = Long.MAX_VALUE;
					String oldestKey = null;
					ObjectWithTimestamp oldestValue = null;
					
					for (String key : cache.keySet()) {
						ObjectWithTimestamp value = cache.get(key);
						if (value == null || value.obj == null) {
							continue;
						}
						
						// If this is in-memory-only object, and it is serializable,
						// write it into disk in case of emergency
						if (value.obj instanceof Serializable) {
							// Only serializable entries can be evicted, because only they can be
							// reloaded from disk.
							if (value.ts < oldestTimestamp) {
								oldestTimestamp = value.ts;
								oldestKey = key;
								oldestValue = value;
							}
							
							// Make sure the in-memory-only object is serialized and available in disk
							File f = cachedObjectFileName(key);
							// An existing file is never rewritten here, so each key is written to
							// disk at most once by this step.
							if (!f.isFile()) {
								FileUtils.serialize(f, value.obj);
								Log.info("Serialized in-memory-only object " 
										+ key + " to disk as " + f.getAbsolutePath());
							}
						}
					}
					
					// At most one entry is evicted per pass. It is the least recently used
					// serializable entry, taken when it is older than ttl or when more than 50
					// entries were counted.
					if ((System.currentTimeMillis() - oldestTimestamp) > ttl || totalObjects > 50) {
						File f = cachedObjectFileName(oldestKey);
						FileUtils.serialize(f, oldestValue.obj);
						Log.info("Serialized cache object " 
								+ oldestKey + " to disk as " + f.getAbsolutePath());
						// Remove it from cache, unless a put replaced it meanwhile
						cache.remove(oldestKey, oldestValue);
						Log.info("Removed cache object " + oldestKey + " from memory");
					} 
					
				} catch (Exception ex) {
					Log.error("Unexpected failure in SavingToDiskThread", ex);
				}
			}
		}

	}

	private static SavingToDiskThread saver = new SavingToDiskThread();

	// Start SavingToDiskThread
	static {
		saver.start();
	}

	// Objects that are currently resident in the JVM
	private static Map<String, ObjectWithTimestamp> cache;
	static {
		cache = new ConcurrentHashMap<String, ObjectWithTimestamp>();
	}

	/**
	 * Each object has a timestamp showing when it was last used
	 */
	private static class ObjectWithTimestamp {
		public Object obj;
		public long ts;
	}

	public static Object get(String key) {
		ObjectWithTimestamp owt = cache.get(key);
		if (owt == null) {
			// Attempt to load object from disk
			owt = deserializeKeyFromDisk(key);
			if (owt != null) {
				cache.put(key, owt);
				return owt.obj;
			}
			return null;
		}
		// A hit refreshes the timestamp, so entries in use are evicted last.
		owt.ts = System.currentTimeMillis();
		return owt.obj;
	}

	public static void put(String key, Object obj) {
		if (obj == null) {
			Log.info("Removing " + key + " from cache");
		} else {
			Log.info("Placing " + key + " to cache");
		}

		// A null object removes the entry from both memory and disk.
		if (obj == null) {
			cache.remove(key);
			File f = cachedObjectFileName(key);
			if (f.isFile()) {
				Log.info("Removing " + f.getAbsolutePath() + " from disk");
				f.delete();
			}
		} else {
			ObjectWithTimestamp owt = new ObjectWithTimestamp();
			owt.obj = obj;
			owt.ts = System.currentTimeMillis();
			// Storing does not touch disk; the saver thread writes the file on a later pass.
			cache.put(key, owt);
		}

	}

	public static void remove(String key) {
		put(key, null);
	}

	private static ObjectWithTimestamp deserializeKeyFromDisk(String key) {
		File f = cachedObjectFileName(key);
		if (f.isFile()) {
			try {
				Object o = FileUtils.deserialize(f);
				if (o == null) {
					return null;
				}
				Log.info("Deserialized cache object " + key + " from disk at " + f.getAbsolutePath());
				ObjectWithTimestamp owt = new ObjectWithTimestamp();
				owt.obj = o;
				owt.ts = System.currentTimeMillis();
				return owt;
			} catch (Exception ex) {
				Log.error("Failed to deserialize cached object " + key, ex);
				return null;
			}

		}
		return null;
	}

	private static File cachedObjectFileName(String key) {
		String fn = FileUtils.safeFileName(key);
		// Every key maps to one file "cache-<safe name>" in the global temp directory.
		return new File(FileUtils.getGlobalTempDirectory(), "cache-" + fn);
	}
}
