package vellavex.mdf.xmisynchronize;

/**
 * What an {@link MDFXMIWriter} writes.
 */
public enum MDFXMIWriterMode {
    /** only the XMI file */
    onlyXml,
    /** only the model cache */
    onlyModelCache,
    /** the XMI file and the model cache */
    all
}
