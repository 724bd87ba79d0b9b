/*
 * Contract for a keyed cache with lookup, single removal and clearing.
 */
package vn.bravotra.cache.dynacache;

public interface DynaCache {
	public boolean containsKey(Object key);
	public Object getCachedItem(Object key);
	public void removeCachedItem(Object key);
	public void clearCache();
}
