package javax.jmi.model;

import java.util.List;

/**
 * A data type whose values are a fixed list of literals, its labels.
 */
public interface EnumerationType extends DataType {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The names of the literals, in their order.
     */
    public List getLabels();

}
