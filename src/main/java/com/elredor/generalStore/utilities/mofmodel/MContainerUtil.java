package com.elredor.generalStore.utilities.mofmodel;

/**
 * TODO
 */
public final class MContainerUtil {
}
