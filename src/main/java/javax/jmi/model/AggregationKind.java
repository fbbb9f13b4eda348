package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * The aggregation of an association end: whether the objects at the end are
 * not aggregated, shared or composed by the objects at the other end.
 */
public interface AggregationKind extends RefEnum {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
