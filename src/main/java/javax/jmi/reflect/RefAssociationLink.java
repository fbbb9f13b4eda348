package javax.jmi.reflect;

/**
 * A link of an association: the pair of objects it connects.
 */
public interface RefAssociationLink {

    /**
     * Returns the object at the first end of the link.
     * 
     * @return the first end object.
     */
    RefObject refFirstEnd();

    /**
     * Returns the object at the second end of the link.
     * 
     * @return the second end object.
     */
    RefObject refSecondEnd();
}
