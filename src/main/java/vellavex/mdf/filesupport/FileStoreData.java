package vellavex.mdf.filesupport;

/**
 * What is stored with a file put into the repository (see {@link PutFilesEnvironment}).
 */
public class FileStoreData {

    private final String _checkSum;

    /**
     * @param checkSum
     *            the checksum of the local copy of the file
     */
    public FileStoreData(String checkSum) {
        _checkSum = checkSum;
    }
}
