package ru.jallezo.mdf.impl.serialization;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.DefaultProxyTypeProvider;
import ru.jallezo.mdf.impl.ISerializationObjectFlagProvider;
import ru.jallezo.mdf.impl.ISerializationProxyTypeProvider;

/**
 * Settings of a {@link ru.jallezo.mdf.impl.MDFChunkSerializationWriter}.
 */
public class MDFChunkSerializationWriterConfiguration {

	private ISerializationProxyTypeProvider _proxyTypeProvider;

	private ISerializationObjectFlagProvider _serializationObjectFlagProvider;

	private boolean _writeMissingProxies;

	private boolean _saveOnlyDefaultStatusFlags;

	private int _objectFlagsToIgnore;

	/**
	 * Proxy types come from a {@link DefaultProxyTypeProvider} of the package.
	 */
	public MDFChunkSerializationWriterConfiguration(MDFOutermostPackage outermostPackage) {
		_proxyTypeProvider = new DefaultProxyTypeProvider(outermostPackage);
	}

	public ISerializationProxyTypeProvider getProxyTypeProvider() {
		return _proxyTypeProvider;
	}

	/**
	 * @return the provider of the reuse flags, or null to write the objects' own flags
	 */
	public ISerializationObjectFlagProvider getSerializationObjectFlagProvider() {
		return _serializationObjectFlagProvider;
	}

	/**
	 * @return whether the loaded objects not written in the chunk are written as proxies
	 */
	public boolean isWriteMissingProxies() {
		return _writeMissingProxies;
	}

	/**
	 * @return whether only the default status flags are written instead of the objects' flags
	 */
	public boolean isSaveOnlyDefaultStatusFlags() {
		return _saveOnlyDefaultStatusFlags;
	}

	/**
	 * @return mask of the object status flags that are not written
	 */
	public int getObjectFlagsToIgnore() {
		return _objectFlagsToIgnore;
	}
}
