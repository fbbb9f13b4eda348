/*
 * Switches a shared boolean state to a fixed target value while an auto-closeable scope is open,
 * and restores the old value on close. The thread that made the switch is recorded. While it is
 * recorded, another thread that opens a scope gets an exception, unless that thread belongs to the
 * package's transaction or no valid undo manager is available.
 */
package ru.jallezo.mdf.impl.outermost.state;

import vellavex.log.Log;

import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class OutermostPackageStateChanger {
	private final boolean _targetValue;
	private final IOutermostPackageState _state;
	/**
	 * Thread whose scope switched the state; null while no scope holds the switch.
	 */
	private Thread _oldThread = null;

	private OutermostPackageStateChanger(IOutermostPackageState changer, boolean targetValue){
		this._state = changer;
		this._targetValue = targetValue;
	}

	public MDFOutermostPackageImpl.MDFAutoCloseable buildAutoClosable(final IInternalMDFOutermostPackage outermostPackage){
		return new MDFOutermostPackageImpl.MDFAutoCloseable() {
			boolean _oldValue;

			{
				synchronized(OutermostPackageStateChanger.this){
					this._oldValue = _state.getValue();
					if(_oldThread!=null){
						if((Thread.currentThread()!=_oldThread)&&(!outermostPackage.currentThreadBelongsToTransactionThread())&&(outermostPackage.isValidUndoManagerAvailable())){
							Log.errorMessageWithStacktrace(true, "Threads {0} and {1} tried to concurrently change the mode. This is not valid!",
									_oldThread, Thread.currentThread());
							Log.dumpThreads();
							throw new InvalidOutermostPackageSetStateException();
						}
					}
					// Only a scope that finds the state off target switches it and claims it. A
					// nested scope, for example true with target true, changes nothing, so its
					// close restores nothing.
					if(_oldValue!=_targetValue){
						_oldThread = Thread.currentThread();
						_state.setValue(_targetValue);
					}
				}
			}

			@Override
			public void close() {
				synchronized(OutermostPackageStateChanger.this){
					// Restores the value and frees the state for other threads, but only if this
					// scope switched it.
					if(_oldValue!=_targetValue){
						_oldThread = null;
						_state.setValue(_oldValue);
					}
				}
			}
		};
	}

	public static OutermostPackageStateChanger build(IOutermostPackageState changer, boolean targetValue){
		return new OutermostPackageStateChanger(changer, targetValue);
	}

	public IOutermostPackageState getState(){
		return _state;
	}
}
