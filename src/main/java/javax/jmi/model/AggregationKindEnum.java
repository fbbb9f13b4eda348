package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The literals of {@link AggregationKind}.
 */
public enum AggregationKindEnum implements AggregationKind {
    /**
     * The end is not aggregated.
     */
    NONE("none"),

    /**
     * The end is a shared aggregation.
     */
    SHARED("shared"),

    /**
     * An object at this end is the composite that owns the objects at the other end.
     */
    COMPOSITE("composite");

    /**
     * The fully qualified name of the enumeration type.
     */
    private static final List<String> TYPE_NAME = Collections.unmodifiableList(Arrays.asList("Model", "AggregationKind")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The name of the literal in the MOF Model.
     */
    private final String _literalName;

    private AggregationKindEnum(String literalName) {
        _literalName = literalName;
    }

    /**
     * Returns {@code ["Model", "AggregationKind"]}.
     */
    @Override
    public List refTypeName() {
        return TYPE_NAME;
    }

    /**
     * Returns the name of the literal in the MOF Model, for example "none".
     */
    @Override
    public String toString() {
        return _literalName;
    }
}
