package ru.jallezo.mdf.ownership;

import vellavex.utilities.collections.MultiValueMap;

import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Concrete implementation of a knowledge base data.
 *
 */
public class KnowledgeBaseData implements IKnowledgeBaseData {
	/**
	 * Map of classes and their possible sync relevant attributes
	 */
	protected MultiValueMap<Class<? extends MDFObject>, String> _map = new MultiValueMap<Class<? extends MDFObject>, String>();

	/**
	 * Map from imsclassname to the mapping information.
	 */
	protected Map<String, IMappingInformation> _classMappingInformation = new HashMap<String, IMappingInformation>();

	/**
	 * String defining which sync attribute name should be used for the
	 * prevision uuid.
	 */
	protected String _preevisionUUIDAttributeName;

	/**
	 * Starts with empty maps and no UUID attribute name; subclasses fill the protected fields.
	 */
	public KnowledgeBaseData() {

	}

	/**
	 * The given maps are kept as passed; a null classMappingInformation makes
	 * getMappingInformation of the knowledge base return null.
	 */
	public KnowledgeBaseData(
			MultiValueMap<Class<? extends MDFObject>, String> map,
			Map<String, IMappingInformation> classMappingInformation) {
		super();
		this._map = map;
		this._classMappingInformation = classMappingInformation;
	}

	/**
	 * @see IKnowledgeBaseData#getMap()
	 */
	@Override
	public MultiValueMap<Class<? extends MDFObject>, String> getMap() {
		return _map;
	}

	@Override
	public Map<String, IMappingInformation> getClassMappingInformation() {
		return _classMappingInformation;
	}

	@Override
	public String getPreevisionUUIDAttributeName() {
		return _preevisionUUIDAttributeName;
	}

	/**
	 * This implementation never has a user attribute name.
	 */
	@Override
	public String getUserAttributeName() {
		return null;
	}
}
