package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

import javax.jmi.model.AttributeKind;

/**
 * Change event of a model element, queued by the repository and delivered to
 * {@link MDFFeatureListener}s when the outermost operation finishes.
 * <p>
 * The event type is a numeric code: 0 removed, 1 created, 2 property set, 5 item added, 6 item
 * removed, 7 item set at a position, 8 item added at a position, 10 item removed at a position.
 * Removal events carry the UUID and XMI id the element had; property events carry the old value as
 * removed value and the new value as added value; item events carry the added and the removed
 * item and, for the positioned types, the index (-1 when no index applies).
 * <p>
 * The cause flags (undo, redo, merging, reload, unload, prohibited change) are set by the
 * repository when it schedules the event.
 */
public class MDFFeatureEvent extends EventObject {

	private static final long serialVersionUID = 2810539087306420575L;

	private final int _type;

	private final String _featureName;

	private final AttributeKind _attributeKind;

	private final Object _addedValue;

	private final Object _removedValue;

	private final int _position;

	private final String _removedUUID;

	private final String _removedXMIID;

	private boolean _causedByUndo;

	private boolean _causedByRedo;

	private boolean _causedByMerging;

	private boolean _causedByReload;

	private boolean _causedByUnload;

	private boolean _prohibitedModelChange;

	private MDFFeatureEvent(Object source, int type, String featureName, AttributeKind attributeKind, Object addedValue,
			Object removedValue, int position, String removedUUID, String removedXMIID) {
		super(source);
		_type = type;
		_featureName = featureName;
		_attributeKind = attributeKind;
		_addedValue = addedValue;
		_removedValue = removedValue;
		_position = position;
		_removedUUID = removedUUID;
		_removedXMIID = removedXMIID;
	}

	/**
	 * Event without a feature, such as the creation (type 1) of the source.
	 */
	public MDFFeatureEvent(Object source, int type) {
		this(source, type, null, null, null, null, -1, null, null);
	}

	/**
	 * Removal event (type 0) keeping the UUID and XMI id of the removed source.
	 */
	public MDFFeatureEvent(Object source, int type, String removedUUID, String removedXMIID) {
		this(source, type, null, null, null, null, -1, removedUUID, removedXMIID);
	}

	/**
	 * Property event: oldValue becomes the removed value, newValue the added value.
	 */
	public MDFFeatureEvent(Object source, String featureName, int type, Object oldValue, Object newValue) {
		this(source, type, featureName, null, newValue, oldValue, -1, null, null);
	}

	/**
	 * Property event of an attribute of the given kind: oldValue becomes the removed value,
	 * newValue the added value.
	 */
	public MDFFeatureEvent(Object source, String featureName, AttributeKind attributeKind, int type, Object oldValue,
			Object newValue) {
		this(source, type, featureName, attributeKind, newValue, oldValue, -1, null, null);
	}

	/**
	 * Item event of a multi-valued feature: the added item comes first, the removed one second,
	 * then the index (-1 for no index).
	 */
	public MDFFeatureEvent(Object source, String featureName, int type, Object addedValue, Object removedValue,
			int position) {
		this(source, type, featureName, null, addedValue, removedValue, position, null, null);
	}

	/**
	 * @return the numeric event type
	 */
	public int getType() {
		return _type;
	}

	/**
	 * Same as {@link #getType()}.
	 */
	public int getEventType() {
		return _type;
	}

	/**
	 * @return the name of the changed feature, or <code>null</code> for creation and removal
	 */
	public String getFeatureName() {
		return _featureName;
	}

	/**
	 * @return the kind of the changed attribute, or <code>null</code> when not given
	 */
	public AttributeKind getAttributeKind() {
		return _attributeKind;
	}

	/**
	 * @return the new value of a property or the added item
	 */
	public Object getAddedValue() {
		return _addedValue;
	}

	/**
	 * @return the old value of a property or the removed item
	 */
	public Object getRemovedValue() {
		return _removedValue;
	}

	/**
	 * @return the index of the item, or -1 when no index applies
	 */
	public int getPosition() {
		return _position;
	}

	/**
	 * @return the UUID of the removed source (removal events only)
	 */
	public String getRemovedUUID() {
		return _removedUUID;
	}

	/**
	 * @return the XMI id of the removed source (removal events only)
	 */
	public String getRemovedXMIID() {
		return _removedXMIID;
	}

	public boolean isCausedByUndo() {
		return _causedByUndo;
	}

	public void setCausedByUndo(boolean causedByUndo) {
		_causedByUndo = causedByUndo;
	}

	public boolean isCausedByRedo() {
		return _causedByRedo;
	}

	public void setCausedByRedo(boolean causedByRedo) {
		_causedByRedo = causedByRedo;
	}

	public boolean isCausedByMerging() {
		return _causedByMerging;
	}

	public void setCausedByMerging(boolean causedByMerging) {
		_causedByMerging = causedByMerging;
	}

	/**
	 * @return <code>true</code> if the event comes from dynamically reloading a container
	 */
	public boolean isCausedByReload() {
		return _causedByReload;
	}

	public void setCausedByReload(boolean causedByReload) {
		_causedByReload = causedByReload;
	}

	/**
	 * @return <code>true</code> if the event comes from dynamically unloading a container
	 */
	public boolean isCausedByUnload() {
		return _causedByUnload;
	}

	public void setCausedByUnload(boolean causedByUnload) {
		_causedByUnload = causedByUnload;
	}

	public boolean isProhibitedModelChange() {
		return _prohibitedModelChange;
	}

	public void setProhibitedModelChange(boolean prohibitedModelChange) {
		_prohibitedModelChange = prohibitedModelChange;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(getClass().getSimpleName());
		b.append("[type=").append(_type);
		if (_featureName != null) {
			b.append(", feature=").append(_featureName);
		}
		if (_removedValue != null) {
			b.append(", removed=").append(_removedValue);
		}
		if (_addedValue != null) {
			b.append(", added=").append(_addedValue);
		}
		if (_position != -1) {
			b.append(", position=").append(_position);
		}
		if (_removedXMIID != null) {
			b.append(", removedXMIID=").append(_removedXMIID);
		}
		b.append(", source=").append(source).append(']');
		return b.toString();
	}
}
