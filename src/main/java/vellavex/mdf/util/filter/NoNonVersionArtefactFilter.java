package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * {@link IFilterExtension} which only allows version artefacts, i.e. objects
 * which are the root of their MDF container.
 * 
 * 
 */
public class NoNonVersionArtefactFilter implements IFilterExtension {

	/**
	 * Requires an MDFObject. Any object that is not the root of its MDF container is rejected.
	 */
	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		// checks whether a Element is a non version artefact
		boolean isRoot = ((MDFObject) object).mdfIsMDFContainerRoot();
		if (!isRoot) {

			return null;
		}

		return object;

	}

}
