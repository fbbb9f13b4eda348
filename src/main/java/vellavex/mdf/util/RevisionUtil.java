/*
 * Flattens a model's revision history into flat lists: every revision of every versioned object,
 * newest first, or every branch in ascending id order. Both public methods walk the map from
 * getTypeuuidToObjectRevisionHistory. From each object's main branches they descend depth-first
 * through child branches via the private recursive helpers, so the branch structure must be
 * acyclic or the recursion never ends.
 */
package vellavex.mdf.util;

import vellavex.mdf.dblayer.IBranch;
import vellavex.mdf.dblayer.IModelRevisionHistory;
import vellavex.mdf.dblayer.IRevision;
import vellavex.mdf.dblayer.IVersionObjectRevisionHistory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Contains utility operations for model revisions.
 */
public class RevisionUtil {

	/**
	 * Each object's main revisions and the revisions of all its branches, at any depth, end up in
	 * one list; duplicates across sources are kept.
	 */
	public static List<IRevision> getAllOrderedModelRevisions(IModelRevisionHistory modelRevisionHistory) {
		// collect all revisions
		List<IRevision> allRevisions = new ArrayList<IRevision>();
		List<IBranch> allBranches = new ArrayList<IBranch>();
		Map<String, IVersionObjectRevisionHistory> uuidsToObjectRevisionHistory = modelRevisionHistory.getTypeuuidToObjectRevisionHistory();
		for(Map.Entry<String, IVersionObjectRevisionHistory> objectRevHistory : uuidsToObjectRevisionHistory.entrySet()) {
			// collect all object revisions of the model
			IVersionObjectRevisionHistory versionObjRevisionHistory = objectRevHistory.getValue();
			// Because Collections.sort is stable, revisions with equal ids keep this insertion
			// order, with an object's main revisions before its branch revisions.
			allRevisions.addAll(versionObjRevisionHistory.getMainRevisions());
			List<IBranch> versionMainBranches = versionObjRevisionHistory.getMainBranches();
			for(IBranch versionBranch : versionMainBranches) {
				correctAllBranchRevisions(allRevisions, versionBranch, allBranches);
			}
		}
		
		// sort by descending revision id
		Collections.sort(allRevisions, new Comparator<IRevision>() {
			@Override
			public int compare(IRevision o1, IRevision o2) {
				// Returning 1 when o1 has the smaller id puts larger ids first; for ids 3, 7, 5
				// the result is 7, 5, 3.
				if (o1.getRevisionId() < o2.getRevisionId()) {
					return 1;
				}
				else if (o1.getRevisionId() == o2.getRevisionId())
					return 0;
				else
					return -1;
			}			
		});
		
		return allRevisions;
	}
	
	public static List<IBranch> getAllOrderedModelBranches(IModelRevisionHistory modelRevisionHistory) {
		// collect all branches
		List<IBranch> allBranches = new ArrayList<IBranch>();
		Map<String, IVersionObjectRevisionHistory> uuidsToObjectRevisionHistory = modelRevisionHistory.getTypeuuidToObjectRevisionHistory();
		for(Map.Entry<String, IVersionObjectRevisionHistory> objectRevHistory : uuidsToObjectRevisionHistory.entrySet()) {
			// collect all object branches of the model
			IVersionObjectRevisionHistory versionObjRevisionHistory = objectRevHistory.getValue();
			// The sort below runs after each object's branches are added, so the list is fully
			// ordered once the last map entry is processed; an empty map returns an empty list.
			List<IBranch> versionMainBranches = versionObjRevisionHistory.getMainBranches();
			for(IBranch versionBranch : versionMainBranches) {
				correctAllBranches(versionBranch, allBranches);
			}
			// sort by ascending branch id
			Collections.sort(allBranches, new Comparator<IBranch>() {
				@Override
				public int compare(IBranch o1, IBranch o2) {
					// o1 with the larger id returns 1 and goes after o2, so ids 4, 1, 2 come out
					// as 1, 2, 4.
					if (o1.getBranchId() > o2.getBranchId()) {
						return 1;
					}
					else if (o1.getBranchId() == o2.getBranchId())
						return 0;
					else
						return -1;	
				}			
			});
		}
			
		return allBranches;
	}

	/**
	 * Depth-first pre-order: a branch's revisions and the branch itself are added before any
	 * child's, with children visited in getChildrenBranches order.
	 */
	private static void correctAllBranchRevisions(Collection<IRevision> allBranchRevisions, IBranch branch, Collection<IBranch> allBranches) {
		// add all revisions that belong to the current branch
		allBranchRevisions.addAll(branch.getBelongingRevisions());

		// add the branch itself
		allBranches.add(branch);
		
		// recursive call for all children
		for(IBranch child : branch.getChildrenBranches()) {
			correctAllBranchRevisions(allBranchRevisions, child, allBranches);
		}
	}

	/**
	 * Same pre-order walk as correctAllBranchRevisions, collecting branches only.
	 */
	private static void correctAllBranches(IBranch branch, Collection<IBranch> allBranches) {
		// add the branch itself
		allBranches.add(branch);
		
		// recursive call for all children
		for(IBranch child : branch.getChildrenBranches()) {
			correctAllBranches(child, allBranches);
		}
	}
}
