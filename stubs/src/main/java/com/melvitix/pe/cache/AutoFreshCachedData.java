package com.melvitix.pe.cache;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the platform's self-refreshing cache base, which this library cannot have. Reads
 * hold the read lock; a reload or a change holds the write lock, which is reentrant. The data is
 * dirty until it has been loaded once, and the first read loads it.
 */
public abstract class AutoFreshCachedData {

	protected final Log log = LogFactory.getLog(getClass());

	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	private volatile boolean loaded;

	protected abstract void updateCacheInner();

	public boolean isDirty() {
		return !loaded;
	}

	public void updateCache() {
		lock.writeLock().lock();
		try {
			updateCacheInner();
			loaded = true;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void lockCache() {
		if (isDirty()) {
			updateCache();
		}
		lock.readLock().lock();
	}

	public void unlockCache() {
		lock.readLock().unlock();
	}

	public void runExclusively(Runnable runnable) {
		lock.writeLock().lock();
		try {
			runnable.run();
		} finally {
			lock.writeLock().unlock();
		}
	}

}
