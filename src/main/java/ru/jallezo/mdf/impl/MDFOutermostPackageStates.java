/*
 * Holds the thirteen flags of an outermost package as MDFOutermostPackageState objects, each
 * paired with an OutermostPackageStateChanger kept in a map keyed by the state. Instances come
 * only from build or clone, and both call init to fill the map. The getters hand out the live
 * state objects, and getStateDisablerForState looks up the changer for a given state. Cloning
 * copies every state and rebuilds the map, so the copy's changers refer to the copy's own states.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageState;
import ru.jallezo.mdf.impl.outermost.state.OutermostPackageStateChanger;

public class MDFOutermostPackageStates implements Cloneable {

  /**
   * Initial values are fixed here, and init builds each field's changer with the opposite boolean;
   * for example, this field starts true and its changer gets false.
   */
  private MDFOutermostPackageState              _changeDocumentationEnabled              = new MDFOutermostPackageState( true );
  private MDFOutermostPackageState              _disableStructuredCheckException         = new MDFOutermostPackageState( false );
  private MDFOutermostPackageState              _isInCleanup                             = new MDFOutermostPackageState( false );
  private MDFOutermostPackageState              _extendedMoveDisabled                    = new MDFOutermostPackageState( false );
  private MDFOutermostPackageState              _recalculateLocalReuseSequences          = new MDFOutermostPackageState( true );
  private MDFOutermostPackageState              _isCheckingReuseUnitConstraints          = new MDFOutermostPackageState( true );
  private MDFOutermostPackageState              _disableMarkerRemovalSetting             = new MDFOutermostPackageState( false );
  private MDFOutermostPackageState              _isMarkerAttributeSetting                = new MDFOutermostPackageState( false );
  private MDFOutermostPackageState              _ignoreCheckinStatesInStorageForIllegalChanges =
      new MDFOutermostPackageState( false );
  private MDFOutermostPackageState              _lostTypeCheckingEnabled = new MDFOutermostPackageState( true );
  private MDFOutermostPackageState              _evaluateIsChangeable = new MDFOutermostPackageState( true );
  private MDFOutermostPackageState              _disabledInferredIdentityHandling = new MDFOutermostPackageState( false );
  private MDFOutermostPackageState              _containerTypeCheckEnabled = new MDFOutermostPackageState( true );
  /**
   * Filled only by init, so a lookup with a state that is not registered here yields null.
   */
  private Map<MDFOutermostPackageState, OutermostPackageStateChanger> _stateChanger;

  /**
   * Private so that creation goes through build, which also calls init.
   */
  private MDFOutermostPackageStates() {
    _stateChanger = new HashMap<>();
  }

  /**
   * Registers every one of the thirteen states. A state added as a field must also be added here
   * and in clone, or it gets no changer and is not copied.
   */
  private void init() {
    addToStateChanger( _changeDocumentationEnabled );
    addToStateChangerTrue( _disableStructuredCheckException );
    addToStateChangerTrue( _isInCleanup );
    addToStateChangerTrue( _extendedMoveDisabled );
    addToStateChanger( _recalculateLocalReuseSequences );
    addToStateChanger( _isCheckingReuseUnitConstraints );
    addToStateChangerTrue( _disableMarkerRemovalSetting );
    addToStateChangerTrue( _isMarkerAttributeSetting );
    addToStateChangerTrue( _ignoreCheckinStatesInStorageForIllegalChanges );
    addToStateChanger( _lostTypeCheckingEnabled );
    addToStateChanger( _evaluateIsChangeable );
    addToStateChangerTrue( _disabledInferredIdentityHandling );
    addToStateChanger( _containerTypeCheckEnabled );
  }

  /**
   * Builds the changer with false, which is used for the states whose initial value is true.
   */
  private void addToStateChanger( MDFOutermostPackageState state ) {
    _stateChanger.put( state, OutermostPackageStateChanger.build( state, false ) );
  }

  /**
   * Builds the changer with true, which is used for the states whose initial value is false.
   */
  private void addToStateChangerTrue( MDFOutermostPackageState state ) {
    _stateChanger.put( state, OutermostPackageStateChanger.build( state, true ) );
  }

  @Override
  public MDFOutermostPackageStates clone() {
    try {
      // super.clone is shallow, so the copy would still share the map and every state object with
      // this instance; the lines below replace them.
      final MDFOutermostPackageStates states = (MDFOutermostPackageStates)super.clone();
      states._stateChanger = new HashMap<>();
      states._changeDocumentationEnabled = getChangeDocumentationEnabled().clone();
      states._disableStructuredCheckException = getDisableStructuredCheckException().clone();
      states._isInCleanup = getIsInCleanup().clone();
      states._extendedMoveDisabled = getExtendedMoveDisabled().clone();
      states._recalculateLocalReuseSequences = getRecalculateLocalReuseSequences().clone();
      states._isCheckingReuseUnitConstraints = getIsCheckingReuseUnitConstraints().clone();
      states._disableMarkerRemovalSetting = getDisableMarkerRemovalSetting().clone();
      states._isMarkerAttributeSetting = getIsMarkerAttributeSetting().clone();
      states._ignoreCheckinStatesInStorageForIllegalChanges =
          getIgnoreCheckinStatesInStorageForIllegalChanges().clone();
      states._lostTypeCheckingEnabled = getLostTypeCheckingEnabled().clone();
      states._evaluateIsChangeable = getEvaluateIsChangeable().clone();
      states._disabledInferredIdentityHandling = getDisabledInferredIdentityHandling().clone();
      states._containerTypeCheckEnabled = getContainerTypeCheckEnabled().clone();
      // init runs only after all fields hold the copies, so each new changer is built for the
      // copy's state and not the original's.
      states.init();
      return states;
    }
    catch( CloneNotSupportedException e ) {
      // Object.clone throws this only for classes that are not Cloneable, which this class is; the
      // exception is wrapped as unchecked.
      throw new MDFRuntimeException( "Could not clone outermost package states", e );
    }
  }

  public MDFOutermostPackageState getChangeDocumentationEnabled() {
    return _changeDocumentationEnabled;
  }

  /**
   * @return the containerTypeCheckEnabled
   */
  public MDFOutermostPackageState getContainerTypeCheckEnabled() {
    return _containerTypeCheckEnabled;
  }

  /**
   * Returns null for a state that is not a key in the map.
   */
  public OutermostPackageStateChanger getStateDisablerForState( MDFOutermostPackageState state ) {
    return _stateChanger.get( state );
  }

  /**
   * Public factory whose result has all thirteen states at their initial values and their changers
   * registered.
   */
  public static MDFOutermostPackageStates build() {
    final MDFOutermostPackageStates states = new MDFOutermostPackageStates();
    states.init();
    return states;
  }

  public MDFOutermostPackageState getDisableStructuredCheckException() {
    return _disableStructuredCheckException;
  }

  public MDFOutermostPackageState getIsInCleanup() {
    return _isInCleanup;
  }

  public MDFOutermostPackageState getExtendedMoveDisabled() {
    return _extendedMoveDisabled;
  }

  public MDFOutermostPackageState getRecalculateLocalReuseSequences() {
    return _recalculateLocalReuseSequences;
  }

  public MDFOutermostPackageState getIsCheckingReuseUnitConstraints() {
    return _isCheckingReuseUnitConstraints;
  }

  public MDFOutermostPackageState getDisableMarkerRemovalSetting() {
    return _disableMarkerRemovalSetting;
  }

  public MDFOutermostPackageState getIsMarkerAttributeSetting() {
    return _isMarkerAttributeSetting;
  }

  public MDFOutermostPackageState getIgnoreCheckinStatesInStorageForIllegalChanges() {
    return _ignoreCheckinStatesInStorageForIllegalChanges;
  }

  public MDFOutermostPackageState getLostTypeCheckingEnabled() {
    return _lostTypeCheckingEnabled;
  }

  /**
   * @return the evaluateIsChangeable
   */
  public MDFOutermostPackageState getEvaluateIsChangeable() {
    return _evaluateIsChangeable;
  }

  /**
   * @return the disabledInferredIdentityHandling
   */
  public MDFOutermostPackageState getDisabledInferredIdentityHandling() {
    return _disabledInferredIdentityHandling;
  }

  /**
   * @return the stateChanger
   */
  public Map<MDFOutermostPackageState, OutermostPackageStateChanger> getStateChanger() {
    // The live map is returned, so callers that put or remove entries change what
    // getStateDisablerForState finds.
    return _stateChanger;
  }
}
