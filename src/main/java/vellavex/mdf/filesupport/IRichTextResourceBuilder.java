package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.richtext.IRichTextResource;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Builds the resources of rich texts.
 */
public interface IRichTextResourceBuilder {

    /**
     * @return the resource of the rich text, null if it has none
     */
    public IRichTextResource getResource(MDFRichText richText);
}
