package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.IDeltamodelTransformation.OpenAssociationInfo;
import vellavex.mdf.mdfdeltamodel.IRevertInfo;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Reference;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.status.nodsl.base.IResultStatus;

/**
 * Creates a branch or reuse from a given object in history.
 * 
 */
public abstract class AbstractFromHistoryMDFDeltaModelTransformation extends MDFDeltaModelReplaceTransformation {

   
	protected MDFObject _parent;
    protected MDFObject _historyArtifactToReuse;
    protected MDFOutermostPackage _historyOutermostPackage;

    /**
     * Maps new uuid to old uuid.
     */
    protected Map<String, String> _new2OldUuids = new HashMap<>();
    
    
    /**
     * _parent gets linked to the reused root through a proxy. historyArtifactToReuse is always the
     * base object looked up in the temp model.
     */
    public AbstractFromHistoryMDFDeltaModelTransformation(MDFOutermostPackage mainOutermostPackage,
            MDFOutermostPackage historyOutermostPackage, MDFObject parent, MDFObject historyArtifactToReuse) {
        super(mainOutermostPackage);
        _historyOutermostPackage = historyOutermostPackage;
        _parent = parent;
        _historyArtifactToReuse = historyArtifactToReuse;
    }

    @Override
    protected void handleChangedSourceObject(MDFDeltamodel deltamodel, MDFObject source, MDFObject replacement,
            Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
            boolean calculateLocalReuseSequenceNumber) {
        // Only container roots get a fresh context uuid, plus the computed local reuse sequence
        // when the flag is set. Nested objects keep their context and only receive a new xmiid
        // below.
        if (replacement.mdfIsMDFContainerRoot()) {
            // changes on complete objects
            // need a new context uuid
            // as the uuids of old object already could exists within the old mdf model
            int localReuseSequence = calculateLocalReuseSequenceNumber(_parent, replacement);

            ((MDFObjectImpl)replacement).mdfChangeContextUUID(UUIDFactory.createUUID());
            
            // if the object is a exact copy of the old object (no change in the local reuse sequence)
            // then it is a reuse
            if (calculateLocalReuseSequenceNumber) {
            	((MDFObjectImpl)replacement).mdfChangeLocalReuseSequence(localReuseSequence);
            }
            
        }

        // apply new xmiid, while xmiids within a model should be unique
        String newXmiId = generateXmiId(_outermostPackage, _historyOutermostPackage);
        ((MDFObjectImpl) replacement).mdfInternalSetXmiId(newXmiId);

        // The uuid is read after the context change, so both the created collection and
        // _new2OldUuids hold the replacement's new uuid.
        deltamodel.addToCreatedObjectsCollection(replacement.getUUID());

        _new2OldUuids.put(replacement.getUUID(), source.getUUID());
    }

    @Override
    protected IStatus executeReplace(MDFObject replacement,
            AbstractMultiValueMap<String, IDeltamodelTransformation.OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> externalSourceRelations,
            AbstractMultiValueMap<MDFObject, String, ? extends Collection<String>> replacementWithExternalRelationsInReplacementModel) {

        // nothing needs to be replaced, as handleChangedSourceObject take care of the context

        return Status.OK_STATUS;
    }

    @Override
    protected void addParentArtifact(MDFDeltamodel delta, MDFOutermostPackage tempOutermost,
            MDFObject baseObjectInTempModel) {
    	
    	
        Collection<MDFObject> roots = getRelevantArtifactsForAddingParentArtifact(tempOutermost);
        internalAddParentArtifact(tempOutermost, baseObjectInTempModel, roots);
    }

	/**
	 * Only the first root whose xmiid matches the base object is linked. The first of its possible
	 * composite references to _parent is used, and its other end is set to a proxy of _parent
	 * rather than to _parent itself.
	 */
	protected void internalAddParentArtifact(MDFOutermostPackage tempOutermost, MDFObject baseObjectInTempModel,
			Collection<MDFObject> roots) {
		for (MDFObject mdfObject : roots) {
			if (mdfObject.getXMIID().equals(baseObjectInTempModel.getXMIID())) {
				Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(mdfObject, _parent);
				Reference reference = possibleCompositeReferences.iterator().next();
				AssociationEnd otherEnd = reference.getReferencedEnd().otherEnd();
				mdfObject.mdfSetValue(otherEnd.getName(),
						((MDFOutermostPackageImpl) tempOutermost).createMDFObjectProxy(_parent.getUUID(), _parent.getXMIID()));
				
				// parent is not explicit added, because we added the parent directly as proxy no type check is done
				// and for that no check out is done for the parent which is necessary for the detected check ins
				((MDFObjectImpl) _parent).addMissingCheckOutState();

				break;
			}
		}
	}

    protected Collection<MDFObject> getRelevantArtifactsForAddingParentArtifact(MDFOutermostPackage tempOutermost) {
        return tempOutermost.getRoots();
    }
  
	/**
	 * An empty map means no external relations are carried into the replacement, which fits
	 * executeReplace doing nothing.
	 */
	@Override
	protected AbstractMultiValueMap<String, IDeltamodelTransformation.OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> getSourceToExternalRelation(
			MDFObject baseElement2Handle) {
		// empty map
		return new MultiValueSetMap<>();
	}
    
    @Override
    protected MDFObject getBaseObjectOfTempModel(MDFOutermostPackage tempOutermost, MDFObject baseElement2Handle) {
        // The passed base element is ignored; the history artifact given at construction is always
        // used.
        return super.getBaseObjectOfTempModel(tempOutermost, _historyArtifactToReuse);
    }

    /**
     * This returns the live map, so entries added later are seen by the caller.
     */
    public Map<String, String> getNew2OldUuids() {
        return _new2OldUuids;
    }

    @Override
    public IResultStatus<Object> revertWithoutObject(IProgressMonitor monitor, IRevertInfo revertInfo, MDFObject historyArtifact) {
        IResultStatus<Object> resultStatus = super.revertWithoutObject(monitor, revertInfo, historyArtifact);
        // This runs after the revert, so objects the revert created outside the active scope get
        // added to it.
        addNewCreatedObjectsToScope((MDFOutermostPackageImpl) _outermostPackage);
        return resultStatus;
    }

    /**
     * SneakyThrows lets checked exceptions from the scope handling propagate without being
     * declared.
     */
    @SneakyThrows
    protected void addNewCreatedObjectsToScope(MDFOutermostPackageImpl mainOutermostPackage) {
        // it could happen that the scope is not updated
        
        
    	Set<String> objectXmiids = getAddedObjectXmiids();
    	
    	// A null xmiid set adds nothing.
    	if (objectXmiids != null) {
   			for (String newXmiid : objectXmiids) {
   				MDFObject newObj = mainOutermostPackage.getElementByXmiId(newXmiid);
   				if(newObj == null) {
   					// some objects cannot be found in the unrestored model 
   					// therefore try to find the missing object in the restored model space
   					try (MDFOutermostPackageImpl.MDFAutoCloseable disabledScope = mainOutermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
   						// The scope stays disabled only until the try block closes. Objects still
   						// not found here are skipped.
   						newObj = mainOutermostPackage.getElementByXmiId(newXmiid);  
   						// if new object is not in scope it should be added
   						if (newObj != null) {
   							mainOutermostPackage.getMdfScopeHandler().addToActiveScope(Collections.singleton(newObj), false, true,
   												new NullProgressMonitor());
   						}
   					}
   				}
   			}
    	}
    }
}
