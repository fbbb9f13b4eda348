package ru.jallezo.mdf.ext;

/**
 * Result of {@link MDFObject#mdfClone(vellavex.mdf.ICloneEnvironment)}.
 *
 * @param <T> type of the clone
 */
public interface ICloneResult<T extends MDFObject> {

    /**
     * @return the clone, or <code>null</code> if the clone environment skipped the object
     */
    public T getClone();
}
