// Stand-in for the maker's vi.status library: only the members this project calls.
package vi.status.nodsl.base;

import org.eclipse.core.runtime.IStatus;

/**
 * An {@link IStatus} that carries the result of the operation it reports on.
 *
 * @param <T> type of the result
 */
public interface IResultStatus<T> extends IStatus {

	/**
	 * @return the result of the operation; may be {@code null}
	 */
	T getResult();
}
