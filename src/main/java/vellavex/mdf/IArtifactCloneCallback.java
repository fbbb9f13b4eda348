package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Decides for each artifact of a clone whether and how it is cloned.
 */
public interface IArtifactCloneCallback {

	/**
	 * @param artifact
	 *            the artifact about to be cloned
	 * @return how the artifact is cloned
	 */
	public ArtifactCloneKindEnum cloneArtifact(MDFObject artifact);
}
