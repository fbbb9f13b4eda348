/*
 * Holds one mutable boolean flag for an outermost package state. Cloning copies that primitive, so
 * the copy changes independently of the original.
 */
package ru.jallezo.mdf.impl.outermost.state;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFOutermostPackageState implements IOutermostPackageState, Cloneable
{
	private boolean _value;
	public MDFOutermostPackageState(boolean value){
		this._value = value;
	}

	@Override
	public MDFOutermostPackageState clone()  {
		// super.clone cannot fail because the class implements Cloneable; the catch exists only
		// for the checked exception.
		try {
			return (MDFOutermostPackageState)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new MDFRuntimeException("Could not clone outermost package state", e);
		}
	}

	@Override
	public boolean getValue(){
		return this._value;
	}

	@Override
	public void setValue(boolean value){
		this._value = value;
	}
}
