package vellavex.mdf.mdfdeltamodel.listener;

import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFBranchChange;
import vellavex.core.mm.container.MDFContextMappingChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.ObjectData;
import vellavex.log.Log;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Records model change events into an MDFDeltamodel. Events from dynamic unloading are dropped
 * before the base class sees them. Undo and redo events still reach the base class but never
 * update the delta model.
 */
public class MDFDeltamodelListener extends AbstractDeltaModelListener {

	private MDFDeltamodel _deltaModel;
	private static boolean DEBUG = false;

	public MDFDeltamodelListener(MDFDeltamodel deltamodel){
		super(new MarkObjectChangedStrategy());
		_deltaModel = deltamodel;
	}
	
	@Override
	public void handleDelete(Object triggeringContainer, MDFDeleteChange<Object> change){
		if (change._causedByDynamicUnload) {
			// ignore dynamically unloaded objects
			return;
		}
		super.handleDelete(triggeringContainer, change);
		if (isEnabled() && !change._causedByRedo && !change._causedByUndo){
			if (change._uuid != null && change._xmiid != null){
				// Deletions without both a uuid and an xmiid are not recorded.
				_deltaModel.addToDeletedObjects(new ObjectData(change._uuid, change._xmiid, change._disabledCheckAccess));
			}
		}
	}
	
