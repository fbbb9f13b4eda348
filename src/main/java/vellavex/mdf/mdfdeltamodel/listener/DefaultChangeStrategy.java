/*
 * A change strategy that ignores every changed artifact it is given.
 */
package vellavex.mdf.mdfdeltamodel.listener;

import ru.jallezo.mdf.ext.MDFObject;

public class DefaultChangeStrategy implements IChangeStrategy {

    @Override
    public void handleChangedArtifact(final MDFObject changedArtifact) {
    }
}
