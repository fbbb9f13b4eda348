package javax.jmi.model;

/**
 * An import of a namespace into a package.
 */
public interface Import extends ModelElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the imported namespace.
     */
    public Namespace getImportedNamespace();

    /**
     * Gets the visibility of the import.
     */
    public VisibilityKind getVisibility();

    /**
     * Whether the import is a clustering: the imported package becomes part of
     * the importing one.
     */
    public boolean isClustered();

}
