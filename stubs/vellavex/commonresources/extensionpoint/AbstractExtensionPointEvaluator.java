// Stand-in for the maker's vellavex.commonresources library: only the members this project calls.
package vellavex.commonresources.extensionpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;

import vellavex.utilities.Pair;

/**
 * Evaluates the extensions of an extension point of the Eclipse extension registry: those present at the start and
 * those added or removed later. Without an extension registry (no Eclipse platform running) there are none.
 */
public abstract class AbstractExtensionPointEvaluator {

	/** The objects created from each extension, with the listener to tell when the extension goes. */
	private final Map<IExtension, List<Pair<Object, IReferenceListener>>> _createdObjects = new ConcurrentHashMap<>();

	private final IRegistryEventListener _registryListener = new IRegistryEventListener() {

		@Override
		public void added(final IExtension[] extensions) {
			for (final IExtension extension : extensions) {
				registerExtension(extension);
			}
		}

		@Override
		public void removed(final IExtension[] extensions) {
			for (final IExtension extension : extensions) {
				final List<Pair<Object, IReferenceListener>> created = _createdObjects.remove(extension);
				if (created != null) {
					for (final Pair<Object, IReferenceListener> objectAndListener : created) {
						objectAndListener.getValue2().referenceDeactivated(objectAndListener.getValue1());
					}
				}
				releaseExtension(extension);
			}
		}

		@Override
		public void added(final IExtensionPoint[] extensionPoints) {
			// only the extensions matter
		}

		@Override
		public void removed(final IExtensionPoint[] extensionPoints) {
			// only the extensions matter
		}
	};

	/**
	 * Registers the present extensions of the extension point and listens for extensions added or removed later.
	 *
	 * @param pluginId the id of the plug-in declaring the extension point
	 * @param extensionPointId the simple id of the extension point
	 */
	protected void initialEvaluateExtensionPoint(final String pluginId, final String extensionPointId) {
		final IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null) {
			return;
		}
		final String fullId = pluginId + "." + extensionPointId; //$NON-NLS-1$
		registry.addListener(_registryListener, fullId);
		final IExtensionPoint extensionPoint = registry.getExtensionPoint(pluginId, extensionPointId);
		if (extensionPoint != null) {
			for (final IExtension extension : extensionPoint.getExtensions()) {
				registerExtension(extension);
			}
		}
	}

	/**
	 * Takes up an extension of the extension point.
	 */
	public abstract void registerExtension(IExtension extension);

	/**
	 * Gives up an extension of the extension point that was removed.
	 */
	public abstract void releaseExtension(IExtension extension);

	/**
	 * Creates the object the attribute of the configuration element names; the listener learns when the extension
	 * of the element is removed.
	 *
	 * @param element the configuration element
	 * @param attributeName the attribute naming the class
	 * @param type the type the object must have
	 * @param listener learns when the object is no longer valid
	 * @return the new object
	 * @throws CoreException when the object cannot be created or is not of the type
	 */
	protected <T> T createExecutableExtension(final IConfigurationElement element, final String attributeName, final Class<T> type,
			final IReferenceListener listener) throws CoreException {
		final Object created = element.createExecutableExtension(attributeName);
		if (!type.isInstance(created)) {
			throw new CoreException(new Status(IStatus.ERROR, element.getContributor().getName(),
					"Class of attribute " + attributeName + " is no " + type.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (listener != null) {
			_createdObjects.computeIfAbsent(element.getDeclaringExtension(), e -> new ArrayList<>())
					.add(new Pair<Object, IReferenceListener>(created, listener));
		}
		return type.cast(created);
	}
}
