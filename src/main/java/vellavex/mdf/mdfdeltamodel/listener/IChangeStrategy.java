package vellavex.mdf.mdfdeltamodel.listener;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * What a delta model listener does with an artifact a model change touched.
 */
public interface IChangeStrategy {

    /**
     * @param changedArtifact
     *            the changed artifact; null for a deleted one
     */
    public void handleChangedArtifact(MDFObject changedArtifact);
}
