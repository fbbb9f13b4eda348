/*
 * Callback told that an int flag of a GMDObject changed, its value, and whether during loading.
 */
package ru.jallezo.mdf.ext.event;

import com.elredor.generalStore.model.GMDObject;

public interface IFlagChangeListener {

	public void notifyFlagSet(GMDObject eventCreator, int flag, boolean value, boolean loading);
}
