/*
 * Tracks whether scope definition mode is active and keeps the authority provider's whitelist
 * check in step with it. When dynamic load is on, activation and deactivation first register or
 * deregister a scope filter obtained as an OSGi service. They then move the state between inactive
 * and active through private helpers that call setEnableWhitelistCheckMode. Instances are made
 * only through the build factories, whose constructor subscribes to the provider's authorization
 * change events; dispose removes that subscription. Both WHITELISTCHECK events and a completed
 * deactivation make the outermost package refresh its authority management.
 */
package vellavex.mdf.scope;

import vellavex.log.Log;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.tests.TestRunInfo;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.util.concurrent.atomic.AtomicReference;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;

import vi.auth.api.events.AuthorizationChangeEventEnum;
import vi.auth.api.events.IAuthorizationChangeEvent;
import vi.auth.api.events.IAuthorizationsChangeEventHandler;
import vi.auth.api.events.IAuthorizationsChangeListener;

public class MDFScopeDefinitionModeStateMachine implements IMDFScopeDefinitionStateMachine, IAuthorizationsChangeListener {

    /** Current state of the scope definition mode */
    private AtomicReference<ScopeAuthorityEnum> _state = new AtomicReference<ScopeAuthorityEnum>(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE);

    /** RootElement */
    private IInternalMDFOutermostPackage _outermostPackage = null;
    /** Is dynamic load activated */
    private boolean _isDynamicLoadActivated;

    /** Skips all state changes when the whitelist check is bypassed */
    private boolean _bypassStateMachine = Boolean.getBoolean("bypassWhitelistCheck");

    /** ScopeFilter */
    private IScopeFilter _scopeFilter;

    /** @{inheritDoc} */
    @Override
    public void activateScopeDefinitionMode() {

        // The bypassWhitelistCheck system property is read once, when the field is initialized. If
        // it was true then, both activate and deactivate return here, so neither the filter
        // registration nor the state ever changes.
        if (_bypassStateMachine) {
            return;
        }

        // Registration happens before the state check, so it runs on every call, including when
        // the state is already active.
        registerScopeFilter();

        ScopeAuthorityEnum scopeAuthorityEnum = _state.get();

        if (scopeAuthorityEnum.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE)) {
            return;
        }

