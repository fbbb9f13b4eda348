package javax.jmi.model;

/**
 * A constant value of a data type.
 */
public interface Constant extends TypedElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the value of the constant as text.
     */
    public String getValue();

}
