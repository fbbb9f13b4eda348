package vellavex.mdf.consistencychecks;

/**
 * The kinds of consistency checks of a model (see {@link IModelConsistencyCheck#getType()}).
 */
public enum ConsistencyCheckTypeEnum {
	/** checks the structure of reused containers (structured sync) */
	STRUCTURE
}
