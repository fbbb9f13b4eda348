/*
 * Swaps an object that is not its MDF container's root for that container's root, so later filters
 * and the result see the root instead; roots pass unchanged.
 */
package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

public class NonVersionArtefactShowParentFilter implements IFilterExtension {

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		// checks whether Element is nmonVersionArtefact
		boolean isRoot = ((MDFObject) object).mdfIsMDFContainerRoot();

		if (!isRoot) {

			return ((MDFObject) object).mdfGetMDFContainer().mdfGetRoot();
		}

		return object;
	}

}
