package com.elredor.generalStore.utilities.mofmodel;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.concurrent.CallableAdapter;
import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IModelBridge;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.LastParentInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Static helpers for navigating meta types, names, tags and containment trees of objects in an MDF
 * repository.
 */
@Keep
public class MDFObjectUtil
{
    /**
     * The worklist starts from the packages of the outermost package and is walked breadth-first,
     * appending sub packages as they are reached. LinkedList makes removing from the front cheap.
     * Abstract meta classes are left out unless withAbstractTypes is true.
     */
    public static List<MofClass> getAllPossibleTypesInModel(final MDFOutermostPackage outermostPackage, final boolean withAbstractTypes)
    {
        final List<MofClass> allPossibleTypes = new LinkedList<>();

        // create package list
        final List<RefPackage> packages = new LinkedList<>(outermostPackage.refGetAllPackages());
        while (!packages.isEmpty())
        {
            // package to check
            final RefPackage pack = packages.remove(0);

            // add this package local classes only
            final Collection<RefClass> allClassesOfPackage = pack.refGetAllClasses();
            for (final RefClass refClass : allClassesOfPackage)
            {
                final MofClass mofClass = (MofClass) refClass.refMetaObject();
                if (mofClass.isAbstract() && !withAbstractTypes)
                {
                    // skip abstract classes
                    continue;
                }
                allPossibleTypes.add(mofClass);
            }

            // add all sub packages to worklist
            final Collection<RefPackage> subPackages = pack.refGetAllPackages();
            packages.addAll(subPackages);
        }

        return allPossibleTypes;
    }

    /**
     * More than one Reference with this role name is treated as an inconsistent meta model and
     * throws an exception. No match returns null.
     */
    public static AssociationEnd getAssociationEnd(final MDFObject mdf, final String theRoleName)
    {
        final Collection<Reference> references = MDFObjectUtil.getMetaClassInformation(mdf, Reference.class, theRoleName);

        if (references.size() > 1)
        {
            throw new IllegalStateException("Multiple associationends found for rolename ('" + theRoleName
                    + "') at getAssociationEnd(...) in ModelElement.java.");
        }

        final Iterator<Reference> it = references.iterator();
        if (it.hasNext())
        {
            final Reference ref = it.next();
            return ref.getReferencedEnd();
        }
        return null;
    }

    public static boolean equals(final MDFObject object, final MDFObject theObjectToCompare)
    {
        return object.equals(theObjectToCompare);
    }

    /**
     * This compares against the meta class of the second object, not the object itself. So two
     * instances of the same class yield true.
     */
    public static boolean isSubtypeOf(final MDFObject object, final MDFObject theMDFToCheckAgainst)
    {
        final Collection<MofClass> myTypes = MDFObjectUtil.getAllTypes(object);
        final MofClass mofClass = (MofClass) theMDFToCheckAgainst.refMetaObject();
        if (myTypes.contains(mofClass))
        {
            return true;
        }

        return false;
    }

    public static boolean isSubtypeOf(final MofClass object, final MofClass theMDFToCheckAgainst)
    {
        final Collection<MofClass> myTypes = MDFObjectUtil.getAllTypes(object);
        return myTypes.contains(theMDFToCheckAgainst);
    }

    public static boolean isFile(final MofClass metaClass)
    {
        final Set<MofClass> visited = new vellavex.utilities.collections.HashSet();

        return isFile(metaClass, visited);
    }

