package ru.jallezo.mdf.ownership;

import vellavex.utilities.collections.MultiValueMap;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The data of a knowledge base: which attributes of which model interfaces are synchronized, and
 * the mapping information of the classes of the owning application.
 */
public interface IKnowledgeBaseData {

	/**
	 * @return the synchronized attribute names per model interface.
	 */
	MultiValueMap<Class<? extends MDFObject>, String> getMap();

	/**
	 * @return the mapping information keyed by class name of the owning application.
	 */
	Map<String, IMappingInformation> getClassMappingInformation();

	/**
	 * @return the name of the attribute that holds the UUID of the owning application, or null.
	 */
	String getPreevisionUUIDAttributeName();

	/**
	 * @return the name of the attribute that holds the user, or null.
	 */
	String getUserAttributeName();
}
