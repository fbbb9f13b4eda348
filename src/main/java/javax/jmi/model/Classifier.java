package javax.jmi.model;

import java.util.Collection;

/**
 * A generalizable element that can be the type of a typed element: a class, a
 * data type or an association.
 */
public interface Classifier extends GeneralizableElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The typed elements that have this classifier as type (see {@link IsOfType}).
     */
    public Collection getTypedElements();

}
