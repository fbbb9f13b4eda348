package vellavex.mdf.dblayer;

/**
 * Renders the version of a model info for display.
 */
public interface IModelInfoLabelProvider {

	/**
	 * @return the text that shows the version of the model info
	 */
	public String getRenderedVersionString(IModelInfo modelInfo);
}
