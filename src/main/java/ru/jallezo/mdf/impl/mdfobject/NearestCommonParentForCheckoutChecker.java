package ru.jallezo.mdf.impl.mdfobject;

import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.GCheckOutViolationOfCommonParentException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Allows a relation change only when the nearest common parent and the reuse units shared by both
 * ends are checked out. Repositories allowed to save invalid models record the missing CHECKED_OUT
 * state instead of throwing.
 */
public class NearestCommonParentForCheckoutChecker
{
	public void checkNearestCommonParentForCheckout(
			IInternalMDFOutermostPackage repository,
			MDFObject thisObject, MDFObject otherObject, MDFRelationInfo relationInfo)
	{
		if(!repository.isCheckAccess())
		{
			return;
		}
		
		// Runs before the removal shortcuts below, so its reuse-unit checks can still throw or
		// record state when this method then returns early.
		MDFObject commonParent = calculateNearestCommonParent(repository, thisObject, otherObject, relationInfo);

		// An object that is scheduled for removal can not be modified :-)
		if (thisObject instanceof GMDObject)
		{
			// Only GMDObject carries the removal flag. A removed object with no other end, or two
			// removed ends, needs no further check.
			if (((GMDObject) thisObject).isScheduledForRemove() && otherObject == null)
				return;
			if (((otherObject instanceof GMDObject) && ((GMDObject) thisObject).isScheduledForRemove() && ((GMDObject) otherObject)
					.isScheduledForRemove()))
				return;
		}
		
		// Null parent is also the result when one end is missing and the relation is not
		// composite.
		if(commonParent == null)
		{
			// In case of relation to basic types or relation to immediate composition, there can be null.
			return;
		}
		
		// Avoid changing outside the common parent's reuse unit if "invisible reuse" is used 
		if(!repository.isInvisibleReuseArtifactCheckDisabled() && MDFObjectUtil.hasInvisibleReuse(commonParent))
		{
			throw new InvisibleReuseException(commonParent);
		}

		if(commonParent.mdfIsCheckedOut())
		{
			// In case the common parent is checked out, its all okay.
			return;
		}
		
		/*
		 * Different handling for repositories that are allowed to save invalid 
		 * models.
		 */
		if (repository.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
		{
			if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()){
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState
					(MDFObjectWrapper.wrap(commonParent), ModifiableState.CHECKED_OUT);
			}
		}
		/*
		 * A common parent that was recreated locally may be changed even if 
		 * it is not checked out.
		 */
		else if(!((GMDObject)commonParent).isRecreatedLocally())
		{
			// If the common parent is not checked out, a violation of the 
			// common parent rule occured.
			throw new GCheckOutViolationOfCommonParentException(
					MessageFormat.format(
							"The common parent with uuid {0} is not checked out", 
							commonParent.getUUID()), commonParent, thisObject, otherObject);
		}
	}
	
	/**
	 * With both ends present, every pair of their reuse units is checked as a side effect. Without
	 * both ends, only a composite relation yields a parent.
	 */
	private MDFObject calculateNearestCommonParent(IInternalMDFOutermostPackage repository, MDFObject thisObject, MDFObject otherObject, MDFRelationInfo relationInfo)
	{
		MDFObject commonParent = null;
		
		if(thisObject != null && otherObject != null)
		{
			Set<MDFReuseUnit> thisObjectReuseUnitsToCheck = null;
			Set<MDFReuseUnit> otherObjectReuseUnitsToCheck = null;
			
			if(relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite())
			{
				// Composite relations need no search: the composite end is itself the common
				// parent.
				commonParent = relationInfo.isToSourceIsComposite() ? thisObject : otherObject;
				
				// Core and boundary units both count. Filling new sets leaves the collections the
				// objects returned unchanged.
				thisObjectReuseUnitsToCheck = new HashSet(thisObject.mdfGetCoreOfReuseUnits());
				otherObjectReuseUnitsToCheck = new HashSet(otherObject.mdfGetCoreOfReuseUnits());

				thisObjectReuseUnitsToCheck.addAll(thisObject.mdfGetBoundaryOfReuseUnits());
				otherObjectReuseUnitsToCheck.addAll(otherObject.mdfGetBoundaryOfReuseUnits());
			}
			else 
			{
				NearestCommonParentFinder nearestCommonParentFinder = new NearestCommonParentFinder(thisObject, otherObject);
				commonParent = nearestCommonParentFinder.getNearestCommonParent();
				
				thisObjectReuseUnitsToCheck = nearestCommonParentFinder.getReuseUnitsOfSource();
				otherObjectReuseUnitsToCheck = nearestCommonParentFinder.getReuseUnitsOfTarget();
			}

			// Work grows with the product of both unit counts. Each pair is tested through its
			// nearest common reuse-unit parent.
			for (MDFReuseUnit thisReuseUnit : thisObjectReuseUnitsToCheck)
			{
				for (MDFReuseUnit otherReuseUnit : otherObjectReuseUnitsToCheck)
				{
					MDFReuseUnit nearestCommonReuseUnitParent = MDFObjectUtil.getNearestCommonReuseUnitParent(thisReuseUnit, otherReuseUnit);
					// Reuse units that are checked out or scheduled for removal are exempt.
					if(nearestCommonReuseUnitParent != null && !((MDFObject) nearestCommonReuseUnitParent).mdfIsCheckedOut() && !((GMDObject) nearestCommonReuseUnitParent).isScheduledForRemove())
					{
						/*
						 * Different handling for repositories that are allowed to 
						 * save invalid models.
						 */
						if (repository.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
						{
							if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges())
							{
								repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState
									(MDFObjectWrapper.wrap(nearestCommonReuseUnitParent), ModifiableState.CHECKED_OUT);
							}
						}
						else
						{
							// If the common parent is not checked out, a violation of the 
							// common parent rule occured.
							throw new MDFReuseUnitConstraintViolationException(nearestCommonReuseUnitParent, 
									thisObject, "Relation not allowed to change, because it is part of checked in reuse unit");
						}
					}
				}
			}
		}
		else if (relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite())
		{
			commonParent = relationInfo.isToSourceIsComposite() ? thisObject : otherObject;
		}
		
		return commonParent;
	}

	
}
