// Stand-in for the maker's vellavex.log library: only the members this project calls.
package vellavex.log.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Progress monitors shared by the application.
 */
public final class ProgressMonitorRegistry {

	/** A monitor that reports nowhere, for work nobody watches. */
	public static final IProgressMonitor NULL_PROGRESS_MONITOR = new NullProgressMonitor();

	private ProgressMonitorRegistry() {
	}
}
