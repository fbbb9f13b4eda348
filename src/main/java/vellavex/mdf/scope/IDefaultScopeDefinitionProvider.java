package vellavex.mdf.scope;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Service that defines the default scope of models (see {@link InitialScopeContentHelper}).
 */
public interface IDefaultScopeDefinitionProvider {

    /**
     * @return the XMI IDs of the artifacts of the default scope of the model
     */
    public Set<String> getDefaultScopeDefinition(MDFOutermostPackage outermostPackage);

    /**
     * @return the status of the check of the model for scope consistency
     */
    public IStatus checkModelForScope();
}
