package vellavex.mdf.bridge;

/**
 * Results of the detailed steps of a model transformation done through the bridge.
 */
public interface IModelTransformationDetailResult {

	/**
	 * The result of one step.
	 */
	public enum DETAILEDTRANSFORMATIONRESULTKIND {
		/** the step succeeded */
		OK,
		/** the step failed */
		ERROR
	}
}
