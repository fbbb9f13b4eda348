// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel;

/**
 * Base class of delta models.
 */
public abstract class AbstractDeltaModel implements IDeltaModel {

	@Override
	public abstract AbstractDeltaModel clone() throws CloneNotSupportedException;
}
