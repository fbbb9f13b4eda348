package javax.jmi.reflect;

import java.io.Serializable;
import java.util.List;

/**
 * A literal of an enumeration type. {@link Object#toString()} returns the name
 * of the literal. Two literals are equal if their type names and their names
 * are equal.
 */
public interface RefEnum extends Serializable {

    /**
     * Returns the fully qualified name of the enumeration type of this literal,
     * the names of the enclosing packages first, the name of the type last.
     * For example {@code ["Model", "AggregationKind"]}.
     * 
     * @return the list of name segments as {@link String}s.
     */
    List refTypeName();
}
