package javax.jmi.model;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the constraints and the elements they constrain
 * (ends constraint and constrainedElement).
 */
public interface Constrains extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
