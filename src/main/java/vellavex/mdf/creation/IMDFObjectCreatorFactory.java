package vellavex.mdf.creation;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Creates the {@link IMDFObjectCreator} of a repository; the metamodel metadata names the factory.
 */
public interface IMDFObjectCreatorFactory {

	/**
	 * @param outermostPackage
	 *            the repository the creator creates objects in
	 * @return a new creator for the repository
	 */
	public IMDFObjectCreator newMDFObjectCreator(MDFOutermostPackageImpl outermostPackage);
}
