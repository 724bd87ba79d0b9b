/*
 * Contract for producing the cache item for a key, failing with DynaCacheItemFeedException.
 */
package vn.bravotra.cache.dynacache;

public interface DynaCacheItemFeed {
	public Object feedItem(Object key) throws DynaCacheItemFeedException;
	public Object feed(Object key) throws DynaCacheItemFeedException;
}
