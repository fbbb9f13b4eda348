/*
 * Finds and caches the process-wide IDynamicLoadService through an OSGi service lookup. The lookup
 * is filtered by the "type" service property, and the "LaLo" system property decides whether a
 * service with "type=ng" is matched or excluded. Callers must go through the synchronized getter,
 * which does the lookup once and reuses the result.
 */
package vellavex.mdf.dblayer;

import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.service.OSGiServiceUse;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;

public class DynamicLoadServiceLocator {

	public static final String NEXT_GANERATION = "ng";
	public static final String TYPE = "type";
	public static final String SHOW_DYNAMIC_LOAD_ANALYSE_ACTIONS = "showDynamicLoadAnalyseActions";
	private static IDynamicLoadService dynamicLoadService = null;

	/**
	 * Synchronized, so concurrent first calls do only one lookup; after a success every call
	 * returns the cached field.
	 */
	public synchronized static IDynamicLoadService getDynamicLoadService() {
		if (dynamicLoadService != null) {
			return dynamicLoadService;
		}
		// Try-with-resources closes the service use as soon as the reference has been taken from
		// it.
		try(OSGiServiceUse<IDynamicLoadService> referencedService = new MandatoryOSGiServiceUse<>(
						  DynamicLoadServiceLocator.class, IDynamicLoadService.class, getFilter())) {
			dynamicLoadService = referencedService.getService();
		} catch (Exception ex) {
			// Resetting to null before throwing means the next call tries the lookup again instead
			// of returning a stale value.
			dynamicLoadService = null;
			throw new MDFRuntimeException("Could not initialize IDynamicLoadService");
		}
		return dynamicLoadService;
	}

	private static String getFilter() {
		String filter;
		// Boolean.getBoolean is true only when the system property "LaLo" exists and equals
		// "true", ignoring case.
		if (Boolean.getBoolean("LaLo")) {
			// Yields "(type=ng)" here and "(!(type=ng))" in the else branch.
			filter = MessageFormat.format("({0}={1})", TYPE, NEXT_GANERATION);
		} else {
			filter = MessageFormat.format("(!({0}={1}))", TYPE, NEXT_GANERATION);
		}
		return filter;
	}

}
