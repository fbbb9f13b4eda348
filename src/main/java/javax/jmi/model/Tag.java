package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * A tag that attaches values to model elements.
 */
public interface Tag extends ModelElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the identifier of the tag.
     */
    public String getTagId();

    /**
     * The values of the tag, in their order.
     */
    public List getValues();

    /**
     * The elements the tag is attached to (see {@link AttachesTo}).
     */
    public Collection getElements();

}
