package javax.jmi.model;

/**
 * A package of a metamodel.
 */
public interface MofPackage extends GeneralizableElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the namespace URI of the package (used in XMI).
     */
    public String getNsURI();

    /**
     * Sets the namespace URI of the package.
     */
    public void setNsURI(String nsuri_arg);

}
