package javax.jmi.model;

import java.util.Collection;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the classifiers and the typed elements that have them as type
 * (ends type and typedElements).
 */
public interface IsOfType extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The typed elements that have the classifier as type.
     */
    public Collection getTypedElements(Classifier type);

}
