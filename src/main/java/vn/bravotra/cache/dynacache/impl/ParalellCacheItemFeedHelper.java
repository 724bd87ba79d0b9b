package vn.bravotra.cache.dynacache.impl;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import vn.bravotra.cache.dynacache.DynaCacheItemFeedException;

/**
 * Runs the loads of the HTTP feeds on a shared pool, so that a caller waits at most timeOut milliseconds;
 * callers that ask one feed for a key while its load runs share that load. A load that outlasts its
 * callers still finishes.
 */
public final class ParalellCacheItemFeedHelper {
	private static final ConcurrentHashMap<Object, Future<Object>> RUNNING = new ConcurrentHashMap<Object, Future<Object>>();
	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "cache-item-feed");
			thread.setDaemon(true);
			return thread;
		}
	});

	private ParalellCacheItemFeedHelper() {
	}

	public static Object feedItem(final Object key, final HttpCacheItemFeedImpl feed, int timeOut) throws DynaCacheItemFeedException {
		final Object loadKey = Arrays.asList(feed, key);
		FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				try {
					return feed.load(key);
				} finally {
					RUNNING.remove(loadKey);
				}
			}
		});
		Future<Object> load = RUNNING.putIfAbsent(loadKey, task);
		if (load == null) {
			load = task;
			POOL.execute(task);
		}
		try {
			return load.get(timeOut, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			throw new DynaCacheItemFeedException("No answer from " + key + " within " + timeOut + " ms");
		} catch (ExecutionException e) {
			throw new DynaCacheItemFeedException(e.getCause().getMessage(), e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DynaCacheItemFeedException(e);
		}
	}
}
