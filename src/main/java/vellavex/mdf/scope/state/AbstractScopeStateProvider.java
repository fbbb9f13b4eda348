package vellavex.mdf.scope.state;

import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * Implements the default for the scope state provider.
 */
public abstract class AbstractScopeStateProvider implements IScopeStateProvider {

	@Override
	public boolean isInScopeOrScopeBoundary(AbstractMDFObjectProxy aProxy) {

		// Proxies answer from their own flags, not from the provider.
		return aProxy.isInScope() || aProxy.isInScopeBoundary();
	}

}
