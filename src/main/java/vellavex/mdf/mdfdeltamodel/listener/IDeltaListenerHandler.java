package vellavex.mdf.mdfdeltamodel.listener;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The listener stays off for that package until the returned object is closed, so it must be
 * closed on every path.
 */
public interface IDeltaListenerHandler {
    /**
     * Disables the delta listener of the given outermost package. To re-enable the listener the wrapper class
     * {@link MDFOutermostPackageImpl.MDFAutoCloseable} needs to be closed. This can be neatly done by using try with resources.
     *
     * Disable example with usage of MDFAutoCloseable:
     * try (MDFAutoCloseable disabler = deltaHandler.execWithDisabledDeltaListener(component.getMDF())) {
     * }
     * @param mdf the outermost package
     * @return an <code>AutoClosable</code> object that re-enables the listener
     */
    MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledDeltaListener(MDFOutermostPackage mdf);
}
