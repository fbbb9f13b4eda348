package javax.jmi.model;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the namespaces and their contents
 * (ends container and containedElement).
 */
public interface Contains extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
