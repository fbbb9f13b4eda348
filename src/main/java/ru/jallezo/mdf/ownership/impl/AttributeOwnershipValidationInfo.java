/*
 * Validation info for one named attribute of an object, so detailed ownership checks can be asked
 * about that feature.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;

public class AttributeOwnershipValidationInfo extends
		AbstractOwnershipValidationInfo {
	public AttributeOwnershipValidationInfo(MDFObject source,
			String mdfFeature, MDFOwnershipEnum ownership) {
		super(source, mdfFeature, ownership);
	}
}
