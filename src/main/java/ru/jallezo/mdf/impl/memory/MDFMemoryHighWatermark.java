package ru.jallezo.mdf.impl.memory;

import com.elredor.generalStore.model.MDFRuntimeException;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Guards the creation of artifacts during one operation of a repository against running out of
 * memory: an artifact may only be created while the used heap plus its estimated size stays below
 * the high watermark, a percentage of the maximum heap read once from the system property
 * {@code mdf.memory.highwatermark} (default 95; 0 or less switches the guard off). Before refusing,
 * a garbage collection is requested once per operation.
 */
public final class MDFMemoryHighWatermark implements AutoCloseable {

	private static final int HIGH_WATERMARK_PERCENT = Integer.getInteger("mdf.memory.highwatermark", 95);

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
	 * @return the watermark of the operation, or null if the guard is switched off
	 */
	public static MDFMemoryHighWatermark getInstance(final MDFOutermostPackageImpl outermostPackage) {
		if (HIGH_WATERMARK_PERCENT <= 0) {
			return null;
		}
		final long maxMemory = Runtime.getRuntime().maxMemory();
		return new MDFMemoryHighWatermark(outermostPackage, maxMemory / 100 * Math.min(HIGH_WATERMARK_PERCENT, 100));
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
