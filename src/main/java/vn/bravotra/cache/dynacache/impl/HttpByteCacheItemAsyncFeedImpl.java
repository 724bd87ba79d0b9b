/*
 * HTTP byte feed whose feedItem hands the key, this feed and timeOut to
 * ParalellCacheItemFeedHelper; timeOut starts at 5000 unless setTimeOut changes it first.
 */
package vn.bravotra.cache.dynacache.impl;

import vn.bravotra.cache.dynacache.DynaCacheItemFeed;
import vn.bravotra.cache.dynacache.DynaCacheItemFeedException;

public class HttpByteCacheItemAsyncFeedImpl extends HttpByteCacheItemFeedImpl implements DynaCacheItemFeed{
	int timeOut = 5000;

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	@Override
	public Object feedItem(Object key) throws DynaCacheItemFeedException {
		return ParalellCacheItemFeedHelper.feedItem(key, this, timeOut);
	}
}
