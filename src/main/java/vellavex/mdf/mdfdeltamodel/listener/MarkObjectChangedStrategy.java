/*
 * Sets the changed flag on an artifact reported as changed, so the model records it as modified.
 */
package vellavex.mdf.mdfdeltamodel.listener;

import com.elredor.generalStore.model.GMDObject;

import ru.jallezo.mdf.ext.MDFObject;

public class MarkObjectChangedStrategy implements IChangeStrategy {

    @Override
    public void handleChangedArtifact(MDFObject changedArtifact) {
		// Artifacts that are not GMDObject instances are left untouched.
		if (changedArtifact instanceof GMDObject) {
			GMDObject object = (GMDObject) changedArtifact;
			object.setChanged(true);
		}
	}

}
