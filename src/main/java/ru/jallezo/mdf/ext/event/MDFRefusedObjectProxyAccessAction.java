package ru.jallezo.mdf.ext.event;

import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * Refused access to an object that is only present as a proxy (the source).
 */
public class MDFRefusedObjectProxyAccessAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 11L;

	public MDFRefusedObjectProxyAccessAction(AbstractMDFObjectProxy source) {
		super(source);
	}
}
