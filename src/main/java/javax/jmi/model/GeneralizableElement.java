package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * A namespace that can be generalized: it has supertypes whose contents it
 * inherits.
 */
public interface GeneralizableElement extends Namespace {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Whether the element may have no supertypes.
     */
    public boolean isRoot();

    /**
     * Whether the element may have no subtypes.
     */
    public boolean isLeaf();

    /**
     * Whether the element is abstract.
     */
    public boolean isAbstract();

    /**
     * Gets the visibility of the element.
     */
    public VisibilityKind getVisibility();

    /**
     * The direct supertypes, in their order.
     */
    public List getSupertypes();

    /**
     * The direct subtypes (see {@link Generalizes}).
     */
    public Collection getSubtypes();

    /**
     * All supertypes, direct and indirect, each once; the nearest first.
     */
    public List allSupertypes();

}
