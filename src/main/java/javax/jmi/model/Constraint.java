package javax.jmi.model;

/**
 * A constraint on model elements.
 */
public interface Constraint extends ModelElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the expression of the constraint.
     */
    public String getExpression();

    /**
     * Gets the language of the expression.
     */
    public String getLanguage();

}
