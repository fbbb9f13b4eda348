package javax.jmi.reflect;

import java.io.Serializable;
import java.util.List;

/**
 * A value of a structure type. Two structures are equal if their type names
 * and their field values are equal.
 */
public interface RefStruct extends Serializable {

    /**
     * Returns the fully qualified name of the structure type of this value, the
     * names of the enclosing packages first, the name of the type last. For
     * example {@code ["Model", "MultiplicityType"]}.
     * 
     * @return the list of name segments as {@link String}s.
     */
    List refTypeName();

    /**
     * Returns the value of a field.
     * 
     * @param fieldName
     *            the name of the field.
     * @return the value of the field; primitive values are wrapped.
     * @throws InvalidCallException
     *             if the structure has no field with this name.
     */
    Object refGetValue(String fieldName);
}
