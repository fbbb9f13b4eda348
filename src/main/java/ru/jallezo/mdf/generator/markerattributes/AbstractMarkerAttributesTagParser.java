/*
 * Recognises a marker-attribute tag and turns its "property=value" strings into a
 * GenMarkerAttributeTag. Subclasses supply the tag id, the value collection and each value's text,
 * so the same parsing runs over any tag type T with value type V. The parse loop passes each pair
 * to internalParseTag once the Marker entry has created the result object. Pairs read before that
 * entry are held back and replayed then.
 */
package ru.jallezo.mdf.generator.markerattributes;

import vellavex.log.Log;
import vellavex.utilities.Pair;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;

public abstract class AbstractMarkerAttributesTagParser<T, V>
{
    public static final String MARKER_ATTRIBUTE_MARKER = "Marker";
    public static final String MARKER_ATTRIBUTE_USAGE = "Usage";
    public static final String MARKER_ATTRIBUTE_INITIAL_VALUE = "InitialValue";
    public static final String MARKER_ATTRIBUTE_RESET_ON_NEW = "ResetOnNew";
    public static final String MARKER_ATTRIBUTE_PROPAGATE_TO_PARENT = "PropagateToParent";
    public static final String NLS_DE = "NLS_DE";
    public static final String NLS_EN = "NLS_EN";

    /**
     * Returns null in two cases: a tag whose id is not the marker-attribute tag name, which is
     * skipped silently, and a tag with no Marker entry, which logs an error first.
     */
    protected GenMarkerAttributeTag<T> parseMarkerAttributeTag(T tag)
    {
        GenMarkerAttributeTag<T> markerAttributeTag = null;
        if (MDFTag.MARKER_ATTRIBUTE.getTagName().equals(getTagID(tag)))
        {
            Collection<V> tagValues = getTagValues(tag);
            // Holds the pairs read before any Marker entry, because there is no object yet to
            // apply them to. Being a HashSet, it replays them in no set order and keeps identical
            // pairs once.
            Set<Pair<String, String>> notParsedTagValues = new HashSet<Pair<String, String>>();
            for (V tagValue : tagValues)
            {
                String name = getName(tagValue);
                // Splits at the first "=", so "NLS_EN=a=b" gives property NLS_EN and value "a=b".
                int indexOf = name.indexOf("=");
                String property = name.substring(0, indexOf);
                String value = name.substring(indexOf + 1);
                switch (property)
                {
                    case MARKER_ATTRIBUTE_MARKER:
                        markerAttributeTag = new GenMarkerAttributeTag<T>(value);
                        // values that came before the marker are applied now
                        for (Pair<String, String> pair : notParsedTagValues)
                        {
                            internalParseTag(pair.getValue1(), pair.getValue2(), markerAttributeTag, tag);
                        }
                        // Fall through
                    default:
                        if (markerAttributeTag == null)
                        {
                            notParsedTagValues.add(new Pair<String, String>(property, value));
                        }
                        else
                        {
                            internalParseTag(property, value, markerAttributeTag, tag);
                        }
                }
            }
            if (markerAttributeTag == null)
            {
                // Only MDFObject tags have a UUID to report; for any other tag the message shows
                // null.
                Log.errorMessage("Invalid marker attribute tag found uuid: {0}", new Object[] { tag instanceof MDFObject ? ((MDFObject)tag).getUUID() : null });
                return null;
            }
            // Links the result back to the tag it was parsed from.
            markerAttributeTag.setMofTag(tag);
        }
        return markerAttributeTag;
    }

    /**
     * Applies one parsed pair to the tag. Properties that match none of the seven constants fall
     * through the switch and are ignored.
     */
    private void internalParseTag(String property, String value, GenMarkerAttributeTag<T> markerAttributeTag, T tag)
    {
        switch (property)
        {
        case MARKER_ATTRIBUTE_MARKER:
            break; // nothing to do
        case MARKER_ATTRIBUTE_USAGE:
            MarkerAttributeTag.MarkerAttributeUsage usage;
            try
            {
                // The value is upper-cased before the enum lookup, so its case on input does not
                // matter. An unknown name produces a warning rather than an exception.
                usage = MarkerAttributeTag.MarkerAttributeUsage.valueOf(value.toUpperCase());
            }
            catch (IllegalArgumentException e)
            {
                usage = null;
            }
            if (usage != null)
            {
                markerAttributeTag.addUsage(usage);
            }
            else
            {
                Log.warning("Unkonwn usage for MarkerAttribute {0} Usage: {1}", new Object[] { tag, value });
            }
            break;
        case MARKER_ATTRIBUTE_INITIAL_VALUE:
            // Boolean.parseBoolean yields true only for "true" in any case. Any other text,
            // including an empty one, sets false.
            markerAttributeTag.setInitialValue(Boolean.parseBoolean(value));
            break;
        case MARKER_ATTRIBUTE_RESET_ON_NEW:
            markerAttributeTag.setResetOnNew(Boolean.parseBoolean(value));
            break;
        case MARKER_ATTRIBUTE_PROPAGATE_TO_PARENT:
            markerAttributeTag.setPropagateToParent(Boolean.parseBoolean(value));
            break;
        case NLS_DE:
            // The property suffix maps to a lower-case language key. A repeated NLS entry replaces
            // the earlier text.
            markerAttributeTag.addNLS("de", value);
            break;
        case NLS_EN:
            markerAttributeTag.addNLS("en", value);
            break;
        }
    }

    abstract protected String getTagID(T tag);

    abstract protected Collection<V> getTagValues(T tag);

    abstract protected String getName(V tagValue);
}
