package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFContainerChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.uuid.UUIDUtility;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.Iterator;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject, Cloneable
{
//---------------------------
// Attributes
//---------------------------
	protected String _uuid = null;
	protected MContainer<?> _mdfContainer;
	
	
//------------------------------------------------------------
// Change-Log
//------------------------------------------------------------
	protected static void mdfChangeLogAttributeSetAt(
			MDFObject source,
			String attributeName,
			AttributeKind attributeKind,
			Object oldValue,
			Object newValue,
			int position
	)
	{
		MDFAttributeChange<Object> a_attributeChange = new MDFAttributeChange<Object>();
		// Recorded against the time-slice reference object rather than source itself.
		a_attributeChange._source = getReferenceObjectForTimeSlice(source);
		a_attributeChange._uuid = source.getUUID();
		a_attributeChange._attributeName = attributeName;
		a_attributeChange._attributeKind = attributeKind;
		a_attributeChange._oldValue = oldValue;
		a_attributeChange._newValue = newValue;
		a_attributeChange._position = position;
		mdfChangeLogToRegisteredDeltaModels(a_attributeChange);
	}
	
	protected static void mdfChangeLogObjectFlagChange(
			MDFObject source,
			int flag,
			boolean oldValue,
			boolean newValue
	)
	{
		MDFObjectFlagChange<Object> a_flagChange = new MDFObjectFlagChange<Object>();
		a_flagChange._source = getReferenceObjectForTimeSlice(source);
		a_flagChange._uuid = source.getUUID();
		a_flagChange._flag = flag;
		a_flagChange._oldValue = oldValue;
		a_flagChange._newValue = newValue;
		mdfChangeLogToRegisteredDeltaModels(a_flagChange);
	}
	
	protected static void mdfChangeLogContainerChange(MDFObject source, MContainer<?> oldValue, MContainer<?> newValue)
	{
		MDFContainerChange<Object> a_containerChange = new MDFContainerChange<Object>();
		a_containerChange._source = source;
		a_containerChange._uuid = source.getUUID();
		a_containerChange._oldContainer = oldValue;
		a_containerChange._newContainer = newValue;
		mdfChangeLogToRegisteredDeltaModels(a_containerChange);
	}
	
	private static void mdfChangeLogToRegisteredDeltaModels(final AbstractMDFModelChange<Object> modelChange)
	{
		final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl)modelChange._source.mdfGetOutermostPackage();
		
		//reset the cached value if a new change is registered(allows the cache to recompute the value after a change)
		outermostPackage.flushCachedIsNewestRevisionOfReuseUnit();
		
		// Access checking counts as disabled when either the access check or the lock-state check
		// is off.
		modelChange._disabledCheckAccess = (!outermostPackage.isCheckAccess() || !outermostPackage.isCheckLockState());
		modelChange._prohibitedModelChange = outermostPackage.isProhibitedModelChange();
		modelChange._causedByDynamicLoad = outermostPackage.isInReload();
		modelChange._causedByDynamicUnload = outermostPackage.isInUnload();
		modelChange._causedByMerging = outermostPackage.isMerging();
		// Without an undo manager the out-of-timeline, undo and redo flags are left unset.
		if(outermostPackage.getUndoManager() != null)
		{
			
			modelChange._causedByOutOfTimelineChange = outermostPackage.getUndoManager().isProbablyOutOfTimelineChange();
			// In a trusted model change the visitors run in full read-only mode. Otherwise they
			// run directly.
			if(outermostPackage.isInTrustedModelChange())
			{
				modelChange._causedByUndo = outermostPackage.getUndoManager().isUndoing();
				modelChange._causedByRedo = outermostPackage.getUndoManager().isRedoing();
				outermostPackage.runInFullReadOnlyMode(new ICallable<Void, RuntimeException>()
				{
					
					
					public Void call()
					{
						internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
						return null;
					}
				});
			}
			else
			{
				internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
			}
			
			
		}
		else
		{
			internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
		}
		
	}
	
	
	
	
	protected static void internalChangeLogToRegisteredDeltaModels(final AbstractMDFModelChange<Object> modelChange,
			final MDFOutermostPackageImpl outermostPackage)
	{
		outermostPackage.iterateOverModelChangeVisitors(
				new CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException>()
				{
					public Void call()
					{
						Collection<IModelChangeVisitor<Object>> modelChangeVisitors = _input;
						for (IModelChangeVisitor<Object> modelChangeVisitor : modelChangeVisitors)
						{
							// Any Throwable from one visitor is logged and does not stop the
							// remaining visitors.
							try
							{
								modelChange.accept(modelChange._source, modelChangeVisitor);
							}
							catch(Throwable t)
							{
								Log.logException("Unexpected error while informing visitor {1} about model-change {0}", t,
										new Object[]{modelChange, modelChangeVisitor});
							}
							
						}
						return null;
					}
				});
	}
	
	/**
	 * Change logging is needed only while model-change visitors are registered.
	 */
	protected boolean mdfNeedChangeLog()
	{
		return repository.hasModelChangeVisitors();
	}
	
	
	
	/**
	 * Returns the AttributeKind of the attribute with the given name.
	 * @param attributeName the name of the attribute for which
	 * the AttributeKind should be returned
	 * @return the AttributeKind that governs the attribute with the given name
	 */
	public AttributeKind mdfGetAttributeKind(String attributeName)
	{
		return getInternalAttributeKind(attributeName);
	}
	
	/**
	 * Any other name, including null, is a version attribute.
	 */
	public static AttributeKind getInternalAttributeKind(String attributeName)
	{
		if ("nameUniquenessSuffix".equals(attributeName))
		{
			return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
		}
		else if ("globalWorkingDirectory".equals(attributeName))
		{
			return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
		}
		else if ("personalWorkingDirectory".equals(attributeName))
		{
			return AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE;
		}
		
		return AttributeKindEnum.VERSION_ATTRIBUTE;
	}
	
