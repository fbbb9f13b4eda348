package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The literals of {@link AttributeKind}. The order of the first seven literals
 * is the order of the attribute kind numbers of the runtime (0 to 6).
 */
public enum AttributeKindEnum implements AttributeKind {
    /**
     * An ordinary attribute of a versioned object.
     */
    VERSION_ATTRIBUTE("versionAttribute"),

    /**
     * An attribute that belongs to the configuration of an object rather than
     * to a version of it.
     */
    CONFIGURATION_ATTRIBUTE("configurationAttribute"),

    /**
     * A configuration attribute that may still change after the object has been
     * finalized.
     */
    NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE("nonFinalizableContextAttribute"),

    /**
     * A version attribute that may still change after the object has been
     * finalized.
     */
    NON_FINALIZABLE_VERSION_ATTRIBUTE("nonFinalizableVersionAttribute"),

    /**
     * The attribute holding the UUID of an object.
     */
    UUID_ATTRIBUTE("uuidAttribute"),

    /**
     * The attribute holding the XMI id of an object.
     */
    XMIID_ATTRIBUTE("xmiidAttribute"),

    /**
     * An attribute of the element itself, independent of its versions.
     */
    ELEMENT_ATTRIBUTE("elementAttribute"),

    /**
     * A plain attribute without a special kind.
     */
    ATTRIBUTE("attribute");

    /**
     * The fully qualified name of the enumeration type.
     */
    private static final List<String> TYPE_NAME = Collections.unmodifiableList(Arrays.asList("Model", "AttributeKind")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The name of the literal in the MOF Model.
     */
    private final String _literalName;

    private AttributeKindEnum(String literalName) {
        _literalName = literalName;
    }

    /**
     * Returns {@code ["Model", "AttributeKind"]}.
     */
    @Override
    public List refTypeName() {
        return TYPE_NAME;
    }

    /**
     * Returns the name of the literal in the MOF Model, for example
     * "versionAttribute".
     */
    @Override
    public String toString() {
        return _literalName;
    }
}
