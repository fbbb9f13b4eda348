// Stand-in for the maker's vellavex.commonresources library: only the members this project calls.
package vellavex.commonresources.services;

/**
 * OSGi service that asks the user through dialogs.
 */
public interface IDialogService {

	/**
	 * Asks the user a yes/no question.
	 *
	 * @param title the title of the dialog
	 * @param message the question
	 * @return whether the user answered yes
	 */
	boolean openQuestionDialog(String title, String message);
}
