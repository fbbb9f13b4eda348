package ru.jallezo.mdf.ext;

/**
 * A collection whose storage can be shrunk to its current size.
 */
public interface ITrimmable {

    public void trimToSize();
}
