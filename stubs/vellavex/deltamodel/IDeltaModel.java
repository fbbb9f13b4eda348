// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel;

import java.util.Map;
import java.util.Set;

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

	void addUndoSavePoint(String operationUUID, String operationLabel);

	void undoTillSavePoint(String operationUUID, boolean undoVeto);

	void finishSavePoint(String operationUUID);

	void clearUndoSavePoints();

	/**
	 * @return a copy of the delta model
	 * @throws CloneNotSupportedException when the delta model cannot be copied
	 */
	IDeltaModel clone() throws CloneNotSupportedException;
}
