package ru.jallezo.mdf.generator.jmi;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.MDFNoReadAccessProxy;

/**
 * Names of runtime types the generated code refers to.
 */
public interface Constants {
	/**
	 * Base of every proxy that stands for an object not loaded or not resolved.
	 */
	String ABSTRACT_MDFOBJECT_PROXY = AbstractMDFObjectProxy.class.getCanonicalName();

	/**
	 * Proxy for an object of another outermost package.
	 */
	String FOREIGN_OUTERMOST_PROXY = ForeignOutermostProxy.class.getCanonicalName();

	/**
	 * Proxy for an object the current authority may not read.
	 */
	String MDF_NOT_VISIBLE_OBJECT_PROXY = MDFNoReadAccessProxy.class.getCanonicalName();
}
