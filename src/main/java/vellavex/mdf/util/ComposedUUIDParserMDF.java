package vellavex.mdf.util;

import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import javax.jmi.reflect.RefObject;

/**
 * {@link ComposedUUIDParser} for the UUIDs of model objects.
 */
public class ComposedUUIDParserMDF {

	private ComposedUUIDParserMDF() {
	}

	/**
	 * @return the parsed UUID of the object
	 */
	public static ComposedUUID parseComposedUUID(RefObject object) {
		return ComposedUUIDParser.parseComposedUUID(object.getUUID());
	}

	/**
	 * @return the object UUID part of the UUID of the object
	 */
	public static String extractObjectUUID(RefObject object) {
		return ComposedUUIDParser.extractObjectUUID(object.getUUID());
	}

	/**
	 * @return the version ID (object UUID, revision and branch) of the object
	 */
	public static String extractVersionID(RefObject object) {
		return parseComposedUUID(object).getVersionID();
	}
}
