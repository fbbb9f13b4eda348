/*
 * Provides the class-level side of a JMI model: it resolves this class's MOF metaobject, keeps the
 * collection of its own instances, and builds a view over the instances of this class and of every
 * subtype. refAllOfType first asks the repository's model access to load instances, but only when
 * dynamic loading is enabled, and then returns the same view as refAllLoadedOfType. The read and
 * write checks ask the outermost package's authority provider once and store the answers in the
 * repository, per class and per attribute, until invalidateRightsManagementCache clears them.
 * Serialization and several metadata lookups throw UnsupportedOperationException at this level.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.exception.GetAllOfTypeRuntimeException;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

public abstract class MDFClassImpl extends MDFFeaturedImpl implements MDFClass {

	public static final MDFAttributeInfo UUID_ATTRIBUTE_INFO = new MDFAttributeInfo( 4, "UUID", null, null, String.class );
	public static final MDFAttributeInfo XMIID_ATTRIBUTE_INFO = new MDFAttributeInfo( 5, "XMIID", null, null, String.class );

	/**
	 * Shared descriptors for file-related attributes. Each has String as its value type except the
	 * two times, which use Date, and fileSize, which uses Long.
	 */
	public static final MDFAttributeInfo GLOBAL_WORKING_DIRECTORY_ATTRIBUTE_INFO = new MDFAttributeInfo( 0, "globalWorkingDirectory", null, null, String.class );
	public static final MDFAttributeInfo NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO = new MDFAttributeInfo( 0, "nameUniquenessSuffix", null, null, String.class );
	public static final MDFAttributeInfo PERSONAL_WORKING_DIRECTORY_ATTRIBUTE_INFO = new MDFAttributeInfo( 0, "personalWorkingDirectory", null, null, String.class );
	public static final MDFAttributeInfo CHECK_SUM_ATTRIBUTE_INFO = new MDFAttributeInfo( 0, "checkSum", null, null, String.class );
	public static final MDFAttributeInfo FILE_LAST_MODIFICATION_TIME_ATTRIBUTE_INFO = new MDFAttributeInfo( 0, "fileLastModificationTime", null, null, Date.class );
	public static final MDFAttributeInfo FILE_CREATION_TIME_ATTRIBUTE_INFO = new MDFAttributeInfo( 0, "fileCreationTime", null, null, Date.class );
	public static final MDFAttributeInfo ORIG_FILE_NAME_ATTRIBUTE_INFO = new MDFAttributeInfo( 0, "origFileName", null, null, String.class );
	public static final MDFAttributeInfo FILE_ID_ATTRIBUTE_INFO = new MDFAttributeInfo( 0, "fileID", null, null, String.class );
	public static final MDFAttributeInfo FILE_SIZE_ATTRIBUTE_INFO = new MDFAttributeInfo( 0, "fileSize", null, null, Long.class );
	public static final MDFAttributeInfo INFERRED_IDENTITY_ATTRIBUTE_INFO = new MDFAttributeInfo( 128, "inferredIdentity", null, null, String.class );

	/**
	 * Shared zero-length arrays, so code can return an empty result without allocating a new array
	 * each time.
	 */
	protected static final MDFAttributeInfo[] EMPTY_ATTRIBUTE_INFO = new MDFAttributeInfo[ 0 ];
	protected static final MDFRelationInfo[] EMPTY_RELATION_INFO = new MDFRelationInfo[ 0 ];

	private boolean _isRightsManagementInitialized = false;

	protected MDFClassImpl(MDFOutermostPackageImpl outermostPackage) {
		super(outermostPackage);
	}

	/**
	 * Holds the result of refMetaObject. It stays null, and the lookup is repeated, for as long as
	 * no metaobject has been found.
	 */
	private RefObject metaobject;

	@Override
	public javax.jmi.reflect.RefObject refMetaObject() {
		// The immediate package's metaobject is searched through its "contents" value for an
		// element matching mdfGetMofName(). A null package metaobject or a null lookup result
		// leaves the field null.
		if (metaobject == null) {
			RefObject m = refImmediatePackage().refMetaObject();
			if (m != null) {
				metaobject =
					MDFOutermostPackageImpl.lookup(
						(Collection) ((MDFObjectImpl) m).mdfGetValue("contents"),
						this.mdfGetMofName());
			}
		}
		return metaobject;
	}

	@Override
	public abstract String mdfGetMofName();

	@Override
	public String mdfGetQualifiedMofName() {
		// At this level the qualified name is the plain MOF name.
		return mdfGetMofName();
	}

	/**
	 * Holds the instances of exactly this class, without subtypes. It is created lazily and filled
	 * through addToAllClass and removeFromAllClass, and refAllOfClass hands it out.
	 */
	protected Collection allOfClass = null;

	@Override
	public synchronized Collection refAllOfClass() {
		// Uses the same lazy creation as addToAllClass. Both methods are synchronized on this
		// object, so they never create two wrappers, and the collection returned is the one that
		// adds go into.
		if (allOfClass == null) {
			Collection<MDFObject> col = new ArrayList<MDFObject>();
			allOfClass = new MDFRestrictedUnmodifiableLiveCol(col, repository);
		}

		return allOfClass;
	}

	public synchronized void addToAllClass(MDFObject object) {
		if (allOfClass == null) {
			Collection<MDFObject> col = new ArrayList<MDFObject>();
			allOfClass = new MDFRestrictedUnmodifiableLiveCol(col, repository);
		}
		((MDFUnmodifiableLiveCol) allOfClass).internalAdd(object);
	}

	public synchronized void removeFromAllClass(MDFObject object) {
		// Removing before anything was ever added does nothing; it does not create the collection.
		if (allOfClass != null)
			((MDFUnmodifiableLiveCol) allOfClass).internalRemove(object);
	}

	@Override
	public Collection refVerify(boolean verify) {
		throw new RuntimeException();
	}

	/**
	 * Built once by refAllLoadedOfType and then reused on every later call.
	 */
	private Collection allOfType = null;

	// never plainly use any reference to these Sets, use the corresponding getters
	// & initialize in implementating class!
	private Set<String> _cachedTypeOfRelationNames;
	private Set<String> _cachedOppositeTypeOfAndRoleRelationNames;

	@Override
	public Collection refAllOfType(IProgressMonitor monitor) {
		// Loading happens before the view is returned. A load failure surfaces as
		// GetAllOfTypeRuntimeException.
		ensureAllTypesLoaded( monitor );
		
		return refAllLoadedOfType();
	}

	/**
	 * Loads all instances of this type from the database if dynamic loading is enabled,
	 * which may be expensive, and returns the loaded instances.
	 */	
	@Override
	public Collection refAllOfType() {
		// Callers that have no monitor get a NullProgressMonitor, so loading runs without progress
		// reporting.
		return refAllOfType( new NullProgressMonitor() );
	}

	/**
	 * returns the already loaded instances of this type and its subtypes, without loading any.
	 */
	@Override
	public Collection refAllLoadedOfType() {
		// On the first call the set starts with this class's MofClass, and collectSubtypes adds
		// every transitive subtype. The repository's metaobject for each one becomes a source of
		// the collection. Example: if A has subtypes B and C, and C has D, the set holds A, B, C
		// and D, which gives four proxies in HashSet order.
		if(allOfType == null) {
			MofClass metaClass = (MofClass)refMetaObject();
			Set<MofClass> subClasses = new HashSet<MofClass>();
			subClasses.add(metaClass);
			collectSubtypes(metaClass, subClasses);
			List<RefBaseObject> proxies = new ArrayList<RefBaseObject>(subClasses.size());
			for (MofClass subClass : subClasses) {
				proxies.add(repository.getMetaObject(subClass));
			}
			allOfType = new MDFAllTypeCollection(proxies);
		}
		return allOfType;
	}

	/**
	 * Returns without loading when dynamic loading is off or the repository has no DB. Any
	 * exception from loadAllOfType is rethrown as the unchecked GetAllOfTypeRuntimeException, with
	 * a localized message that includes refNLSName().
	 */
	private void ensureAllTypesLoaded(IProgressMonitor monitor) {
		// check whether dynamic load is enabled
        if( !repository.isDynamicLoadEnabled() )
        	return;
        
        IMDFModelAccess<?,?> db = repository.getDB();
		if (db != null) {
			try {
				db.loadAllOfType(mdfGetInterfaceClass(), monitor);		
			} catch (Exception e) {
				throw new GetAllOfTypeRuntimeException(Messages.getString("MDFClassImpl.refAllOfType.exception", refNLSName()), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Depth-first walk. When Set.add returns false the type was already collected, so it is not
	 * descended again; a type reached through two supertypes is visited once.
	 */
	private void collectSubtypes(GeneralizableElement element, Set subTypes) {
		Collection directSubs = element.getSubtypes();
		Iterator subIterator = directSubs.iterator();
		while (subIterator.hasNext()) {
			GeneralizableElement subType = (GeneralizableElement)subIterator.next();
			if (subTypes.add(subType)) {
				collectSubtypes(subType, subTypes);
			}
		}
	}
	
	@Override
	public boolean hasReadAccess() {
		// With rights management inactive, each class-level and attribute check here grants
		// access.
		if( !repository.isRightsManagementActive() )
			return true;
		
		// The class-level answer is computed once and stays valid until
		// invalidateRightsManagementCache resets the flag.
		if (!isRightsManagementInitialized())
			initCache();

		return hasReadAccessCached();
	}
	
	@Override
	public boolean hasReadAccess(String attribute) {
		if( !repository.isRightsManagementActive() )
			return true;

		// Each attribute name has its own initialized flag, so the authority provider is asked
		// once per attribute.
		if (!isAttributeInitialized(attribute))
			initCache(attribute);
		return this.hasReadAccessCached(attribute);
	}

	@Override
	public boolean hasWriteAccess(String attribute) {
		if( !repository.isRightsManagementActive() )
			return true;
		
		if (!isAttributeInitialized(attribute))
			initCache(attribute);
		if (hasWriteAccessCached( attribute)) 
			return true;
		return false;
	}
	@Override
	public boolean hasWriteAccessIfNothingLocked(String attribute) {
		// Unlike the other checks, this one returns false when rights management is inactive.
		if( !repository.isRightsManagementActive() )
			return false;
		
		if (!isAttributeInitialized(attribute))
			initCache(attribute);
		if (hasWriteAccessIfNoLockedCached( attribute)) 
			return true;
		return false;
	}

	@Override
	public boolean hasWriteAccess() {
		if( !repository.isRightsManagementActive() )
			return true;
		
		if (!isRightsManagementInitialized())
			initCache();

		return hasWriteAccessCached();
	}

	/**
	 * Falls z.B. Änderungen an einer ACL vorgenommen ist, muss der Cache invalisert werden
	 */
	@Override
	public void invalidateRightsManagementCache() {
		// Resets the class flag and all attribute entries, so the next check of either kind asks
		// the authority provider again.
		this.setRightsManagementInitialized(false);
		this.clearAttributesCache();
	}

	private void initCache() {
		// The defaults are true, so with no authority provider the class is readable and writable.
		boolean read = true;
		boolean write = true;

		IAuthorityProvider<?,?,?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if( authorityProvider != null ) {
			// Read or write is granted when the class's authority value is in the provider's read
			// or write set. Example: a value found only in the read set gives read=true and
			// write=false.
			RefEnum metaClassAuthority = authorityProvider.getMetaClassAuthority(this);
			
			read = authorityProvider.getReadAccessEnumSet().contains(metaClassAuthority);
			write = authorityProvider.getWriteAccessEnumSet().contains(metaClassAuthority);
		}

		this.setReadAccessCache(read);
		this.setWriteAccessCached(write);

		this.setRightsManagementInitialized(true);
	}
	private void initCache(String attribute) {
		IAuthorityProvider<?,?,?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
		// The attribute defaults are false, so with no authority provider every attribute check
		// denies access. This is the opposite of the class-level defaults.
		boolean read = false;
		boolean writeIfNothingLocked = false;
		boolean write = false;
		
		if( authorityProvider != null ) {
			RefEnum metaAttributeAuthority = authorityProvider.getMetaAttributeAuthority(this, attribute);
			// When the attribute has no authority, read and write are granted, but
			// writeIfNothingLocked stays false.
			if( metaAttributeAuthority == null ) {
				// no authority defined for the attribute: full access
				read = true;
				write = true;
			} else {
				read = authorityProvider.getReadAccessEnumSet().contains(metaAttributeAuthority);
				write = authorityProvider.getWriteAccessEnumSet().contains(metaAttributeAuthority);
				writeIfNothingLocked = authorityProvider.isWriteWithoutLock(this, attribute);
			}
		}

		this.setWriteAccessCached(write, attribute);
		this.setWriteAccessIfNoLockedCached( writeIfNothingLocked, attribute);

		this.setReadAccessCached(read, attribute);

		// The attribute is marked initialized only after all three values are stored, so later
		// checks read a complete entry.
		this.setAttributeInitialized(attribute, true);
	}

	/**
	 * The initialization state is kept in the repository, keyed by this class, and not in fields
	 * of this object.
	 */
	protected boolean isRightsManagementInitialized() {
		return this.repository.isRightsManagementInitialized(this);
	}
	protected void setRightsManagementInitialized(boolean b) {
		this.repository.setRightsManagementInitialized(this, b);
	}
	protected void setAttributeInitialized(String attribute, boolean b) {
		this.repository.setAttributeInitialized(this, attribute, b);
	}
	protected boolean isAttributeInitialized(String attribute) {
		return this.repository.isAttributeInitialized(this, attribute);
	}
	protected void clearAttributesCache() {
		this.repository.clearAttributesCache(this);
	}

	@Override
	public Set<String> mdfGetCachedTypeOfRelationNames() {
		if (_cachedTypeOfRelationNames == null)
			return null;

		return _cachedTypeOfRelationNames;
	}
	
	@Override
	public Set<String> mdfGetCachedOppositeTypeOfAndRoleRelationNames() {
		if (_cachedOppositeTypeOfAndRoleRelationNames == null)
			return null;

		return _cachedOppositeTypeOfAndRoleRelationNames;
	}
	
	@Override
	public MDFRelationInfo mdfGetRelationInfo(String name) {
		// At this level every name gives null.
		return null;
	}

	public void mdfSetCachedTypeOfRelationNames(Set<String> typeOfRelationNames) {
		// Collections.unmodifiableSet wraps the given set without copying it. Later changes to the
		// caller's set show through, and a null argument throws NullPointerException.
		_cachedTypeOfRelationNames = Collections.unmodifiableSet(typeOfRelationNames);
	}

	public void mdfSetCachedOppositeTypeOfRelationNames(Set<String> oppositeTypeOfRelationNames) {
		// Sets the value that mdfGetCachedOppositeTypeOfAndRoleRelationNames returns.
		_cachedOppositeTypeOfAndRoleRelationNames = Collections.unmodifiableSet(oppositeTypeOfRelationNames);
	}

	@Deprecated
	public void writeArtifacts(ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
		// Every read and write serialization method in this class throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("serialization is not supported");
	}

	@Deprecated
	public void writeRelations(ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	public void readArtifacts(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream, int artifactCount) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	public void readRelations(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	public void readRelations(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment,  ObjectInputStream inputStream, int artifactCount) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	@Override
	public MDFObject newInstance() {
		// The repository creates the instance from the instance interface class.
		return repository.create( mdfGetInstanceInterfaceClass() );
	}

	@Override
	public String mdfGetNSUriOfFeature(String feature) {
		throw new UnsupportedOperationException("namespace for feature is not supported");
	}

	@Override
	public boolean isPropagateChangeToParent() {
		// Defaults at this level: no propagation to the parent, and null for attribute and feature
		// lookups by name.
		return false;
	}

	@Override
	public MDFAttributeInfo mdfGetAttributeInfo(String name) {
		return null;
	}

	@Override
	public MDFFeatureInfo mdfGetFeatureInfo(String name) {
		return null;
	}

	@Override
	public MDFRelationInfo[] mdfGetRelationInfos() {
		throw new UnsupportedOperationException("get all relation infos is not supported");
	}

	@Override
	public MDFAttributeInfo[] mdfGetAttributeInfos() {
		throw new UnsupportedOperationException("get all attribute infos is not supported");
	}

	public MDFObjectImpl newInstance(String uuid, String xmiid) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads one object from the stream as a single overridable step.
	 */
	protected Object readObject(ObjectInputStream inputStream) throws ClassNotFoundException, IOException {
		return inputStream.readObject();
	}

	@Override
	public boolean mdfProhibitsFiles() {
		return false;
	}

	/**
	 * @return type that implements represented element
	 */
	public Class<? extends MDFObject> mdfGetInstanceImplType() {
		throw new UnsupportedOperationException("method must be implemented by generated classes");
	}

	/**
	 * this is implemented in generated classes to provide feature lookup
	 */
	@Override
	public MDFFeatureInfo mdfGetFeatureInfoIfFeatureExists(String featureName) {
		throw new UnsupportedOperationException("method must be implemented by generated classes");
	}

	@Override
	public short mdfGetSerializationClassifier() {
		return 0;
	}
	
}
