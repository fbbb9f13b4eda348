package ru.jallezo.mdf.ownership;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Knows which artifacts and attributes are synchronized with the owning application.
 */
public interface IKnowledgeBase {

	/**
	 * @return true when the attribute of the artifact is synchronized.
	 */
	boolean isSyncRelevant(MDFObject mdfObject, String attributeName);

	/**
	 * @return true when the class of the artifact has synchronized attributes.
	 */
	boolean isSyncRelevantClass(MDFObject mdfObject);

	/**
	 * @return the mapping information of a class of the owning application, or null.
	 */
	IMappingInformation getMappingInformation(String imsName);
}
