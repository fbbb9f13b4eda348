package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * A model element that contains other model elements, its contents.
 */
public interface Namespace extends ModelElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The elements contained in this namespace, in their order.
     */
    public List getContents();

    /**
     * The imports that import this namespace (see {@link Aliases}).
     */
    public Collection getImporter();

}
