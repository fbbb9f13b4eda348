/*
 * Extends MarkerAttributeTag with the tag it was parsed from and with texts keyed by language
 * codes such as "de" and "en".
 */
package ru.jallezo.mdf.generator.markerattributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MarkerAttributeTag;

public class GenMarkerAttributeTag<T> extends MarkerAttributeTag
{
    private T _mofTag;
    private Map<String, String> _nls = new HashMap<>();

    public GenMarkerAttributeTag(String marker)
    {
        super(marker);
    }

    public T getMofTag()
    {
        return _mofTag;
    }

    public void setMofTag(T mofTag)
    {
        _mofTag = mofTag;
    }

    /**
     * Adding the same language again replaces the previous text.
     */
    public void addNLS(String language, String text)
    {
        _nls.put(language, text);
    }

    /**
     * Callers get a read-only view that still reflects later addNLS calls.
     */
    public Map<String, String> getNLS()
    {
        return Collections.unmodifiableMap(_nls);
    }
}
