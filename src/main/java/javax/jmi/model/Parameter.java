package javax.jmi.model;

/**
 * A parameter of a behavioral feature.
 */
public interface Parameter extends TypedElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the direction of the parameter.
     */
    public DirectionKind getDirection();

    /**
     * Gets the multiplicity of the parameter.
     */
    public MultiplicityType getMultiplicity();

}
