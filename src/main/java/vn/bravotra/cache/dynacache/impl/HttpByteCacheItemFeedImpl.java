package vn.bravotra.cache.dynacache.impl;

/**
 * HttpCacheItemFeedImpl that keeps the answer's bytes as they came, for files and images.
 */
public class HttpByteCacheItemFeedImpl extends HttpCacheItemFeedImpl {

	@Override
	protected Object toItem(byte[] body) {
		return body;
	}
}
