/*
 * Contract for a cache that callers fill themselves: items are set with a ttl, updated in place,
 * removed or cleared.
 */
package vn.bravotra.cache.dynacache;

public interface PassiveDynaCache {
	public static final String BEAN_NAME = "passiveDynaCache";
	
	public boolean containsKey(Object key);
	public void removeCachedItem(Object key);
	
	public Object getCachedItem(Object key);
	public void setCachedItem(Object key, Object value, int ttl);
	public void updateCachedItem(Object key, Object value);
	public void clearCache();
}
