package vn.bravotra.cache.dynacache.impl;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

import vn.bravotra.cache.dynacache.DynaCache;
import vn.bravotra.cache.dynacache.DynaCacheItemFeed;
import vn.bravotra.cache.dynacache.DynaCacheItemFeedException;
import vn.bravotra.cache.dynacache.PassiveDynaCache;

/**
 * Feeds a cache item whose key is a URL: the text (UTF-8) of an HTTP GET of it. feedItem always fetches;
 * feed answers from the passive cache and fetches only what it does not hold, keeping the answer for ttl
 * seconds. As a DynaCache it reads the same way: getCachedItem is feed, and null when the fetch fails.
 */
public class HttpCacheItemFeedImpl implements DynaCacheItemFeed, DynaCache {
	private static final Logger logger = Logger.getLogger(HttpCacheItemFeedImpl.class);
	private static final int HTTP_TIMEOUT = 10000;

	private PassiveDynaCache passiveDynaCache;
	private int ttl = 300;

	public void setPassiveDynaCache(PassiveDynaCache passiveDynaCache) {
		this.passiveDynaCache = passiveDynaCache;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	@Override
	public Object feedItem(Object key) throws DynaCacheItemFeedException {
		return load(key);
	}

	@Override
	public Object feed(Object key) throws DynaCacheItemFeedException {
		Object item = passiveDynaCache.getCachedItem(key);
		if (item == null) {
			item = feedItem(key);
			passiveDynaCache.setCachedItem(key, item, ttl);
		}
		return item;
	}

	/**
	 * The GET of the key; an answer other than 200 or no answer throws.
	 */
	protected Object load(Object key) throws DynaCacheItemFeedException {
		HttpClient client = new HttpClient();
		client.getParams().setParameter("http.socket.timeout", HTTP_TIMEOUT);
		client.getParams().setParameter("http.connection.timeout", HTTP_TIMEOUT);
		GetMethod get = null;
		try {
			get = new GetMethod(String.valueOf(key));
			int status = client.executeMethod(get);
			if (status != HttpStatus.SC_OK) {
				throw new DynaCacheItemFeedException("HTTP " + status + " from " + key);
			}
			return toItem(get.getResponseBody());
		} catch (DynaCacheItemFeedException e) {
			throw e;
		} catch (Exception e) {
			throw new DynaCacheItemFeedException("Cannot fetch " + key, e);
		} finally {
			if (get != null) {
				get.releaseConnection();
			}
		}
	}

	protected Object toItem(byte[] body) throws UnsupportedEncodingException {
		return new String(body, "UTF-8");
	}

	@Override
	public boolean containsKey(Object key) {
		return passiveDynaCache.containsKey(key);
	}

	@Override
	public Object getCachedItem(Object key) {
		try {
			return feed(key);
		} catch (DynaCacheItemFeedException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void removeCachedItem(Object key) {
		passiveDynaCache.removeCachedItem(key);
	}

	@Override
	public void clearCache() {
		passiveDynaCache.clearCache();
	}
}
