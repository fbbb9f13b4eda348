package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.impl.CloneEnvironment;

/**
 * Lets the caller of a cloning adjust the clone environment before the cloning starts.
 */
public interface ICloneEnvironmentCallback {

    void callback(CloneEnvironment cloneEnvironment);
}
