package vellavex.mdf;

/**
 * Representation of a {@link MDFObject} that is not accessible for the current Authority.
 */
public class MDFNoReadAccessProxy extends AbstractMDFObjectProxy {

    private static final long serialVersionUID = -8931589627997818237L;

    public static final String CLASS_NAME = "MDFNoReadAccessProxy";

    public MDFNoReadAccessProxy(final String uuid, final String xmiId) {
        super(uuid, xmiId);
    }

    @Override
    public short getSerializationIdentifier() {
        // The shown proxy kinds use distinct identifiers here (this one 1, MDFObjectProxy 2), so
        // they stay apart when serialized.
        return 1;
    }

    @Override
    public MDFObjectProxyKind getProxyKind() {
        return MDFObjectProxyKind.NO_READ_ACCESS;
    }
}
