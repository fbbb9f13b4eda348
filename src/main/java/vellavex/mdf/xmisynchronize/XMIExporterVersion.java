package vellavex.mdf.xmisynchronize;

/**
 * Versions of the XMI export format. From 1.1.0 on, the elements carry the namespace prefixes of
 * their packages.
 */
public enum XMIExporterVersion {

    V_1_0_0("1.0.0"), //$NON-NLS-1$

    V_1_1_0("1.1.0"); //$NON-NLS-1$

    private final String _version;

    private XMIExporterVersion(String version) {
        _version = version;
    }

    /**
     * @return the version as it is written to the header of the XMI file, e.g. "1.1.0"
     */
    @Override
    public String toString() {
        return _version;
    }
}
