package vellavex.mdf.filesupport;

/**
 * Listener a file manager informs about the results of its file transfers (see
 * {@link IMDFFileManager#addFileTransferResultListener(IFileTransferResultListener)}).
 */
public interface IFileTransferResultListener {
}
