package vellavex.mdf.filesupport.richtext;

import vellavex.mdf.util.MDFContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Rich texts to load from the repository.
 */
public class LoadableRichTextTransferData {

    private final Collection<MDFRichText> _loadableRichTexts;

    public LoadableRichTextTransferData(Collection<MDFRichText> loadableRichTexts) {
        _loadableRichTexts = Collections.unmodifiableCollection(new ArrayList<MDFRichText>(loadableRichTexts));
    }

    public Collection<MDFRichText> getLoadableRichTexts() {
        return _loadableRichTexts;
    }

    /**
     * @return the context of the model of the rich texts, null if there are no rich texts or the model
     *         has no context (then the rich texts don't exist in the repository yet)
     */
    public String getContextId() {
        for (MDFRichText richText : _loadableRichTexts) {
            if (richText.getOutermostPackage() != null) {
                return MDFContextUtil.getContextID(richText.getOutermostPackage());
            }
        }
        return null;
    }
}
