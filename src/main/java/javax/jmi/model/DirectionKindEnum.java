package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The literals of {@link DirectionKind}.
 */
public enum DirectionKindEnum implements DirectionKind {
    /**
     * The parameter passes a value in.
     */
    IN_DIR("in_dir"),

    /**
     * The parameter passes a value out.
     */
    OUT_DIR("out_dir"),

    /**
     * The parameter passes a value in and out.
     */
    INOUT_DIR("inout_dir"),

    /**
     * The parameter is the return value.
     */
    RETURN_DIR("return_dir");

    /**
     * The fully qualified name of the enumeration type.
     */
    private static final List<String> TYPE_NAME = Collections.unmodifiableList(Arrays.asList("Model", "DirectionKind")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The name of the literal in the MOF Model.
     */
    private final String _literalName;

    private DirectionKindEnum(String literalName) {
        _literalName = literalName;
    }

    /**
     * Returns {@code ["Model", "DirectionKind"]}.
     */
    @Override
    public List refTypeName() {
        return TYPE_NAME;
    }

    /**
     * Returns the name of the literal in the MOF Model, for example "in_dir".
     */
    @Override
    public String toString() {
        return _literalName;
    }
}
