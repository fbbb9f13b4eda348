package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * The scope of a feature: the instances or the classifier itself.
 */
public interface ScopeKind extends RefEnum {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
