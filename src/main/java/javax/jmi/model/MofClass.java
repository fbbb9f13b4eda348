package javax.jmi.model;

import java.util.List;

/**
 * A class of a metamodel. Its instances are the objects of a model.
 */
public interface MofClass extends Classifier, MofContainerElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The direct superclasses, in their order.
     */
    public List<MofClass> getSupertypes();

    /**
     * Whether the class may have at most one instance.
     */
    public boolean isSingleton();

    /**
     * Whether the class is marked as attribute class: its instances may exist
     * without container support and are never the root of a container.
     */
    public boolean isAttribute();

    /**
     * Gets the container whose root this class is, or {@code null}.
     */
    public MofContainer getMofContainerOfRoot();

}
