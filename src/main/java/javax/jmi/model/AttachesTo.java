package javax.jmi.model;

import java.util.List;

import javax.jmi.reflect.RefAssociation;

/**
 * The association of the tags and the model elements they are attached to
 * (ends modelElement and tag).
 */
public interface AttachesTo extends RefAssociation {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The tags attached to a model element, in their order.
     */
    public List getTag(ModelElement modelElement);

}
