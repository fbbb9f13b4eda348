package vellavex.mdf.filesupport.richtext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * The rich texts of an object to store in the repository, by attribute name.
 */
public class StorableRichTextTransferData {

    private final MDFObject _owner;

    private final Map<String, MDFRichText> _storableRichTexts;

    public StorableRichTextTransferData(MDFObject owner, Map<String, MDFRichText> storableRichTexts) {
        _owner = owner;
        _storableRichTexts = Collections.unmodifiableMap(new LinkedHashMap<String, MDFRichText>(storableRichTexts));
    }

    public MDFObject getOwner() {
        return _owner;
    }

    /**
     * @return the rich texts by the names of their attributes
     */
    public Map<String, MDFRichText> getStorableRichTexts() {
        return _storableRichTexts;
    }
}
