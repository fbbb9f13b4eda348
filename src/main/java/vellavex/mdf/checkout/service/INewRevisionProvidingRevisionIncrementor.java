package vellavex.mdf.checkout.service;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A revision incrementor that also tells the revision it leads to.
 */
public interface INewRevisionProvidingRevisionIncrementor extends MDFObject.IRevisionIncrementor {

	/**
	 * @return the new revision
	 */
	public long getRevisionValue();

	/**
	 * @return the new revision as it is shown
	 */
	public String getTargetRevisionValueString();
}
