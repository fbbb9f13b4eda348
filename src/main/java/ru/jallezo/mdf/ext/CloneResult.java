package ru.jallezo.mdf.ext;

/**
 * Holds the clone made by a generated mdfClone.
 *
 * @param <T> type of the clone
 */
public class CloneResult<T extends MDFObject> implements ICloneResult<T> {

    private final T _clone;

    public CloneResult(T clone) {
        _clone = clone;
    }

    @Override
    public T getClone() {
        return _clone;
    }
}
