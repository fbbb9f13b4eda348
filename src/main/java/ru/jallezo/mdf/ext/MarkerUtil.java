/*
 * Builds marker attribute names by appending "DefaultMarker" or "ChangedMarker" to an attribute
 * name, tests names for those suffixes, and strips the default suffix again.
 */
package ru.jallezo.mdf.ext;

public class MarkerUtil
{

	public static String getDefaultMarkerAttributeName(String attributeName) {
		return getMarkerAttributeName(attributeName);
	}

	private static String getMarkerAttributeName(String attributeName)
	{
		return attributeName + "DefaultMarker";
	}

	public static String getChangeMarkerAttributeName(String attributeName) {
		return attributeName + "ChangedMarker";
	}

	public static String getRootAttributeNameForDefaultMarker(String defaultMarkerName)
	{
		// Cuts the 13-character suffix by length without checking it, e.g. "nameDefaultMarker"
		// gives "name"; a string shorter than 13 characters throws
		// StringIndexOutOfBoundsException.
		String rootAttributeName
			= defaultMarkerName.substring(0, defaultMarkerName.length() - "DefaultMarker".length() );
		return rootAttributeName;
	}

	public static boolean isDefaultMarker(String attributeName) {
		return attributeName.endsWith("DefaultMarker");

	}
	public static boolean isChangeMarker(String attributeName) {
		return attributeName.endsWith("ChangedMarker");
	}
}
