package vellavex.mdf.xmisynchronize;

/**
 * Constants of the XMI format shared by the XMI writers of models.
 */
public interface IGXMIConstants {
}
