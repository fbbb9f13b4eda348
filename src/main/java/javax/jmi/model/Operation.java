package javax.jmi.model;

/**
 * An operation of a class.
 */
public interface Operation extends BehavioralFeature {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Whether the operation does not change the state of the object.
     */
    public boolean isQuery();

}
