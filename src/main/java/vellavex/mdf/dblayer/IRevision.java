package vellavex.mdf.dblayer;

/**
 * A revision in the revision history of a version object.
 */
public interface IRevision {

	/**
	 * @return the number of the revision
	 */
	public long getRevisionId();
}
