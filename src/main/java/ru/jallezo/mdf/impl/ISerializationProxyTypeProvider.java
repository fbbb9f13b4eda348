package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Tells the serialization writers which proxy a reader builds for an object that is referenced but
 * not written itself. The value is the serialization identifier of
 * {@link MDFOutermostPackageImpl#buildProxy(short, String, String, ru.jallezo.mdf.ext.MDFOutermostPackage)}.
 */
public interface ISerializationProxyTypeProvider {

	/**
	 * The proxy types.
	 */
	public static final class ProxyType {
		/** No proxy is needed: the object is written in the same stream. */
		public static final short NONE = 0;
		/** Ordinary proxy standing for the complete object. */
		public static final short COMPLETE = 2;

		private ProxyType() {
		}
	}

	/**
	 * @return the proxy type for the object, one of {@link ProxyType}
	 */
	public short getProxyType(MDFObject object);
}
