package javax.jmi.model;

/**
 * An attribute of a class.
 */
public interface Attribute extends StructuralFeature {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Whether the value of the attribute is computed from other values.
     */
    public boolean isDerived();

    /**
     * Sets whether the value of the attribute is computed from other values.
     */
    public void setDerived(boolean derived_arg);

    /**
     * Gets the initial value of the attribute as text, or {@code null}.
     */
    public String getInitialValue();

    /**
     * Sets the initial value of the attribute as text.
     */
    public void setInitialValue(String initialvalue_arg);

    /**
     * Gets the kind of the attribute.
     */
    public AttributeKind getAttributeKind();

    /**
     * Whether the value of the attribute is volatile: it is not persisted.
     */
    public boolean isVolatile();

}
