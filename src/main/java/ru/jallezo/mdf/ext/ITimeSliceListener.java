package ru.jallezo.mdf.ext;

/**
 * Is told about the time slices of a repository.
 */
public interface ITimeSliceListener {

    /**
     * An artifact created in a time slice that was not committed has been disposed.
     *
     * @param shadow the disposed artifact
     */
    public void newArtifactDisposed(IShadowableObject shadow);
}
