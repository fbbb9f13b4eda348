package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * The direction of a parameter: in, out, in and out, or the return value.
 */
public interface DirectionKind extends RefEnum {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
