// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel.io;

/**
 * TODO
 */
public interface IBinaryReader {
}
