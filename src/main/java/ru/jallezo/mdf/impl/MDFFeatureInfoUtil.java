/*
 * Answers whether a named feature of an object is a marker attribute, by resolving its feature
 * info through the object's class. A null object or class, an unknown name, or a non-attribute
 * feature yields false.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

public class MDFFeatureInfoUtil {

	public static boolean isMarkerAttribute(final MDFObject mdfObject,
			final String featureName) {
		if (mdfObject == null) {
			return false;
		}

		final MDFClass mdfGetClass = mdfObject.mdfGetClass();
		if (mdfGetClass == null) {
			return false;
		}

		final MDFFeatureInfo featureInfo = mdfGetClass.mdfGetFeatureInfo(
				featureName);

		if (featureInfo instanceof MDFAttributeInfo) {

			final MDFAttributeInfo attribute = (MDFAttributeInfo) featureInfo;

			if (attribute.isMarkerAttribute()) {

				return true;
			}
		}

		return false;
	}
}
