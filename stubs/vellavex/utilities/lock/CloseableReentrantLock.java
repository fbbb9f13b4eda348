// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.lock;

import java.util.concurrent.locks.ReentrantLock;

import vellavex.utilities.ISafeAutoCloseable;

/**
 * A {@link ReentrantLock} to hold in a try-with-resources block: {@link #open()} locks it and {@link #close()}
 * unlocks it.
 */
public class CloseableReentrantLock extends ReentrantLock implements ISafeAutoCloseable {

	private static final long serialVersionUID = 1L;

	/**
	 * Locks the lock.
	 *
	 * @return this lock, to be closed when the locked work is done
	 */
	public CloseableReentrantLock open() {
		lock();
		return this;
	}

	/**
	 * Unlocks the lock.
	 */
	@Override
	public void close() {
		unlock();
	}
}
