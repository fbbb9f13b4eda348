package javax.jmi.model;

/**
 * A classifier whose instances are values without identity.
 */
public interface DataType extends Classifier {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
