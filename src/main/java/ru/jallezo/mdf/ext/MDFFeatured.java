package ru.jallezo.mdf.ext;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;

import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefFeatured;

import ru.jallezo.mdf.ext.event.MDFFeatureListener;

/**
 * MDF specific extension for RefFeatured.
 * <p/>
 * These objects may be instances of RefObject ({@link MDFObject}) or RefAssociation. Note, that for collection-based
 * associations ({@link MDFCollectionAssociation}), the values are returned for the "container object". Thus, to get or
 * set the attribute "aName" of the object at Position "3" in a list "a", "a.mdfSetValue("aName[3]")" should be used.
 *
 */
@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
public interface MDFFeatured extends MDFBaseObject, RefFeatured {

    /**
     * Method to add an event listener.
     * <p>
     */
    public void addMDFFeatureListener(MDFFeatureListener l);

    /**
     * Method to remove an event listener.
     * <p>
     */
    public void removeMDFFeatureListener(MDFFeatureListener l);


    /**
     * Returns all the elements of a list to hold the event listeners.
     * <p>
     */
    public java.util.List<MDFFeatureListener> mdfGetElementListeners();

    /**
     * Sets a value.
     *
     * @param elementName
     *            Name of the element to set.
     * @param newValue
     *            New value for the element.
     */
    public void mdfSetValue(String elementName, Object newValue);

    /**
     * Reads a value.
     * <p>
     */
    public Object mdfGetValue(String elementName);

    /**
     * Method that returns all referenced MDFObjects as a map of feature-names and feature-value pairs.
     * <p>
     */
    public void mdfGetReferences(Map<?, ?> references);

    /**
     * Return the class of the attribute/role even if the holding instance is null of it's an attribute or if it's multivalued.
     * <p>
     * For attributes this method expects the name of the attribute in {@code nameOfElement}. This case works very similary to {@link Class#getField(String)}, it just returns
     * the Java-Class. The {@link Class} is either the result of {@link ITypeRegistry#getClassInfo(String)} or the {@link Class}-instance that handles the enum of the attribute (getEnumClass()).
     * <p>
     * If the {@code nameOfElement} is a role then the name of the role may be enclosed in brackets and orderings suffix may be added. For example:<br>
     * <code>
     * "["StateMachine"]"<br>
     * "["StateMachine" [subSM]]"<br>
     * "["StateMachine" ordered by rootState]"<br>
     * "["StateMachine" ordered by rootState,someSubAttribute]"<br>
     * </code> and so on. This String will explicitly say this is the <b>role</b> StateMachine connected per opposite end as subSM ordered by the rootState.
     *
     *
     * @param nameOfElement
     *            The name of the attribute/role of this object.
     * @return The Class of the type of the element if it's a single feature or the element-type if it's a multivalued
     *         feature.<br>
     *         If the feature doesn't exist a {@link RuntimeException} will be thrown.<br>
     *         If {@code nameOfElement} is a role then the arguments such as 'subSM' have <b>no</b> influence on the
     *         resulting {@link Class}.
     *
     * @see Class#getField(String)
     */
    public Class<?> mdfGetFeatureType(String nameOfElement);

    /**
     * Return the class of the element that is a part of the whole collection or the the whole collection itself when the
     * element of the role that is identified by {@code nameOfElement} at the MDF-Object that this method was called on.
     * <p>
     * This method expects the same input as {@link #mdfGetFeatureType(String)}, the purpose of this method differs from that
     * of {@link #mdfGetFeatureType(String)}. When invoked on an instance of a single feature (attribute or role) then this
     * method will always return the same {@link Class} as {@link #mdfGetFeatureType(String)}. For multi-valued elements this
     * is quite different, because this method will return the element of the collection.<br>
     * For single valued attributes the enum-{@link Class} might be returned, for collection-features the Java Interface-Type
     * of the corresponding collection will be returned ({@link List}, {@link Collection}).
     *
     * @param nameOfElement
     *            The name of the feature to test for.
     *
     * @return The element or collection-interface {@link Class} of the feature denoted by {@code nameOfElement}. {@code null}
     *         will be returned when the element cannot be reached; In that case {@link #mdfGetFeatureType(String)} might be
     *         applied.
     */
    public Class<?> mdfGetFeatureElementType(String nameOfElement);
}
