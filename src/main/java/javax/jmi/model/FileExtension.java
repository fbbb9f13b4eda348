package javax.jmi.model;

/**
 * A file extension of a {@link MofFile}, with the MIME type of the files.
 */
public interface FileExtension extends ModelElement {
    /**
     * A constant string marker with no behavior here; no logic reads it.
     */
    public static final String REVISION = "$Rev: 254868 $";//$NON-NLS-1$

    /**
     * Gets the extension, without the dot, or {@code null} for any extension.
     */
    public String getExtension();

    /**
     * Gets the MIME type of the files, or {@code null} if it is undefined.
     */
    public String getMimeType();

}
