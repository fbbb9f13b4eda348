package javax.jmi.model;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the model elements and the elements they depend on
 * (ends dependent and provider; derived).
 */
public interface DependsOn extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
