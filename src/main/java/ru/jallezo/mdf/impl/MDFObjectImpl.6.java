package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.GAdapterFactory;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.mdfobject.IRightsManagementCacheInvalidator;
import ru.jallezo.mdf.impl.mdfobject.RightsManagementCacheInvalidator;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject, Cloneable
{
  protected String _xmiId;
  protected MContainer<?> _mdfContainer;

  
  private void refSetEnumerationAttributeValue(final Attribute theAttribute, String theValue)
  {
    // A null or unset value clears the enumeration attribute
    if (theValue == null || theValue.equals("undefined")) {
      mdfSetValue(theAttribute.getName(), null);
      return;
    }

    final List<?> possibleValues = refGetPossibleEnumerationValues(theAttribute.getName());
    // Only values known for this enumeration are set
    if (! possibleValues.contains(theValue)) {
      return;
    }
    Class<?> enumClass = null;
    final String enumerationName = theAttribute.getName();

    try {
      if (repository.supportsFeatureInfo()) {
        final MDFAttributeInfo mdfGetAttributeInfo = mdfGetClass().mdfGetAttributeInfo(enumerationName);
        final Class<?> featureType = mdfGetAttributeInfo.getFeatureType();
        // The enum class is found by the same "Enum" suffix convention, loaded through the
        // repository's class loader.
        enumClass = repository.getClass().getClassLoader().loadClass(featureType.getName() + "Enum");
        if (enumClass == null) {
          enumClass = featureType;
        }

        if (enumClass.isEnum()) {
          for (final Object enumConst : enumClass.getEnumConstants()) {
            // The match ignores case, and every matching constant is set in turn. Constants that
            // differ only in case therefore leave the last one set.
            if (enumConst.toString().equalsIgnoreCase(theValue)) {
              mdfSetValue(enumerationName, enumConst);
            }
          }
        }
        else {
          return;
        }

      }
      else {
        /*
         * enumerationName starts always with a lower case the getter starts always with upper case
         */
        final String capitalEnumName = enumerationName.substring(0, 1).toUpperCase() + enumerationName.substring(1);
        // The accessors are found by convention, so the attribute "kind" needs getKind() and
        // setKind(...) on the interface class.
        final Method getter = this.mdfGetInterfaceClass().getMethod("get" + capitalEnumName);

        final Class<?> returnType = getter.getReturnType();

        // The enum class is found by naming convention: the getter's return type name plus "Enum".
        // Passing false loads it without running its static initializer.
        enumClass = Class.forName(returnType.getName() + "Enum", false, this.getClass()
            .getClassLoader());

        // Java identifiers cannot start with a digit, so constants for such values carry a leading
        // underscore. The lookup is also upper-cased, so "2d" resolves to the field "_2D".
        if (theValue.length() > 0 && Character.isDigit(theValue.charAt(0))) {
          theValue = "_" + theValue;
        }

        final Field field = enumClass.getField(theValue.toUpperCase());
        final Object valueObject = field.get(this);

        // The setter's parameter type must equal the getter's return type, or
        // NoSuchMethodException is logged below.
        final Method setter = this.mdfGetInterfaceClass().getMethod("set" + capitalEnumName, getter.getReturnType());
        setter.invoke(this, valueObject);
      }
    }
    catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | NoSuchFieldException | SecurityException
        | ClassNotFoundException e) {
      // Reflection failures are logged, not rethrown, so callers cannot tell whether the value was
      // set.
      Log.logException("Couldn't set enumeration value " + theAttribute.getName(), e);

    }

  }
  
  /**
   * @deprecated use the MDF approach MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(...)
   */
  @Override
  @Deprecated
  public List<?> refGetPossibleEnumerationValues(final String theEnumerationName) {
    // The "undefined" entry added here is the same sentinel that refSetEnumerationAttributeValue
    // treats as clearing the attribute.
    return MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(this, theEnumerationName, "undefined");
  }


  @Override
  public boolean refIsEnumeratedAttribute(final String theAttributeName) {
    return MDFObjectUtil.isEnumeratedAttribute(this, theAttributeName);
  }


  @Override
  public List<?> refGetAllAttributesNames()
  {
    final Collection<Attribute> metaObjects = refGetAllAttributeMetaObjects();
    // The set collapses names that occur more than once across the type hierarchy. Sorting gives
    // callers a stable alphabetical order.
    final Collection<String> unsorted = new HashSet<String>();

    for (final Attribute attrib : metaObjects) {
      unsorted.add(attrib.getName());
    }

    final List<String> result = new ArrayList<String>(unsorted);
    Collections.sort(result);

    return result;
  }


  @Override
  public Collection<Attribute> refGetAllAttributeMetaObjects() {
    return MDFObjectUtil.getMetaClassInformation(this, Attribute.class, null);
  }


  @Override
  public Collection<RefObject> refGetChildren() {
    return refCreateCollectionOfRefObjects(mdfGetElementContents());
  }

  
  /**
   * @deprecated The role name is by no means unique for a given type therefore this method has little value and may be
   * misleading or error-prone
   */
  @Override
  @Deprecated
  public Collection<RefObject> refGetChildren(final String theRoleName) {

    if (!mdfIsRemoved()) {
      final Object value = mdfGetValue(theRoleName);
      if (value == null) {
        return Collections.emptyList();
      }
      return refCreateCollectionOfRefObjects(value);
    }
    else {
      return Collections.emptyList();
    }
  }


  private Collection<RefObject> refCreateCollectionOfRefObjects(final Object theMDFs)
  {
    final Collection<RefObject> result = new ArrayList<RefObject>();

    // Accepts a collection or a single MDFObject. Any other value gives an empty list. Collection
    // elements must be MDFObjects, or the cast throws ClassCastException.
    if (theMDFs instanceof Collection) {
      for (final Object name : (Collection<?>)theMDFs) {
        final MDFObject aMdfObject = (MDFObject)name;
        result.add(aMdfObject);
      }
    }

    if (theMDFs instanceof MDFObject) {
      final RefObject me = (RefObject)theMDFs;
      result.add(me);
    }

    return result;
  }


  @Override
  public RefObject refGetParent()
  {
    return refImmediateComposite();
  }


  @Override
  public String refGetContainingRolenameFromParent() {
    return mdfGetImmediateCompositeAttribute();
  }


  @Override
  public RefObject refGetReference(final String theRoleName) {
    final Object value = mdfGetValue(theRoleName);
    if (value instanceof MDFObject) {
      return (RefObject)value;
    }
    else {
      return null;
    }
  }


  @Override
  public Collection<?> refGetReferences(final String theRoleName) {
    final Object value = mdfGetValue(theRoleName);
    if (value == null) {
      // The shared immutable empty list is returned, so callers must not add to it.
      return Collections.EMPTY_LIST;
    }
    return refCreateCollectionOfRefObjects(value);
  }


  @Override
  public Collection<RefObject> refGetReferencesOfType(final String theRoleName, final String theReferenceType) {
    // Goes through the role-name lookup, so a removed object yields an empty result. The type is
    // compared by simple MOF name, not qualified name.
    final Collection<RefObject> children = refGetChildren(theRoleName);
    // The set drops duplicates and gives no defined order.
    final Collection<RefObject> childrenOfType = new HashSet<RefObject>();
    for (final RefObject child : children) {
      if (child.refGetType().equals(theReferenceType)) {
        childrenOfType.add(child);
      }
    }

    return childrenOfType;
  }


  @Override
  public String mdfGetQualifiedType()
  {
    return mdfGetClass().mdfGetQualifiedMofName();
  }


  @Override
  public String refGetType()
  {
    return mdfGetClass().mdfGetMofName();
  }


  @Override
  public MofClass refGetTypeClass() {
    return (MofClass)refMetaObject();
  }


  @Override
  public String getObjectClass() {
    return refGetType();
  }


  @Override
  public String refGetFullType() {
    return this.mdfGetInterfaceClass().getCanonicalName();
  }


  @Override
  public List<?> refGetAllChildrenRoleNames() {
    final List<String> childrenRoleNames = new LinkedList<String>();
    final Collection<?> allTypes = MDFObjectUtil.getAllTypes(this);

    for (final Object name : allTypes) {
      final MofClass mofClass = (MofClass)name;
      final List<?> content = mofClass.getContents();
      for (final Object cont : content) {
        if (cont instanceof Reference) {
          final AssociationEnd myEnd = ((Reference)cont).getReferencedEnd();
          final AssociationEnd oppositeEnd = MDFObjectUtil.getOppositeAssociationEnd(myEnd);
          // A role is a child role when the opposite end is composite, meaning this object is the
          // owner.
          if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
            childrenRoleNames.add(myEnd.getName());
          }
        }
      }
    }
    // The list is sorted by name. One name can appear more than once if several types declare it.
    Collections.sort(childrenRoleNames);
    return childrenRoleNames;
  }


  @Override
  public AssociationEnd refGetAssociationEnd(final String theRoleName) {
    final Collection<Reference> references = MDFObjectUtil.getMetaClassInformation(this, Reference.class, theRoleName);
    // An ambiguous role name, matched by more than one Reference, yields null just like an unknown
    // name.
    if (references.size() > 1 || references.isEmpty()) {
      return null;
    }

    final Reference ref = references.iterator().next();

    final AssociationEnd associationEnd = ref.getReferencedEnd();
    return associationEnd;
  }


  @Override
  public boolean refIsSubtypeOf(final MDFObject theMDFToCheckAgainst)
  {
    final Class<?> interfaceClass = theMDFToCheckAgainst.mdfGetInterfaceClass();
    // The check compares interface classes, so an object is a subtype of any object of its own
    // interface.
    return interfaceClass.isAssignableFrom(mdfGetInterfaceClass());

  }


  @Override
  public boolean refIsSubtypeOf(final RefObject theModelElementToCheckAgainst)
  {
    // Arguments must be MDFObjects, or the cast throws ClassCastException.
    return refIsSubtypeOf((MDFObject)theModelElementToCheckAgainst);
  }


  @Override
  public boolean refIsSubtypeOf(final String theSuperType)
  {
    final Collection<?> myTypes = MDFObjectUtil.getAllTypes(this);

    for (final Object name : myTypes) {
      final MofClass mofClass = (MofClass)name;
      // Only simple MOF names are compared, so equally named classes in different packages both
      // match.
      if (mofClass.getName().equals(theSuperType)) {
        return true;
      }
    }
    return false;
  }


  @Override
  public boolean refIsChildRole(final String theRoleName) {
    return refGetAllChildrenRoleNames().contains(theRoleName);
  }


  @Override
  public String refGetModelPath() {
    String path = refGetElementName();
    final RefObject parent = refImmediateComposite();
    if (parent != null) {
      // The path is built recursively up the composite chain, for example "Root/Pkg/Elem". A "/"
      // inside a name is not escaped.
      path = parent.refGetModelPath() + "/" + path;
    }
    return path;
  }


  @Override
  public String refGetElementName()
  {
    MDFOutermostPackage outermostPackage = this.mdfGetOutermostPackage();
    if (outermostPackage instanceof MDFOutermostPackageImpl) {
      Set<IMDFNameProvider> mdfNameProviders = ((MDFOutermostPackageImpl)outermostPackage).getMDFNameProviders();
      // The first provider able to name the object with a non-null result wins. The set's
      // iteration order decides between several providers.
      for (IMDFNameProvider nameProvider : mdfNameProviders) {
        if (nameProvider.canDetermineNameFor(this)) {
          String name = nameProvider.getName(this);
          if (name != null) {
            return name;
          }
        }
      }
    }

    String nsURI = MDFObjectUtil.getNsURI(this);

    if (nsURI == null) {
      nsURI = "";
    }
    else {
      nsURI = " (" + nsURI + ")";
    }
    // Show something meaningful rather than null
    return this.mdfGetInterfaceClass().getSimpleName() + nsURI + " [UUID: " + mdfGetUUID() + " XMIID: " + _xmiId + "]";
  }


  @Override
  public String toString() {
    // The removed check comes first, so name providers are never asked about removed objects.
    if (refIsRemoved()) {
      return "<Object is removed>";
    }
    return refGetElementName();
  }


  @Override
  public String mdfGetFeatureOfNameAttribute() {
    return null;
  }


  public Object getAdapter(final Class adapter) {
    return GAdapterFactory.getInstance().getAdapter(this, adapter);
  }


  protected boolean isRightsManagementInitialized() {
    return repository.isRightsManagementInitialized(this);
  }


  protected void setRightsManagementInitialized(final boolean initialized) {
    repository.setRightsManagementInitialized(this, initialized);
  }


  @Override
  public boolean hasReadAccess() {
    if (!repository.isRightsManagementActive()) {
      return true;
    }
    // The metaclass check runs before the object cache is built, so a class-level refusal never
    // triggers initCache.
    if (!refGetClass().hasReadAccess()) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionMetaClassAccess(this);
      return false;
    }
    // The cache is filled lazily on the first query after an invalidation.
    if (!isRightsManagementInitialized()) {
      initCache();
    }
    final boolean readAccess = hasReadAccessCached();
    if (!readAccess) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionObjectAccess(this);
    }
    return readAccess;
  }


  @Override
  public boolean hasReadAccess(final String attribute) {
    if (!repository.isRightsManagementActive()) {
      return true;
    }
    if (!refGetClass().hasReadAccess(attribute)) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, attribute);
      return false;
    }
    if (!isRightsManagementInitialized()) {
      initCache();
    }
    if (!hasReadAccessCached(attribute)) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, attribute);
      return false;
    }
    // Attribute read access also needs object read access. It is checked last, so an attribute
    // refusal event fires before any object refusal event.
    if (!hasReadAccess()) {
      return false;
    }
    return true;
  }


  @Override
  public boolean hasWriteAccess(final String attribute) {
    if (!repository.isRightsManagementActive()) {
      return true;
    }

    boolean checkObjectHiearchy = true;
    final boolean hasWriteAccess = refGetClass().hasWriteAccess(attribute);
    final boolean hasWriteAccessIfNothingLocked = refGetClass().hasWriteAccessIfNothingLocked(attribute);

    // Granting write-if-nothing-locked together with read on the attribute skips the object-level
    // write check at the end.
    if (hasWriteAccessIfNothingLocked && refGetClass().hasReadAccess(attribute)) {
      checkObjectHiearchy = false;
    }

    // Refusal here needs both forms of class-level write access to be missing.
    if (!hasWriteAccess && !hasWriteAccessIfNothingLocked) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attribute, RefuseReason.NOT_WRITABLE);
      return false;
    }

    final Set<String> typeOfRelationNamesAndOppositeRole = mdfGetOppositeTypeOfAndRoleRelationNames();
    // typeOf and opposite role relations count as writable whenever they are readable, bypassing
    // the cached write rights.
    if (typeOfRelationNamesAndOppositeRole.contains(attribute)) {
      return hasReadAccess(attribute);
    }

    if (!isRightsManagementInitialized()) {
      initCache();
    }

    if (!hasWriteAccessCached(attribute)) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attribute, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
      return false;
    }
    // An explicit attribute-level grant wins over the object-level write check below.
    if (hasExplicitWriteAccessCached(attribute)) {
      return true;
    }
    // Passes true because the metaclass check was already done at attribute level.
    if (checkObjectHiearchy && !hasWriteAccess(true)) {
      return false;
    }
    return true;
  }


  /**
   * Returns whether the attribute is not locked and new locks can be obtained for it.
   * 
   * @param attribute Name of the attribute
   * @return Returns true if there is write access to the attribute and no locks exist yet
   */
  public boolean hasWriteAccessIfNoLocking(final String attribute) {
    if (!repository.isRightsManagementActive()) {
      return true;
    }
    final boolean writeAccess = refGetClass().hasWriteAccessIfNothingLocked(attribute);
    if (!writeAccess) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attribute, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
    }
    return writeAccess;
  }


  @Override
  public boolean hasWriteAccess() {
    return hasWriteAccess(false);
  }


  public boolean hasWriteAccess(final boolean bypassMetaClassCheck) {
    if (!repository.isRightsManagementActive()) {
      return true;
    }

    // With the bypass set, only the cached object authority decides.
    if (!bypassMetaClassCheck && !refGetClass().hasWriteAccess()) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionMetaClassChange(this);
      return false;
    }

    if (!isRightsManagementInitialized()) {
      initCache();
    }
    final boolean writeAccess = hasWriteAccessCached();
    if (!writeAccess) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionObjectChange(this);
    }
    return writeAccess;
  }


  @Override
  public final void invalidateRightsManagementCache() {
    // Invalidation is hierarchical, so related objects lose their cached rights as well as this
    // one.
    IRightsManagementCacheInvalidator invalidator = RightsManagementCacheInvalidator.build(mdfGetOutermostPackage());
    invalidator.invalidateHierarchical(this);
  }


  private void initCache()
  {
    // With no authority provider, the object is readable and writable.
    boolean hasReadAccess = true;
    boolean writeAccess = true;

    final IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
    if (authorityProvider != null) {
      final Map<String, RefEnum> attributeAuthority = new HashMap<String, RefEnum>();

      // Attribute entries are cleared before refilling, so rights from an earlier provider result
      // do not survive. The provider fills attributeAuthority as an out parameter.
      repository.clearAttributesCache(this);
      final Object objectAuthority = authorityProvider.getObjectAuthority(this, attributeAuthority);
      writeAccess = authorityProvider.getWriteAccessEnumSet().contains(objectAuthority);
      hasReadAccess = authorityProvider.getReadAccessEnumSet().contains(objectAuthority);

      final Set<Map.Entry<String, RefEnum>> entrySet = attributeAuthority.entrySet();

      for (final Map.Entry<String, RefEnum> entry : entrySet) {
        final RefEnum attribAuth = entry.getValue();
        // A null authority leaves that attribute without cached entries.
        if (attribAuth != null) {
          final String attributeName = entry.getKey();
          setExplicitWriteAccessCached(authorityProvider.getWriteAccessEnumSet().contains(attribAuth), attributeName);
          setWriteAccessCached(authorityProvider.getWriteAccessEnumSet().contains(attribAuth), attributeName);
          setReadAccessCached(authorityProvider.getReadAccessEnumSet().contains(attribAuth), attributeName);
        }
      }
    }
    setReadAccessCache(hasReadAccess);
    setWriteAccessCached(writeAccess);
    // The flag is set only after all entries are written, because the access checks use it to skip
    // initCache.
    setRightsManagementInitialized(true);
  }


  @Override
  public boolean mdfIsPossibleElementOfMDFContainer(MContainer<?> container) {
    return false;
  }


  @Override
  public MContainer<?> mdfGetMDFContainer() {
    // While a time slice is active, an original object reports its shadow's container whenever a
    // shadow exists.
    if (this.repository.isTimeSliceActive() && !this.isShadowArtifact()) {
      checkTimeSliceTransaction(false);
      this.aquireTimeSliceReadLock();
      MDFObject shadow = getShadowArtifact(this, false);
      if (shadow != null) {
        this.releaseTimeSliceReadLock();
        return shadow.mdfGetMDFContainer();
      }
    }
    try {
      return this._mdfContainer;
    }
    finally {
      this.releaseTimeSliceReadLock();
    }
  }


  @Override
  public MContainer<?> mdfGetMDFContainerOfRoot() {
    return mdfGetMDFContainer();
  }


  @Override
  public void mdfSetMDFContainer(MContainer<?> container) {
    // Writes go to the shadow, so the original's own field is not changed while a time slice is
    // active.
    if (this.repository.isTimeSliceActive() && !this.isShadowArtifact()) {
      checkTimeSliceTransaction(true);
      MDFObjectImpl shadow = getShadowArtifact(this, true);
      shadow.mdfSetMDFContainer(container);
    }
    else {
      this._mdfContainer = container;
    }
  }

  /**
   * @return false per default
   */
  @Override
  public boolean mdfIsPossibleMDFContainerRoot() {
    return false;
  }

  /**
   * Test if the object is marked as the current MDF-Container-root.
   */
  @Override
  public boolean mdfIsMDFContainerRoot() {
    if (this.repository.isTimeSliceActive() && !this.isShadowArtifact()) {
      checkTimeSliceTransaction(false);
      this.aquireTimeSliceReadLock();
      MDFObjectImpl shadow = getShadowArtifact(this, false);
      if (shadow != null) {
        this.releaseTimeSliceReadLock();
        return shadow.mdfIsMDFContainerRoot();
      }
    }
    try {
      // Without reusable container support, no object is ever a container root.
      if (!mdfGetOutermostPackage().hasReusableContainerSupport() || this._mdfContainer == null) {
        return false;
      }
      else {
        if (this.repository.isTimeSliceActive()) {
          Object root = this._mdfContainer.mdfGetRoot();
          // A shadow also counts as root when the container's root is its original.
          return (root == this) || (root != null && isShadowArtifact() && (root == this.repository
              .getOriginalForShadow(this)));
        }
        else {
          return this._mdfContainer.mdfGetRoot() == this;
        }
      }
    }
    finally {
      this.releaseTimeSliceReadLock();
    }
  }

  
  /**  Replaces all MDFContainer relations, derived classes need to implement the logic
   * 
   * @deprecated please use {@link #updateMDFContainerOfRelatedObjects(MContainer)}
   */
  @Deprecated
  public void updateMDFContainerOfRelatedObjects() {
  }

  /**  Replaces all MDFContainer relations, derived classes need to implement the logic
   * @param containerToBeReplaced original source container
   */
  public void updateMDFContainerOfRelatedObjects(MContainer<?> containerToBeReplaced) {
  }

  /** Helper to change all relations of roleId to mdfObject in the mdfcontainer to the container of this.
   */
  public void mdfUpdateMDFContainerFor(int roleId, MDFObject mdfObject, MContainer<?> containerToBeReplaced)
  {
  }

  /**  The Clone environment for reusage of objects, keeping the element UUIDs.
   * @return the Clone environment for reusage of objects.
   */
  public static CloneEnvironment generateDefaultReusageCloneEnvironment(MDFOutermostPackage outermostPackage) {
    // This differs from the copy environment only in preserving element UUIDs.
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = true;
    cloneEnvironment._copyContextAttributes = true;
    cloneEnvironment._withChildren = true;
    cloneEnvironment._withSameContainer = true;
    cloneEnvironment._copyExternalRelations = false;
    cloneEnvironment._copyIsTypeOfRelations = true;
    cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = true;
    cloneEnvironment._containerToLinkWith = null;
    cloneEnvironment._createInstances = true;
    cloneEnvironment._preserveElementUUIDs = true;
    cloneEnvironment._foreignDestinationOutermostPackage = false;
    cloneEnvironment._destinationOutermostPackage = outermostPackage;
    return cloneEnvironment;
  }

  /**  The Clone environment for copies of objects, without keeping the element UUIDs.
   * @return the Clone environment for copies of objects.
   */
  public static CloneEnvironment generateDefaultCopyCloneEnvironment(MDFOutermostPackage outermostPackage) {
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = true;
    cloneEnvironment._copyContextAttributes = true;
    cloneEnvironment._withChildren = true;
    cloneEnvironment._withSameContainer = true;
    cloneEnvironment._copyExternalRelations = false;
    cloneEnvironment._copyIsTypeOfRelations = true;
    cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = true;
    cloneEnvironment._containerToLinkWith = null;
    cloneEnvironment._createInstances = true;
    // UUIDs are not preserved, so copies get fresh UUIDs and can coexist with their sources.
    cloneEnvironment._preserveElementUUIDs = false;
    cloneEnvironment._foreignDestinationOutermostPackage = false;
    cloneEnvironment._destinationOutermostPackage = outermostPackage;
    return cloneEnvironment;
  }

}
