package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.utilities.Pair;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Service that creates, below a model root, the container for the types (typeOf ends) a replace from
 * history brings along because the model lacks them. Exactly one such service must be registered.
 */
public interface IDeltaModelReplaceTransformationTypeOfContainerProvider {

	/**
	 * @param modelRoot
	 *            the root to create the container below
	 * @param name
	 *            the name of the container
	 * @return the new container and the name of its role that holds the types
	 */
	public Pair<MDFObject, String> createContainerForAdditionalArtifacts(MDFObject modelRoot, String name);
}
