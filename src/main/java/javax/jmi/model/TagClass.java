package javax.jmi.model;

import ru.jallezo.mdf.ext.MDFClass;

/**
 * The class proxy of {@link Tag}: it gives access to all instances of the
 * MOF class Tag in its extent.
 */
public interface TagClass extends MDFClass {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

}
