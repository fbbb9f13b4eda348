package javax.jmi.model;

/**
 * A data type whose values are tuples of fields (its {@link StructureField}s).
 */
public interface StructureType extends DataType {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
