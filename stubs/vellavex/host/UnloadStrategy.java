// Stands in for the host program's unload strategy (the IUnloadStrategy service of its database layer).
package vellavex.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.mdf.dblayer.IUnloadStrategy;

/**
 * Unloads objects from a repository, replacing them with proxies that load them again: the objects given by XMI
 * id, or, when none are given, every root outside the set to keep loaded.
 */
public class UnloadStrategy implements IUnloadStrategy {

	@Override
	public void unloadObjectsFromOutermost(final MDFOutermostPackage outermostPackage, final Set<String> unloadUuiSet,
			final Set<String> loadUuiSet, final boolean pureUnload) {
		final Collection<MDFObject> toUnload = new ArrayList<>();
		if (unloadUuiSet != null) {
			for (final String xmiid : unloadUuiSet) {
				final MDFObject object = outermostPackage.getElementByXmiId(xmiid);
				if (object != null) {
					toUnload.add(object);
				}
			}
		} else {
			for (final MDFObject root : outermostPackage.getRoots()) {
				if (loadUuiSet == null || !loadUuiSet.contains(root.getXMIID())) {
					toUnload.add(root);
				}
			}
		}
		((MDFOutermostPackageImpl) outermostPackage).unload(toUnload, true);
	}
}
