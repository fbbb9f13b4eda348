package javax.jmi.model;

/**
 * A feature that holds values of its type in the instances of its classifier: an
 * attribute or a reference.
 */
public interface StructuralFeature extends Feature, TypedElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the multiplicity of the feature.
     */
    public MultiplicityType getMultiplicity();

    /**
     * Sets the multiplicity of the feature.
     */
    public void setMultiplicity(MultiplicityType multiplicity_arg);

    /**
     * Whether the value of the feature can be changed.
     */
    public boolean isChangeable();

    /**
     * Sets whether the value of the feature can be changed.
     */
    public void setChangeable(boolean changeable_arg);

}
