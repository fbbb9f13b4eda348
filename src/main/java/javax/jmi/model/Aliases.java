package javax.jmi.model;

import java.util.Collection;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the imports and the namespaces they import
 * (ends importer and imported).
 */
public interface Aliases extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The imports that import a namespace.
     */
    public Collection getImporter(Namespace imported);

}
