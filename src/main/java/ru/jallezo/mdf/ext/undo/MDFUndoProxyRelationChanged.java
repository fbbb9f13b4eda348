/*
 * Records one change of a relation, under a named role, between an MDF object and a proxy, so that
 * the change can be reversed and replayed. The flag given at construction says whether the change
 * created the relation. Undo applies the opposite operation and redo repeats the same one, both
 * through MDFRelationUtil.
 */
package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.AbstractMDFObjectProxy;

import com.elredor.generalStore.utilities.mofmodel.MDFRelationUtil;

import lombok.SneakyThrows;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFUndoProxyRelationChanged implements MDFUndoableAction {

	private MDFOutermostPackageImpl _outermostPackage;
	private MDFObject _mdfObject;
	private String _role;
	private AbstractMDFObjectProxy _proxy;
	private int _pos;
	private boolean _isCreated;

	public MDFUndoProxyRelationChanged(MDFObject mdfObject, String role, AbstractMDFObjectProxy proxy, int pos, boolean isCreated) {
		_mdfObject = mdfObject;
		_role = role;
		_proxy = proxy;
		_pos = pos;
		_isCreated = isCreated;
		// Resolved once here, so undo and redo reuse the package the object belonged to when the
		// change was recorded.
		_outermostPackage = (MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage();
	}
	
	@Override
	@SneakyThrows
	public void undo() {
		try (MDFOutermostPackageImpl.MDFAutoCloseable cl = _outermostPackage.execWithDynamicLoadDisabled()) {
			if (_isCreated) {
				MDFRelationUtil.deleteRelation(_mdfObject, _role, _proxy);
			} else {
				MDFRelationUtil.createRelation(_mdfObject, _proxy, _role, _pos);
			}
		} 
	}

	@Override
	@SneakyThrows
	public void redo() {
		try (MDFOutermostPackageImpl.MDFAutoCloseable cl = _outermostPackage.execWithDynamicLoadDisabled()) {
			if (_isCreated) {
				MDFRelationUtil.createRelation(_mdfObject, _proxy, _role, _pos);
			} else {
				MDFRelationUtil.deleteRelation(_mdfObject, _role, _proxy);
			}
		} 
	}
}
