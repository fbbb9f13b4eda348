package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;

import ru.jallezo.mdf.ext.MDFClass;

/**
 * Thrown when the rights of the current user do not allow to create (or reuse) an object of a
 * class.
 */
public class IllegalAuthorityCreateException extends MDFRuntimeException {

	private static final long serialVersionUID = -3265119914127658372L;

	private final transient MDFClass _mdfClass;

	/**
	 * @param message the message; a {0} in it is replaced by the name of the class
	 * @param mdfClass the class of the refused object
	 */
	public IllegalAuthorityCreateException(final String message, final MDFClass mdfClass) {
		super(message.contains("{0}") ? MessageFormat.format(message, mdfClass.refNLSName()) : message);
		_mdfClass = mdfClass;
	}
}
