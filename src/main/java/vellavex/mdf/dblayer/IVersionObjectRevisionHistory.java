package vellavex.mdf.dblayer;

import java.util.List;

/**
 * The revision history of one version object: the revisions of its main line and the branches made
 * from it.
 */
public interface IVersionObjectRevisionHistory {

	public List<IRevision> getMainRevisions();

	public List<IBranch> getMainBranches();
}
