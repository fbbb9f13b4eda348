/*
 * Collects the UUIDs of created objects and keeps them current when an object's UUID attribute
 * changes. Both handlers cast the triggering container to MDFObject, and both ignore events from
 * merging or dynamic unload as well as containers without a UUID.
 */
package vellavex.mdf.mdfdeltamodel.listener;

import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.ModelChangeVisitor;

import java.util.ArrayList;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

public class CreatedArtifactsModelChangeVisitor extends ModelChangeVisitor<Object> {
	private final Collection<String> _createdArtifactsUuids = new ArrayList<String>();

	@Override
	public void handleCreate(final Object triggeringContainer, final MDFCreateChange<Object> mdfCreateChange) {
		if (mdfCreateChange._causedByMerging || mdfCreateChange._causedByDynamicUnload) {
			return;
		}
		if (((MDFObject) triggeringContainer).getUUID() == null) {
			return;
		}
		// The container's UUID is stored, not that of the change source, and the list allows
		// duplicates.
		this._createdArtifactsUuids.add(((MDFObject) triggeringContainer).getUUID());

	}

	@Override
	public void handleAttributeChange(
			final Object triggeringContainer,
			final MDFAttributeChange<Object> mdfAttributeChange) {
		if (mdfAttributeChange._causedByMerging ||
		    mdfAttributeChange._causedByDynamicUnload ||
		    ((MDFObject) triggeringContainer).getUUID() == null) {
			/*
			 * In case the object does not have any UUID any longer, it's not
			 * manageable and we would lose track should the object get another
			 * UUID again.
			 */
			return;
		}

		if (mdfAttributeChange._attributeName.equals("UUID")) {
		    String oldUuid = (String) mdfAttributeChange._oldValue;
		    String newUuid = (String) mdfAttributeChange._newValue;
		    if (newUuid == null) {
		        return;
		    }
			// remove drops only the first match, and a tracked UUID is replaced by appending the
			// new one, so [A, C] with A changed to B becomes [C, B]; an untracked old UUID adds
			// nothing.
			boolean remove = this._createdArtifactsUuids.remove(oldUuid);
			if (remove) {
				this._createdArtifactsUuids.add(newUuid);
			}
		}
	}

	public Collection<String> getCreatedArtifactsUuids() {
		return this._createdArtifactsUuids;
	}
}
