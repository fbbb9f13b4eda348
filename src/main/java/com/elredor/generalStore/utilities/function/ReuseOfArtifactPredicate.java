package com.elredor.generalStore.utilities.function;

/**
 * TODO
 */
public class ReuseOfArtifactPredicate {
}
