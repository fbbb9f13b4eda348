package vellavex.mdf.dblayer;

import java.util.Map;

/**
 * The revision history of a model: the histories of its version objects.
 */
public interface IModelRevisionHistory {

	/**
	 * @return the revision histories of the version objects by their type UUID
	 */
	public Map<String, IVersionObjectRevisionHistory> getTypeuuidToObjectRevisionHistory();
}
