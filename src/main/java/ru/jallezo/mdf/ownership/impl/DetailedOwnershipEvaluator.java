/*
 * Delegates detailed ownership questions to an optional OSGi service, which is acquired for each
 * call and released when the call ends through try-with-resources. Every method falls back to
 * false when no service is registered, when the service gives no result, or when the call fails
 * before a result was stored. The instance method checks one attribute of one object; the static
 * methods check two objects against each other.
 */
package ru.jallezo.mdf.ownership.impl;

import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.IOwnershipEvaluationResult;

public class DetailedOwnershipEvaluator {
	private MDFObject _mdfObject;
	private String _attributeName;

	public DetailedOwnershipEvaluator(MDFObject mdfObject, String attributeName) {
		this._mdfObject = mdfObject;
		this._attributeName = attributeName;
	}

	/**
	 * The service result is unwrapped only after the service use is closed, so a null result or an
	 * exception thrown before assignment both end in false.
	 */
	public boolean isAttributeChangeable() {
		IOwnershipEvaluationResult isAttributeChangeable = null;
		try (IShortTermedServiceUse<IDetailedOwnershipEvaluator> serviceUse = new OptionalOSGiServiceUse<IDetailedOwnershipEvaluator>(
				getClass(), IDetailedOwnershipEvaluator.class)) {
			IDetailedOwnershipEvaluator service = serviceUse.getService();
			if (service == null)
				return false;
			isAttributeChangeable = service.isAttributeChangeable(_mdfObject,
					_attributeName);
		} catch (Exception e) {
			// errors of the service use are ignored; a result already obtained is kept
		}
		if (isAttributeChangeable == null)
			return false;
		return isAttributeChangeable.isAttributeChangeable();
	}

	/**
	 * The flag starts as false, so a failed service call reports the two ends as not in sync.
	 */
	public static boolean isBothEndsAreInSync(MDFObject obj, MDFObject otherObject) {
		boolean isAttributeChangeable = false;
		try (IShortTermedServiceUse<IDetailedOwnershipEvaluator> serviceUse = new OptionalOSGiServiceUse<IDetailedOwnershipEvaluator>(
				DetailedOwnershipEvaluator.class, IDetailedOwnershipEvaluator.class)) {
			IDetailedOwnershipEvaluator service = serviceUse.getService();
			if (service == null)
				return false;
			isAttributeChangeable = service.isBothEndsAreInSync(obj, otherObject);
		} catch (Exception e) {
			// errors of the service use are ignored; a result already obtained is kept
		}
		return isAttributeChangeable;
	}

	/**
	 * Same pattern as the both-ends check, differing only in the service method asked.
	 */
	public static boolean isOneEndIsInSync(MDFObject obj, MDFObject otherObject) {
		boolean isAttributeChangeable = false;
		try (IShortTermedServiceUse<IDetailedOwnershipEvaluator> serviceUse = new OptionalOSGiServiceUse<IDetailedOwnershipEvaluator>(
				DetailedOwnershipEvaluator.class, IDetailedOwnershipEvaluator.class)) {
			IDetailedOwnershipEvaluator service = serviceUse.getService();
			if (service == null)
				return false;
			isAttributeChangeable = service.isOneEndIsInSync(obj, otherObject);
		} catch (Exception e) {
			// errors of the service use are ignored; a result already obtained is kept
		}
		return isAttributeChangeable;
	}
}
