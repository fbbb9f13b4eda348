package vellavex.mdf.xmisynchronize;

/**
 * Constants of the XMI format shared by the XMI writers of models.
 */
public interface IGXMIConstants {

    /** encoding of the XMI files */
    public static final String XMI_ENCODING = "UTF-8"; //$NON-NLS-1$
}
