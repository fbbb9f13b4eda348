package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeBuilder;
import javax.jmi.model.AttributeKind;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Abstract base for model objects. The static helpers here turn a feature edit into a change
 * record. The sync* helpers apply the record to the source's container. The mdfChangeLog* helpers
 * only hand it to the registered delta models.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements
  MDFObject,
  IAdaptable,
  IShadowableObject,
  Cloneable {

  /**
   * rootNewObject must not be null, because getUUID() is called on it directly. The change has no
   * old opposite, so it records a pure insertion at index.
   */
  protected static void syncRelationInsertAt(
    final MDFObject source,
    final String sourceRole,
    final String oppositeRole,
    final MDFObject rootNewObject,
    final int index) {
    final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
    // _source holds the object returned by getReferenceObjectForTimeSlice, while _uuid is always
    // taken from the object passed in.
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = null;
    relationChange._oldOppositeUUID = null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(rootNewObject);
    relationChange._newOppositeUUID = rootNewObject.getUUID();
    relationChange._position = index;
    // Skipped when the mirrored changes were used instead. Going on with a null container would
    // throw a NullPointerException at mdfGetContainerType().
    if (!needToSwitchToNonNullContainerSource(relationChange)) {
      final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
      // The accept runs inside runAuthorityManagementDisabled. The mirrored changes in
      // needToSwitchToNonNullContainerSource are applied before this wrapper is entered.
      outermostPackage.runAuthorityManagementDisabled(
        new Runnable() {
          public void run() {
            // The container is read when the runnable runs, not when the change is built.
            relationChange.accept(
              source.mdfGetMDFContainer(),
              (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
          }
        });    	
    }
  }

  /**
   * Both oldRootObject and newRootObject must be non-null, because their UUIDs are read without a
   * check. Compare syncRelationSet, which accepts null on either side.
   */
  protected static void syncRelationSetAt(
    final MDFObject source,
    final String sourceRole,
    final String oppositeRole,
    final MDFObject oldRootObject,
    final MDFObject newRootObject,
    final int index) {
    final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldRootObject);
    relationChange._oldOppositeUUID = oldRootObject.getUUID();
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject.getUUID();
    relationChange._position = index;
    if (!needToSwitchToNonNullContainerSource(relationChange)) {
      final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
      outermostPackage.runAuthorityManagementDisabled(
        new Runnable() {
          public void run() {
            relationChange.accept(
              source.mdfGetMDFContainer(),
              (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
          }
        });
    }
  }

  /**
   * Same as syncRelationInsertAt but without a position. rootNewObject must not be null.
   */
  protected static void syncRelationAdd(
    final MDFObject source,
    final String sourceRole,
    final String oppositeRole,
    final MDFObject rootNewObject) {
    final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = null;
    relationChange._oldOppositeUUID = null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(rootNewObject);
    relationChange._newOppositeUUID = rootNewObject.getUUID();
    // -1 means no explicit index for this role.
    relationChange._position = -1;
    if (!needToSwitchToNonNullContainerSource(relationChange)) {
      final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
      outermostPackage.runAuthorityManagementDisabled(
        new Runnable() {
          public void run() {
            relationChange.accept(
              source.mdfGetMDFContainer(),
              (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
          }
        });
    }
  }
  
  /**
   * Either root object may be null, for example when a single-valued reference is first set or
   * cleared. The matching UUID is then recorded as null.
   */
  protected static void syncRelationSet(
    final MDFObject source,
    final String sourceRole,
    final String oppositeRole,
    final MDFObject oldRootObject,
    final MDFObject newRootObject) {
    final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldRootObject);
    relationChange._oldOppositeUUID = oldRootObject != null ? oldRootObject.getUUID() : null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject != null ? newRootObject.getUUID() : null;
    relationChange._position = -1;
    if (!needToSwitchToNonNullContainerSource(relationChange)) {
      final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
      outermostPackage.runAuthorityManagementDisabled(
        new Runnable() {
          public void run() {
            relationChange.accept(
              source.mdfGetMDFContainer(),
              (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
          }
        });
    }
  }
  
  // If the source has no container, the change is applied from the side of the opposite objects instead.
  private static boolean needToSwitchToNonNullContainerSource(MDFRelationChange<MContainer<?>> relationChange) {
  	// Returns false when the source has a container, so the caller applies the change itself.
  	// Otherwise it returns true even when neither opposite has a container, and in that case
  	// nothing is applied at all.
  	if (relationChange._source.mdfGetMDFContainer() == null) {
  		// The fields are copied into locals first because the mirrored changes below are built
  		// from the same values with the roles swapped.
  		MDFObject source = relationChange._source;
  		String sourceUUID = relationChange._uuid;
  		String sourceRoleName = relationChange._sourceRoleName;
  		String oppositeRoleName = relationChange._oppositeRoleName;
  		MDFObject oldOpposite = relationChange._oldOpposite;
  		String oldOppositeUUID = relationChange._oldOppositeUUID;
  		MDFObject newOpposite = relationChange._newOpposite;
  		String newOppositeUUID = relationChange._newOppositeUUID;
  		
  		// The old opposite gets the mirror image of the change: its role becomes the source role,
  		// and the source becomes its old opposite, which records a removal. This is skipped when
  		// the old opposite also has no container.
  		if (relationChange._oldOpposite != null && relationChange._oldOpposite.mdfGetMDFContainer() != null) {
  			MDFRelationChange<MContainer<?>> relationChangeForOldOpposite = new MDFRelationChange<MContainer<?>>();
  			relationChangeForOldOpposite._source = oldOpposite;
  			relationChangeForOldOpposite._uuid = oldOppositeUUID;
  			relationChangeForOldOpposite._sourceRoleName = oppositeRoleName;
  			relationChangeForOldOpposite._oppositeRoleName = sourceRoleName;
  			relationChangeForOldOpposite._oldOpposite = source;
  			relationChangeForOldOpposite._oldOppositeUUID = sourceUUID;
  			// The original index belongs to the source's role, not the opposite's, so the mirrored
  			// change carries no position.
  			relationChangeForOldOpposite._position = -1;
  			relationChangeForOldOpposite.accept(
  					oldOpposite.mdfGetMDFContainer(),
  					(MContainerTypeImpl) oldOpposite.mdfGetMDFContainer().mdfGetContainerType()
  			);
  		}
  		// The new opposite gets the mirrored addition. For a set where both opposites have
  		// containers, the removal on the old opposite is applied before this one.
  		if (relationChange._newOpposite != null && relationChange._newOpposite.mdfGetMDFContainer() != null) {
  			MDFRelationChange<MContainer<?>> relationChangeForNewOpposite = new MDFRelationChange<MContainer<?>>();
  			relationChangeForNewOpposite._source = newOpposite;
  			relationChangeForNewOpposite._uuid = newOppositeUUID;
  			relationChangeForNewOpposite._sourceRoleName = oppositeRoleName;
  			relationChangeForNewOpposite._oppositeRoleName = sourceRoleName;
  			relationChangeForNewOpposite._newOpposite = source;
  			relationChangeForNewOpposite._newOppositeUUID = sourceUUID;
  			relationChangeForNewOpposite._position = -1;
  			relationChangeForNewOpposite.accept(
  					newOpposite.mdfGetMDFContainer(),
  					(MContainerTypeImpl) newOpposite.mdfGetMDFContainer().mdfGetContainerType()
  			);
    	}
  		return true;
  	}
  	else {
  		return false;
  	}
  }

  /**
   * Whole-value attribute change. Unlike the other attribute helpers, _position is not set here.
   */
  protected static void syncAttributeChange(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object oldValue,
    final Object newValue) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = oldValue;
    attributeChange._newValue = newValue;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }

  /**
   * Unpositioned addition: the old value is null and the position is -1.
   */
  protected static void syncAttributeAdd(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object newValue) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = null;
    attributeChange._newValue = newValue;
    attributeChange._position = -1;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }

  /**
   * Records the removed value together with its index. The index is -1 when called through
   * syncAttributeRemove.
   */
  protected static void syncAttributeRemoveAt(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object oldValue,
    final int index) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._oldValue = oldValue;
    attributeChange._attributeKind = attributeKind;
    attributeChange._newValue = null;
    attributeChange._position = index;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }

  /**
   * Unpositioned removal, delegated with index -1.
   */
  protected static void syncAttributeRemove(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object oldValue) {
    syncAttributeRemoveAt(source, attributeName, attributeKind, oldValue, -1);
  }

  /**
   * Positioned insertion: the old value is null and the new value goes in at index.
   */
  protected static void syncAttributeInsertAt(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object newValue,
    final int index) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = null;
    attributeChange._newValue = newValue;
    attributeChange._position = index;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }
  
  /**
   * Replaces the value at index and records both the old and the new value.
   */
  protected static void syncAttributeSetAt(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object oldValue,
    final Object newValue,
    final int index) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = oldValue;
    attributeChange._newValue = newValue;
    attributeChange._position = index;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }

  /**
   * The uuid and xmiid are supplied by the caller rather than read from source. The change is only
   * logged, never applied to a container.
   */
  protected static void mdfChangeLogCreateChange(
    MDFObject source,
    String uuid,
    String xmiid) {
    MDFCreateChange<Object> createChange = new MDFCreateChange<Object>();
    createChange._source = getReferenceObjectForTimeSlice(source);
    createChange._uuid = uuid;
    createChange._xmiid = xmiid;
    mdfChangeLogToRegisteredDeltaModels(createChange);
  }

  /**
   * Same shape as the create change. The caller supplies the identifiers of the deleted object.
   */
  protected static void mdfChangeLogDeleteChange(
    MDFObject source,
    String uuid,
    String xmiid) {
    MDFDeleteChange<Object> deleteChange = new MDFDeleteChange<Object>();
    deleteChange._source = getReferenceObjectForTimeSlice(source);
    deleteChange._uuid = uuid;
    deleteChange._xmiid = xmiid;
    mdfChangeLogToRegisteredDeltaModels(deleteChange);
  }

  /**
   * Unpositioned removal. The flag is passed through to mark a removal that is immediately
   * followed by a setAt.
   */
  protected static void mdfChangeLogRelationRemove(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    boolean isRemoveFollowedBySetAt) {
    mdfChangeLogRelationRemoveAt(
      source,
      sourceRole,
      oppositeRole,
      oldRootObject,
      -1, isRemoveFollowedBySetAt);
  }

  /**
   * Unpositioned removal that is not marked as followed by a setAt.
   */
  protected static void mdfChangeLogRelationRemove(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject) {
    mdfChangeLogRelationRemoveAt(
      source,
      sourceRole,
      oppositeRole,
      oldRootObject,
      -1);
  }

  /**
   * Defaults isRemoveFollowedBySetAt to false.
   */
  protected static void mdfChangeLogRelationRemoveAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    int index) {
    mdfChangeLogRelationRemoveAt(source, sourceRole, oppositeRole, oldRootObject, index, false);
  }

  protected static void mdfChangeLogRelationRemoveAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    int index, boolean isRemoveFollowedBySetAt) {
    // Unlike the other log helpers, this record is built by ModelChangeBuilder rather than filled
    // in field by field here.
    MDFRelationChange<Object> relationChange =
      ModelChangeBuilder.buildRelationChangeRemoveAt(
        source,
        sourceRole,
        oppositeRole,
        oldRootObject,
        index, isRemoveFollowedBySetAt);
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }


  /**
   * Defaults isFollowedBySetAt to false.
   */
  protected static void mdfChangeLogRelationInsertAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject newRootObject,
    int index) {
    mdfChangeLogRelationInsertAt(source, sourceRole, oppositeRole, newRootObject, index, false);
  }

  protected static void mdfChangeLogRelationInsertAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject newRootObject,
    int index, boolean isFollowedBySetAt) {
    // Also built by ModelChangeBuilder, with the follow-up flag passed through.
    MDFRelationChange<Object> relationChange =
      ModelChangeBuilder.buildRelationChangeInsertAt(
          source,
          sourceRole,
          oppositeRole,
          newRootObject,
          index, isFollowedBySetAt);
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }
  
  /**
   * Defaults isFollowedBySetAt to false.
   */
  protected static void mdfChangeLogRelationSetAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    MDFObject newRootObject,
    int index) {
     mdfChangeLogRelationSetAt(source, sourceRole, oppositeRole, oldRootObject, newRootObject, index, false);
  }

  /**
   * oldRootObject and newRootObject must both be non-null, because getUUID() is called on each
   * without a check.
   */
  protected static void mdfChangeLogRelationSetAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    MDFObject newRootObject,
    int index, boolean isFollowedBySetAt) {
    MDFRelationChange<Object> relationChange = new MDFRelationChange<Object>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldRootObject);
    relationChange._oldOppositeUUID = oldRootObject.getUUID();
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject.getUUID();
    relationChange._position = index;
    // Marks this record as an intermediate step that a later setAt completes.
    relationChange._intermediate = isFollowedBySetAt;
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }

  /**
   * newRootObject must not be null. The record has no old opposite and no position.
   */
  protected static void mdfChangeLogRelationAdd(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject newRootObject,
    boolean isFollowedBySetAt) {
    MDFRelationChange<Object> relationChange = new MDFRelationChange<Object>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = null;
    relationChange._oldOppositeUUID = null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject.getUUID();
    relationChange._position = -1;
    // _intermediate is only written when the flag is true, so a false argument leaves the field as
    // constructed.
    if (isFollowedBySetAt) {
      relationChange._intermediate = isFollowedBySetAt;
    }
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }
  
  /**
   * Defaults isFollowedBySetAt to false.
   */
  protected static void mdfChangeLogRelationAdd(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject newRootObject) {
    mdfChangeLogRelationAdd(source, sourceRole, oppositeRole, newRootObject, false);
  }

  /**
   * Null-safe on both sides. A null root object is logged with a null UUID, for example when a
   * reference is first set or cleared.
   */
  protected static void mdfChangeLogRelationSet(
      MDFObject source,
      String sourceRole,
      String oppositeRole,
      MDFObject oldRootObject,
      MDFObject newRootObject,
      boolean isFollowedBySetAt) {
    MDFRelationChange<Object> relationChange = new MDFRelationChange<Object>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldRootObject);
    relationChange._oldOppositeUUID = oldRootObject != null ? oldRootObject.getUUID() : null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject != null ? newRootObject.getUUID() : null;
    relationChange._position = -1;
    // As in mdfChangeLogRelationAdd, a false flag leaves _intermediate untouched.
    if (isFollowedBySetAt) {
      relationChange._intermediate = isFollowedBySetAt;
    }
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }
  
  protected static void mdfChangeLogRelationSet(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    MDFObject newRootObject) {
	  mdfChangeLogRelationSet(source, sourceRole, oppositeRole, oldRootObject, newRootObject, false);
  }

  /**
   * Logged whole-value change. As in syncAttributeChange, _position is not set.
   */
  protected static void mdfChangeLogAttributeChange(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object oldValue,
    Object newValue) {
    MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = oldValue;
    attributeChange._newValue = newValue;
    mdfChangeLogToRegisteredDeltaModels(attributeChange);
  }

  /**
   * Logged unpositioned addition: the old value is null and the position is -1.
   */
  protected static void mdfChangeLogAttributeAdd(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object newValue) {
    MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = null;
    attributeChange._newValue = newValue;
    attributeChange._position = -1;
    mdfChangeLogToRegisteredDeltaModels(attributeChange);
  }

  /**
   * Logs the removed value with its index. The index is -1 when reached through
   * mdfChangeLogAttributeRemove.
   */
  protected static void mdfChangeLogAttributeRemoveAt(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object oldValue,
    int index) {
    MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._oldValue = oldValue;
    attributeChange._attributeKind = attributeKind;
    attributeChange._newValue = null;
    attributeChange._position = index;
    mdfChangeLogToRegisteredDeltaModels(attributeChange);
  }

  /**
   * Unpositioned removal, delegated with index -1.
   */
  protected static void mdfChangeLogAttributeRemove(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object oldValue) {
	mdfChangeLogAttributeRemoveAt(source, attributeName, attributeKind, oldValue, -1);
  }

  /**
   * Logged positioned insertion: the old value is null and the new value goes in at index.
   */
  protected static void mdfChangeLogAttributeInsertAt(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object newValue,
    int index) {
    MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = null;
    attributeChange._newValue = newValue;
    attributeChange._position = index;
    mdfChangeLogToRegisteredDeltaModels(attributeChange);
  }
  

}