//------------------------------------------------------------
//	MDF - Internal
//------------------------------------------------------------

	protected void morphToInstanceIfNecessary(MDFObject parent)
	{
		// While a time slice is active, the morph is applied to the shadow artifact instead, and
		// the return keeps this object unchanged.
		if(repository.isTimeSliceActive() && !isShadowArtifact())
		{
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.morphToInstanceIfNecessary(parent);
			return;
		}
		
		// Without a parent there is nothing to morph against, and only possible container roots
		// are considered. A parent in an instance makes this object a version root, or turns its
		// container type into an instance. A parent in a type makes an instance-contained object a
		// version root.
		if ((parent != null))
		{
			if(mdfIsPossibleMDFContainerRoot())
			{
				if (parent.mdfGetMDFContainer() instanceof MContainerInstance)
				{
					if ((_mdfContainer instanceof MContainerInstance) || (_mdfContainer == null))
					{
						if(!mdfIsMDFContainerRoot())
						{
							morphToVersionObjectWithDeterministicContext(parent);
						}
					}
					else if (_mdfContainer instanceof MContainerType<?>)
					{
						morphToInstance(parent.mdfGetMDFContainer());
					}
				}
				else if (!mdfIsMDFContainerRoot())
				{
					if((parent.mdfGetMDFContainer() instanceof MContainerType)
							&&(_mdfContainer instanceof MContainerInstance))
					{
						morphToVersionObjectWithDeterministicContext(parent);
					}
				}
			}
		}
	}
	
	
	
		
	/**
	 * The new ids are MD5 hashes of old ids, so repeating the morph on the same input gives the
	 * same context, object and branch UUIDs.
	 */
	private void morphToVersionObjectWithDeterministicContext(MDFObject  parent)
	{
		MContainer<?> oldContainer = _mdfContainer;
		
		String oldUUID=_uuid;
		
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
		if (_mdfContainer != null)
		{
			_mdfContainer.mdfRemoveContainedElement((MDFObject)getReferenceObjectForTimeSlice(this));
			// An emptied instance is unregistered, and so is its type once it has no instances
			// left.
			if (_mdfContainer.mdfGetContained().isEmpty())
			{
				repository.removeReusedContainer((MContainerInstance<?>)_mdfContainer);
				MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
				if(containerType != null)
				{
					((MContainerTypeImpl)containerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
					if(containerType.mdfGetInstances().isEmpty())
					{
						repository.removeReusableContainer(containerType);
					}
				}
			}
			_mdfContainer = null;
		}
		
		// For context "C" and object "O" the new context is the MD5 UUID of "C\O".
		String newContextUUID = UUIDUtility.createMD5HashUUID(composedUUID.getContextUUID()+"\\"+composedUUID.getObjectUUID());
		
		composedUUID.setContextUUID(newContextUUID);
		
		composedUUID.setRoot(true);
		
		// Read before setObjectUUID below, because the new object and branch UUIDs are derived
		// from the old object UUID.
		String oldObjectUUID = composedUUID.getObjectUUID();
		
		if ((parent != null))
		{
			// The root of the old container takes precedence over the parent when it has a UUID.
			String parentUUID = oldContainer != null && oldContainer.mdfGetRoot() != null && ((MDFObject)oldContainer.mdfGetRoot()).getUUID() !=null ? ((MDFObject)oldContainer.mdfGetRoot()).getUUID() : parent.getUUID();
			
			//check if special case
			String originalParentUUID = (String) repository.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
			// A parent that was itself morphed is looked up by its pre-morph UUID so derived ids
			// do not depend on earlier morphs. A non-root original falls back to the immediate
			// composite, resolved the same way.
			if(originalParentUUID != null){
				parentUUID = originalParentUUID;
				ComposedUUID originalParentComposedUUID = ComposedUUIDParser.parseComposedUUID(originalParentUUID);
				if (!originalParentComposedUUID.isRoot()) {
					MDFObject refImmediateComposite = parent.refImmediateComposite();
					if (refImmediateComposite != null) {
						parentUUID = refImmediateComposite.getUUID();
						originalParentUUID = (String) repository.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
						if (originalParentUUID != null) {
							parentUUID = originalParentUUID;
						}
					}
				}
			}
			
			String parentObjectUUID = ComposedUUIDParser.extractObjectUUID(parentUUID);
			composedUUID.setObjectUUID(MDFObjectImpl.createNewObjectUUID(oldObjectUUID, parentObjectUUID));
			composedUUID.setRevision(ComposedUUIDParser.extractRevision(parentUUID));
			
			if(composedUUID.getBranchUUID() != null)
			{
				String branchName = repository.getBranchName(ComposedUUIDParser.extractBranchUUID(parentUUID));
				
				// A branch equal to the parent's object UUID follows the new object UUID. Any
				// other branch becomes MD5(oldObject\parentBranch).
				if(composedUUID.getBranchUUID().equals(parentObjectUUID)){
					composedUUID.setBranchUUID(composedUUID.getObjectUUID());
				}
				else{
					//set a new branch UUID except if the branch UUID is the parent's object UUID
					String newBranchUUID = UUIDUtility.createMD5HashUUID(oldObjectUUID+"\\"+ComposedUUIDParser.extractBranchUUID(parentUUID));
					composedUUID.setBranchUUID(newBranchUUID);
				}
				
				// A missing branch name is registered as "-".
				if(branchName == null)
				{
					branchName = "-";
				}
				repository.addBranchUuid2Name(composedUUID.getBranchUUID(), branchName);
			}
			
			
			
		}
		
		
		String versionID = getVersionId(composedUUID);
		
		MContainerType<?> reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
		boolean createNewContainerType =  reusableContainer == null;
		handleMDFContainerCreation(repository, reusableContainer, true, newContextUUID);
		// If the first call leaves no container, the second overload is tried; the cast below
		// requires _mdfContainer to be an MContainerInstanceImpl.
		if (_mdfContainer == null)
		{
			handleMDFContainerCreation(repository, reusableContainer, true, true);
		}
		MContainerInstanceImpl<?> containerInstance = (MContainerInstanceImpl<?>)_mdfContainer;
		containerInstance.mdfSetRoot(getReferenceObjectForTimeSlice(this));
		
		
		if (parent != null)
		{
			// Iterates a copy because matching child containers are removed from the parent's
			// collection in the loop. Those whose root lies under this object are re-parented to
			// the new instance.
			Collection<MContainer<?>> childContainer = new HashSet<MContainer<?>>(parent.mdfGetMDFContainer().mdfGetChildContainer());
			Iterator<MContainer<?>> iterator = childContainer.iterator();			
			while (iterator.hasNext())
			{
				MContainerInstanceImpl<?> childContainerOfParent = (MContainerInstanceImpl<?>)iterator.next();
				if ((childContainerOfParent.mdfGetRoot() != null) && MDFObjectUtil.isParent(this, childContainerOfParent.mdfGetRoot()))
				{
					parent.mdfGetMDFContainer().mdfRemoveChildContainer(childContainerOfParent);
					childContainerOfParent.mdfSetParentContainer(containerInstance);
				}
			}
			
			containerInstance.mdfSetParentContainer(parent.mdfGetMDFContainer());
		}
		
		containerInstance.setUUID(composedUUID.getContextUUID());
		// A type is created and registered only when no reusable type exists for versionID.
		if(createNewContainerType)
		{
			//the context of the new type is the currently created one
			MContainerType<?> containerType = containerInstance.mdfGetContainerType();
			containerType.setUUID(versionID);
			containerType.mdfSetRevision(composedUUID.getRevision());
			containerType.mdfSetBranch(composedUUID.getBranchUUID());
			mdfGetOutermostPackage().addReusableContainer(containerType);
		}
		this._mdfContainer = containerInstance;
		updateMDFContainerOfRelatedObjects(oldContainer);
		// The new-to-old mapping is stored so later morphs of children can resolve this UUID back
		// to the original.
		repository.registerMorphedUUIDForNewVersionObject(composedUUID.toString(), oldUUID);
		this.mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
	}
	
	/**
	 * creates a deterministic object UUID from the old object UUID and the parent object UUID
	 * @param oldObjectUUID
	 * @param parentObjectUUID
	 * @return the object UUID
	 */
	public static String createNewObjectUUID(String oldObjectUUID, String parentObjectUUID)
	{
		return UUIDUtility.createMD5HashUUID(oldObjectUUID + "\\"+parentObjectUUID);
	}

	
	
	/**
	 * Morphs this version object into an instance without a parent container.
	 */
	@Deprecated
	public void morphToInstance() {
		morphToInstance(null);
	}
	
	/**
	 * Morphs this version object into an instance: the contents of its container type
	 * are moved into a new container instance below the given parent container.
	 */
	public void morphToInstance(MContainer<?> parentContainer)
	{
		if(!mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			return;
		}
		
		MContainerType<?> containerType = (MContainerType<?>)mdfGetMDFContainer();
		
		if(mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			mdfGetOutermostPackage().getDB().prepareContainerTypeInstantiation(containerType);
		}
		
		
		// Snapshot taken before mdfRemoveAllContainedElement empties the type.
		MDFObject[] containedMDFObjects = containerType.mdfGetContained().toArray(new MDFObject[0]);
		MDFObject root = containerType.mdfGetRoot();
		containerType.mdfRemoveAllContainedElement();
		
		MContainerInstance<?> containerInstance = containerType.mdfNewInstance();
		containerInstance.mdfSetParentContainer(parentContainer);
		containerInstance.setUUID(UUIDFactory.createUUID());
		mdfGetOutermostPackage().addReusedContainer(containerInstance);
		
		// A root with a UUID gets a recomposed UUID with the root flag set. One without a UUID is
		// attached to the instance directly.
		if (root != null) {
			root.mdfSetMDFContainer(null);
			if (root.getUUID() != null) {
				String objectUUID = ComposedUUIDParser.extractObjectUUID(root.getUUID());
				((MDFObjectImpl) root).mdfInternalSetUUID(MDFObjectUtil
						.composeUUID(containerInstance, true, objectUUID));
			} else {
				root.mdfSetMDFContainer(containerInstance);
				containerInstance.mdfSetRoot(root);
				containerInstance.mdfAddContainedElement(root);
			}
		}
		
		for (MDFObject element : containedMDFObjects) {
			// The root was handled above and is skipped here. Other elements get a non-root UUID,
			// or are attached directly when they have none.
			if(element != root){
				element.mdfSetMDFContainer(null);
				if(element.getUUID()!=null){
					final String objectUUID = ComposedUUIDParser.extractObjectUUID(element.getUUID());
					((MDFObjectImpl) element).mdfInternalSetUUID(MDFObjectUtil
							.composeUUID(containerInstance, false, objectUUID));
				}else{
					element.mdfSetMDFContainer(containerInstance);
				}
				
			}
			
		}		
		
		
		
		
		// Copied because each child container is removed from the type while iterating.
		Collection<MContainer<?>> childContainers = new HashSet<MContainer<?>>(containerType.mdfGetChildContainer());
		for(MContainer<?> childContainer: childContainers)
		{
			containerType.mdfRemoveChildContainer(childContainer);
			containerInstance.mdfAddChildContainer(childContainer);
			
		}
		
		
		for (MDFObject element : _mdfContainer.mdfGetContained()) {
			((MDFObjectImpl) element).mdfMorphRelatedObjectToInstance();
		}
		
		
	}
	
	protected void mdfMorphRelatedObjectToInstance() {
		// hook for subclasses; nothing to do by default
	}
	
	public MDFObject mdfPrepareForReusage(MContainer<?> parentContainer, MDFObject parent)
	{
		// Parsed before the morph so the root flag can be compared afterwards.
		ComposedUUID orgUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		
		if (parent != null 
				&& mdfGetMDFContainer() instanceof MContainerType<?> 
				&& parent.mdfGetMDFContainer() instanceof MContainerInstance<?>){
			morphToInstance(parentContainer);
		}
		
		ComposedUUID newUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		
		
		// A changed root flag on a UUID with a context gets a new XMI id, is unlocked and marked
		// as newest revision, unless extended move is disabled.
		if(orgUUID.getContextUUID() != null && orgUUID.isRoot() != newUUID.isRoot() && !repository.isExtendedMoveDisabled()){
			// the root state of the UUID changed, so a new XMI id is assigned
			String newXMIID = repository.generateXmiId();
			Log.printInfoText( "Switching to new XMI. Old value ={0}, new value = {1} for artifact {2}:{3}",
					new Object[]{mdfGetXMIID(), newXMIID, _uuid, ((MDFClassImpl)this.refGetClass()).mdfGetMofName()});
			mdfInternalSetXmiId(newXMIID);
			setLockStatus(false);
			setNewestRevisionStatus(true);
		}
		
		
		return this;
	}
	
    public void mdfMorphToRevisionBranch(IRevisionIncrementor revisionIncrementor, String destinationBranch,
            boolean allReusedInstances, boolean recursive) {
        // Uses MDFMorphPurposeEnum.UNKNOW as the purpose.
        mdfMorphToRevisionBranch(revisionIncrementor, destinationBranch, allReusedInstances, recursive, MDFMorphPurposeEnum.UNKNOW);
    }

}
