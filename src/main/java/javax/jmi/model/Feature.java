package javax.jmi.model;

/**
 * A feature of a classifier: a structural or a behavioral feature.
 */
public interface Feature extends ModelElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the scope of the feature.
     */
    public ScopeKind getScope();

    /**
     * Sets the scope of the feature.
     */
    public void setScope(ScopeKind scope_arg);

    /**
     * Gets the visibility of the feature.
     */
    public VisibilityKind getVisibility();

    /**
     * Sets the visibility of the feature.
     */
    public void setVisibility(VisibilityKind visibility_arg);

}
