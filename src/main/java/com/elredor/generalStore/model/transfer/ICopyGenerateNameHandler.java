package com.elredor.generalStore.model.transfer;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicClassMemberNames;

/**
 * Generates the names of the copies a copy transfer creates; the copy factory hands it to the
 * transfers it creates.
 */
@Keep
@KeepPublicClassMemberNames
public interface ICopyGenerateNameHandler {
}
