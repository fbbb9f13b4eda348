package vellavex.mdf;

import vellavex.mmregistry.IMetamodelIdentifier;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

/**
 * Service that decides whether the user may change attributes and relations of objects (user locks).
 * A repository uses the evaluator whose metamodel it depends on.
 */
public interface IsChangeableEvaluator {

	/**
	 * @return the metamodel this evaluator is meant for
	 */
	public IMetamodelIdentifier getMetamodelIdentifier();

	/**
	 * @return true if the attribute of the object may be changed
	 */
	public boolean isAttributeChangeAllowed(MDFObject mdfObject, MDFAttributeInfo attributeInfo);

	/**
	 * @return true if the relation of the object with the given role may change from the old to the new
	 *         value
	 */
	public boolean isRelationChangeAllowed(MDFObject mdfObject, String roleName, Object oldValue, Object newValue);
}
