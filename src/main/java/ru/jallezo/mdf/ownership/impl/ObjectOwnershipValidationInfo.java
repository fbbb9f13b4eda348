/*
 * Validation info for a whole object without a feature name, so only the plain ownership states
 * can allow a change.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;

public class ObjectOwnershipValidationInfo extends
		AbstractOwnershipValidationInfo {

	public ObjectOwnershipValidationInfo(MDFObject source,
			MDFOwnershipEnum ownership) {
		super(source, ownership);
	}

}
