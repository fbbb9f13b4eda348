package javax.jmi.reflect;

import java.util.Collection;

/**
 * The operations of this interface provide the reflective access to the links
 * of an association of an MOF model. A link connects an object of the first
 * end with an object of the second end.
 */
public interface RefAssociation extends RefBaseObject {

    /**
     * Returns all links of this association.
     * 
     * @return a collection of {@link RefAssociationLink}s.
     */
    Collection refAllLinks();

    /**
     * Tests whether the two objects are linked by this association.
     * 
     * @param endOne
     *            the object at the first end.
     * @param endTwo
     *            the object at the second end.
     * @return {@code true} if the link exists; {@code false} if it does not or
     *         if an object does not have the type of its end.
     */
    boolean refLinkExists(Object endOne, Object endTwo);

    /**
     * Returns the objects linked to {@code queryObject} at the end
     * {@code queryEnd}.
     * 
     * @param queryEnd
     *            the AssociationEnd meta object of the end to navigate to.
     * @param queryObject
     *            an object of the opposite end.
     * @return the linked objects.
     * @throws InvalidCallException
     *             if the end is unknown or not navigable.
     * @throws TypeMismatchException
     *             if {@code queryObject} does not have the type of the
     *             opposite end.
     */
    Collection refQuery(Object queryEnd, Object queryObject);

    /**
     * Returns the objects linked to {@code queryObject} at the end named
     * {@code queryEnd}.
     * 
     * @param queryEnd
     *            the name of the end to navigate to.
     * @param queryObject
     *            an object of the opposite end.
     * @return the linked objects.
     * @throws InvalidCallException
     *             if the end is unknown or not navigable.
     * @throws TypeMismatchException
     *             if {@code queryObject} does not have the type of the
     *             opposite end.
     */
    Collection refQuery(String queryEnd, Object queryObject);

    /**
     * Adds a link between the two objects.
     * 
     * @param endOne
     *            the object at the first end.
     * @param endTwo
     *            the object at the second end.
     * @throws TypeMismatchException
     *             if an object does not have the type of its end.
     */
    void refAddLink(Object endOne, Object endTwo);

    /**
     * Removes the link between the two objects.
     * 
     * @param endOne
     *            the object at the first end.
     * @param endTwo
     *            the object at the second end.
     * @throws NotFoundException
     *             if the link does not exist.
     * @throws TypeMismatchException
     *             if an object does not have the type of its end.
     */
    void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException;
}
