package com.elredor.generalStore.model;

/**
 * Bit operations on the object status flags of a {@link GMDObject} (see the FLAG_ constants there).
 * Several flags can be combined with {@code |} in one mask.
 */
public final class ObjectStatusFlagsUtil {

    private ObjectStatusFlagsUtil() {
        // static helpers only
    }

    /**
     * @return true when all bits of the mask are set in the flags.
     */
    public static boolean containsFlags(int flags, int mask) {
        return (flags & mask) == mask;
    }

    /**
     * @return the flags with all bits of the mask set.
     */
    public static int setFlags(int flags, int mask) {
        return flags | mask;
    }

    /**
     * @return the flags with all bits of the mask cleared.
     */
    public static int clearFlags(int flags, int mask) {
        return flags & ~mask;
    }

    /**
     * @return the flags with the bits of the mask set (value true) or cleared (value false).
     */
    public static int setFlag(int flags, int mask, boolean value) {
        return value ? setFlags(flags, mask) : clearFlags(flags, mask);
    }
}
