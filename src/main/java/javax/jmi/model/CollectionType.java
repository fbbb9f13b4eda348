package javax.jmi.model;

/**
 * A data type whose values are collections of values of its type.
 */
public interface CollectionType extends DataType, TypedElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
