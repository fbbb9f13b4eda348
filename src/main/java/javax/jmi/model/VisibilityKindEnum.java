package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The literals of {@link VisibilityKind}.
 */
public enum VisibilityKindEnum implements VisibilityKind {
    /**
     * The element is visible everywhere.
     */
    PUBLIC_VIS("public_vis"),

    /**
     * The element is visible in its namespace and its subtypes.
     */
    PROTECTED_VIS("protected_vis"),

    /**
     * The element is visible in its namespace only.
     */
    PRIVATE_VIS("private_vis");

    /**
     * The fully qualified name of the enumeration type.
     */
    private static final List<String> TYPE_NAME = Collections.unmodifiableList(Arrays.asList("Model", "VisibilityKind")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The name of the literal in the MOF Model.
     */
    private final String _literalName;

    private VisibilityKindEnum(String literalName) {
        _literalName = literalName;
    }

    /**
     * Returns {@code ["Model", "VisibilityKind"]}.
     */
    @Override
    public List refTypeName() {
        return TYPE_NAME;
    }

    /**
     * Returns the name of the literal in the MOF Model, for example "public_vis".
     */
    @Override
    public String toString() {
        return _literalName;
    }
}
