package javax.jmi.model;

import ru.jallezo.mdf.ext.MDFClass;

/**
 * The class proxy of {@link TypedElement}: it gives access to all instances of the
 * MOF class TypedElement in its extent.
 */
public interface TypedElementClass extends MDFClass {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
