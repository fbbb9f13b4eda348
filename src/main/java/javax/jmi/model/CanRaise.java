package javax.jmi.model;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the operations and the exceptions they can raise
 * (ends operation and except).
 */
public interface CanRaise extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
