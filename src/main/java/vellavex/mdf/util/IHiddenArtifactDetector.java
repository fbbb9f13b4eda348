package vellavex.mdf.util;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Service that tells artifacts that are hidden from the user although they are readable.
 */
public interface IHiddenArtifactDetector {

	/**
	 * @param ignoreForEffectiveVisibility
	 *            true if hiding that doesn't change the effective visibility is ignored
	 * @return true if the artifact is hidden
	 */
	public boolean isHiddenArtifact(MDFObject mdfObject, boolean ignoreForEffectiveVisibility);
}
