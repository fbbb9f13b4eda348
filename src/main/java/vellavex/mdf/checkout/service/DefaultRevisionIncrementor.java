package vellavex.mdf.checkout.service;

import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.ComposedUUIDUtil;

import org.eclipse.core.runtime.Assert;

public class DefaultRevisionIncrementor extends AbstractRevisionIncrementor {

	private ComposedUUID _composedUUID;

	public DefaultRevisionIncrementor(String uuid) {
		this(ComposedUUIDParser.parseComposedUUID(uuid));
	}

	public DefaultRevisionIncrementor(ComposedUUID composedUUID) {
		_composedUUID = composedUUID;
	}

	/**
	 * Returns the revision of the stored uuid incremented by one, or null if
	 * the uuid has no revision.
	 */
	@Override
	public String incrementRevision(String oldRevision) {
		// The oldRevision argument is ignored; the revision always comes from the stored UUID,
		// e.g. "5" gives "6".
		String revision = _composedUUID.getRevision();
		if (revision == null || revision.equals("")) { //$NON-NLS-1$
			return null;
		}

		Assert.isTrue(!_composedUUID.isRelativeRevision(), "Relative revisions must not occur during checkout."); //$NON-NLS-1$

		// Non-numeric text throws NumberFormatException; Long.MAX_VALUE would wrap to
		// Long.MIN_VALUE.
		long currentRevision = Long.parseLong(revision);

		currentRevision++;
		return Long.toString(currentRevision);
	}

	/**
	 * Returns the revision number of the stored uuid incremented by one.
	 */
	@Override
	public long getRevisionValue() {
		// Takes the numeric revision directly, with no empty or relative check, unlike
		// incrementRevision(String).
		long currentRevision = _composedUUID.getRevisionAsNumber();

		return incrementRevision(currentRevision);
	}

	private static long incrementRevision(long oldRevision) {
		return oldRevision + 1;
	}

	/**
	 * @return A printable representation of _new revision
	 */
	@Override
	public String getTargetRevisionValueString() {
		// Relative revisions are incremented in their own form; absolute ones print
		// getRevisionValue.
		if (!_composedUUID.isRelativeRevision()) {
			return super.getTargetRevisionValueString();
		}
		long relativeRevision = _composedUUID.getRelativeRevision();
		return ComposedUUIDUtil.buildRelativeRevision(incrementRevision(relativeRevision));
	}
}
