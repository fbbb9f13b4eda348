package vellavex.mdf.dblayer;

import java.util.List;

/**
 * A branch in the revision history of a version object, with its revisions and the branches made
 * from it.
 */
public interface IBranch {

	/**
	 * @return the number of the branch
	 */
	public long getBranchId();

	/**
	 * @return the revisions that belong to this branch
	 */
	public List<IRevision> getBelongingRevisions();

	/**
	 * @return the branches made from this branch
	 */
	public List<IBranch> getChildrenBranches();
}
