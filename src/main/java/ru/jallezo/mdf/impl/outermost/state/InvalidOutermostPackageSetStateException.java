/*
 * Exception raised when two threads try to switch the outermost package state at the same time; it
 * always carries the same fixed message.
 */
package ru.jallezo.mdf.impl.outermost.state;

import com.elredor.generalStore.model.MDFRuntimeException;

public class InvalidOutermostPackageSetStateException extends MDFRuntimeException
{

	private static final long serialVersionUID = -9039947129775705874L;

	public InvalidOutermostPackageSetStateException(){
		super("It is not allowed that two threads are disabling the flag in parallel; except one thread is a inner thread.");
	}

}
