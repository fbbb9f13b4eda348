package vellavex.mdf.reuseunit;

import ru.jallezo.mdf.ext.MDFReuseUnit;

/**
 * Service that knows the revisions of reuse units available on the server.
 */
public interface IReuseUnitService {

	/**
	 * @return the revision numbers the reuse unit can be updated to, empty if there are none
	 */
	public int[] getReuseUnitUpdateRevisionNumbers(MDFReuseUnit reuseUnit);
}
