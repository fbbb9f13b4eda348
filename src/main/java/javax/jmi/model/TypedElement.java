package javax.jmi.model;

/**
 * A model element that has a type, for example an attribute, a parameter or an
 * association end.
 */
public interface TypedElement extends ModelElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the type of the element.
     */
    public Classifier getType();

    /**
     * Sets the type of the element.
     */
    public void setType(Classifier type_arg);

}
