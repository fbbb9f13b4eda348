package vellavex.mdf.filesupport.richtext;

/**
 * A rich text to store in the repository: the rich text, the attribute and owner it belongs to and
 * its resource.
 */
public class StorableRichText {

    private final String _richTextUUID;

    private final String _attributeName;

    private final String _ownerUUID;

    private final IRichTextResource _richTextResource;

    public StorableRichText(String richTextUUID, String attributeName, String ownerUUID, IRichTextResource richTextResource) {
        _richTextUUID = richTextUUID;
        _attributeName = attributeName;
        _ownerUUID = ownerUUID;
        _richTextResource = richTextResource;
    }

    public String getRichTextUUID() {
        return _richTextUUID;
    }

    public IRichTextResource getRichTextResource() {
        return _richTextResource;
    }
}
