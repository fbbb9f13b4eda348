/*
 * Decides from the ownership state alone where it can, and defers to the detailed service for the
 * rest.
 */
package ru.jallezo.mdf.ownership.impl;

public class OwnershipEvaluator extends AbstractOwnershipEvaluator {

	public OwnershipEvaluator(IOwnershipValidationInfo validateInfo) {
		super(validateInfo);
	}

	@Override
	public boolean evaluate() {
		switch (_validateInfo.getOwnership()) {
		// No ownership or own ownership always allows the change without asking any service.
		case ARTIFACT_HAS_NO_OWNERSHIP:
		case THIS_APPLICATION:
			return true;
		// These states fall through to the new-ownership branch and share its check.
		case NEUTRAL:
		case OTHER_APPLICATION:
			// FIXME: Is this determination for new ownership OK?
		case NEW_OWNERSHIP:
			// Without a feature there is nothing to ask the service about.
			if (_validateInfo.getMdfFeature() == null) {
				return false;
			}
			DetailedOwnershipEvaluator evaluator = new DetailedOwnershipEvaluator(
					_validateInfo.getSource(), _validateInfo.getMdfFeature());
			return evaluator.isAttributeChangeable();
		default:
			return false;
		}
	}

}
