package vn.bravotra.cache.exception;

/**
 * Root of the cache exceptions: a checked exception with the four standard constructors.
 */
public class CacheException extends Exception {

	public CacheException() {
		super();
	}

	public CacheException(String message) {
		super(message);
	}

	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}

	public CacheException(Throwable cause) {
		super(cause);
	}
}
