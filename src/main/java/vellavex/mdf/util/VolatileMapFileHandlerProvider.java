package vellavex.mdf.util;

import vellavex.commonresources.extensionpoint.AbstractExtensionPointEvaluator;
import vellavex.commonresources.extensionpoint.IReferenceListener;
import vellavex.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Extensionpoint evaluator for {@link IVolatileMapFileHandler}s.
 * 
 *
 */
public final class VolatileMapFileHandlerProvider extends AbstractExtensionPointEvaluator implements IReferenceListener {

	/**
	 * the plugin ID containing the extension point to be used.
	 */
	private static final String PLUGIN_ID = "vellavex.mdf";

	/** the id of the extension point to be used. */
	private static final String EXTENSIONPOINT_ID = "volatilemapFileHandler";

	/**
	 * the existing {@link IVolatileMapFileHandler}s from the extension point registered for the corresponding attribute.
	 */
	private Map<String, IVolatileMapFileHandler<MDFObject, Object>> _attribute2Filehandler = new HashMap<>();

	/**
	 * This is created lazily on first use by getInstance().
	 */
	private static VolatileMapFileHandlerProvider _instance;

	/**
	 * Creates a new evaluator for the extension point {@link #EXTENSIONPOINT_ID} for the plugin {@link #PLUGIN_ID}.
	 */
	private VolatileMapFileHandlerProvider() {
		// Contributions to PLUGIN_ID's extension point are read once, when the single instance is
		// built.
		initialEvaluateExtensionPoint(PLUGIN_ID, EXTENSIONPOINT_ID);
	}

	/**
	 * Evaluates the instance.
	 * 
	 * @return a new instance, if not initialized yet.
	 */
	public static VolatileMapFileHandlerProvider getInstance() {
		if (_instance == null) {
			_instance = new VolatileMapFileHandlerProvider();
		}
		return _instance;
	}

	@Override
	public void registerExtension(IExtension extension) {

		IConfigurationElement[] elements = extension.getConfigurationElements();

		for (IConfigurationElement element : elements) {
			try {
				// This provider is passed as the reference listener. A contribution that fails to
				// load is logged and skipped, and the remaining elements are still processed.
				IVolatileMapFileHandler<MDFObject, Object> fileHandler = (IVolatileMapFileHandler<MDFObject, Object>) createExecutableExtension(
						element, "fileHandler", IVolatileMapFileHandler.class, this);
				String attribute = element.getAttribute("attribute");
				// At most one handler is kept per attribute. A later contribution for the same
				// attribute replaces the earlier one.
				_attribute2Filehandler.put(attribute, fileHandler);
			} catch (CoreException e) {
				Log.logException("unable to create executable extension from contribution of "
						+ element.getContributor().getName(), e, new Object[0]);
			}
		}
	}

	@Override
	public void releaseExtension(IExtension extension) {

		IConfigurationElement[] elements = extension.getConfigurationElements();

		for (IConfigurationElement element : elements) {
			String attribute = element.getAttribute("attribute");
			// Removal is by attribute only, so it also drops a handler for that attribute that
			// came from another extension.
			_attribute2Filehandler.remove(attribute);
		}
	}

	@Override
	public void referenceDeactivated(Object reference) {
		// Removing through the values() view removes the mapping itself. Only one mapping goes,
		// even if the same handler serves several attributes.
		Collection<IVolatileMapFileHandler<MDFObject, Object>> values = _attribute2Filehandler.values();
		if (values.contains(reference)) {
			values.remove(reference);
		}
	}

	/**
	 * Gets the existing {@link IVolatileMapFileHandler} for the {@code attribute}.
	 * 
	 * @return a filehandler or {@code null}.
	 */
	public IVolatileMapFileHandler<MDFObject, Object> getFileHandler(String attribute) {

		// Returns null when no handler is registered for the attribute.
		return _attribute2Filehandler.get(attribute);
	}
}
