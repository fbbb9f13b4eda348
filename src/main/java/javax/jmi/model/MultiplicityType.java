package javax.jmi.model;

import javax.jmi.reflect.RefStruct;

/**
 * The multiplicity of a typed element: the lower and the upper bound (-1 for
 * unbounded) and whether the values are ordered and unique.
 */
public interface MultiplicityType extends RefStruct {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the lower bound.
     */
    public int getLower();

    /**
     * Gets the upper bound, -1 for unbounded.
     */
    public int getUpper();

    /**
     * Whether the values are ordered.
     */
    public boolean isOrdered();

    /**
     * Whether the values are unique.
     */
    public boolean isUnique();

}
