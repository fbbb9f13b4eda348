package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The literals of {@link ScopeKind}.
 */
public enum ScopeKindEnum implements ScopeKind {
    /**
     * The feature belongs to each instance.
     */
    INSTANCE_LEVEL("instance_level"),

    /**
     * The feature belongs to the classifier (it is static).
     */
    CLASSIFIER_LEVEL("classifier_level");

    /**
     * The fully qualified name of the enumeration type.
     */
    private static final List<String> TYPE_NAME = Collections.unmodifiableList(Arrays.asList("Model", "ScopeKind")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The name of the literal in the MOF Model.
     */
    private final String _literalName;

    private ScopeKindEnum(String literalName) {
        _literalName = literalName;
    }

    /**
     * Returns {@code ["Model", "ScopeKind"]}.
     */
    @Override
    public List refTypeName() {
        return TYPE_NAME;
    }

    /**
     * Returns the name of the literal in the MOF Model, for example "instance_level".
     */
    @Override
    public String toString() {
        return _literalName;
    }
}
