package vellavex.mdf.filesupport.richtext;

import vellavex.mdf.filesupport.IMDFResource;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * The resource of a rich text.
 */
public interface IRichTextResource extends IMDFResource {

    /**
     * @return the rich text of this resource
     */
    public MDFRichText getRichText();
}
