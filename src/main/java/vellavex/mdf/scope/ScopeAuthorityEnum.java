package vellavex.mdf.scope;

import vellavex.obfuscate.annotation.Keep;

/**
 * There are only two modes, so any switch on this enum must handle both constants.
 */
@Keep
public enum ScopeAuthorityEnum {

  /**
   * Scope definition mode is active.
   */
  SCOPE_DEFINITION_MODE_ACTIVE,

  /**
   * Scope definition mode is inactive.
   */
  SCOPE_DEFINITION_MODE_INACTIVE;
}
