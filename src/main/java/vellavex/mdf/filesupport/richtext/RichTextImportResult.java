package vellavex.mdf.filesupport.richtext;

import vellavex.utilities.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of the import of rich texts: the files that could not be extracted from the archive.
 */
public class RichTextImportResult {

    private List<Pair<File, Throwable>> _zipErrors = Collections.emptyList();

    /**
     * @param zipErrors
     *            the files that could not be extracted, with the reason
     */
    public void setZipErrors(List<Pair<File, Throwable>> zipErrors) {
        _zipErrors = zipErrors == null ? Collections.<Pair<File, Throwable>>emptyList() : new ArrayList<Pair<File, Throwable>>(zipErrors);
    }
}
