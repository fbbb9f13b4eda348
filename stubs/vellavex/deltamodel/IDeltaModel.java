// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vi.status.nodsl.base.IResultStatus;

/**
 * Records the changes of a model: created, changed and removed objects, with save points for undo.
 */
public interface IDeltaModel {

	/**
	 * @return the UUIDs of the objects created
	 */
	Set<String> getUUIDsOfCreatedObjects();

	/**
	 * @return the UUIDs of the objects changed
	 */
	Set<String> getUUIDsOfChangedObjects();

	/**
	 * @return the variants (branches) changed: UUID to name
	 */
	Map<String, String> getChangedVariantsUuid2Name();

	/**
	 * Records that the object was checked in implicitly.
	 */
	void addToImplicitCheckedInObjects(String uuid);

	/**
	 * @return the id of the delta model
	 */
	String getDeltaId();

	/**
	 * @return whether the delta model records any change
	 */
	boolean existContent();

	/**
	 * Forgets all recorded changes.
	 */
	void clear();

	boolean isAutosaveNeeded();

	void setAutosaveNeeded(boolean autosaveNeeded);

	/**
	 * Converts the recorded changes to binary delta models.
	 */
	IResultStatus<Collection<IBinaryModelWrapper>> convertToBinaryModelWrapper(IOutermostPackage<?> outermostPackage);

	/**
	 * Checks the changes of the operation with the given hash code.
	 */
	void checkForIllegalModelChanges(int opHashcode);

	void addUndoSavePoint(String operationUUID, String operationLabel);

	void addUndoSavePointForRunUnlogged(String operationUUID, String operationLabel);

	void undoTillSavePoint(String operationUUID, boolean undoVeto);

	void undoTillSavePointForRunUnlogged(String operationUUID);

	void redoSavePoint(String operationUUID);

	void finishSavePoint(String operationUUID);

	void finishSavePointForRunUnlogged(String operationUUID);

	void clearUndoSavePoints();

	/**
	 * @return a copy of the delta model
	 * @throws CloneNotSupportedException when the delta model cannot be copied
	 */
	IDeltaModel clone() throws CloneNotSupportedException;
}
