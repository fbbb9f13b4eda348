package com.elredor.generalStore.utilities;

/**
 * Why an artifact is morphed to another revision or branch.
 */
public enum MDFMorphPurposeEnum {
    /** the purpose is not known */
    UNKNOW,
    /** checkout that creates a new revision */
    CHECKOUT_WITH_REVISION,
    /** checkout that creates a branch */
    CHECKOUT_AS_BRANCH
}
