package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.modification.ModifiableState;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.impl.locks.NormalLockRefIsAboutToBeLockedHandler;
import ru.jallezo.mdf.impl.locks.SharedLockRefIsAboutToBeLockedHandler;

/**
 * Base for generated model objects. It gates every change through the repository's read-only,
 * access and lock checks, and offers empty or throwing hooks that subclasses override per
 * collection id for list add, remove and set.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject, Cloneable {

	protected Object _mdfElementOwner = null;

	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

	protected String _xmiId;

	/**
	 * The container which contains this object.
	 */
	protected MContainer<?> _mdfContainer;

	protected MDFClass _metaClass = null;
	
	/**
	 * The order matters. Marker attribution is allowed before any lock check is made. Then,
	 * disabled access or lock checking, an exclusive lock by the current user, or a new object
	 * that the DB has not declared illegal all allow the change. The repository's read-only flag
	 * is not consulted here.
	 */
	private boolean mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(
			String feature, boolean isMarkerAttribute) {
		// Markerattribution ist immer erlaubt, wenn das Repository
		// Markerattribute setzt.
		if(isMarkerAttribute && repository.isMarkerAttributeSetting()){
			return true;
		}
		if (!repository.isCheckAccess() || !repository.isCheckLockState()
				|| this.refIsLockedByCurrentUser()
				|| this.refIsNewObjectAndNotIllegal()) {
			return true;
		} else {
			if (feature != null
					&& this.refGetClass().hasWriteAccessIfNothingLocked(
							feature)) {
				return true;
			} else {
				((MDFOutermostPackageImpl) mdfGetOutermostPackage())
						.fireRefuseActionNotLocked(this);

				// In this mode the refusal is also recorded as a missing LOCKED state for this
				// object. The method still returns false.
				if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
					repository._ignoreCheckInStatedAndLocksResult
							.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
				}

				// Reached only after the refusal event has been fired.
				return false;
			}
		}
	}

	/**
	 * Checks whether a change of the relation is allowed.
	 * 
	 * @param roleName
	 *            role to be changed
	 * @param index
	 *            The position within the object list (if it is a list).
	 * @param oldValue
	 *            The previously referenced element.
	 * @param newValue
	 *            The element to be referenced.
	 */
	protected void operationStarted4Relation(String roleName, int index,
			Object oldValue, Object newValue) {
		// If the relation check throws, super.operationStarted() is never reached, so a refused
		// change never counts as a started operation.
		mdfCheckAccess4Relation(roleName, index, oldValue, newValue);
		super.operationStarted();
	}

	/**
	 * Checks whether a change of the relation is allowed.
	 * 
	 * @param roleName
	 *            role to be changed
	 * @param index
	 *            The position within the object list (if it is a list).
	 * @param oldValue
	 *            The previously referenced element.
	 * @param newValue
	 *            The element to be referenced.
	 */
	protected void mdfCheckAccess4Relation(String roleName, int index,
			Object oldValue, Object newValue) {
		repository.getRelationAccessChecker()
				.mdfCheckAccess4Relation(this, roleName, index, oldValue,
						newValue);
	}

	/**
	 * Checks whether a change of the attributes of this object is allowed.
	 * 
	 * @return true, if a change is generally allowed.
	 */
	@Override
	public boolean refIsAllowedToChange() {
		// Read-only mode wins over everything else, including new objects, and fires its own
		// refusal event.
		if (this.repository.isReadOnly()) {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionReadOnly(this);
			return false;
		}
		return refIsAllowedToChangeIgnoringRepositoryReadOnly();
	}

	/**
	 * Checks whether a change of the attributes of this object is allowed when
	 * a shared lock is allowed.
	 * 
	 * @return true, if a change is generally allowed.
	 */
	@Override
	public boolean refIsAllowedToChangeConsiderSharedLock() {
		if (this.repository.isReadOnly()) {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionReadOnly(this);
			return false;
		}
		return refIsSharedLockedOrNewIgnoringRepositoryReadOnly();
	}

	/**
	 * An exclusive lock by the current user allows the change only if the object is also checked
	 * out. That false case fires no refusal event; only the final branch does.
	 */
	private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly() {
		if (!this.repository.isCheckAccess()
				|| !this.repository.isCheckLockState()) {
			return true;
		} else if (this.refIsLockedByCurrentUser()) {
			return this.isCheckedout();
		} else if (this.refIsNewObject()) {
			return true;
		} else {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionNotLocked(this);
			return false;
		}
	}

	/**
	 * Checks whether the object is locked (by means of the current user) or
	 * whether the object consists of a very new object, without regarding the
	 * read-only mode of the repository.
	 * 
	 * @return true, if the object is locked by the current user or the object
	 *         consists of a new object or the access or lock state is not
	 *         checked.
	 */
	public boolean refIsLockedOrNewIgnoringRepositoryReadOnly() {
		if (!this.repository.isCheckAccess()
				|| !this.repository.isCheckLockState()) {
			return true;
		} else if (this.refIsLockedByCurrentUser()) {
			return true;
		} else if (this.refIsNewObject()) {
			return true;
		} else {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionNotLocked(this);
			return false;
		}
	}
	
	/**
	 * Checks whether the object is shared locked (by means of the current
	 * user).
	 * 
	 * @return true, if the object is shared locked by the current user or the
	 *         object consists of a new object or the access or lock state is
	 *         not checked.
	 */
	public boolean refIsSharedLockedOrNewIgnoringRepositoryReadOnly() {
		// Unlike the exclusive-lock variant, this returns false without firing a refusal event.
		if (!this.repository.isCheckAccess()
				|| !this.repository.isCheckLockState()) {
			return true;
		} else if (this.refIsSharedLockedByCurrentUser()) {
			return true;
		} else if (this.refIsNewObject()) {
			return true;
		}
		return false;
	}

	/**
	 * A new object is not treated as new if the database reports an illegal
	 * model change for it.
	 * 
	 * @return {@code true}, if the element is marked as new and is still allowed
	 *         to be changed.
	 */
	public boolean refIsNewObjectAndNotIllegal() {
		// Every missing piece keeps the plain new state: no XMI id, no element registered under
		// it, or no DB. Only the DB can demote a new object to not new.
		boolean isNewObject = this.refIsNewObject();
		if (!isNewObject) {
			return isNewObject;
		}
		if (this._xmiId == null) {
			return isNewObject;
		}
		// The DB is asked about the element the repository has registered under this id, which is
		// the object returned here and not necessarily this instance.
		final MDFObject mdfObject = this.repository
				.getElementByXmiId(this._xmiId);
		if (mdfObject == null) {
			return isNewObject;
		}
		final IMDFModelAccess<?, ?> db = this.repository.getDB();
		if (db == null) {
			return isNewObject;
		}
		if (db.isNoNewObjectIfIllegalModelChange(mdfObject)) {
			isNewObject = false;
		}
		return isNewObject;
	}
	
	/**
	 * Checks whether this object is currently locked by the current user.
	 * 
	 * @return true, if a lock exists for this object.
	 */
	@Override
	public boolean refIsLockedByCurrentUser() {
		// A pending lock counts before any stored lock is looked at, so an object that is about to
		// be locked reads as locked even while isLocked() is still false.
		if (refIsAboutToBeLockedByCurrentUser()) {
			return true;
		}
		if (!this.refIsLockedByAnyUser()) {
			return false;
		}
		final IMDFModelAccess<?, ?> db = this.repository.getDB();
		if (db != null) {
			if (this.mdfIsRemoved()) {
				// Objects marked as removed are supposed to be not locked
				return false;
			}
			return db.isLockedByCurrentUser(this.getXMIID());
		} else {
			return false;
		}
	}
	
	private boolean refIsAboutToBeLockedByCurrentUser() {
		final MDFOutermostPackage outermost = this.mdfGetOutermostPackage();
		final boolean aboutToBeLockedByCurrentUser = MDFObjectImpl
				.isAboutToBeLockedByCurrentUser(outermost, this.mdfGetXMIID(),
						this);
		return aboutToBeLockedByCurrentUser;
	}

	/**
	 * Checks if the given element will be locked exclusively by the current
	 * user.
	 * 
	 * @param outermost
	 *            the outermost package (not the repository!)
	 * @param xmiid
	 *            the xmiid of the element in question
	 * @param mdfObject
	 *            the element in question
	 * @return true, if the element was or will get locked exclusively by the
	 *         current user.
	 */
	public static boolean isAboutToBeLockedByCurrentUser(
			MDFOutermostPackage outermost, String xmiid, MDFObjectImpl mdfObject) {
		// A fresh handler is created on every call; this class keeps no lock-handler state.
		final NormalLockRefIsAboutToBeLockedHandler lockHandler = new NormalLockRefIsAboutToBeLockedHandler();
		final boolean aboutToBeLockedByCurrentUser = lockHandler
				.isAboutToBeLockedByCurrentUser(outermost, xmiid, mdfObject);
		return aboutToBeLockedByCurrentUser;
	}

	/**
	 * Checks whether this object is currently shared locked by the current
	 * user.
	 * 
	 * @return true, if a shared lock exists for this object
	 */
	@Override
	public boolean refIsSharedLockedByCurrentUser() {
		if (refIsAboutToBeSharedLockedByCurrentUser()) {
			return true;
		}
		if (!this.refIsSharedLockedByAnyUser()) {
			return false;
		}
		final IMDFModelAccess<?, ?> db = this.repository.getDB();
		if (db != null) {
			if (this.mdfIsRemoved()) {
				// Objects marked as removed are supposed to be not locked
				return false;
			}
			return db.isSharedLockedByCurrentUser(this.getXMIID());
		} else {
			return false;
		}
	}

	private boolean refIsAboutToBeSharedLockedByCurrentUser() {
		final MDFOutermostPackage outermost = this.mdfGetOutermostPackage();
		final boolean aboutToBeLockedByCurrentUser = MDFObjectImpl
				.isAboutToBeSharedLockedByCurrentUser(outermost, this
						.mdfGetXMIID(), this);
		return aboutToBeLockedByCurrentUser;
	}

	public static boolean isAboutToBeSharedLockedByCurrentUser(
			MDFOutermostPackage outermost, String xmiid, MDFObjectImpl mdfObject) {
		final SharedLockRefIsAboutToBeLockedHandler lockHandler = new SharedLockRefIsAboutToBeLockedHandler();
		final boolean aboutToBeLockedByCurrentUser = lockHandler
				.isAboutToBeLockedByCurrentUser(outermost, xmiid, mdfObject);
		return aboutToBeLockedByCurrentUser;
	}

	/**
	 * Checks whether this object is currently shared locked by other users.
	 * 
	 * @return true, if a shared lock exists for this object by other users
	 *         (than the current one)
	 */
	@Override
	public boolean refIsSharedLockedByOtherUser() {
		if (!this.refIsSharedLockedByAnyUser()) {
			return false;
		}
		final IMDFModelAccess<?, ?> db = this.repository.getDB();
		if (db != null) {
			if (this.mdfIsRemoved()) {
				// Objects marked as removed are supposed to be not locked
				return false;
			}
			return db.isSharedLockedByOtherUser(this.getXMIID());
		} else {
			return false;
		}
	}

	/**
	 * Checks whether this object is currently shared locked by any user.
	 * 
	 * @return true, if a shared lock exists for this object by any user
	 */
	@Override
	public boolean refIsSharedLockedByAnyUser() {
		return this.isSharedLocked();
	}

	/**
	 * The attribute-level check accepts more cases than refIsAllowedToChange(). It accepts an
	 * exclusive lock, a shared lock where the feature permits one, a new object, or a feature that
	 * the class declares writable when nothing is locked.
	 */
	@Override
	public boolean refIsAllowedToChange(String attribute) {
		if (this.repository.isReadOnly()) {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionReadOnly(this);
			return false;
		}
		return refIsAllowedToChangeIgnoringRepositoryReadOnly(attribute);
	}

	private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly(String feature) {
		if (!this.repository.isCheckAccess()
				|| !this.repository.isCheckLockState()) {
			return true;
		} else if (this.refIsLockedByCurrentUser()) {
			return true;
		} else if (MDFAccessUtility.isAllowedToChangeWithSharedLock(this,
				feature) && this.refIsSharedLockedByCurrentUser()) {
			return true;
		} else if (this.refIsNewObject()) {
			return true;
		} else {
			// A null feature skips the writable-without-lock test and always ends in refusal.
			if (feature != null
					&& this.refGetClass().hasWriteAccessIfNothingLocked(
							feature)) {
				return true;
			}

			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionNotLocked(this);
			return false;
		}
	}

	/**
	 * Checks whether this object is newly created.
	 * 
	 * @return true, if the objects is new.
	 */
	@Override
	public boolean refIsNewObject() {
		boolean newObject = false;
		// An object without an XMI id is always new; the DB is not consulted.
		if (this.mdfGetXMIID() == null) {
			newObject = true;
		} else {
			newObject = MDFObjectImpl.isNewObject(
					this.repository, this.getXMIID());
		}
		return newObject;
	}
	
	public static boolean isNewObject(MDFOutermostPackageImpl outermostPackage,
			String xmiid) {
		final IMDFModelAccess<?, ?> db = outermostPackage.getDB();

		// Without a DB every id counts as new. Combined with the lock queries returning false when
		// there is no DB, objects then pass the change checks through the new-object branch.
		boolean newObject = db != null ? db.isNewObject(xmiid) : true;
		return newObject;
	}

	/**
	 * Checks whether this object is currently locked by any user.
	 * 
	 * @return true, if a lock exists for this object.
	 */
	@Override
	public boolean refIsLockedByAnyUser() {
		return this.isLocked();
	}

	/**
	 * Checks whether this object is currently checkedout locally.
	 * 
	 * @return true, if a checkout exists for this object.
	 */
	@Override
	public boolean refIsCheckedoutLocally() {
		// Locally checked out means checked out here but not recorded as checked out in the
		// database.
		if (this.isCheckedout() && !this.isCheckedoutInDatabase()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true in case this object has been removed from its model.
	 * 
	 * @return true, if the objects is removed from its model
	 */
	@Override
	public boolean refIsRemoved() {
		return this.mdfIsRemoved();
	}

	/**
	 * Checks whether the locking of all subelements by the current user is
	 * possible.
	 * 
	 * @return true, if the locking is possible for all subelements.
	 */
	@Override
	public boolean refIsPossible2Lock() {
		// The object itself must be unlocked by everyone, and so must every descendant.
		if (this.refIsLockedByAnyUser()) {
			return false;
		}
		return this.isPossible2Lock();
	}

	/**
	 * This is a depth-first walk over the containment tree that stops at the first locked
	 * descendant. Every content element must be an MDFObjectImpl, or the cast fails. Empty
	 * contents give true.
	 */
	private boolean isPossible2Lock() {
		for (final Iterator iterator = this.mdfGetElementContents().iterator(); iterator
				.hasNext();) {
			final MDFObjectImpl child = (MDFObjectImpl) ((MDFObject) iterator
					.next());
			// Ein Kind ist bereits gelockt, dann kann auch das Parent nicht
			// gelockt werden
			if (child.refIsLockedByAnyUser()) {
				return false;
			}
			// Jetzt rekursiv fuer die weiteren Kinder dasselbe ueberpruefen:
			if (!child.isPossible2Lock()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes unnecessary relations.</BR> E.g. removes this element from its
	 * composite parent.
	 */
	protected void cleanup() {
		// Remove this object from composite parent
		// handling of composite relations
		final MDFObjectImpl owner = (MDFObjectImpl) this.refImmediateComposite();
		// The owner's feature type decides how the link is cut. For a collection-valued feature
		// this object is removed from the collection; otherwise the single-valued feature is set
		// to null.
		if (owner != null) {
			String feature = this.mdfGetImmediateCompositeAttribute();
			Class<?> featureType = owner.mdfGetFeatureType(feature);
			if (Collection.class.isAssignableFrom(featureType)) {
				Collection<?> collection = (Collection<?>) owner.mdfGetValue(feature);
				collection.remove(this);
			} else {
				owner.mdfSetValue(feature, null);
			}
		}
		// Reset the working directories and the name uniqueness suffix
		if (this.mdfGetPersonalWorkingDirectory() != null) {
			this.mdfSetPersonalWorkingDirectory(null);
		}
		if (this.mdfGetGlobalWorkingDirectory() != null) {
			this.mdfSetGlobalWorkingDirectory(null);
		}
		if (this.mdfGetNameUniquenessSuffix() != null) {
			this.mdfSetNameUniquenessSuffix(null);
		}

	}
	
	/**
	 * Override this method to clean up lazy, volatile data
	 */
	protected void cleanupLazyAndVolatileAttributes() {
		
	}

	public void mdfDetach() {
		this.cleanup();
	}

	/**
	 * Completely detaches this instance from its model.
	 */
	public void detachModelReferences() {
		// In an active time slice a non-shadow object is left untouched and its shadow artifact is
		// detached instead. The shadow, being a shadow artifact, takes the else branch.
		if (	this.repository.isTimeSliceActive()
			&&	!this.isShadowArtifact()
		) {
			this.checkTimeSliceTransaction(true);
			{
				MDFObjectImpl shadow = this.getShadowArtifact(this, true);
				shadow.detachModelReferences();	
			}
			return;
		} else {
			// Mark this object as removed
			this.setRemoved(true);

			// null all references to other objects
			this._mdfElementOwner = null;
			this._mdfElementOwnerRelationInfo = null;
			this._mdfContainer = null;
			this._metaClass = null;
		}
	}
	
	/**
	 * Checks whether an element can be added at a particular position into the
	 * collection of this elements or whether it is able to change the relation
	 * (if is used within a single-valued relation). For that purpose a check is
	 * performed to detect circular graphs
	 * 
	 * @param potentialParentElement
	 *            The element to be added as parent.
	 * @return true, if the element can be added as parent.
	 */
	final public boolean mdfCheckNotOwned(final MDFObject potentialParentElement) {
		// This walks from this object up the composition chain. It throws if the argument is this
		// object or any of its composites, since containing it would close a cycle. Example: if A
		// contains B and B contains C, then C.mdfCheckNotOwned(A) throws. It never returns false;
		// it returns true or throws.
		for (MDFObject element = this; element != null; element = element
				.refImmediateComposite()) {
			if (element == potentialParentElement) {
				throw new ClosureViolationException(potentialParentElement,
						this);
			}
		}
		return true;
	}

	/**
	 * Checks whether it is allowed to replace the total contents of a relation.
	 * 
	 * @param roleName
	 *            The name of the role to be checked.
	 * @param col
	 *            The collection to be used for the relation
	 * 
	 * @return true, if the owners of all elements of the new collection are correct.
	 */
	final protected boolean mdfCheckCorrectOwners(final String roleName,
			final Collection<MDFObject> col) {
		// Each element must already sit in this object under the same role, or have no composite
		// and not be this object or one of its composites. Anything else throws. An empty
		// collection gives true.
		for (Iterator<MDFObject> i = col.iterator(); i.hasNext();) {
			final MDFObject element = i.next();
			// The parent is the role to be changed - this is obviously allowed.
			if ((element.refImmediateComposite() == this)
					&& element.mdfGetImmediateCompositeAttribute().equals(
							roleName)) {
				continue;
			}
			// There is no parent at all - check that no cycle is created
			// by adding the element.
			if ((element.refImmediateComposite() == null)
					&& this.mdfCheckNotOwned(element)) {
				continue;
			}
			// The element has another parent - it is not allowed to detach
			// in the course of replacing a whole collection of referenced
			// elements.
			throw new CompositionCycleException(element, this);
		}
		return true;
	}

	/**
	 * Fires an event to notify listeners about creation of this object.
	 */
	private void fireCreated() {
		// No creation event is built at all while the event policy is DISABLED.
		if (	this.repository._eventPolicy ==
				MDFOutermostPackage.EVENT_POLICY.DISABLED
		) {
			return;
		}
		// Creation events carry code 1; removal events in fireRemoved() carry code 0 plus the UUID
		// and XMI id.
		final MDFFeatureEvent event = new MDFFeatureEvent(this, 1);
		this.fireEvent(event);
	}

	/**
	 * Is called before adding an element into a collection.<BR>
	 * The intention is to check, whether a cancellation of adding this element
	 * to the collection is possible.<BR>
	 * If the adding cannot be completed, an exception has to be thrown.<BR>
	 * After this call, {@link #elementAdded(MDFListImpl, int, int, Object)} will be
	 * called if everything went fine. <BR>
	 * <B>NEVER</B> modify collections here!!!
	 * 
	 * @param list
	 * @param collectionId
	 * @param newReference
	 * @deprecated use {@link #canBeElementAdded(MDFListImpl, int, Object, int, boolean)} instead
	 */
	@Deprecated
	public void canBeElementAdded(MDFListImpl list, int collectionId,
			Object newReference) {
		// This chain ends in the empty default. The three-argument form passes checkUpperBound
		// true, and the five-argument form drops the index and calls the four-argument form.
		// Subclasses that override only a deprecated overload are therefore still reached.
		canBeElementAdded(list, collectionId, newReference, true);
	}

	/**
	 * Is called before adding an element into a collection.<BR>
	 * The intention is to check, whether a cancellation of adding this element
	 * to the collection is possible.<BR>
	 * If the adding cannot be completed, an exception has to be thrown.<BR>
	 * After this call, {@link #elementAdded(MDFListImpl, int, int, Object)} will be
	 * called if everything went fine. <BR>
	 * <B>NEVER</B> modify collections here!!!
	 * 
	 * @param list
	 * @param collectionId
	 * @param newReference
	 * @param checkUpperBound
	 * @deprecated use {@link #canBeElementAdded(MDFListImpl, int, Object, int, boolean)} instead
	 */
	@Deprecated
	public void canBeElementAdded(MDFListImpl list, int collectionId,
			Object newReference, boolean checkUpperBound) {
		// Default empty
	}
	
	/**
	 * Is called before adding an element into a collection.<BR>
	 * 
	 * The intention is to check, whether a cancellation of adding this element
	 * to the collection is possible.<BR>
	 * 
	 * If the adding cannot be completed, an exception has to be thrown.<BR>
	 * 
	 * After this call, {@link #elementAdded(MDFListImpl, int, int, Object)} will be
	 * called if everything went fine.
	 * 
	 * <BR>
	 * 
	 * <b>DON'T Modify any data here in the model!</B>
	 * 
	 * @param list
	 *            collection the element will be added
	 * @param collectionId
	 *            id to be used in a switch statement to identify the role
	 *            according the metamodel
	 * @param newReference
	 *            element or collection of elements that will be added. 
	 * @param index
	 *            the index of the element to add
	 * @param checkUpperBound
	 * 			  true if the upper bounds have to be checked
	 */
	public void canBeElementAdded(MDFListImpl list, int collectionId,
			Object newReference, int index, boolean checkUpperBound) {
		// The index is discarded here. Override this overload to use it.
		this.canBeElementAdded(list, collectionId, newReference, checkUpperBound);
	}
	
	/**
	 * Is called before removing an element from a list.<BR>
	 * The intention is to check, whether removing this element from the list is
	 * possible.<BR>
	 * If the removing is <b>not</b> allowed, an exception has to be thrown.<BR>
	 * 
	 * After this call, {@link #elementRemoved(MDFListImpl, int, int, Object)} will
	 * be called if everything went fine. <BR>
	 * 
	 * <B>NEVER</B> modify collections here!!!
	 * 
	 * @param list collection the element will be removed
	 * @param collectionId id to be used in a switch statement to identify the role according the metamodel 
	 * @param newReference element or collection of elements that will be removed
	 * @param index index of the element to remove
	 */
	public void canBeElementRemoved(MDFListImpl list, int collectionId,
			Object newReference, int index) {
		// The index is discarded, so subclasses overriding only the deprecated three-argument form
		// keep working.
		this.canBeElementRemoved(list, collectionId, newReference);
	}
	
	/**
	 * Is called before removing an element from a list.<BR>
	 * The intention is to check, whether removing this element from the list is
	 * possible.<BR>
	 * If the removing is <b>not</b> allowed, an exception has to be thrown.<BR>
	 * 
	 * After this call, {@link #elementRemoved(MDFListImpl, int, int, Object)} will
	 * be called if everything went fine. <BR>
	 * 
	 * <B>NEVER</B> modify collections here!!!
	 * 
	 * @deprecated Use the version with the index 
	 * 			{@link #canBeElementRemoved(MDFListImpl, int, Object, int)}
	 * 
	 * @param list
	 * @param collectionId
	 * @param newReference
	 */
	@Deprecated
	public void canBeElementRemoved(MDFListImpl list, int collectionId,
			Object newReference) {
		// default empty
	}
	

	
	/**
	 * Is called after an element has been added to a collection.<BR>
	 * The intention is to perform after-effects to an adding to a collection.
	 * <BR>
	 * This can be done <B>ONLY</B> in {@link #internalElementAdded}
	 * 
	 * @param list
	 * @param collectionId
	 * @param position
	 * @param addedObject
	 */
	public void elementAdded(MDFListImpl list, int collectionId, int position,
			Object addedObject) {
		// default empty
	}

	/**
	 * Is called after an element has been removed from a collection.<BR>
	 * The intention is to perform after-effects to an removing from a
	 * collection. <BR>
	 * This can be done <B>ONLY</B> in {@link #internalElementRemoved}
	 * 
	 * @param list
	 * @param collectionId id to be used in a switch statement to identify the role according the metamodel 
	 * @param position the index of the removed element
	 * @param removedObject element or collection of elements that is removed
	 */
	public void elementRemoved(MDFListImpl list, int collectionId,
			int position, Object removedObject) {
		// default empty
	}
	
	/**
	 * 
	 * Is called after an element at the given position in a collection was set to something else.
	 * 
	 * @param list
	 *            collection of elements that is maintained
	 * @param collectionId
	 *            id to be used in a switch statement to identify the role
	 *            according the metamodel
	 * @param position the position of the replaced element
	 * @param replacedObject the old object that is replaced
	 * @param addedObject the new elements
	 */
	public void elementSetAt(MDFListImpl list, int collectionId, int position,
			Object replacedObject, Object addedObject) {
		// default empty
	}
	
	/**
	 * Fires an event to notify listeners about removal of this object.
	 */
	private void fireRemoved() {
		if (	this.repository._eventPolicy ==
				MDFOutermostPackage.EVENT_POLICY.DISABLED
		) {
			return;
		}
		ru.jallezo.mdf.ext.event.MDFFeatureEvent event = new ru.jallezo.mdf.ext.event.MDFFeatureEvent(
				this, 0,
				this.mdfGetUUID(), this.mdfGetXMIID());
		this.fireEvent(event);
	}

	/**
	 * Checks whether the object is an instance of a certain type.
	 * 
	 * @param objType
	 *            The type to be tested.
	 * @param considerSubtypes
	 *            if true, instances of subtypes of the type are accepted too.
	 * @return true, if this object is an instance of the type.
	 */
	@Override
	public boolean refIsInstanceOf(RefObject objType, boolean considerSubtypes) {
		// Types are compared by identity. With subtypes, the metaobject itself or any transitive
		// entry of its "supertypes" value matches; without subtypes, only the exact metaobject
		// matches. A null metaobject never matches when subtypes are considered.
		if (considerSubtypes) {
			MofClass metaobject = (MofClass) this.refMetaObject();
			if (metaobject == objType) {
				// considerSubtypes is true, check whether the object is of type
				// objType
				return true;
			}
			// otherwise, check if a supertype of the metaobject is of type
			// objType
			if (metaobject != null) {
				// The metaobject must be an MDFObjectImpl so that its "supertypes" value can be
				// read generically.
				MDFObjectImpl metaobjectImpl = (MDFObjectImpl) metaobject;
				List supertypes = (List) metaobjectImpl.mdfGetValue("supertypes");
				Iterator i = supertypes.iterator();
				while (i.hasNext()) {
					RefObject supertype = (RefObject) i.next();
					if (this.lookup(supertype, objType)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		} else {
			if (this.refMetaObject() == objType) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Checks whether an metaobject contains a certain supertype. For this
	 * purpose deep search is performed in its supertype collection. The method
	 * is called recursively to the supertypes of each supertype found until the
	 * searched supertype is found.
	 * 
	 * @param type
	 *            The object to be searched begins at this metaobject
	 * @param desiredObject
	 *            Supertype to be searched.
	 * @return true, if the type specifies the desiredObject as supertype.
	 */
	private boolean lookup(RefObject type, RefObject desiredObject) {
		// This is a depth-first search with no visited set. The supertype graph must be acyclic,
		// and a type reachable by several paths is searched once per path.
		if (type == desiredObject) {
			return true;
		}
		Collection supertypes = (Collection) ((MDFObjectImpl) type)
				.mdfGetValue("supertypes");
		Iterator i = supertypes.iterator();
		while (i.hasNext()) {
			RefObject supertype = (RefObject) i.next();
			if (this.lookup(supertype, desiredObject)) {
				return true;
			}
		}
		return false;
	}

	// -------------------- internal handling of collections
	// --------------------------------------------------

	/**
	 * Is called whenever an object is added to a collection.<BR>
	 * The intention is to perform all corresponding list handling like
	 * <li>checking for duplicates
	 * <li>adjusting upper-lower bounds
	 * <li>setting gen-links<BR>
	 * <li>...<BR>
	 * 
	 * @param list
	 * @param collectionId
	 * @param addedObject
	 */
	public void internalElementAdded(MDFListImpl list, int collectionId,
			Object addedObject) {
		// The base class has no collections. Every subclass must handle each collection id it
		// owns, or this exception is thrown.
		throw new RuntimeException("no handler for " + collectionId
				+ " for object:" + addedObject);
	}

	/**
	 * Is called whenever an object is removed from a collection.<BR>
	 * The intention is to perform all corresponding list handling like
	 * <li>checking for boundaries
	 * <li>adjusting upper-lower bounds
	 * <li>setting gen-links<BR>
	 * <li>...<BR>
	 * 
	 * @param list
	 * @param collectionId
	 * @param removedObject
	 */
	public void internalElementRemoved(MDFListImpl list, int collectionId,
			Object removedObject) {
		throw new RuntimeException("no handler for " + collectionId
				+ " for object:" + removedObject);
	}

	public void internalElementRemoved(MDFListImpl list, int collectionId,
			Object removedObject, int position) {
		// The position is dropped.
		this.internalElementRemoved(list, collectionId, removedObject);
	}

	/**
	 * Is called whenever an object wants to see opposite-collection.<BR>
	 * The intention is to give MDF-runtime a way to iterate over other side
	 * collections.<BR>
	 * Override this method in classes descending from MDFObjectImpl and provide
	 * the corresponding other side collection
	 * 
	 * @param actorCollectionId
	 *            the collection the opposite side collection is requested for
	 * @param addedObject
	 *            the object being added the the actorCollection
	 * @return the opposite collection
	 */
	public List<?> internalGetOppositeCollection(int actorCollectionId,
			Object addedObject) {
		// Subclasses must return the opposite collection for each collection id they own.
		throw new RuntimeException("no opposite in " + actorCollectionId
				+ " for object:" + addedObject);
	}

	// -------------------- end of internal handling of collections
	// --------------------------------------------------	

	protected void mdfReplaceData(MDFObject aged, Class<?> replaceWorkingDir) {
		// Only the working directories are copied, and only when the class argument is MDFObject
		// or one of its subtypes.
		if (MDFObject.class.isAssignableFrom(replaceWorkingDir)) {
			MDFObject nd = aged;
			this.setGlobalWorkingDirectory(nd.getGlobalWorkingDirectory());
			this.setPersonalWorkingDirectory(nd.getPersonalWorkingDirectory());
		}
	}

	/**
	 * Gets the UUID.
	 * 
	 * @return the UUID, null if no UUID is supported or not set.
	 */
	@Override
	public String getUUID() {
		return this.mdfGetUUID();
	}

	/**
	 * Sets a UUID.
	 * 
	 * @param theUUID
	 *            the UUID to set
	 */
	@Override
	public void setUUID(final String theUUID) {
		this.mdfSetUUID(theUUID);
	}

	/**
	 * Gets the XMI-ID.
	 * 
	 * @return the XMI-ID.
	 */
	@Override
	public String getXMIID() {
		return this.mdfGenXmiId();
	}

	/**
	 * Sets a new XMI-ID.
	 * 
	 * @param theXMIID
	 *            the XMI-ID to set
	 */
	@Override
	public void setXMIID(final String theXMIID) {
		this.mdfSetXmiId(theXMIID);
	}

	public void initInstance() {

	}

	public void init() {
	}

	@Override
	public Set<MDFObject> refGetElementContents() {
		return this.mdfGetElementContents();
	}

	/**
	 * Remove myself as an element from my parent (if it exists).
	 * This removes me from the parent's contents.
	 */
	@Override
	public void refUnrefFromParent() {
		// Requires a composite parent, because the result of refImmediateComposite() is
		// dereferenced directly.
		RefObject parentObject = this.refImmediateComposite();
		String roleName = this.refGetContainingRolenameFromParent();
		int multiplicity = parentObject
				.refGetAssociationEnd(roleName).getMultiplicity().getUpper();
		// Only an upper bound of exactly 1 counts as single-valued. Every other upper bound,
		// including the -1 that JMI uses for unbounded, is treated as a collection.
		if (multiplicity == 1) {
			parentObject.refSetValue(roleName, null);
		} else {
			Object referenceCollection = parentObject.refGetValue(roleName);
			((Collection)referenceCollection).remove(this);				
		}
	}
	
	/**
	 * Add the specified element to the role denoted by theRoleName by
	 * first calling mdfGetValue( theRoleName ) and then calling
	 * either add() on the returned Collection or calling
	 * mdfSetValue( theRoleName, newChild ) on this object
	 */
	@Override
	public void refAddChild(String theRoleName, RefObject theNewChild) {
		this.connectWithObject(theRoleName, theNewChild);
	}

	/**
	 * Add the specified element to association denoted by theRoleName by
	 * first calling mdfGetValue( theRoleName ) and then calling
	 * either add() on the returned Collection or calling
	 * mdfSetValue( theRoleName, newChild ) on this object
	 */
	@Override
	public void refAddToReference(String theRoleName, RefObject theModelElement) {
		this.connectWithObject(theRoleName, theModelElement);
	}
	
	private void connectWithObject(String theRoleName, RefObject theRefObject) {
		// A null role or object is silently ignored.
		if (	theRefObject == null 
			||	theRoleName == null
		) {
			return;
		}
		
		Object value = this.mdfGetValue(theRoleName);
		
		// The current value decides the shape: a Collection value gets add(), and anything else,
		// including null, is replaced through mdfSetValue.
		if (value instanceof Collection) {
			((Collection)value).add(theRefObject);			
		} else {
			mdfSetValue(theRoleName, theRefObject);
		}
	}
	
	@Override
	public void refDereferenceRefObject(
			final String theRoleName,
			final RefObject theReferencedModelElement
	) {	
		int multiplicity = this
			.refGetAssociationEnd(theRoleName).getMultiplicity().getUpper();
		
		if (multiplicity == 1) {
			this.mdfSetValue(theRoleName, null);
		} else {
			Object referenceCollection = this.mdfGetValue(theRoleName);
			
			// A multi-valued role whose value is not a Collection is silently left unchanged.
			if (referenceCollection instanceof Collection) {
				((Collection)referenceCollection).remove(theReferencedModelElement);
			}
		}
	}
	
	/**
	 * This method is used as a implementation of the refGetValue method.
	 */
	@Override
	public Object refGetAttributeValue(final String theAttributeName) {
		try {
			// Removed objects have no attribute values.
			if (this.mdfIsRemoved()) {
				return null;
			}
			final Object result = this.mdfGetValue(theAttributeName);
			// Enumeration values are returned as their string form, which matches
			// refSetAttributeValue taking enumeration values as strings.
			if (!(result instanceof RefEnum)) {
				return result;
			} else {
				return result.toString();
			}
		} catch (final IllegalArgumentException e) {
			Log
					.printInfoText(
							"The artifact {0} does not contain the attribute {1}.",
							new Object[] { this, theAttributeName });
		}
		return null;
	}

	/**
	 * Tests if the object is an instance of a class which contains an attribute
	 * with the name <code>attributeName</code>.
	 * 
	 * @param theAttributeName
	 *            the attribute's name to test
	 * @return true if an attribute with the specified name exists
	 */
	@Override
	public boolean refHasAttribute(final String theAttributeName) {
		return MDFObjectUtil.isInMetaClass(this, Attribute.class, theAttributeName);
	}
	
	/**
	 * Returns <code>true</code> in case the class of this object has a
	 * reference with the given name, <br>
	 * <code>false</code> otherwise.
	 */
	@Override
	public boolean refHasRole(String roleName) {
		return MDFObjectUtil.isInMetaClass(this, Reference.class, roleName);
	}
	
	/**
	 * Sets a value to an attribute.<br>
	 * 
	 * A <code>null</code> value is replaced by the value "0" of the
	 * corresponding <code>java.lang</code> type, if there is one.<br>
	 * 
	 * An enumeration attribute is set by the string value of the enumeration
	 * value; other values for enumeration attributes are ignored.
	 */
	@Override
	public void refSetAttributeValue(String theAttributeName, Object theValue) {
		final Collection<Attribute> attribs = MDFObjectUtil.getMetaClassInformation(this, Attribute.class, theAttributeName);
		// Zero matches or an ambiguous match (more than one attribute with this name) leaves the
		// object unchanged.
		if (attribs.size() != 1) {
			return;
		} else {
			final Attribute attrib = attribs.iterator().next();
			
			// The type name is looked up in java.lang and built from the string "0". Examples:
			// Integer gives 0, Boolean gives false, and String gives "0". A java.lang type without
			// a String constructor makes the reflection fail, so nothing is set.
			if (theValue == null) {
				try {
					// Only works if the type has a constructor taking a String
					final String prefix = "java.lang.";
					final String type = prefix + attrib.getType().getName();
					Class<?> test = null;
					try {
						test = Class.forName(type);
					} catch (final Exception e) {
					}
					// A type name with no java.lang class leaves test null, and the attribute is
					// then set to null itself.
					if (test != null) {
						final String zero = "0";
						final Constructor<?> constr = test
								.getConstructor(String.class);
						theValue = constr.newInstance(zero);
					}
				} catch (Throwable e) {
					return;
				}
				this.mdfSetValue(theAttributeName, theValue);
				return;
			}
			if (attrib.getType() instanceof EnumerationType) {
				// Enumeration attributes accept only strings; any other value is ignored.
				if (!(theValue instanceof String)) {
					return;
				}
				this.refSetEnumerationAttributeValue(attrib, (String)theValue);
			} else {
				// A value of an incompatible type is dropped silently and leaves the attribute
				// unchanged.
				try {
					this.mdfSetValue(theAttributeName, theValue);
				} catch (final ClassCastException e) {
					// values of an incompatible type are ignored
				}
			}
		}
	}
	
}
