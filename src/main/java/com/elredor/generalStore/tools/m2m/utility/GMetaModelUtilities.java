package com.elredor.generalStore.tools.m2m.utility;

/**
 * TODO
 */
public class GMetaModelUtilities {
}
