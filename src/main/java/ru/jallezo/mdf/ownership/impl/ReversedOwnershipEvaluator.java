/*
 * Decides a yes/no outcome from an ownership value held by the validation info, returning true
 * outright for some values and otherwise deferring to a detailed per-feature check on the source.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

public class ReversedOwnershipEvaluator extends AbstractOwnershipEvaluator {

	public ReversedOwnershipEvaluator(IOwnershipValidationInfo validateInfo) {
		super(validateInfo);
	}
	
	@Override
	public boolean evaluate() {
		// NEUTRAL, and THIS_APPLICATION when the other side is not NEW_OWNERSHIP, break out to the
		// detailed check below; any unlisted value gives false.
		switch (_validateInfo.getOwnership()) {
			case ARTIFACT_HAS_NO_OWNERSHIP:
				return true;
			case NEUTRAL:
				break;
			case NEW_OWNERSHIP:
			case OTHER_APPLICATION:
				return true;
			case THIS_APPLICATION:
				MDFOwnershipEnum ownershipOtherSide = _validateInfo.getOwnershipOtherSide();
				if (ownershipOtherSide == MDFOwnershipEnum.NEW_OWNERSHIP) {
					return true;
				}
				break;
			default:
				return false;
		}
	
		// Without a feature the detailed check cannot run, so the answer is false.
		if (_validateInfo.getMdfFeature() == null) {
			return false;
		}
		DetailedOwnershipEvaluator evaluator = new DetailedOwnershipEvaluator(_validateInfo.getSource(), _validateInfo.getMdfFeature());
		return evaluator.isAttributeChangeable();
	}

}