    /**
     * The visited set stops a supertype reachable by several paths from being checked more than
     * once. The start class itself is never added to it.
     */
    private static boolean isFile(final MofClass metaClass, final Set<MofClass> visited)
    {
        if (metaClass instanceof MofFile)
        {
            return true;
        }
        final List<MofClass> supertypes = metaClass.getSupertypes();
        for (final MofClass superType : supertypes)
        {
            if (visited.add(superType) && isFile(superType, visited))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a fully qualified rolename string for the given Checkoutable and the given relativ rolename for this checkoutable.
     * 
     * 
     * This method prefixes the rolename with the class name of the checkoutable. <br>
     * Only the last segment of the rolename is used, the namespace of the class is omitted.
     * 
     */
    public static String getFullyQualifiedRolename(final ICheckoutable checkoutable, final String roleName)
    {
        // Both parts are cut to their last dot segment. For example, class "a.b.Order" with role
        // "x.items" gives "Order.items".
        final String className = checkoutable.getObjectClass();
        final int lastDotPos = className.lastIndexOf('.');
        if (lastDotPos > -1)
        {
            return className.substring(lastDotPos + 1) + "." + MDFObjectUtil.shortenName(roleName);
        }
        return className + "." + MDFObjectUtil.shortenName(roleName);
    }

    /**
     * Types are matched by their simple name, so same-named classes from different packages are
     * not told apart.
     */
    public static boolean isSubtypeOf(final MDFObject object, final String theSuperType)
    {
        final Collection<MofClass> myTypes = MDFObjectUtil.getAllTypes(object);
        // TODO: some faster method needed
        for (final MofClass mofClass : myTypes)
        {
            if (mofClass.getName().equals(theSuperType))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isSubtypeOf(final MofClass object, final String theSuperType)
    {
        final Collection<MofClass> myTypes = MDFObjectUtil.getAllTypes(object);
        // TODO: some faster method needed
        for (final MofClass mofClass : myTypes)
        {
            if (mofClass.getName().equals(theSuperType))
                return true;
        }
        return false;
    }

    /**
     * checks if theRoleName is an available child role
     * 
     */
    public static boolean isChildRole(final MDFObject object, final String theRoleName)
    {
        return MDFObjectUtil.getAvailableChildrenRoleNames(object).contains(theRoleName);
    }

    /**
     * checks if theRoleName is an available reference role
     * 
     */
    public static boolean isReferenceRole(final MDFObject object, final String theRoleName)
    {
        return MDFObjectUtil.getAvailableReferenceRoleNames(object).contains(theRoleName);
    }

    /**
     * Lookup order: the name provider first, then the repository bridge for MDFObjects. Any other
     * element gets the fixed name "eObject".
     */
    public static String getElementName(final IM2MModelElement object)
    {
        final IMDFNameProvider nameProvider = NameProvider.getNameProvider(object);
        if (nameProvider != null)
        {
            return nameProvider.getName(object);
        }
        if (object instanceof MDFObject)
        {
            final IModelBridge<?, ?, ?, ?> bridge = ((MDFObject) object).mdfGetOutermostPackage().getBridge();
            return bridge.getNameOfElement(object);
        }

        return "eObject";
    }

    /**
     * A name provider returning null means it did not apply the name. Only then does the bridge
     * set it. A non-null result skips the bridge.
     */
    public static void setElementName(final MDFObject theObject, final String theNewName)
    {
        final IMDFNameProvider nameProvider = NameProvider.getNameProvider(theObject);
        if (nameProvider != null)
        {
            final String newName = nameProvider.setName(theObject, theNewName);
            if (newName != null)
            {
                return;
            }
        }
        final IModelBridge<?, ?, ?, ?> bridge = theObject.mdfGetOutermostPackage().getBridge();
        bridge.setNameOfElement(theObject, theNewName);
    }

    /**
     * For example, "pkg.Name" gives "Name", and a name without a dot is returned unchanged. A name
     * ending in a dot gives an empty string.
     */
    public static final String shortenName(final String name)
    {
        final int lastDotPos = name.lastIndexOf('.');
        if (lastDotPos > -1)
        {
            return name.substring(lastDotPos + 1);
        }
        return name;
    }

    /**
     * Get a meta object by name
     * 
     * @return the meta object or null if its class could not be found
     */
    public static MofClass getMetaObject(final String className, final IMDFModelBridge<?, ?, ?> modelBridge)
    {
        // Only a ClassNotFoundException from the class proxy lookup is logged and turned into
        // null. Failures during the local name lookup propagate.
        final Class<? extends RefObject> classForName = modelBridge.getClassFromLocalName(getCorrectClassTypeName(modelBridge.getGenericExtend(), className, null));

        try
        {
            final Class<? extends RefClass> classClassFromInterface = modelBridge.getClassClassFromInterface(classForName);
            final RefClass metaObjectRef = modelBridge.getGenericExtend().getMetaObject(classClassFromInterface);

            final MofClass metaObject = (MofClass) metaObjectRef.refMetaObject();
            return metaObject;
        }
        catch (final ClassNotFoundException e)
        {
            Log.logException("", e);
            return null;
        }
    }

    /**
     * 
     * get the MetaObject ot the given model interface class
     * 
     * @param interfaceType
     *            the interface class of a model element object
     * @param outermost
     *            the outermost package which contains the class
     * @return the MetaObject of the given interface model class
     */
    public static MofClass getMetaObject(final Class<? extends MDFObject> interfaceType, final MDFOutermostPackage outermost)
    {
        return (MofClass) MDFObjectUtil.getMDFClass(outermost, interfaceType).refMetaObject();
    }

    /**
     * Find the nearest common parent of these/this two objects. returns null if there is no parent. if one of the objects has removed and not recovered yet, a null or a wrong parent may be delvired.
     * 
     * @param thisObject
     * @param otherObject
     * @return the nearest common parent or null
     */
    public static final MDFObject findNearestCommonParent(final MDFObject thisObject, final MDFObject otherObject)
    {
        // Both objects count as their own parents. If the objects are the same, or one contains
        // the other, the result is that object. The second walk climbs from otherObject, so the
        // first hit is the deepest shared ancestor.
        MDFObject commonParent = null;
        final Set<MDFObject> thisParents = new HashSet<MDFObject>();
        MDFObject parentObject = thisObject;
        while (parentObject != null)
        {
            thisParents.add(parentObject);
            parentObject = parentObject.refImmediateComposite();
        }

        parentObject = otherObject;
        while (parentObject != null)
        {
            if (thisParents.contains(parentObject))
            {
                commonParent = parentObject;
                break;
            }
            parentObject = parentObject.refImmediateComposite();
        }

        return commonParent;
    }

    /**
     * Find the nearest common parent of these/this two artifacts. The artifacts may have deleted and not recovered yet. returns null if there is no parent.
     * 
     * @param thisObject
     * @param otherObject
     * @return the nearest common parent or null
     */
    public static final MDFObject findNearestCommonParentForDetechedArtifacts(final MDFObject thisObject, final MDFObject otherObject)
    {
        // Same walk as findNearestCommonParent, but when an object has no composite, its parent
        // recorded by the outermost package is used instead. This lets removed elements still
        // reach their former ancestors. The walk stops only when no such record exists.
        MDFObject commonParent = null;
        final Set<MDFObject> thisParents = new HashSet<MDFObject>();
        final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) thisObject.mdfGetOutermostPackage();

        MDFObject parentObject = thisObject;
        while (parentObject != null)
        {
            thisParents.add(parentObject);
            if (parentObject.refImmediateComposite() != null)
            {
                parentObject = parentObject.refImmediateComposite();
            }
            else
            {
                final LastParentInfo lastParentObject = outermostPackage.getLastParentObject(parentObject);
                if (lastParentObject == null)
                {
                    break;
                }
                parentObject = (MDFObject) lastParentObject.getLatParent();
            }
        }

        parentObject = otherObject;
        while (parentObject != null)
        {
            if (thisParents.contains(parentObject))
            {
                commonParent = parentObject;
                break;
            }
            if (parentObject.refImmediateComposite() != null)
            {
                parentObject = parentObject.refImmediateComposite();
            }
            else
            {
                final LastParentInfo lastParentObject = outermostPackage.getLastParentObject(parentObject);
                if (lastParentObject == null)
                {
                    break;
                }
                parentObject = (MDFObject) lastParentObject.getLatParent();
            }
        }

        return commonParent;
    }

    /**
     * Only the first tag whose id equals the MDFTag name is examined; later tags with the same id
     * are ignored. With no expected values, the presence of the tag is enough. Otherwise the
     * values must match one-to-one, in order, against each expected value's toString(). For
     * example, the values ["1", "true"] match the expected values (1, true).
     */
    public static boolean hasTag(final List<?> tagList, final MDFTag mdfTag, final Object... expectedValues)
    {
        for (final Object o : tagList)
        {
            final Tag tag = (Tag) o;
            if (!mdfTag.getTagName().equals(tag.getTagId()))
            {
                continue;
            }
            if (expectedValues.length > 0)
            {
                final List<?> values = tag.getValues();
                if (values.isEmpty())
                {
                    return false;
                }
                if (values.size() != expectedValues.length)
                {
                    return false;
                }
                int count = 0;
                boolean expectedValuesMatch = true;
                for (final Object valueFromTag : values)
                {
                    final Object expectedValue = expectedValues[count++];
                    if (!valueFromTag.equals(expectedValue.toString()))
                    {
                        expectedValuesMatch = false;
                        break;
                    }
                }
                return expectedValuesMatch;
            }
            return true;
        }

        return false;
    }

    /**
     * @param modelElement
     * @return a set of all Tagnames that are available for this object
     */
    public static Set<MDFTag> getMDFTags(final ModelElement modelElement)
    {
        final Set<MDFTag> mdfTags = new HashSet<MDFTag>();
        final List tagList = modelElement.getTag();
        for (final Object object : tagList)
        {
            final Tag tag = (Tag) object;
            final String tagId = tag.getTagId();
            for (final MDFTag mdfTag : MDFTag.values())
            {
                if (mdfTag.getTagName().equals(tagId))
                {
                    mdfTags.add(mdfTag);
                }
            }
        }

        return mdfTags;
    }

    /**
     * Loads all transitive children of the parameter
     * 
     * @param refObj
     *            the element to find all children for, this element will not be contained in the resultcollection
     * @param toSaveTo
     *            the collection the children are added to
     * @param preLoadSubTree
     *            pre load the db to load the whole tree in parralel
     */
    public static <T_ElementType extends RefObject> void getAllChildrenRecursive(final RefObject refObj,
            final Collection<T_ElementType> toSaveTo, final boolean preLoadSubTree)
    {
        // A null target collection makes the call a no-op. The preload hint is only possible for
        // MDFObjects; other RefObjects are traversed without it.
        if (toSaveTo == null)
        {
            return;
        }
        if ((refObj instanceof MDFObject) && preLoadSubTree)
        {
            ((MDFObject) refObj).mdfGetOutermostPackage().getDB().hintSubtreeTraverse((MDFObject) refObj);
        }
        internalGetAllChildrenRecursive(refObj, toSaveTo);
    }

    /**
     * Loads all transitive children of the parameter object
     * 
     * @param refObj
     *            the element to find all children for
     */
    public static <T_ElementType extends RefObject> Collection<T_ElementType> getAllChildrenRecursive(final RefObject refObj)
    {
        // The result is a HashSet, so the order is lost and the start object is excluded. The
        // subtree is preloaded.
        final Collection<T_ElementType> children = new HashSet<T_ElementType>();
        MDFObjectUtil.getAllChildrenRecursive(refObj, children);
        return children;
    }

    /**
     * Loads all transitive children of the parameter with preload of the subtree
     * 
     * @param refObj
     *            the element to find all children for, this element will not be contained in the resultcollection
     * @param toSaveTo
     *            the collection the children are added to
     */
    public static <T_ElementType extends RefObject> void getAllChildrenRecursive(final RefObject refObj, final Collection<T_ElementType> toSaveTo)
    {
        MDFObjectUtil.getAllChildrenRecursive(refObj, toSaveTo, true);
    }

    /**
     * The element contents are cast to a Set. Recursion depth equals the depth of the containment
     * tree.
     */
    private static <T_ElementType extends RefObject> void internalGetAllChildrenRecursive(final RefObject refObj, final Collection<T_ElementType> transformed)
    {
        final Set<T_ElementType> set = (Set) refObj.refGetElementContents();

        if (set.size() > 0)
        {
            transformed.addAll(set);
            for (final RefObject ref : set)
            {
                MDFObjectUtil.internalGetAllChildrenRecursive(ref, transformed);
            }
        }
    }

    /**
     * Loads all transitive children of the parameter that are instances of the given interfaceclass. The subtree is preloaded.
     * 
     * @param source
     *            this element will not be part of the returned collection
     * @param toSaveTo
     * @param classConstrain
     */

    public static <T_ElementType extends MDFObject> void getAllChildrenRecursive(final MDFObject source,
            final Collection<T_ElementType> toSaveTo, final Class<T_ElementType> classConstrain)
    {
        MDFObjectUtil.getAllChildrenRecursive(source, toSaveTo, classConstrain, true);

    }

    /**
     * Loads all transitive children in the given subtree of the parameter that are instances of the given interfaceclass.
     * 
     * @param source
     *            this element will not be part of the returned collection
     * @param toSaveTo
     * @param classConstrain
     * @param preLoadSubTree
     *            pre load the db to load the whole tree in parralel
     */
    public static <T_ElementType extends MDFObject> void getAllChildrenRecursive(final MDFObject source,
            final Collection<T_ElementType> toSaveTo, final Class<T_ElementType> classConstrain, final boolean preLoadSubTree)
    {
        if (toSaveTo == null || classConstrain == null)
        {
            return;
        }
        if (preLoadSubTree)
        {
            source.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(source);
        }
        internalGetAllChildrenRecursive(source, toSaveTo, classConstrain);
    }

    /**
     * Every child is descended into, whether or not it matches. Matching descendants below a
     * non-matching element are therefore still collected. The match is made on the runtime class
     * of each element.
     */
    private static <T_ElementType extends MDFObject> void internalGetAllChildrenRecursive(final MDFObject startObject,
            final Collection<T_ElementType> toSaveTo, final Class<T_ElementType> onlyAssignableClasses)
    {
        final Set<MDFObject> set = startObject.refGetElementContents();

        if (set.size() > 0)
        {
            for (final MDFObject ref : set)
            {
                if (onlyAssignableClasses.isAssignableFrom(ref.getClass()))
                    toSaveTo.add((T_ElementType) ref);
                MDFObjectUtil.internalGetAllChildrenRecursive(ref, toSaveTo, onlyAssignableClasses);
            }
        }
    }

    /**
     * Unlike getAllChildrenRecursive, this includes startObject itself. It uses an explicit stack
     * instead of recursion, so deep trees cannot exhaust the call stack. The visit order follows
     * the iteration order of the content sets.
     */
    public static void getAllChildren(final MDFObject startObject, final Collection<MDFObject> toSaveTo, final boolean preLoadSubTree)
    {
        if (toSaveTo == null)
        {
            return;
        }
        if (preLoadSubTree)
        {
            startObject.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(startObject);
        }
        final Stack<MDFObject> stack = new Stack<MDFObject>();
        stack.push(startObject);
        while (!stack.isEmpty())
        {
            final MDFObject object = stack.pop();
            toSaveTo.add(object);
            final Set<MDFObject> refGetElementContents = object.refGetElementContents();
            stack.addAll(refGetElementContents);
        }
    }

    /**
     * Executes the {@link CallableAdapter} recursively on all transitive children of the given {@link MDFObject}. All children are preloaded before calling the {@link CallableAdapter}.
     * 
     * @param artifact
     *            the given {@link MDFObject}
     * @param callable
     *            the given {@link CallableAdapter}
     * 
     * @throws T_CallException
     */
    public static <T_CallException extends Exception> void executeForEachChild(final MDFObject artifact, final CallableAdapter<Void, MDFObject, T_CallException> callable) throws T_CallException
    {
        artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
        internalExecuteForEachChild(artifact, callable);
    }

    /**
     * The order is pre-order: the consumer sees a child before that child's own children. The
     * start artifact itself is not passed to the consumer.
     */
    private static void internalExecuteForEachChild(final MDFObject artifact, final Consumer<MDFObject> callable)
    {
        final Set<MDFObject> elements = artifact.mdfGetElementContents();
        for (final MDFObject element : elements)
        {
            callable.accept(element);
            internalExecuteForEachChild(element, callable);
        }
    }

    /**
     * Executes the consumer recursively on all transitive children. All children are preloaded before calling the consumer.
     * 
     * @param artifact
     *            the artifact to start with
     * @param callable
     *            the consumer
     */
    public static void executeForEachChild(final MDFObject artifact, final Consumer<MDFObject> callable)
    {
        artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
        internalExecuteForEachChild(artifact, callable);
    }

    /**
     * A single adapter instance serves every element: its input is replaced before each call. Its
     * state must therefore not be expected to survive across elements. The order is pre-order:
     * each child is handled before its own children, and the start artifact itself is never passed
     * in.
     */
    private static <T_CallException extends Exception> void internalExecuteForEachChild(final MDFObject artifact, final CallableAdapter<Void, MDFObject, T_CallException> callable)
            throws T_CallException
    {
        final Set<MDFObject> elements = artifact.mdfGetElementContents();
        for (final MDFObject element : elements)
        {
            callable.setInput(element);
            callable.call();
            internalExecuteForEachChild(element, callable);
        }
    }

    /**
     * Executes the {@link CallableAdapter} on the children of the given {@link MDFObject} and descends into the children of a child only if the {@link CallableAdapter} returns
     * <code>true</code> for it. The subtree is preloaded before calling the {@link CallableAdapter}.
     * 
     * @param artifact
     *            the given {@link MDFObject}
     * @param callable
     *            the given {@link CallableAdapter}
     * 
     * @throws T_CallException
     */
    public static <T_CallException extends Exception> void executeForChild(final MDFObject artifact, final CallableAdapter<Boolean, MDFObject, T_CallException> callable) throws T_CallException
    {
        artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
        internalExecuteForChild(artifact, callable);
    }

    /**
     * The callable must return a non-null Boolean, because the result is unboxed. Descending goes
     * through the public executeForChild, so the subtree hint is issued again for every child that
     * returns true.
     */
    private static <T_CallException extends Exception> void internalExecuteForChild(final MDFObject artifact, final CallableAdapter<Boolean, MDFObject, T_CallException> callable) throws T_CallException
    {
        final Set<MDFObject> elements = artifact.mdfGetElementContents();
        for (final MDFObject element : elements)
        {
            callable.setInput(element);
            final Boolean result = callable.call();
            if (result)
            {
                executeForChild(element, callable);
            }
        }
    }

    /**
     * Returns the class proxy type of the given meta class.
     * 
     * @param someRefObject
     *            an object of the repository to look the type up in
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends MDFClass> getClassClass(final MDFObject someRefObject, final MofClass metaClass)
    {
        // This requires the repository to be an MDFOutermostPackageImpl. asSubclass throws if the
        // proxy class is not an MDFClass.
        final MDFOutermostPackageImpl repository = (MDFOutermostPackageImpl) someRefObject.mdfGetOutermostPackage();
        return repository.getClassClass(metaClass).asSubclass(MDFClass.class);
    }

    /**
     * Returns the class proxy type of the meta class of the given object.
     * 
     * @param someRefObject
     */
    public static Class<? extends MDFClass> getClassClass(final MDFObject someRefObject)
    {
        final MofClass metaClass = (MofClass) someRefObject.refMetaObject();
        return getClassClass(someRefObject, metaClass);
    }

    /**
     * Returns the objects ordered so that every element comes after all of its ancestors in the
     * list. Each pass starts at the first remaining element and moves to any later element that
     * contains the current pick, so the pick has no remaining ancestor. For [C, A, B], where A
     * contains B and B contains C, the result is [A, B, C]. Each pass walks parent chains for
     * every remaining element, so the cost grows quadratically with the list size.
     */
    public static List<MDFObject> putListAccordingDescentOrder(final List<MDFObject> theMDFObjects)
    {
        final List<MDFObject> list = new ArrayList<>(theMDFObjects);
        final List<MDFObject> orderedList = new ArrayList<>();
        while (!list.isEmpty())
        {
            MDFObject ancestor = list.get(0);
            for (int j = 0; j < list.size(); j++)
            {
                final MDFObject obComp = list.get(j);
                if (isDescendant(ancestor, obComp))
                {
                    ancestor = obComp;
                }
            }

            list.remove(ancestor);
            orderedList.add(ancestor);
        }
        return orderedList;
    }

    /**
     * Find the roots of the disjunct subtrees of the provided elements. Elements which are descendants of another not removed element of the collection are left out of the result.
     * The given collection is not changed.
     * 
     * @param theObjects
     * @return the roots, or the given collection if all elements are roots
     */
    public static <T_Result extends MDFObject> Collection<T_Result> getRootsOfDisjunctSubtreesAndDeleteChilds(final Collection<T_Result> theObjects)
    {
        // Ancestors are matched by XMI ID, not by object identity. Removed objects are kept out of
        // this map, so a child of a removed element is not dropped because of it.
        final Map<String, T_Result> xmi2Objs = new HashMap<>();
        for (final T_Result obj : theObjects)
        {
            if (obj.refIsRemoved())
            {
                continue;
            }
            xmi2Objs.put(obj.getXMIID(), obj);
        }

        final Set<T_Result> objToBeremoved = new HashSet<>();
        for (final T_Result currentobj : theObjects)
        {
            MDFObject parent = currentobj.refImmediateComposite();
            while (parent != null)
            {
                if (xmi2Objs.get(parent.getXMIID()) != null)
                {
                    objToBeremoved.add(currentobj);
                    break;
                }
                parent = parent.refImmediateComposite();
            }
        }

        if (objToBeremoved.size() > 0)
        {
            final Collection<T_Result> result = new ArrayList<>();
            for (final T_Result refObject : theObjects)
            {
                if (!objToBeremoved.contains(refObject))
                {
                    result.add(refObject);
                }
            }

            return result;
        }

        // This is the caller's own collection instance, returned when nothing is filtered out.
        // Callers must not rely on getting a copy.
        return theObjects;
    }

    /**
     * Extract the set of root RefObjects from the given collection. An element is left out if one of its parents along refImmediateComposite() is contained in the collection.
     * 
     * @param artifacts
     * @return the roots
     */
    public static <T_Result extends RefObject> Set<T_Result> extractRoots(final Collection<T_Result> artifacts)
    {
        // Elements must be MDFObjects, because of the cast below. Ancestors are matched by
        // equality within this set. Removed elements count as ancestors here, which differs from
        // getRootsOfDisjunctSubtreesAndDeleteChilds.
        final Set<T_Result> roots = new HashSet<T_Result>(artifacts);

        final Iterator<T_Result> it = roots.iterator();
        while (it.hasNext())
        {
            final T_Result possibleRoot = it.next();
            MDFObject parent = ((MDFObject) possibleRoot).refImmediateComposite();
            while (parent != null)
            {
                if (roots.contains(parent))
                {
                    it.remove();
                    break;
                }
                parent = parent.refImmediateComposite();
            }
        }
        return roots;
    }

    /**
     * True, if mdfObject is a (transitive) descendant of theComparedMDFObj
     * 
     * @param mdfObject
     * @param theComparedMDFObj
     */
    public static boolean isDescendant(final MDFObject mdfObject, final MDFObject theComparedMDFObj)
    {
        MDFObject theMDFObject = mdfObject;
        // Identity is compared, and an object is never its own descendant.
        if (theMDFObject == theComparedMDFObj)
        {
            return false;
        }
        while (true)
        {
            if (theMDFObject.refImmediateComposite() == null)
            {
                return false;
            }
            theMDFObject = theMDFObject.refImmediateComposite();
            if (theMDFObject == theComparedMDFObj)
            {
                return true;
            }
        }
    }

    /**
     * refAllOfType also returns instances of subclasses. getAllOfExactType uses refAllOfClass and
     * returns only direct instances.
     */
    @SuppressWarnings("unchecked")
    public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType(final MDFOutermostPackage outerMost, final Class<? extends RefClass> type)
    {
        final RefClass typeClass = (RefClass) outerMost.getMetaObject(type);

        return typeClass.refAllOfType();
    }

    public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfExactType(final MDFOutermostPackage outerMost, final Class<? extends RefClass> type)
    {
        final RefClass typeClass = (RefClass) outerMost.getMetaObject(type);

        return typeClass.refAllOfClass();
    }

    /**
     * execute this getAllOfType only if the requested type is supported in given model
     * 
     * @param outerMost
     * @param type
     * @return the objects of the type, or an empty list if the type is not supported
     */
    public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfTypeSafe(final MDFOutermostPackage outerMost, final Class<? extends RefClass> type)
    {
        // An unsupported type yields an immutable empty list instead of a failed meta object
        // lookup.
        if (!isClassInOutermost(outerMost, type))
        {
            return Collections.emptyList();
        }
        return MDFObjectUtil.getAllOfType(outerMost, type);
    }

}
