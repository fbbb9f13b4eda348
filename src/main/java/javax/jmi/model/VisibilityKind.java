package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * The visibility of a model element: public, protected or private.
 */
public interface VisibilityKind extends RefEnum {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
