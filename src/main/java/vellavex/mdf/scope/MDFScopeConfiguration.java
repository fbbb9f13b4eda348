/*
 * Holds one mutable flag telling whether scope definition mode is supported; it starts as true
 * until setScopeDefinitionMode changes it.
 */
package vellavex.mdf.scope;

public class MDFScopeConfiguration implements IMDFScopeConfiguration
{

    private boolean _hasScopeDefinitionModeSupport = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScopeDefinitionMode(boolean hasScopeDefinitionModeSupport)
    {
        _hasScopeDefinitionModeSupport = hasScopeDefinitionModeSupport;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasScopeDefinitionModeSupport()
    {
        return _hasScopeDefinitionModeSupport;
    }

}
