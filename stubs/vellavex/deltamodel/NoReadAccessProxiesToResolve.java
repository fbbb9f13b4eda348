// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The XMI ids of proxies of objects without read access that a merge left to be resolved afterwards.
 */
public class NoReadAccessProxiesToResolve {

	private final Set<String> _xmiidsToResolve = new LinkedHashSet<String>();

	public void addXmiidToResolve(final String xmiid) {
		_xmiidsToResolve.add(xmiid);
	}
}
