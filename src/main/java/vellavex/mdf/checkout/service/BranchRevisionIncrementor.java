/*
 * Incrementor for a checkout into a new branch: whatever the old revision was, the new one is 0.
 */
package vellavex.mdf.checkout.service;

public class BranchRevisionIncrementor extends AbstractRevisionIncrementor {

	/**
	 * 0,123,5: increment -> 0
	 */
	@Override
	public String incrementRevision(String oldRevision) {
		return "0";
	}

	/**
	 * 0,123,5: getRevisionValue -> 0
	 */
	@Override
	public long getRevisionValue() {
		return 0L;
	}
}
