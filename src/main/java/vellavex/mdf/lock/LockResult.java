package vellavex.mdf.lock;

import java.util.ArrayList;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

public class LockResult implements ILockResult {

	private List<MDFObject> _newlyLockedArtifacts = new ArrayList<MDFObject>();
	private List<Integer> _notLockedArtifacts = new ArrayList<Integer>();

	public void addNewlyLockedArtifact(MDFObject artifact){
		_newlyLockedArtifacts.add(artifact);
	}
	
	/**
	 * Add List of not locked artifacts
	 * @param integers List containing artifacts
	 */
	public void addNotLockedArtifacts(List<Integer> integers) {
		// Appends every entry in order and keeps duplicates.
		_notLockedArtifacts.addAll(integers);
	}

	/**
	 * Check if List of not locked artifacts is empty
	 * @return true if list is empty
	 */
	public boolean isNotLockedArtifactsEmpty() {
		return _notLockedArtifacts.isEmpty();
	}
	
	/**
	 * Get List of not locked artifacts
	 * @return List containing artifacts
	 */
	@Override
	public List<Integer> getNotLockedArtifacts() {
		// Returns the internal list, not a copy. Caller changes show up here and in
		// isNotLockedArtifactsEmpty.
		return _notLockedArtifacts;
	}
}
