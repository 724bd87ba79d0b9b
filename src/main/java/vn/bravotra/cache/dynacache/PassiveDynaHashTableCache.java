package vn.bravotra.cache.dynacache;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * PassiveDynaCache kept in memory in a Hashtable. It is passive: nothing runs in the background,
 * an entry whose ttl (in seconds) has run out is dropped when it is next touched, and a missing
 * or expired entry reads as null. The capacity bounds the number of entries; when a new key
 * arrives at a full cache, the expired entries are dropped first and, if it is still full, the
 * entry that expires soonest is dropped.
 */
public class PassiveDynaHashTableCache implements PassiveDynaCache {
	private static final int DEFAULT_CAPACITY = 1000;

	private final int capacity;
	private final Hashtable<Object, CachedItem> cache;

	public PassiveDynaHashTableCache() {
		this(DEFAULT_CAPACITY);
	}

	public PassiveDynaHashTableCache(int capacity) {
		this.capacity = capacity;
		this.cache = new Hashtable<Object, CachedItem>(capacity);
	}

	/**
	 * True only while the key holds an entry that has not expired; an expired one is removed.
	 */
	@Override
	public synchronized boolean containsKey(Object key) {
		return liveItem(key) != null;
	}

	@Override
	public synchronized void removeCachedItem(Object key) {
		cache.remove(key);
	}

	/**
	 * Returns the value, or null when the key is missing or its entry has expired (the expired
	 * entry is removed). A null value may be stored and also reads as null.
	 */
	@Override
	public synchronized Object getCachedItem(Object key) {
		CachedItem item = liveItem(key);
		return item != null ? item.value : null;
	}

	/**
	 * Stores the value for ttl seconds from now, replacing any entry of the same key.
	 */
	@Override
	public synchronized void setCachedItem(Object key, Object value, int ttl) {
		long now = System.currentTimeMillis();
		if (!cache.containsKey(key) && cache.size() >= capacity) {
			makeRoom(now);
		}
		cache.put(key, new CachedItem(value, now + ttl * 1000L));
	}

	/**
	 * Replaces the value of a live entry and keeps its expiry time. A missing or expired key is
	 * left as it is (the expired entry is removed).
	 */
	@Override
	public synchronized void updateCachedItem(Object key, Object value) {
		CachedItem item = liveItem(key);
		if (item != null) {
			item.value = value;
		}
	}

	@Override
	public synchronized void clearCache() {
		cache.clear();
	}

	/**
	 * The key's entry while it has not expired; an expired one is removed and gives null.
	 */
	private CachedItem liveItem(Object key) {
		CachedItem item = cache.get(key);
		if (item != null && item.isExpired(System.currentTimeMillis())) {
			cache.remove(key);
			return null;
		}
		return item;
	}

	private void makeRoom(long now) {
		Object soonestKey = null;
		long soonestExpiry = Long.MAX_VALUE;
		Iterator<Map.Entry<Object, CachedItem>> it = cache.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, CachedItem> entry = it.next();
			if (entry.getValue().isExpired(now)) {
				it.remove();
			} else if (entry.getValue().expiredTime < soonestExpiry) {
				soonestExpiry = entry.getValue().expiredTime;
				soonestKey = entry.getKey();
			}
		}
		if (cache.size() >= capacity && soonestKey != null) {
			cache.remove(soonestKey);
		}
	}

	private static class CachedItem {
		private Object value;
		private final long expiredTime;

		CachedItem(Object value, long expiredTime) {
			this.value = value;
			this.expiredTime = expiredTime;
		}

		boolean isExpired(long now) {
			return now >= expiredTime;
		}
	}
}
