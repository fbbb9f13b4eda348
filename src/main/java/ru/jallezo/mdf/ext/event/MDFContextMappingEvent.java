package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

/**
 * The mapping of an original context UUID to a replacement context UUID was added or removed.
 */
public class MDFContextMappingEvent extends EventObject {

	private static final long serialVersionUID = -1491372838403437129L;

	private final String _originalContextUUID;

	private final String _replacementContextUUID;

	private final boolean _added;

	public MDFContextMappingEvent(Object source, String originalContextUUID, String replacementContextUUID, boolean added) {
		super(source);
		_originalContextUUID = originalContextUUID;
		_replacementContextUUID = replacementContextUUID;
		_added = added;
	}

	public String getOriginalContextUUID() {
		return _originalContextUUID;
	}

	public String getReplacementContextUUID() {
		return _replacementContextUUID;
	}

	/**
	 * @return <code>true</code> if the mapping was added, <code>false</code> if it was removed
	 */
	public boolean hasBeenAdded() {
		return _added;
	}
}
