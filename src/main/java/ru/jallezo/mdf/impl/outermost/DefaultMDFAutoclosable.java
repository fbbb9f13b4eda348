/*
 * Provides an auto-closeable scope whose close does nothing.
 */
package ru.jallezo.mdf.impl.outermost;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class DefaultMDFAutoclosable implements MDFOutermostPackageImpl.MDFAutoCloseable{

	@Override
	public void close() {
		// NOP, but must exist.

	}

}
