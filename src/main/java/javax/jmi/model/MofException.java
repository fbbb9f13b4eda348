package javax.jmi.model;

/**
 * An exception that an operation can raise.
 */
public interface MofException extends BehavioralFeature {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
