// Stand-in for the maker's vellavex.commonresources library: only the members this project calls.
package vellavex.commonresources.uidispatch;

/**
 * OSGi service that synchronizes work with the modal context of the user interface.
 */
public interface IModalContextSynchronizer {
}
