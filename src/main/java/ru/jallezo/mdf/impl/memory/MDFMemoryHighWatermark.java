package ru.jallezo.mdf.impl.memory;

import com.elredor.generalStore.model.MDFRuntimeException;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Guards the creation of artifacts during one operation of a repository against running out of
 * memory: an artifact may only be created while the used heap plus its estimated size stays below
 * the high watermark, 95 % of the maximum heap. Before refusing, a garbage collection is requested
 * once per operation.
 */
public final class MDFMemoryHighWatermark implements AutoCloseable {

	private static final int HIGH_WATERMARK_PERCENT = 95;

	private final MDFOutermostPackageImpl _outermostPackage;

	private final long _limit;

	private boolean _garbageCollected;

	private boolean _closed;

	private MDFMemoryHighWatermark(final MDFOutermostPackageImpl outermostPackage, final long limit) {
		_outermostPackage = outermostPackage;
		_limit = limit;
	}

	/**
	 * @param outermostPackage the repository starting an operation
	 * @return the watermark of the operation
	 */
	public static MDFMemoryHighWatermark getInstance(final MDFOutermostPackageImpl outermostPackage) {
		return new MDFMemoryHighWatermark(outermostPackage, Runtime.getRuntime().maxMemory() / 100 * HIGH_WATERMARK_PERCENT);
	}

	private static long usedMemory() {
		final Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	/**
	 * @param estimatedArtifactSize estimated size of the artifact about to be created, in bytes
	 * @throws MDFRuntimeException if creating the artifact would pass the high watermark
	 */
	public void checkArtifactSizeAgainstWatermark(final long estimatedArtifactSize) {
		if (_closed || usedMemory() + estimatedArtifactSize <= _limit) {
			return;
		}
		if (!_garbageCollected) {
			_garbageCollected = true;
			System.gc();
			if (usedMemory() + estimatedArtifactSize <= _limit) {
				return;
			}
		}
		throw new MDFRuntimeException("Memory high watermark of " + HIGH_WATERMARK_PERCENT + "% reached in repository " + _outermostPackage.getClass().getSimpleName()
				+ ": cannot create an artifact of about " + estimatedArtifactSize + " bytes");
	}

	/**
	 * Ends the guard at the end of the operation.
	 */
	@Override
	public void close() {
		_closed = true;
	}
}
