/*
 * Base for revision incrementors that builds the target revision text and the toString suffix from
 * the numeric getRevisionValue, so 0 becomes "0".
 */
package vellavex.mdf.checkout.service;

public abstract class AbstractRevisionIncrementor implements INewRevisionProvidingRevisionIncrementor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		String superValue = super.toString();
		return superValue + " _new revision: " + getTargetRevisionValueString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTargetRevisionValueString() {
		return String.valueOf(getRevisionValue());
	}

}
