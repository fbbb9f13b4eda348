/*
 * Undo action that puts a proxy back into a role of a featured object. Undo reads the role's
 * current value. If that value is a list, the proxy is inserted into it; any other value is
 * overwritten with the proxy through mdfSetValue. Both methods run inside the package's scope with
 * dynamic loading disabled.
 */
package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.util.List;

import lombok.SneakyThrows;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFUndoProxyReplaced implements MDFUndoableAction{

	private String _roleName;
	private AbstractMDFObjectProxy _proxy;
	private int _pos;
	private MDFFeatured _featuredObject;
	private MDFOutermostPackageImpl _outermostPackage;

	public MDFUndoProxyReplaced(MDFFeatured featuredObject, String roleName, AbstractMDFObjectProxy proxy, int pos){
		_proxy = proxy;
		_featuredObject = featuredObject;
		_pos = pos;
		_roleName = roleName;
		_outermostPackage = (MDFOutermostPackageImpl) featuredObject.mdfGetOutermostPackage();
	}

	public MDFOutermostPackageImpl getOutermostPackage() {
		return _outermostPackage;
	}

	@Override
	@SneakyThrows
	public void undo() {
		try (MDFOutermostPackageImpl.MDFAutoCloseable cl = _outermostPackage.execWithDynamicLoadDisabled()) {
			Object value = _featuredObject.mdfGetValue(_roleName);
			if(value instanceof List ){
				// A negative position appends, so -1 adds the proxy after the last element, while
				// 2 inserts it before the current third element.
				if(_pos >=0){
					((List)value).add(_pos, _proxy);
				} else{
					((List)value).add(_proxy);
				}
			} else {
				_featuredObject.mdfSetValue(_roleName, _proxy);
			}
		} 
	}

	@Override
	@SneakyThrows
	public void redo() {
		try (MDFOutermostPackageImpl.MDFAutoCloseable cl = _outermostPackage.execWithDynamicLoadDisabled()) {
		}
	}
}
