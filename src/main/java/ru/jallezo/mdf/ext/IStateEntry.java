package ru.jallezo.mdf.ext;

/**
 * Scope of a temporarily changed repository state, opened by an execWith... call. Closing it
 * restores the previous state, so it is used with try-with-resources.
 */
public interface IStateEntry extends AutoCloseable {

    @Override
    public void close();
}
