package vellavex.mdf.scope;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

/**
 * The IMDFSCopeDefinitionStateMachine defines the state transitions when entering and leaving the scope definition mode.
 * It's used by the scope handler when requests to activate or deactivate the mode are received and when any disposal activities are performed,
 * e.g. preparation of a new instance.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IMDFScopeDefinitionStateMachine
{
    /**
     * This method will be called when the Scope Definition Mode have to be activated
     */
    public abstract void activateScopeDefinitionMode();

    /**
     * This method will be called when the Scope Definition Mode have to be deactivated
     */
    public abstract void deactivateScopeDefinitionMode();

    /**
     * This method is called when the Scope Definition Mode instance will be disposed.
     */
    public abstract void dispose();
}
