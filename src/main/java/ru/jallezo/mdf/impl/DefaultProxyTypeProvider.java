package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Default implementation for finding out proxy types.
 */
public class DefaultProxyTypeProvider implements ISerializationProxyTypeProvider
{
	private MDFOutermostPackage _outermostPackage = null;

	/**
	 * Create a new provider.
	 * 
	 * @param outermostPackage Outermost package.
	 */
	public DefaultProxyTypeProvider(MDFOutermostPackage outermostPackage)
	{
		_outermostPackage = outermostPackage;
	}

	@Override
	public short getProxyType(MDFObject elementToCheck)
	{
		String uuid = elementToCheck.getUUID();

		// The package must be an MDFOutermostPackageImpl, or the cast throws. Authority management
		// stays enabled for the whole check, and the scope handle closes before it.
		try (MDFOutermostPackageImpl.MDFAutoCloseable authMan = ((MDFOutermostPackageImpl) _outermostPackage).execWithAuthorityManagementEnabled())
		{
			try (MDFOutermostPackageImpl.MDFAutoCloseable scopeAC = ((MDFOutermostPackageImpl) _outermostPackage).getMdfScopeHandler()
				.execWithDisabledScope())
			{
				// element already known in the repository
				if (_outermostPackage.getElementByUUID(uuid) != null)
				{
					return 2;
				}
			}

			// Returns 2 when the UUID is found while scope is disabled, and 1 otherwise.
			return 1;
		}
	}
}
