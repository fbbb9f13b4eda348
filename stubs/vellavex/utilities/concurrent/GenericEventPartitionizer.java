// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import vellavex.log.Log;

/**
 * Collects enqueued items into partitions and hands each partition to an {@link IPartionizedRunnable}: a partition
 * ends when it holds the maximum number of items or when the time-out has passed since its first item.
 *
 * @param <T_Item> type of the items
 */
public class GenericEventPartitionizer<T_Item> {

	private final int _maxItems;

	private final long _timeOutMillis;

	private final IPartionizedRunnable<T_Item> _runnable;

	private final boolean _synchronous;

	private final ScheduledExecutorService _executor;

	private List<T_Item> _partition = new ArrayList<T_Item>();

	private ScheduledFuture<?> _timeOut;

	/**
	 * @param name name of the worker thread
	 * @param maxItems number of items that ends a partition
	 * @param timeOutMillis milliseconds after the first item of a partition that end it
	 * @param runnable handles the partitions
	 * @param synchronous whether a full partition is handled in the thread that enqueued its last item (else in
	 *            the worker thread)
	 * @param daemon whether the worker thread is a daemon thread
	 */
	public GenericEventPartitionizer(final String name, final int maxItems, final int timeOutMillis,
			final IPartionizedRunnable<T_Item> runnable, final boolean synchronous, final boolean daemon) {
		_maxItems = Math.max(1, maxItems);
		_timeOutMillis = timeOutMillis;
		_runnable = runnable;
		_synchronous = synchronous;
		_executor = Executors.newSingleThreadScheduledExecutor(task -> {
			final Thread thread = new Thread(task, name);
			thread.setDaemon(daemon);
			return thread;
		});
	}

	/**
	 * Adds an item to the current partition.
	 */
	public void enqueueItem(final T_Item item) {
		final List<T_Item> full;
		synchronized (this) {
			_partition.add(item);
			if (_partition.size() < _maxItems) {
				if (_timeOut == null) {
					_timeOut = _executor.schedule(this::flush, _timeOutMillis, TimeUnit.MILLISECONDS);
				}
				return;
			}
			full = takePartition();
		}
		if (_synchronous) {
			handle(full);
		} else {
			_executor.execute(() -> handle(full));
		}
	}

	/**
	 * Ends the current partition now and hands it on in the calling thread.
	 */
	public void flush() {
		final List<T_Item> partition;
		synchronized (this) {
			partition = takePartition();
		}
		handle(partition);
	}

	private List<T_Item> takePartition() {
		final List<T_Item> partition = _partition;
		_partition = new ArrayList<T_Item>();
		if (_timeOut != null) {
			_timeOut.cancel(false);
			_timeOut = null;
		}
		return partition;
	}

	private void handle(final List<T_Item> partition) {
		if (partition.isEmpty()) {
			return;
		}
		try {
			_runnable.run(partition);
		} catch (final RuntimeException e) {
			Log.logException("Handling a partition of {0} items failed", e, Integer.valueOf(partition.size())); //-NLS-1$
		}
	}
}
