package javax.jmi.model;

import java.util.Collection;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the references and the association ends they navigate to
 * (ends referent and referencedEnd).
 */
public interface RefersTo extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The references that navigate to an association end.
     */
    public Collection getReferent(AssociationEnd referencedEnd);

}
