// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.tests;

/**
 * Tells whether the code runs in an automated test. Test launchers set the system properties.
 */
public final class TestRunInfo {

	/** System property that marks a test run. */
	public static final String TEST_CASE_RUN_PROPERTY = "vellavex.testCaseRun"; //$NON-NLS-1$

	/** System property that marks a test of the scope definition mode without scopes. */
	public static final String SCOPELESS_DEFINITION_MODE_TEST_PROPERTY = "vellavex.scopelessDefinitionModeTest"; //$NON-NLS-1$

	private TestRunInfo() {
	}

	/**
	 * @return whether the system property {@value #TEST_CASE_RUN_PROPERTY} is {@code true}
	 */
	public static boolean isTestCaseRun() {
		return Boolean.getBoolean(TEST_CASE_RUN_PROPERTY);
	}

	/**
	 * @return whether the system property {@value #SCOPELESS_DEFINITION_MODE_TEST_PROPERTY} is {@code true}
	 */
	public static boolean isScopelessDefinitionModeTest() {
		return Boolean.getBoolean(SCOPELESS_DEFINITION_MODE_TEST_PROPERTY);
	}
}
