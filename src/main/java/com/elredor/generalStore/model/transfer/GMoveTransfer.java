package com.elredor.generalStore.model.transfer;

import vellavex.mdf.exception.InvisibleContextReuseException;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.caching.TempCacheRegistry;

import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.MofClass;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Transfer that moves the selected elements to a new parent instead of copying them. UUIDs are
 * kept, so there are no created elements and no replacement map. A paste consumes the selection.
 */
public class GMoveTransfer implements GModelTransfer {

	/** List of selected objects to move */
	private List<MDFObject> _selectedObjectsToMove;
	/** Prefered rolename the selected objects are contained by */
	private String _containedRolename;
	/** Some constraints, checking valid move targets */
	private IGModelTransferConstrains _moveConfig = null;
	/** Actions to perform after move */
	private IGCopyMovePostActions[] _postActions = null;
	/** Propagation dependecies for model move */
	private Map<MDFObject, MDFObject> _propagationDependencies = new HashMap<MDFObject, MDFObject>();
	/** Whether the transfer is used to import a model */
	private boolean _isImport = false;
	/** Files to move (key), and new path (value) */
	private Map<MDFFile,File> _filesToMove = null; 

	/**
	 * Constructor.
	 * 
	 * @param objectToMove
	 *        List of selected objects to move
	 */
	public GMoveTransfer(List<? extends RefObject> objectToMove) {
		// Each entry is cast to MDFObject; a RefObject of another kind fails here with
		// ClassCastException.
		_selectedObjectsToMove = collectSelectedElements(objectToMove);
		if (!objectToMove.isEmpty()) {
			// remember old role name for move
			RefObject firstObject = objectToMove.get(0);
			// The first element's containment role is the preferred role for all elements; with an
			// empty list it stays null.
			_containedRolename = ((MDFObject)firstObject).mdfGetImmediateCompositeAttribute();
		}
	}

