// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.service;

/**
 * Service of the operation history (undo stack) that can take operations of other parties.
 */
public interface IExtendableOperationHistoryService {

	/**
	 * Adds an operation with the given label to the undo history.
	 *
	 * @param label the label of the operation
	 */
	void addOperationToUndo(String label);
}
