package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * OSGi service of the user interface: while it processes a UI event, repositories that would
 * flush their feature events from inside that event are queued and flushed once the UI event is
 * done.
 */
public interface IUIEventClamp {

	/**
	 * @return <code>true</code> while a UI event is being processed
	 */
	boolean isProcessingEvent();

	/**
	 * Queues the repository; its events are flushed after the current UI event.
	 */
	void enqueue(MDFOutermostPackage outermostPackage);
}
