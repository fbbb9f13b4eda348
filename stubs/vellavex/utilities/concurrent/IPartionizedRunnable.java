// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.concurrent;

import java.util.List;

/**
 * Handles the items a {@link GenericEventPartitionizer} collected, one partition at a time.
 *
 * @param <T_Item> type of the items
 */
@FunctionalInterface
public interface IPartionizedRunnable<T_Item> {

	/**
	 * @param partition the items of one partition, in the order they were enqueued
	 */
	void run(List<T_Item> partition);
}
