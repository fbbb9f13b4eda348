package javax.jmi.model;

/**
 * A data type that stands for another type, its type.
 */
public interface AliasType extends DataType, TypedElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
