package ru.jallezo.mdf.impl.outermost.state;

import vellavex.utilities.concurrent.BooleanThreadLocal;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The state are only valid "by nesting" i.e. they are only valid in inner operations and not in outer or parallel contexts.
 *
 */
public class MDFOutermostPackageStateThreadLocal extends BooleanThreadLocal
{
	public MDFOutermostPackageStateThreadLocal(Boolean initialValue){
		super(initialValue);
	}

	public MDFOutermostPackageImpl.MDFAutoCloseable exec(){
		// Switches to the opposite of the initial value, not of the current one.
		return exec(!initialValue());
	}

	public MDFOutermostPackageImpl.MDFAutoCloseable exec(Boolean newValue){
		return new MDFOutermostPackageImpl.MDFAutoCloseable(){
			boolean _oldValue;
			{
				// The previous value is captured when the scope opens, so close restores it.
				// Nested scopes unwind correctly only if closed in reverse order on the same
				// thread.
				this._oldValue = MDFOutermostPackageStateThreadLocal.this.get();
				MDFOutermostPackageStateThreadLocal.this.set(newValue);
			}
			@Override
			public void close() {
				MDFOutermostPackageStateThreadLocal.this.set(_oldValue);
			}
		};
	}
}
