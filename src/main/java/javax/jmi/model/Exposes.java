package javax.jmi.model;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the references and the association ends they expose
 * (ends referrer and exposedEnd; derived).
 */
public interface Exposes extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
