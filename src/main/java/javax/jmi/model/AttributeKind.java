package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * An attribute kind specifies the kind of implementation an attribute has in
 * the reflective JMI interface.
 */
public interface AttributeKind extends RefEnum {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
