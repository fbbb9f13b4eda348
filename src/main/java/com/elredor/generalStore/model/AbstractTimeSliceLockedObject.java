package com.elredor.generalStore.model;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of the objects that have shadows in time slices (model objects and lists). While a time
 * slice is active, readers of the original hold its read lock, and the commit of a time slice
 * holds its write lock while it copies a shadow into the original, so nobody reads a half
 * committed object. Shadows and objects outside time slices take no lock
 * ({@link #needsTimeSliceLock()}).
 */
public abstract class AbstractTimeSliceLockedObject {

    /**
     * Created on first use; a clone (a shadow) gets a lock of its own.
     */
    private transient volatile ReentrantReadWriteLock _timeSliceLock;

    /**
     * @return true when accesses to this object must take the time slice lock.
     */
    protected abstract boolean needsTimeSliceLock();

    private ReentrantReadWriteLock getTimeSliceLock() {
        ReentrantReadWriteLock lock = _timeSliceLock;
        if (lock == null) {
            synchronized (this) {
                lock = _timeSliceLock;
                if (lock == null) {
                    lock = new ReentrantReadWriteLock();
                    _timeSliceLock = lock;
                }
            }
        }
        return lock;
    }

    /**
     * Takes the read lock when this object needs the time slice lock.
     */
    public void aquireTimeSliceReadLock() {
        if (needsTimeSliceLock()) {
            getTimeSliceLock().readLock().lock();
        }
    }

    /**
     * Releases one read lock the current thread holds; does nothing when it holds none, so callers
     * may release in a finally block whether or not they took the lock.
     */
    public void releaseTimeSliceReadLock() {
        ReentrantReadWriteLock lock = _timeSliceLock;
        if (lock != null && lock.getReadHoldCount() > 0) {
            lock.readLock().unlock();
        }
    }

    /**
     * Takes the write lock for the commit of a shadow into this object.
     */
    public void lockForTimeSliceCommit() {
        getTimeSliceLock().writeLock().lock();
    }

    /**
     * Releases the commit lock if the current thread holds it.
     */
    public void releaseTimeSliceCommitLock() {
        ReentrantReadWriteLock lock = _timeSliceLock;
        if (lock != null && lock.isWriteLockedByCurrentThread()) {
            lock.writeLock().unlock();
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        AbstractTimeSliceLockedObject clone = (AbstractTimeSliceLockedObject) super.clone();
        clone._timeSliceLock = null;
        return clone;
    }
}
