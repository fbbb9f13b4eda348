package javax.jmi.model;

import java.util.List;

/**
 * The elements contained in the subhierarchy topped by this package.
 */
public interface MofContainerElement extends ModelElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The container(s) owning this package.
     */
    public List<MofContainer> getMofContainer();

}
