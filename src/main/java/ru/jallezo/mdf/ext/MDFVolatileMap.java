package ru.jallezo.mdf.ext;

import java.util.Map;

/**
 * Values of one volatile attribute, keyed by the object they belong to. Volatile attributes are
 * not stored in the objects; the repository keeps one such map per attribute name (see
 * {@link MDFOutermostPackage#getVolatileAttributeMap(String)}). A changing put or remove records an
 * undo action and fires a volatile feature event; {@link #silentPut(MDFObject, Object)} does not.
 */
public interface MDFVolatileMap extends Map<MDFObject, Object> {

    /**
     * @return the name of the attribute whose values this map holds
     */
    public String getAttributeName();

    /**
     * Puts the value without recording undo and without events, as done while a model is read.
     *
     * @return the previous value or <code>null</code>
     */
    public Object silentPut(MDFObject key, Object value);
}
