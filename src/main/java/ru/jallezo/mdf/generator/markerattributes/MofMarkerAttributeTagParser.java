/*
 * Adapts the generic parser to JMI model tags, whose values are read as plain strings. One parser
 * instance is created on the first parseTag call and reused after that.
 */
package ru.jallezo.mdf.generator.markerattributes;

import java.util.Collection;

import javax.jmi.model.Tag;

public class MofMarkerAttributeTagParser extends AbstractMarkerAttributesTagParser<Tag, Object>
{
    private static MofMarkerAttributeTagParser _instance;

    public static GenMarkerAttributeTag<Tag> parseTag(Tag tag)
    {
        if (_instance == null)
        {
            _instance = new MofMarkerAttributeTagParser();
        }
        return _instance.parseMarkerAttributeTag(tag);
    }

    @Override
    protected String getTagID(Tag tag)
    {
        return tag.getTagId();
    }

    @Override
    protected Collection<Object> getTagValues(Tag tag)
    {
        return tag.getValues();
    }

    @Override
    protected String getName(Object tagValue)
    {
        // A value that is not a String fails here with a ClassCastException.
        return (String)tagValue;
    }
}
