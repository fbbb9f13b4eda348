package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * Interface which a builder for proxies has to implement.
 */
public interface IMDFObjectProxyBuilder
{
	/**
	 * Create a proxy with given uuid (optionally) and xmiid.
	 * 
	 * @param uuid The uuid or null if there is no uuid.
	 * @param xmiId The xmiid.
	 * 
	 * @return The proxy.
	 */
	public AbstractMDFObjectProxy createProxy(String uuid, String xmiId);
}
