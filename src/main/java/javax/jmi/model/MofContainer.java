package javax.jmi.model;

import java.util.List;

/**
 * A container, for example, Composite container.
 */
public interface MofContainer extends Namespace {
    /**
     * A constant string marker with no behavior here. The getters below return lists: contained
     * elements, excluded associations, owners, and nested containers.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Sets the related {@link MofClass}.
     */
    public void setMofContainerRoot(MofClass mofcontainerroot_arg);

    /**
     * Gets the related {@link MofClass}.
     */
    public MofClass getMofContainerRoot();

    /**
     * The subhierarchy topped by this container.
     */
    public List<MofContainerElement> getMofContainedElement();

    /**
     * Elements that are not in the subhierarchy topped by this container.
     */
    public List<Association> getMofExcludedElement();

    /**
     * The container(s) owning the ContainerElement.
     */
    public List<MofContainer> getMofContainerOwner();

    /**
     * The containers contained in this container.
     */
    public List<MofContainer> getContainedMofContainers();

}
