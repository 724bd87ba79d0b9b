/*
 * Exception signalling that a cached item is out of date.
 */
package vn.bravotra.cache.dynacache;

import vn.bravotra.cache.exception.DynaCacheException;

public class DynaCacheItemOutOfDateException extends DynaCacheException {
	public DynaCacheItemOutOfDateException(String message) {
		super(message);
	}
}
