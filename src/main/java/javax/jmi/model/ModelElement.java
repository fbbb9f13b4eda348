package javax.jmi.model;

import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The root of the MOF Model: every element of a metamodel is a model element. It
 * has a name and an annotation, is contained in a namespace and can carry tags.
 */
public interface ModelElement extends MDFObject {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the name of the element.
     */
    public String getName();

    /**
     * Sets the name of the element.
     */
    public void setName(String name_arg);

    /**
     * Gets the annotation (the documentation) of the element.
     */
    public String getAnnotation();

    /**
     * Gets the namespace that contains the element.
     */
    public Namespace getContainer();

    /**
     * Sets the namespace that contains the element.
     */
    public void setContainer(Namespace container_arg);

    /**
     * The tags attached to the element (see {@link AttachesTo}).
     */
    public List getTag();

}
