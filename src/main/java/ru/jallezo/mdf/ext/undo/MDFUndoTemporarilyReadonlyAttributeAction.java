/*
 * Undo action for a temporary read-only flag on one attribute of an object, kept by an access
 * cache provider. Undo writes back the recorded old flag and redo writes the new one. Both are
 * absolute settings, so repeating either call leaves the same state.
 */
package ru.jallezo.mdf.ext.undo;

import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import ru.jallezo.mdf.impl.MDFBaseObjectImpl;

public class MDFUndoTemporarilyReadonlyAttributeAction implements MDFUndoableAction {

	private boolean _oldReadonly;
	private boolean _newReadonly;
	private MDFBaseObjectImpl _object;
	private String _attribute;
	private IAccessCacheProvider _accessCacheProvider;

	public MDFUndoTemporarilyReadonlyAttributeAction(IAccessCacheProvider accessCacheProvider, MDFBaseObjectImpl object, String attribute, boolean oldReadonly, boolean newReadonly) {
		_accessCacheProvider = accessCacheProvider;
		_object = object;
		_attribute = attribute;
		_oldReadonly = oldReadonly;
		_newReadonly = newReadonly;
	}

	@Override
	public void undo() {
		_accessCacheProvider.setTemporarilyNotWriteable(_object, _oldReadonly, _attribute);
	}

	@Override
	public void redo() {
		_accessCacheProvider.setTemporarilyNotWriteable(_object, _newReadonly, _attribute);
	}
}