	/**
	 * Collects the selected objects as MDF objects.
	 * 
	 * @param objectToMove
	 *        selected elements to move
	 * @return list of the selected elements
	 */
	private List<MDFObject> collectSelectedElements(List<? extends RefObject> objectToMove) {
		ArrayList<MDFObject> rootElements = new ArrayList<MDFObject>();
		for (RefObject mdfObject : objectToMove) {
			rootElements.add((MDFObject) mdfObject);
		}
		return rootElements;
	}

	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#canBePasted(ru.jallezo.mdf.ext.MDFObject)
	 */
	public boolean canBePasted(MDFObject possibleTarget) {
		// Nothing can be pasted without a selection or a target
		if ((_selectedObjectsToMove == null) || (possibleTarget == null) || _selectedObjectsToMove.isEmpty()) return false;
		for (MDFObject element : _selectedObjectsToMove) {
			// Elements with a propagation dependency get their new parent from the propagation
			if (_propagationDependencies.containsKey(element)) {
				// Propagated elements are placed by handlePropagation during paste, so the target
				// checks below do not apply to them.
				continue;
			}
			// Veto of constraint
			if (_moveConfig != null && !_moveConfig.isAllowedToMove(element, possibleTarget)) {
				return false;
			}
			// Target can not be part of selected element, never ever
			if (MDFObjectUtil.isDescendant(possibleTarget, element) || element == possibleTarget) {
				return false;
			}
			// Check if the selected elements has a containment relation in the target object
			String rolename = canBeAdded(element, _containedRolename, possibleTarget);
			// The role found becomes the preferred role for the next element and for paste, so one
			// role is reused across the selection where it fits.
			_containedRolename = rolename;
			if (rolename == null) {
				return false;
			}
			// Test is move allowed for move support
			if (!GModelMoveAction.isMoveable(element)) {
				return false;
			}
			// Test is reuse support active and is move resulting in an invalid state
			if (isInvalidMoveRegardingReuses(element, possibleTarget)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies only when reusable container support is on. Uses the root of the element's current
	 * parent container, so the element must have a composite.
	 */
	public static boolean isInvalidMoveRegardingReuses(MDFObject element, MDFObject possibleTarget) {
		if (!element.mdfGetOutermostPackage().hasReusableContainerSupport()) return false;
		MDFObject selectedMdfRoot = element.refImmediateComposite().mdfGetMDFContainer().mdfGetRoot();
		MDFObject newParentRoot = possibleTarget.mdfGetMDFContainer().mdfGetRoot();
		// Moving into another root of the same container type is invalid
		if (!newParentRoot.equals(selectedMdfRoot)) {
			// Roots are compared by the UUID of their container type, not by identity.
			if (selectedMdfRoot.mdfGetMDFContainer().mdfGetContainerType().mdfGetObjectUUID().equals(newParentRoot
					.mdfGetMDFContainer().mdfGetContainerType().mdfGetObjectUUID())) return true;
		}

		// A container root must not end up in an illegal reuse hierarchy
		if (element.mdfIsMDFContainerRoot()) {
			try {
				// Any reuse conflict or composition cycle reported for this hierarchy vetoes the
				// move.
				possibleTarget.checkForReuseInHierarchy(element);
			}
			catch (GIllegalReuseException | CompositionCycleException e) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the given mdfObject can be added to the new composite.
	 * 
	 * @param currentObj
	 *        Object to check
	 * @param rolename
	 *        old rolename where currentobj is contained
	 * @param possibleTarget
	 *        new parent
	 * @return the rolename the object can be added to, <br>
	 *         null if no compatible rolename exists.
	 */
	private String canBeAdded(MDFObject currentObj, String rolename, MDFObject possibleTarget) {
		String returnRoleName = null;
		MofClass possibleTargetMofClass = (MofClass) possibleTarget.refMetaObject();
		// Role names per target class are kept in a shared temp cache when one is registered;
		// without it they are computed on every call.
		HashMap<MofClass, List<String>> cache = (HashMap<MofClass, List<String>>) TempCacheRegistry.getInstance().getCache("AVAILABLE_CHILDREN_ROLE_NAMES");
		List<String> availableRolenames;
		if (cache != null) {
			availableRolenames = cache.get(possibleTargetMofClass);
			if (availableRolenames == null) {
				availableRolenames = MDFObjectUtil.getAvailableChildrenRoleNames(possibleTargetMofClass);
				cache.put(possibleTargetMofClass, availableRolenames);
			}
		} else {
			availableRolenames = MDFObjectUtil.getAvailableChildrenRoleNames(possibleTargetMofClass);
		}
		// Check if object type should be excluded for rolenames
		if (_moveConfig != null) {
			// Excluded roles are dropped before the preferred role is tried.
			availableRolenames = new ArrayList<String>(availableRolenames);
			availableRolenames.removeAll(_moveConfig.getRolenamesToExclude(currentObj, possibleTarget));
		}
		Map<String, Object> refs = getReferences(possibleTarget);
		// Check prefered role first
		if (availableRolenames.contains(rolename)) {
			returnRoleName = checkRoleName(currentObj, rolename, possibleTarget, returnRoleName, refs);
		}
		// Check all other rolenames
		if (returnRoleName == null) {
			// Each compatible role overwrites the previous result, so the last compatible role in
			// list order is returned.
			for (String possibleRolename : availableRolenames) {
				returnRoleName = checkRoleName(currentObj, possibleRolename, possibleTarget, returnRoleName, refs);
			}
		}
		return returnRoleName;
	}

	/**
	 * Returns a HashMap containing the references of the target with shortened names.
	 * 
	 * @param possibleTarget
	 *        target to obtain references from
	 * @return a Map with all references
	 */
	private Map<String, Object> getReferences(MDFObject possibleTarget) {
		Map<String, Object> theElements = new HashMap<String, Object>();
		((MDFObjectImpl) possibleTarget).mdfGetReferencesInternal(theElements);
		Map<String, Object> withShortenedRoleNames = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : theElements.entrySet()) {
			// Keys are shortened so they match the role names checkRoleName looks up.
			withShortenedRoleNames.put(MDFObjectUtil.shortenName(entry.getKey()), entry.getValue());
		}
		return withShortenedRoleNames;
	}

	/**
	 * Checks whether the given rolename is valid in the target object.
	 * 
	 * @param currentObj
	 *        selected object to move
	 * @param rolename
	 *        name of the rolename to check
	 * @param possibleTarget
	 *        target object
	 * @param returnRoleName
	 *        result container of the rolename
	 * @param refs
	 *        references of the target by shortened rolename
	 * @return role name of target if the selected object is contained by that rolename
	 */
	private String checkRoleName(MDFObject currentObj, String rolename, MDFObject possibleTarget, String returnRoleName, Map<String, Object> refs) {
		// Starts from the caller's result, so a role that does not fit keeps the earlier match.
		String newRoleName = returnRoleName;
		MDFObjectImpl targetImpl = (MDFObjectImpl) possibleTarget;
		Class<?> typeClass = targetImpl.mdfGetFeatureType(rolename);
		// Multi-valued roles accept the element whenever its type matches, regardless of existing
		// entries.
		if (Collection.class.isAssignableFrom(typeClass)) {
			// It is a multi reference, check type
			Class<?> elementClass = targetImpl.mdfGetFeatureElementType(rolename);
			if (elementClass.isInstance(currentObj)) {
				newRoleName = rolename;
			}
		} else if (refs.get(rolename) == null) {
			// reference is not already set, so we can check the type
			if (typeClass.isInstance(currentObj)) {
				newRoleName = rolename;
			}
		}
		return newRoleName;
	}

	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#paste(ru.jallezo.mdf.ext.MDFObject,org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean paste(MDFObject target, IProgressMonitor monitor) {
		// SubMonitor.convert also accepts a null monitor.
		return paste(target, new ArrayList<MDFObject>(), SubMonitor.convert(monitor));
	}

	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#paste(ru.jallezo.mdf.ext.MDFObject)
	 */
	public boolean paste(MDFObject target) {
		return paste(target, new ArrayList<MDFObject>());
	}

	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#paste(ru.jallezo.mdf.ext.MDFObject,
	 *      java.util.Collection)
	 */
	public boolean paste(MDFObject target, Collection<MDFObject> result) {
		return paste(target, result, new NullProgressMonitor());
	}

	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#paste(ru.jallezo.mdf.ext.MDFObject,
	 *      java.util.Collection, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean paste(MDFObject target, Collection<MDFObject> result, IProgressMonitor monitor) {
		// Paste not allowed when no objects are selected or target is null
		if ((_selectedObjectsToMove == null) || (target == null)) {
			return false;
		}
		// Distinct former parents of moved elements, handed to the post actions; propagated
		// elements are not recorded.
		List<RefObject> oldParents = new ArrayList<RefObject>();
		for (MDFObject element : _selectedObjectsToMove) {
			// Check for invisible reuses of selected elements
			if (MDFObjectUtil.hasInvisibleContextReuse(element)) {
				// Thrown in the middle of the loop: elements moved before this one stay moved.
				throw new InvisibleContextReuseException(element);
			}
			if (!_propagationDependencies.containsKey(element)) {
				moveElement(target, element, oldParents);
			}
			else
			{
				handlePropagation(element, target);
			}
		}
		boolean status = true;
		if (_postActions != null) {
			// Every post action runs even after one reports false; the result is false if any did.
			for (IGCopyMovePostActions _postAction : _postActions) {
				if (_postAction != null) {
					status &= _postAction.postMoveAction(_selectedObjectsToMove, oldParents, _isImport); 
				}
			}
		}
		// The selection is consumed: a second paste moves nothing, and the selection and UUID
		// getters then return empty lists.
		_selectedObjectsToMove.clear();
		return status;
	}
	

	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#checkForChangingParent(ru.jallezo.mdf.ext.MDFObject)
	 */
	public MDFObject checkForChangingParent(MDFObject pasteTarget) {
		// Will stay for moving
		return pasteTarget;
	}

	/**
	 * Move an element in its paste target.
	 * 
	 * @param target
	 *        The paste target
	 * @param element
	 *        The element to paste
	 * @param oldParents
	 *        Collection to hold the old parents.
	 */
	private void moveElement(MDFObject target, MDFObject element, List<RefObject> oldParents) {
		// Elements already removed from the model are not pasted
		if (!element.mdfIsRemoved()) {
			RefObject parent = element.refImmediateComposite();
			// The old parent is recorded even when it equals the target and nothing moves.
			if (!oldParents.contains(parent)) {
				oldParents.add(parent);
			}
			// Do not paste into the old parent
			if (parent == target)
				return;
			String currentContainedRolename = element.mdfGetImmediateCompositeAttribute();
			// A compatible role is searched in the target first; without one the element stays.
			String containedRolename = canBeAdded(element, _containedRolename, target);
			if (containedRolename == null)
				return;
			// The element leaves its old role before it is added to the target.
			removeObjectFromRelation(element, currentContainedRolename, parent);
			// The preferred role is reused only if the element already sits in a role of that
			// name; otherwise the compatible role found in the target is used.
			if (_containedRolename.equals(currentContainedRolename)) {
				target.refAddToReference(_containedRolename, element);
			} else {
				// The old containment is not part of the new parent, add at first compatible containment.
				target.refAddToReference(containedRolename, element);
			}
		}
	}

	/**
	 * Removes the given object from the given relation containment role name refObject.
	 * 
	 * @param element
	 *        The element to remove
	 * @param roleName
	 *        The rolename where it is contained by
	 * @param parent
	 *        The parent relation
	 */
	@SuppressWarnings("unchecked")
	private void removeObjectFromRelation(RefObject element, String roleName, RefObject parent) {
		// A multi-valued role loses just this element; a single-valued role is cleared by setting
		// null.
		Object value = ((MDFObject) parent).mdfGetValue(roleName);
		if (value instanceof Collection<?>) {
			((Collection<Object>) value).remove(element);
		} else {
			((MDFObject) parent).refAddToReference(roleName, null);
		}
	}
	
	/**
	 * Handles the case of the propagations.
	 * The result of the config is used to set the new parent. If the result is null, the element is not moved.
	 * @param element
	 *        The element to paste
	 * @param target
	 * 		  the target of the paste operation
	 */
	private void handlePropagation(MDFObject element, MDFObject target) {
		MDFObject propagatedByNewObject = _propagationDependencies.get(element);
		String oldContainedRoleName = element.mdfGetImmediateCompositeAttribute();
		MDFObject oldParent = element.refImmediateComposite();
		MDFObject newParent = null;
		
		// Without a config, propagated elements are never moved.
		if (this._moveConfig != null) {
			newParent = this._moveConfig.getParentForPropagatedElement(element, propagatedByNewObject, target);
		}
		
		// Nothing moves when the config gives no parent or the parent is unchanged.
		if(newParent != null && oldParent != newParent)
		{		
			// The preferred role is the role the element held in its old parent.
			String containedRoleName = this.canBeAdded(element, oldContainedRoleName, newParent);
			// Without a compatible role in the new parent the element stays.
			if (containedRoleName == null)
				return;
			this.removeObjectFromRelation(element, oldContainedRoleName, oldParent);
			newParent.refAddToReference(containedRoleName, element);
		}
	}

	/**
	 * A move creates no elements, so this is null rather than an empty list.
	 */
	public List<MDFObject> getCreatedElements() {
		return null;
	}

	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#setConfig(com.elredor.generalStore.model.transfer.IGModelTransferConstrains)
	 */
	public void setConfig(IGModelTransferConstrains moveConfig) {
		_moveConfig = moveConfig;
	}
	
	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#setPostActions(IGCopyMovePostActions[])
	 */
	public void setPostActions(IGCopyMovePostActions[] postActions) {
		this._postActions = postActions;
	}

	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#setIsImport(boolean)
	 */
	public void setIsImport(boolean isImport) {
		this._isImport = isImport;
	}
	
	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#setImportPartly(boolean)
	 */		
	public void setImportPartly(boolean isImportPartly) {
		// unused in Move
	}

	/**
	 * @see com.elredor.generalStore.model.transfer.GModelTransfer#getUUIDsOfElementsInTransfer()
	 */
	public List<String> getUUIDsOfElementsInTransfer() {
		List<String> result = new ArrayList<String>();
		for (MDFObject mdf : _selectedObjectsToMove) {
			result.add(mdf.getUUID());
		}
		// A snapshot that does not follow later changes to the selection.
		return Collections.unmodifiableList(result);
	}

	public List<MDFObject> getSelectedObjectsToMove() {
		// A read-only view of the live list, so it becomes empty after paste.
		return Collections.unmodifiableList(_selectedObjectsToMove);
	}
	
	/**
	 * Returns the files related to the selected objects, computed once.
	 */
	public Map<MDFFile,File> getFilesToMove() {
		// Computed on the first call and cached; later changes to the selection, including paste
		// clearing it, are not reflected.
		if (_filesToMove == null) {
			_filesToMove = new HashMap<MDFFile,File>(); 
			if ( _selectedObjectsToMove != null && !_selectedObjectsToMove.isEmpty()) {
				// The file manager of the first selected element's outermost package serves all
				// selected elements.
				IMDFFileManager fileManager = 
						_selectedObjectsToMove.get(0).mdfGetOutermostPackage().getFileManager();
				
				if (fileManager != null) {
					_filesToMove.putAll(fileManager.getRelatedFiles(_selectedObjectsToMove));
				}
			}
		}
		
		return _filesToMove;
	}

	@Override
	public void setIsFileMode(boolean isFileConnection) {
		// not used in move
	}

	@Override
	public void setIsCreateNewUUID(boolean createNewUUID) {
		// Move does nothing if UUID is created new
	}

	@Override
	public MDFOutermostPackage getOrigOutermostPackage() {
		// Null when nothing is selected, including after paste.
		if(_selectedObjectsToMove == null || _selectedObjectsToMove.size() == 0){
			return null;
		}else{
			// Taken from the first selected element only.
			return _selectedObjectsToMove.iterator().next().mdfGetOutermostPackage();
		}
	}
	
	@Override
	public Map<String, String> getUuidReplacementMapNewToOld() {
		// Moved elements keep their UUIDs, so there is no replacement map.
		return null;
	}
}
