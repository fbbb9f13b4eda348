package javax.jmi.reflect;

/**
 * The direction in which a relation is read. A national language name of a
 * relation holds the name of both directions, the forward name first, then
 * {@link #DIRECTION_SEPARATOR}, then the backward name.
 * 
 * @see RefBaseObject#refNLSName(RefEnum, DirectionEnum)
 */
public enum DirectionEnum {
    /**
     * From the first to the second end: the part before the separator.
     */
    FORWARD,

    /**
     * From the second to the first end: the part after the separator.
     */
    BACKWARD;

    /**
     * Separates the forward from the backward name. It is three characters
     * long.
     */
    public static final String DIRECTION_SEPARATOR = "$$$"; //$NON-NLS-1$
}
