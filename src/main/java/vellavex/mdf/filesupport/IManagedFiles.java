package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.filehandler.IManagedFilesDefinition;

/**
 * Service that handles the managed files of the models: files the application provides itself.
 */
public interface IManagedFiles {

    /**
     * Copies the files of the definition into their cache, so they are there before a model needs
     * them.
     */
    public void preCacheFiles(IManagedFilesDefinition managedFilesDefinition);
}
