package vellavex.mdf;

import java.util.Collection;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Proxy class to represent a MDF model element.
 */
public class MDFObjectProxy extends AbstractMDFObjectProxy {

    private static final long serialVersionUID = 7108913279610837235L;

    public static final String CLASS_NAME = "MDFObjectProxy";

    /**
     * Constructs a new {@link MDFObjectProxy}.
     *
     * @param uuid
     *            The UUID used to identify the MDFObject that will be represented by this proxy in the MetaModel.
     * @param xmiId
     *            The XMI ID of the MDFObject that will be represented by this proxy in the holding MDFOutermostPackage.
     */
    public MDFObjectProxy(final String uuid, final String xmiId) {
        super(uuid, xmiId);
    }

    @Override
    public short getSerializationIdentifier() {
        // Distinct from MDFNoReadAccessProxy, which uses 1.
        return 2;
    }

    @Override
    public MDFObjectProxyKind getProxyKind() {
        return MDFObjectProxyKind.PROXY;
    }

    /**
     * Creates proxy elements for the given MDFObjects.
     *
     * @param scopeElements
     *            The elements to create proxies for.
     * @return The created proxies.
     */
    public static Collection<AbstractMDFObjectProxy> create(final Collection<? extends MDFObject> scopeElements) {
        // Collected into a set, so proxies that compare equal appear only once and the input order
        // is not kept. A null collection throws.
        return scopeElements.stream().map(mdfObject -> new MDFObjectProxy(mdfObject.getUUID(), mdfObject.getXMIID()))
                .collect(Collectors.toSet());
    }
}
