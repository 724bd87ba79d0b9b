/*
 * Exception thrown when feeding a cache item fails; its four constructors pass the message and
 * cause straight through to DynaCacheException.
 */
package vn.bravotra.cache.dynacache;

import vn.bravotra.cache.exception.DynaCacheException;

public class DynaCacheItemFeedException extends DynaCacheException {
	public DynaCacheItemFeedException() {
	}

	public DynaCacheItemFeedException(String message) {
		super(message);
	}

	public DynaCacheItemFeedException(String message, Throwable cause) {
		super(message, cause);
	}

	public DynaCacheItemFeedException(Throwable cause) {
		super(cause);
	}
}
