package javax.jmi.model;

/**
 * An association between two classes. Its two {@link AssociationEnd}s are its
 * contents.
 */
public interface Association extends Classifier {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Whether the links of the association are computed from other values.
     */
    public boolean isDerived();

    /**
     * Gets the container that excludes this association, or {@code null}.
     */
    public MofContainer getMofContainerOfExcluded();

}
