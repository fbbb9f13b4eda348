package vellavex.mdf.filesupport.validator;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A file object that changed in a way that matters for the commit, with what is wrong about it (see
 * {@link IFileObjectValidator#areFileObjectsValidForCommit}).
 */
public class ChangedFileData {

    private final MDFObject _fileObject;

    private final String _message;

    public ChangedFileData(MDFObject fileObject, String message) {
        _fileObject = fileObject;
        _message = message;
    }
}
