package javax.jmi.model;

import java.util.List;

/**
 * A class whose instances are files: the generated interfaces of such a class
 * extend the file interface, and its file extensions name the kinds of files.
 */
public interface MofFile extends MofClass {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * The file extensions of the class.
     */
    public List getFileExtensions();

}
