package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Is told about each artifact and relation created while a serialized model is read.
 */
public interface IReadModelListener {

	void artifactCreated(MDFObject artifact);

	/**
	 * @param position the index in the target list, or -1 for a single-valued role
	 */
	void relationCreated(String roleName, String sourceXmiid, String targetXmiid, int position);
}
