// Stands in for the model server's view of a repository (the IMDFModelAccess it hands in with setDatabase):
// the objects it knows, who holds their locks and the changes made remotely, kept in memory.
package vellavex.host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.DefaultMDFModelAccess;
import ru.jallezo.mdf.impl.UpdateDifference;
import vellavex.mdf.AbstractModelAccessKnowledge;
import vellavex.mdf.IModelAccessSupportKnowledge;
import vellavex.mdf.filesupport.IMDFFileManager;

public class ModelServer extends DefaultMDFModelAccess<Object, Object> {

	private final Set<String> _known = new HashSet<>();

	private final Map<String, String> _lockOwners = new HashMap<>();

	private UpdateDifference _remoteChanges = new UpdateDifference();

	private final IMDFFileManager _fileManager;

	/**
	 * @param fileManager the file manager the server hands the repository; {@code null}: the host's file manager
	 *            service
	 */
	public ModelServer(final IMDFFileManager fileManager) {
		_fileManager = fileManager;
	}

	/** The server knows the object from now on (it was committed). */
	public void commit(final String xmiid) {
		_known.add(xmiid);
	}

	/** The user holds the lock of the object from now on. */
	public void lock(final String xmiid, final String user) {
		_lockOwners.put(xmiid, user);
	}

	/** Another user changed the object's attribute to the value on the server. */
	public void changeRemotely(final String xmiid, final String attribute, final Object value) {
		_remoteChanges.addToChangedArtifacts(xmiid, attribute, value);
	}

	/** @return the changes made remotely since the last update, which this update takes */
	public UpdateDifference update() {
		final UpdateDifference changes = _remoteChanges;
		_remoteChanges = new UpdateDifference();
		return changes;
	}

	@Override
	public boolean isNewObject(final String xmiid) {
		return !_known.contains(xmiid);
	}

	@Override
	public boolean isLockedByCurrentUser(final String xmiid) {
		return getLoginInfo().getUserName().equals(_lockOwners.get(xmiid));
	}

	/** The server locks objects, so a relation of a known object changes only under its lock, as an attribute does. */
	@Override
	public IModelAccessSupportKnowledge getDatabaseSupportKnowledge() {
		return new AbstractModelAccessKnowledge() {
			@Override
			public boolean hasLockSupport() {
				return true;
			}
		};
	}

	@Override
	public IMDFFileManager getFileManager() {
		return _fileManager != null ? _fileManager : super.getFileManager();
	}
}
