package vellavex.mdf.dblayer;

/**
 * Tells the dynamic load service what a load is for, so it can choose how much to load.
 */
public enum StrategyHint {

	/** load the requested objects */
	LoadObjects,

	/** load the composite tree of the requested objects up to its boundaries */
	LoadCompositeTreeBoundaries;

	/**
	 * name of the system property that makes scopes always be loaded entirely
	 */
	public static final String FORCE_LOAD_ENTIRE_SCOPE_PROPERTY = "vellavex.mdf.forceLoadEntireScope"; //$NON-NLS-1$

	/**
	 * @return true if the system property {@value #FORCE_LOAD_ENTIRE_SCOPE_PROPERTY} is "true": a
	 *         scope is then loaded entirely instead of in parts
	 */
	public static boolean isForceLoadEntireScope() {
		return Boolean.getBoolean(FORCE_LOAD_ENTIRE_SCOPE_PROPERTY);
	}
}
