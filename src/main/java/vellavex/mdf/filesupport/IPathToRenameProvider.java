package vellavex.mdf.filesupport;

/**
 * Provides the paths of files to rename when the UUIDs of file objects change (see
 * {@link IMDFFileManager#changeUuid(java.util.Map, IPathToRenameProvider)}).
 */
public interface IPathToRenameProvider {
}
