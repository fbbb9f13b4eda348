package javax.jmi.model;

/**
 * A reference of a class: it makes an association end navigable from the
 * instances of the class that is the type of the other end.
 */
public interface Reference extends StructuralFeature {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the association end that the reference navigates to.
     */
    public AssociationEnd getReferencedEnd();

}
