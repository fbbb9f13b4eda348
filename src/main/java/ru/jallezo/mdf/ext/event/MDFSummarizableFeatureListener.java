package ru.jallezo.mdf.ext.event;

import java.util.List;

/**
 * Feature listener that can take a batch of events at once. For each flushed batch the repository
 * either tells it only the number of events (more than {@link #getMaximumAllowedSingleEvents()}),
 * hands it the whole list (if {@link #supportsProcessingEventLists()}), or delivers the events one
 * by one through the {@link MDFFeatureListener} methods.
 */
public interface MDFSummarizableFeatureListener extends MDFFeatureListener {

	/**
	 * @return the largest batch that is still delivered event by event or as a list
	 */
	int getMaximumAllowedSingleEvents();

	/**
	 * Called instead of single events when a batch is larger than the maximum.
	 *
	 * @param eventCount the number of events in the batch
	 */
	void summarizedEventsOccured(int eventCount);

	/**
	 * @return <code>true</code> if the listener takes a batch through {@link #eventsOccured(List)}
	 */
	boolean supportsProcessingEventLists();

	void eventsOccured(List<MDFFeatureEvent> events);
}
