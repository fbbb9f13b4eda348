package javax.jmi.model;

/**
 * A primitive data type, for example Boolean, Integer or String.
 */
public interface PrimitiveType extends DataType {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
