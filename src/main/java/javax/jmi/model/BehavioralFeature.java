package javax.jmi.model;

/**
 * A feature that describes behaviour: an operation or an exception. Its
 * parameters are its contents.
 */
public interface BehavioralFeature extends Feature, Namespace {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
