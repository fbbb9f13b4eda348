package vellavex.mdf.filesupport;

/**
 * Service through which the application opens the files of file objects in their editors (see
 * {@link FileEditorDelegateRegistry}).
 */
public interface IFileEditorDelegate {
}
