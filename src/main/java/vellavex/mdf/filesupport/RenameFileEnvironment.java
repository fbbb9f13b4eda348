package vellavex.mdf.filesupport;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * What {@link IMDFFileManager#renameFile(RenameFileEnvironment)} renames: the file of a file object,
 * to a new name and optionally a new location.
 */
public class RenameFileEnvironment {

    private final MDFFile _mdfFile;

    private final String _newName;

    private final String _newLocation;

    /**
     * @param newLocation
     *            the new folder, null to keep the folder
     */
    public RenameFileEnvironment(MDFFile mdfFile, String newName, String newLocation) {
        _mdfFile = mdfFile;
        _newName = newName;
        _newLocation = newLocation;
    }
}
