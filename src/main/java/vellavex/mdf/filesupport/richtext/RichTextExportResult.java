package vellavex.mdf.filesupport.richtext;

import vellavex.utilities.Pair;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The result of the export of rich texts: the rich text attributes that could not be exported (name
 * and owner) and the exception that ended the export, if any.
 */
public class RichTextExportResult {

    private final Set<Pair<String, MDFObject>> _invalidElements = new LinkedHashSet<Pair<String, MDFObject>>();

    private Exception _exception;

    /**
     * @return the attributes (name and owner) whose rich texts could not be exported; modifiable
     */
    public Set<Pair<String, MDFObject>> getInvalidElements() {
        return _invalidElements;
    }

    public void setException(Exception exception) {
        _exception = exception;
    }
}
