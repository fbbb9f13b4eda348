package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

/**
 * Base of all refused actions: the source is the object (or meta class, or proxy) the refused
 * action was aimed at. The repository keeps the last refused actions and prints them in its
 * access errors, so {@link #toString()} names the kind of refusal and the source.
 */
public abstract class MDFRefusedActionEvent extends EventObject {

	private static final long serialVersionUID = -3493839541694946245L;

	private final String _threadName = Thread.currentThread().getName();

	protected MDFRefusedActionEvent(Object source) {
		super(source);
	}

	/**
	 * @return the name of the thread the action was refused on
	 */
	public String getThreadName() {
		return _threadName;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source + ", thread=" + _threadName + "]";
	}
}
