package vellavex.mdf.lock;

import java.util.List;

/**
 * The result of a lock request.
 */
public interface ILockResult {

	/**
	 * @return the indexes of the requested artifacts that could not be locked
	 */
	public List<Integer> getNotLockedArtifacts();
}
