package javax.jmi.model;

/**
 * A field of a {@link StructureType}.
 */
public interface StructureField extends TypedElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
