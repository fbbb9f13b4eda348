package vellavex.mdf.checkout.env;

import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Knows which revision and branch the objects of a checkout get.
 */
public interface IRevisionBranchKnowledge {

	/**
	 * @return the name of the branch the object is checked out to
	 */
	public String getBranchName(MDFObject mdfObject);

	/**
	 * @return why the object is morphed to its new revision/branch
	 */
	public MDFMorphPurposeEnum getPurpose(MDFObject mdfObject);

	/**
	 * @return all objects to check out
	 */
	public Collection<? extends MDFObject> getAllObjectsToCheckout();

	/**
	 * @return the objects the user chose to check out
	 */
	public Collection<? extends MDFObject> getOriginalObjectsToCheckout();
}
