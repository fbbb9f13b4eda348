package vellavex.mdf.scope;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A scope made from a {@link IScopeDefinition}.
 */
public interface IMDFPredefinedScope extends IMDFScope {

	/**
	 * Replaces the definition of the scope by the given one and loads or unloads the artifacts that
	 * enter or leave it when the scope is active.
	 */
	public IStatus updateScope(IMDFClientScopeHandler scopeHandler, IScopeDefinition scopeDefinition, boolean isActiveScope, IProgressMonitor monitor);
}
