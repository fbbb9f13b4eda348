package javax.jmi.model;

/**
 * An end of an association.
 */
public interface AssociationEnd extends TypedElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Whether the end can be navigated to.
     */
    public boolean isNavigable();

    /**
     * Gets the aggregation of the end.
     */
    public AggregationKind getAggregation();

    /**
     * Gets the multiplicity of the end.
     */
    public MultiplicityType getMultiplicity();

    /**
     * Whether the links at this end can be changed.
     */
    public boolean isChangeable();

    /**
     * Returns the other end of the association.
     */
    public AssociationEnd otherEnd();

}
