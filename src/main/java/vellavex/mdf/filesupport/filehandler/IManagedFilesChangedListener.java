package vellavex.mdf.filesupport.filehandler;

/**
 * Listener informed when managed files of a model changed (see {@link ManagedFilesListenerHandler}).
 */
public interface IManagedFilesChangedListener {

    public void managedFilesChanged(ManagedFilesChangedEvent event);
}
