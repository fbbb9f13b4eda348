package ru.jallezo.mdf.impl;

/**
 * Just a dummy implementation to unify methods without causing a variety of different implementation classes. Closing this is a no-op.
 */
@SuppressWarnings("javadoc")
public class DummyAutoClosable implements MDFOutermostPackageImpl.MDFAutoCloseable
{
	/**
	 * Lets callers use try-with-resources uniformly when nothing needs restoring.
	 */
	@Override
	public void close()
	{
		/* no cleanup needed */
	}
}
