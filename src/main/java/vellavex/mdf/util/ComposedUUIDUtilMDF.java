package vellavex.mdf.util;

import javax.jmi.reflect.RefObject;

/**
 * Questions about the composed UUIDs of model objects.
 */
public class ComposedUUIDUtilMDF {

	private ComposedUUIDUtilMDF() {
	}

	/**
	 * @return true if the UUID of the object has a relative revision
	 */
	public static boolean isRelativeRevision(RefObject object) {
		String uuid = object.getUUID();
		return uuid != null && ComposedUUIDParserMDF.parseComposedUUID(object).isRelativeRevision();
	}
}
