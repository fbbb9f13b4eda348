/*
 * Looks up an optional default-scope definition service for the span of one call and delegates to
 * it. One method fetches the initial scope xmi ids for a model, and the other collects the
 * service's model consistency check. If no service is registered or the lookup throws, both fall
 * back to a neutral result and log the failure instead of propagating it.
 */
package vellavex.mdf.scope;

import vellavex.log.Log;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.MultiStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class InitialScopeContentHelper {

    /**
     * @param p_mdfOutermostPackage
     *            The outermost package for which to return the scope artifacts.
     * @return Returns the default scope of the current model.
     */
    public static Set<String> getInitialScopeXMIIDs(MDFOutermostPackage p_mdfOutermostPackage) {
        // Starts as an immutable empty set, which is returned when no provider is available or the
        // call fails.
        Set<String> initialScopeArtifacts = Collections.emptySet();

        // The try-with-resources closes the short-termed service use once the call ends, so the
        // provider is not held beyond this method.
        try (IShortTermedServiceUse<IDefaultScopeDefinitionProvider> defaultScopeProvider = new OptionalOSGiServiceUse<>(InitialScopeContentHelper.class,
                IDefaultScopeDefinitionProvider.class);) {
            IDefaultScopeDefinitionProvider defaultScopeContent = defaultScopeProvider.getService();
            if (defaultScopeContent != null) {
                initialScopeArtifacts = defaultScopeContent.getDefaultScopeDefinition(p_mdfOutermostPackage);
            }
        } catch (Exception e) {
            Log.logException("Failed to retrieve service IDefaultScopeDefinitionProvider", e); //$NON-NLS-1$
        }

        return initialScopeArtifacts;
    }

    /**
     * checks the model for scope consistency.
     */
    public static MultiStatus checkModelForScope() {
        // Uses plugin id vellavex.mdf and code 0, and stays childless and OK when no provider is
        // found.
        MultiStatus multiStatus = new MultiStatus("vellavex.mdf", 0, "", null);

        try (IShortTermedServiceUse<IDefaultScopeDefinitionProvider> defaultScopeProvider = new OptionalOSGiServiceUse<>(InitialScopeContentHelper.class,
                IDefaultScopeDefinitionProvider.class);) {
            IDefaultScopeDefinitionProvider defaultScopeContent = defaultScopeProvider.getService();
            if (defaultScopeContent != null) {
                // add raises the overall severity to the worst child, so an error from the
                // provider becomes this result's severity.
                multiStatus.add(defaultScopeContent.checkModelForScope());
            }
        } catch (Exception e) {
            Log.logException("Failed to retrieve service IDefaultScopeDefinitionProvider", e); //$NON-NLS-1$
        }

        return multiStatus;
    }
}
