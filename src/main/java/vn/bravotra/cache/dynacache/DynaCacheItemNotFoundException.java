/*
 * Exception signalling that no cache item was found for a key.
 */
package vn.bravotra.cache.dynacache;

import vn.bravotra.cache.exception.DynaCacheException;

public class DynaCacheItemNotFoundException extends DynaCacheException {
	public DynaCacheItemNotFoundException(String message) {
		super(message);
	}
}
