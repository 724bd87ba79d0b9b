/*
 * Base exception for dynamic cache errors; each constructor forwards its message and cause
 * unchanged to CacheException.
 */
package vn.bravotra.cache.exception;

public class DynaCacheException extends CacheException {

	public DynaCacheException() {
		super();
	}

	public DynaCacheException(String message) {
		super(message);
	}

	public DynaCacheException(String message, Throwable cause) {
		super(message, cause);
	}

	public DynaCacheException(Throwable cause) {
		super(cause);
	}
	

}
