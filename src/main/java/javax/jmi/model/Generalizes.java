package javax.jmi.model;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the generalizable elements and their supertypes
 * (ends supertype and subtype).
 */
public interface Generalizes extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
