package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.AbstractMDFObjectProxy;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Undo entry for a proxy of the repository's id maps that is replaced by the loaded element with
 * the same XMI id.
 */
public class MDFUndoProxyReplacedInOutermost implements MDFUndoableAction {

	private final MDFOutermostPackageImpl _outermostPackage;
	private final AbstractMDFObjectProxy _proxy;

	public MDFUndoProxyReplacedInOutermost(MDFOutermostPackageImpl outermostPackage, AbstractMDFObjectProxy proxy) {
		_outermostPackage = outermostPackage;
		_proxy = proxy;
	}

	@Override
	public void undo() {
		// The element's own enlisting was recorded after this entry, so it has been undone
		// already; the proxy takes its place again under its UUID and XMI id.
		_outermostPackage.addProxyToMaps(_proxy);
	}

	@Override
	public void redo() {
		// Nothing to do: redoing the element's enlisting replaces the proxy again.
	}
}