	@Override
	public void handleAttributeChange(Object triggeringContainer, MDFAttributeChange<Object> change){
		if (change._causedByDynamicUnload) {
			// ignore dynamically unloaded objects
			return;
		}
		super.handleAttributeChange(triggeringContainer, change);
		if (isEnabled() && !change._causedByRedo && !change._causedByUndo){
			handleChange(change._source, change._attributeKind, change._oldValue, change._newValue, change._disabledCheckAccess);
		} 
	}

	
	@Override
	public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> change) {
		if (change._causedByDynamicUnload) {
			// ignore dynamically unloaded objects
			return;
		}
		super.handleRelationChange(triggeringContainer, change);
		if (isEnabled() && !change._causedByRedo && !change._causedByUndo){
			handleChange(change._source, null, change._oldOpposite, change._newOpposite, change._disabledCheckAccess);
		} 
	}
	
	/**
	 * Relation changes arrive with a null attributeKind, so they fall through to the generic
	 * changed branch at the end.
	 */
	private void handleChange(MDFObject source, AttributeKind attributeKind, Object oldValue, Object newValue, boolean disabledCheckAccess){
		GMDObject mdObject = ((GMDObject)source);
				
		if (disabledCheckAccess){
			// This is set before any recording, so the object carries the flag however the change
			// is classified.
			mdObject.setDisabledCheckAccessStatus(true);
		}
	
		if (attributeKind == AttributeKindEnum.UUID_ATTRIBUTE){
			String oldUUID = (String)oldValue;
			String newUUID = (String)newValue;
			// A uuid going from set to null matches neither branch and is ignored.
			if (oldUUID == null && newUUID != null){
				// object has been created
				// add the object to the created objects collection
				_deltaModel.addToCreatedObjectsCollection(newUUID);
			} else if (oldUUID != null && newUUID != null){
				// object has been moved to another context, therefore add the new uuid				
				// & mark the old uuid to be replaced by the new one
				// continue checkers will then transform the uuid to the
				// new context				
				
				// each moving actually creates a branch
				// therefore check if the new and the old context uuid differ (if a context uuid changed)
				String branchId = ComposedUUIDParser.extractBranchUUID(newUUID);
				
				String oldBranchId = ComposedUUIDParser.extractBranchUUID(oldUUID);
				// Only a change of branch counts as a changed variant. A context move inside the
				// same branch is not recorded as one.
				if (branchId != null && branchId.equals(oldBranchId) == false){
					String branchName = source.mdfGetOutermostPackage().getBranchName(branchId);
					
					// if a new branch for that context was created and if the child has been added to that context the branchName should exist
					// for all other cases the branchName is null and therefore the branch should not be added to the unignored
					// changed variants collection
					if (branchName != null){
						_deltaModel.addToChangedVariants(branchId, branchName);
					}
				}
				
				// Equal uuids leave the delta model maps untouched and only mark the object
				// changed.
				if(!oldUUID.equals(newUUID)){
					_deltaModel.addChangedUUIDMap(oldUUID, newUUID);
					_deltaModel.replaceUUIDOfChangedAndAddedObjectIfExist(oldUUID, newUUID);
					_deltaModel.replaceUUIDOfImplicitCheckedInObjectIfExist(oldUUID, newUUID);
				}
				// This is called directly, so unlike setToChanged it marks the object even during
				// a trusted model change.
				mdObject.setChanged(true);
			}

		} else if (attributeKind == AttributeKindEnum.XMIID_ATTRIBUTE){
			// A cleared xmiid is not recorded.
			if (newValue != null){
				// add it to kind of the created objects
				if (!_deltaModel.uuidsOfCreatedObjectsContainsKey(source.getUUID())){
					_deltaModel.addToCreatedObjectsCollection(source.getUUID());
				} else {
					// should be a move operation
					// handleCreate was already called
					// and the uuid was added to the collection of added objects,
					// only internalSetToChanged wasn't successful
					setToChanged(mdObject, true);
				}
			}
		} else {
			if (DEBUG && source.getUUID() != null){
				Log.trace("Object with uuid: "+source.getUUID()+" changed", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Any other attribute change, and every relation change, records the object as
			// changed.
			setToChanged(mdObject, true);
		}
	}

	@Override
	public void handleCreate(Object triggeringContainer, MDFCreateChange<Object> change){
		if (change._causedByDynamicUnload) {
			// ignore dynamically unloaded objects
			return;
		}
		super.handleCreate(triggeringContainer, change);
		if (isEnabled() && !change._causedByRedo && !change._causedByUndo){
			GMDObject mdObject = (GMDObject)change._source;
			MDFObject mdfObject = (MDFObject)mdObject;

			if (change._disabledCheckAccess){
				mdObject.setDisabledCheckAccessStatus(true);
			}

			// note: in uno.model there's a possibility to create an object with already existing uuid
			// through this object.setDoNotCreateUUIDAttribute() in the deltamodel constructor
			// this could occur when importing partial derived to public
			// then it could also happen that an object is created with that very uuid
			// but with a different xmiid, then it would have to be added to the deleted objects
			// but that's not working at the moment, we would have to to that in the delete command

			String uuid = mdfObject.getUUID();

			if (DEBUG){
				Log.trace("Object with uuid: "+uuid+" created", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// If this uuid was removed earlier, the object is recorded as changed rather than
			// created, so deleting and then recreating the same uuid does not appear as a new
			// object.
			if (_deltaModel.uuidToRemovedObjectDataContainsKey(uuid)){
				setToChanged(mdObject, true);
			} else {
				setToChanged(mdObject, false);
			}

			
			// nothing more to do if there is no uuid for the object
			if (uuid == null){
				// setToChanged has already run above, so an object without a uuid is still passed
				// to it; it just gets into no collection.
				return;
			}
			
			// get ReUses, where object is origin, and map old uuid to new uuid			
			Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(mdfObject);
			for (MDFObject object : reUsesOfObject) {
				
				String uuid2 = object.getUUID();
				Map<String, String> changedUUIDMapNewToOld = _deltaModel.getChangedUUIDMapNewToOld();
				// A null here means the reuse was not created from history. An old uuid that was
				// itself created in this delta is skipped as well.
				String oldUUID = changedUUIDMapNewToOld.get(uuid2);
				
				// if old uuid is not null ReUse was created from history
				// map is refreshed when reUse is advised to PDM
				if (oldUUID != null && ! _deltaModel.getUUIDsOfCreatedObjects().contains(oldUUID)) {		
					// read UUID of object, which parent is changed. CloneClasstype is most likely one object, but it is not guaranteed.
					String contextUUIDofReuse = ComposedUUIDParser.extractContextUUID(uuid);
					// Context uuid and local reuse sequence both come from the created object. The
					// mapped old and new uuids share them and differ only in their remaining
					// parts.
					int LRSofReUse = ComposedUUIDParser.extractLocalReuseSequence(uuid);
							
					//--> replace context uuids of extracted object on reUse side in old and new uuids, old uuid keep old branchUUID, new uuid keep new branchUUID
					ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
					parsedOldUUID.setContextUUID(contextUUIDofReuse);
					parsedOldUUID.setLocalReuseSequence(LRSofReUse);
					ComposedUUID parsednewUUID = ComposedUUIDParser.parseComposedUUID(uuid2);
					parsednewUUID.setContextUUID(contextUUIDofReuse);
					parsednewUUID.setLocalReuseSequence(LRSofReUse);
					_deltaModel.addChangedUUIDMap(parsedOldUUID.toString(), parsednewUUID.toString());						
					
					// only the first matching reUse is mapped
					break;
				}
			}	
		}
	}
	
	
	
	/**
	 * Nothing is recorded for objects that are not MDFObjects, or while the outermost package is
	 * in a trusted model change.
	 */
	protected void setToChanged(GMDObject mdObject, boolean isChanged){
		if (mdObject instanceof MDFObject){
			MDFObject mdfObject = (MDFObject)mdObject;
			boolean trustedModelChange = ((MDFOutermostPackageImpl)mdfObject.mdfGetOutermostPackage()).isInTrustedModelChange();
			if (!trustedModelChange){
				internalSetToChanged(mdObject, isChanged);
			}
		}
	}
	
	protected void internalSetToChanged(GMDObject mdObject, boolean isChanged){
		// The object is always marked changed. isChanged only chooses between the changed and
		// created collections, and an object without a uuid goes into neither.
		mdObject.setChanged(true);		
		MDFObject mdfObject = (MDFObject)mdObject;
		if (mdfObject.getUUID() != null){
			if (isChanged){
				_deltaModel.addToChangedObjectsCollection(mdfObject.getUUID());
			} else {
				_deltaModel.addToCreatedObjectsCollection(mdfObject.getUUID());
			}
		}
	}
	
	public IDeltaModel getDeltaModel(){
		return _deltaModel;
	}
	
	@Override
	public void contextMappingChanged(MDFContextMappingEvent e) {
		// Adds or removes the original-to-replacement context mapping, depending on the event.
		if (e.hasBeenAdded()) {
			_deltaModel.addToContextUUIDToReplacements(e.getOriginalContextUUID(), e.getReplacementContextUUID()); 
		} else {
			_deltaModel.removeFromContextUUIDToReplacements(e.getOriginalContextUUID(), e.getReplacementContextUUID());
		}
	}
	
	@Override
	public void registered(MDFOutermostPackage outermostPackage) {
		// nothing to do
	}
	
	@Override
	public void deregistered(MDFOutermostPackage outermostPackage) {
		// nothing to do
	}

	@Override
	public boolean notifyForIntermediateEvents() {
		return true;
	}

	@Override
	public void handleBranch(Object triggeringContainer, MDFBranchChange<Object> mdfBranchChange) {
		// Unlike the change handlers, this records the branch without checking isEnabled, undo or
		// redo.
		_deltaModel.addToChangedVariants(mdfBranchChange._branchUUID, mdfBranchChange._branchName);
	}

	@Override
	public void handleObjectFlagChange(Object triggeringContainer, MDFObjectFlagChange<Object> mdfObjectFlagChange) {
		// nothing to do
	}

	@Override
	public void handeContextMapping(Object triggeringContainer, MDFContextMappingChange<Object> mdfContextMappingChange) {
		// This only adds mappings; removal happens in contextMappingChanged.
		_deltaModel.addToContextUUIDToReplacements(mdfContextMappingChange._originalContextUuid, mdfContextMappingChange._mappedContextUuid);
	}

}
