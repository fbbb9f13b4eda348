/*
 * Answers sync questions by looking up an object's interface class in a map from classes to
 * attribute names, which is fetched anew from the subclass-supplied data on every call. The two
 * sync checks are synchronized on the instance. getMappingInformation is not synchronized and
 * reads the name-keyed mapping table from the same data.
 */
package ru.jallezo.mdf.ownership;

import vellavex.utilities.collections.MultiValueMap;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Abstract class for the several ownership knowledgebases used for creating
 * sync information from the mdf meta model.
 *
 */
public abstract class AbstractKnowledgeBase implements IKnowledgeBase {

	/**
	 * @see IKnowledgeBase#isSyncRelevant(MDFObject, String)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized boolean isSyncRelevant(MDFObject mdfObject,
			String attributeName) {
		// The key is the interface class, not the runtime implementation class, so entries must be
		// registered under the interface type.
		Class<? extends MDFObject> classOfobject = MDFObjectUtil
				.getInterfaceClass(mdfObject);

		List<String> possibleAttributes = getMap().get(classOfobject);
		// A class with no entry or an empty list is never relevant. For example, with class C
		// mapped to [name], asking about "id" on a C object yields false and "name" yields true.
		if (possibleAttributes == null || possibleAttributes.size() == 0)
			return false;
		if (possibleAttributes.contains(attributeName))
			return true;
		else
			return false;
	}

	/**
	 * Retrieves the knowledge base data
	 */
	protected abstract IKnowledgeBaseData getData();

	/**
	 * @see IKnowledgeBase#isSyncRelevantClass(MDFObject)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized boolean isSyncRelevantClass(MDFObject mdfObject) {
		Class<? extends MDFObject> classOfobject = MDFObjectUtil
				.getInterfaceClass(mdfObject);
		if (getMap().containsKey(classOfobject))
			return true;
		else
			return false;
	}

	@SuppressWarnings("unchecked")
	private MultiValueMap<Class<? extends MDFObject>, String> getMap() {
		IKnowledgeBaseData data = getData();

		return data.getMap();
	}

	@Override
	public IMappingInformation getMappingInformation(String imsName) {
		IKnowledgeBaseData data = getData();
		Map<String, IMappingInformation> classMappingInformation = data
				.getClassMappingInformation();
		// Data without a mapping table yields null, the same answer as for an unknown name.
		if (classMappingInformation == null)
			return null;
		return classMappingInformation
				.get(imsName);
	}
}