        if (scopeAuthorityEnum.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE)) {
            internalActivateScopeDefinitionMode();
        }
    }

    /** Enables the whitelist check and switches to active state if the conditions are met */
    private void internalActivateScopeDefinitionMode() {

        IMDFScopeHandler mdfScopeHandler = _outermostPackage.getMdfScopeHandler();
        boolean scopeDefinitionCompliant =  mdfScopeHandler.isScopeDefinitionModeWithoutActiveScopeCheck();
        boolean isTestCaseRun = TestRunInfo.isTestCaseRun();
        boolean isScopelessDefinitionModeTest = TestRunInfo.isScopelessDefinitionModeTest();
        // The property is read again here rather than taken from _bypassStateMachine, so the
        // current system property value is what gets logged and tested.
        boolean isBypassWhitelistCheck = Boolean.getBoolean("bypassWhitelistCheck");
        Log.logInfoText("Activating scope definition mode: scopedefinitioncompliant " + scopeDefinitionCompliant + "; is testcaserun: " + isTestCaseRun + "; is scopeless test" + isScopelessDefinitionModeTest + "; is bypassing " + isBypassWhitelistCheck);
        // && binds tighter than ||, so activation happens either when the handler reports
        // compliance outside a test run without bypass, or whenever the run is a scopeless
        // definition mode test, whatever the other flags. For example, compliant true with test
        // run true and scopeless false leaves the state inactive.
        if (scopeDefinitionCompliant && !isTestCaseRun && !isBypassWhitelistCheck || isScopelessDefinitionModeTest) {
            Log.printInfoText("Scope definition mode is active");
            _outermostPackage.getAuthorityProvider().setEnableWhitelistCheckMode(true);
            _state.set(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE);
        }
    }

    /** @{inheritDoc} */
    @Override
    public void deactivateScopeDefinitionMode() {

        if (_bypassStateMachine) {
            return;
        }

        // Deregistration runs before the state check, so it also happens when the mode is already
        // inactive.
        deregisterScopeFilter();

        ScopeAuthorityEnum scopeAuthorityEnum = _state.get();

        if (scopeAuthorityEnum.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE)) {
            return;
        }

        if (scopeAuthorityEnum.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE)) {
            // The state is set to inactive with the whitelist check off before the refresh, so the
            // refreshed authority management sees the check disabled.
            internalDeactivateScopeDefinitionMode();
            invalidateRightsManagement();
        }
    }

    /** Registers scope filter */
    private void registerScopeFilter() {
        if (_isDynamicLoadActivated) {
            IScopeFilter scopeFilter = getScopeFilter();
            _outermostPackage.getAccessFilterProvider().registerFilter(scopeFilter);
        }
    }

    /** Deregisters scope filter */
    private void deregisterScopeFilter() {
        if (_isDynamicLoadActivated) {
            IScopeFilter scopeFilter = getScopeFilter();
            _outermostPackage.getAccessFilterProvider().deregisterFilter(scopeFilter);
        }
    }

    /** @returns ScopeFilter */
    private IScopeFilter getScopeFilter() {
        // The service use is closed when this block ends. The filter obtained is stored in
        // _scopeFilter and returned, and a new lookup is made on each call.
        try (OSGiServiceUse<IScopeFilter> privilegedScopeFilterOSGiServices = new MandatoryOSGiServiceUse<IScopeFilter>(this.getClass(), IScopeFilter.class)) {
            _scopeFilter = privilegedScopeFilterOSGiServices.getService();
        }
        return _scopeFilter;
    }

    /** Disables the whitelist check and switches to inactive state */
    private void internalDeactivateScopeDefinitionMode() {
        Log.trace("Scope definition mode is inactive");
        _outermostPackage.getAuthorityProvider().setEnableWhitelistCheckMode(false);
        _state.set(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE);
    }

    @Override
    public void receiveAuthorizationsChangedEvent(IAuthorizationChangeEvent event) {
        // Event types other than WHITELISTCHECK are ignored.
        if (AuthorizationChangeEventEnum.WHITELISTCHECK == event.getType()) {
            invalidateRightsManagement();
        }
    }

    /** Force Re-Initialization with current Repository */
    private synchronized void invalidateRightsManagement() {
        // Because the method is synchronized, refreshes triggered by events and by deactivation
        // run one at a time on this instance.
        _outermostPackage.refreshAuthorityManagement();
    }

    /** @{inheritDoc} */
    @Override
    public void dispose() {
        // Without a package or provider, dispose does nothing. Listener removal mirrors the
        // constructor and applies only when the provider is an authorization change event handler.
        if (_outermostPackage != null && _outermostPackage.getAuthorityProvider() != null) {
            IAuthorityProvider<?, ?, ?> authProvider = _outermostPackage.getAuthorityProvider();
            if (authProvider instanceof IAuthorizationsChangeEventHandler) {
                ((IAuthorizationsChangeEventHandler)authProvider).removeAuthorizationsChangeListener(this);
            }
        }
    }

    /**
     * Constructor.
     */
    private MDFScopeDefinitionModeStateMachine(MDFOutermostPackage outermostPackage, boolean isDynamicLoadActivated) {
        // The cast throws ClassCastException if the given package does not also implement
        // IInternalMDFOutermostPackage.
        _outermostPackage = (IInternalMDFOutermostPackage)outermostPackage;
        _isDynamicLoadActivated = isDynamicLoadActivated;
        IAuthorityProvider<?, ?, ?> authProvider = _outermostPackage.getAuthorityProvider();
        if (authProvider instanceof IAuthorizationsChangeEventHandler) {
            ((IAuthorizationsChangeEventHandler)authProvider).addAuthorizationsChangeListener(this);
        }
    }

    /** Build State-Machine.
     * @param outermostPackage Package.
     * @return New instance.
     */
    public static MDFScopeDefinitionModeStateMachine build(MDFOutermostPackage outermostPackage) {
        // The dynamic load flag comes from the database support knowledge of the package's
        // database.
        return build(outermostPackage,  outermostPackage.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated());
    }

    /**
     * Baut die State-Machine.
     * 
     * @param outermostPackage Package.
     * @param isDynamicLoadActivated Is dynamic load activated 
     * @return Instanz der State-Machine.
     */
    public static MDFScopeDefinitionModeStateMachine build(MDFOutermostPackage outermostPackage, boolean isDynamicLoadActivated) {
        return new MDFScopeDefinitionModeStateMachine(outermostPackage, isDynamicLoadActivated);
    }
}
