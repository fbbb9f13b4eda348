package vellavex.mdf.consistencychecks;

import org.eclipse.core.runtime.IStatus;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Service that runs the registered {@link IModelConsistencyCheck consistency checks} on a model.
 */
public interface IConsistencyCheckService {

	/**
	 * Runs all checks except the ones of the kinds to ignore.
	 *
	 * @return the combined status of the checks
	 */
	public IStatus checkConsistency(MDFOutermostPackage outermostToCheck, Collection<ConsistencyCheckTypeEnum> checksToIgnore);

	/**
	 * Runs all checks.
	 *
	 * @return the combined status of the checks
	 */
	public IStatus checkConsistency(MDFOutermostPackage outermostToCheck);
}
