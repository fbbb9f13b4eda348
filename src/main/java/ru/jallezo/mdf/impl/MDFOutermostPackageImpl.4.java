/*
 * Collects model-change events and delivers them to listeners in batches, and reports refused
 * model actions to refusal listeners. flushEvents first drains the context-only sync and
 * move-in-context lists to their listeners. It then repeatedly swaps out the pending event list,
 * offers the whole batch to summarizable listeners, and routes each remaining event through
 * internalFireEvent to metaclass, element, global and leftover summarizable listeners. Per-object
 * summarizable listeners are gathered in a multi-value map and served at the end of each batch.
 * Undo, redo and reload deliveries run in full read-only mode, and delivery during dynamic unload
 * runs with dynamic load disabled.
 */
package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.concurrent.ICallable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
	implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage
{
    /**
     * List of external listener to inform about model changes.
     */
    private ArrayList<MDFSummarizableFeatureListener> _summarizableListener =
		new ArrayList<MDFSummarizableFeatureListener>();
    /**
     * Copy-on-write: addMDFFeatureListener replaces this list instead of adding to it, so a list
     * reference taken earlier is never changed by an add.
     */
    private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();
    /**
     * List of fired and not yet broadcasted events.
     */
    private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();
    /**
     * When true, flushEvents delivers every event that is not caused by undo or redo with dynamic
     * load disabled.
     */
    private boolean _duringDynamicUnload = false;
    private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();
    /**
     * This list and the next one are drained by flushEvents before any feature event is delivered.
     */
    private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<MDFObject>();
    private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();
    /**
     * Guarded by synchronizing on the list itself while its listeners are called.
     */
    private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners = new ArrayList<MDFSyncContextOnlyListener>();

    /**
     * The mode-switching helpers return this type, so callers scope full read-only mode or
     * disabled dynamic load with try-with-resources.
     */
    public interface MDFAutoCloseable extends ISafeAutoCloseable {}

    /**
     * Flushes the internal list of events to the external listeners.
     */
    public final void flushEvents(IProgressMonitor monitor)
    {
        // Loops because listeners may queue new artifacts while being notified. Each list is
        // swapped out before the calls, so additions go to the fresh lists and the loop repeats
        // until both are empty. Every listener receives both lists, even when one of them is
        // empty.
        while (!_syncContextOnlyArtifacts.isEmpty() || !_artifactsMovedInContext.isEmpty())
        {
            List<MDFObject> syncContextOnly = _syncContextOnlyArtifacts;
            _syncContextOnlyArtifacts = new ArrayList<MDFObject>();

            List<Pair<MDFObject, MDFObject>> artifactsMovedInContext = _artifactsMovedInContext;
            _artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();

			// The lock is held during the listener calls, so this listener list cannot be changed
			// by another thread that synchronizes on it.
			synchronized (_syncContextOnlyListeners)
			{
				for (MDFSyncContextOnlyListener syncContextOnlyListener : _syncContextOnlyListeners)
				{
					syncContextOnlyListener.contextOnlySyncOccured(syncContextOnly);
					syncContextOnlyListener.moveInContext(artifactsMovedInContext);
				}
			}
        }
        // Repeats until no event is queued, because listeners can fire further events that collect
        // in the new _events list.
        while(_events.size() != 0)
        {
            List<MDFFeatureEvent> old = _events;
            _events = new ArrayList<MDFFeatureEvent>();
            // The batch size drives both the summarizable thresholds and the progress scaling
            // below.
            int eventCount = old.size();

			List<MDFSummarizableFeatureListener> remainingSummarizableListenerList;
			MDFUndoManager undoManager = getUndoManager();
			// During undo or redo, summarizable listeners see the batch in full read-only mode.
			if ((undoManager != null) && (undoManager.isUndoing() || undoManager.isRedoing()))
			{
				try (MDFAutoCloseable readOnlyMode = execWithFullReadOnlyMode())
				{
					// Returns the listeners that took neither a summary count nor the whole list;
					// they receive the events one at a time in the loop below.
					remainingSummarizableListenerList = fireSummarizedEvents(eventCount, old);
				}
			}
			else
				remainingSummarizableListenerList = fireSummarizedEvents(eventCount, old);

            // Always true here, since the loop only runs on a non-empty list.
            if (eventCount > 0)
            {
                // Keeps progress at about 100 ticks or fewer. With 250 events, divisor is 2 and
                // eventCount becomes 125, and worked is called at i = 0, 2, …, 248, which is 125
                // calls. With 1050 events, divisor is 10, giving 105 ticks.
                int divisor = 1;
                if (eventCount > 100)
                {
                    divisor = eventCount / 100;
                    eventCount = eventCount / divisor;
                }
                monitor.beginTask("", eventCount);
                // Filled by fireEvent for per-object summarizable listeners on the metaclass or
                // the source element, which defers them instead of calling them per event.
                AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObjectFeatureListener2Events = new MultiValueMap<>();
                int i = 0;
                // Fetched once per batch and used for every event in it.
                List<MDFFeatureListener> featureListeners = mdfGetFeatureListeners();
				for (MDFFeatureEvent evt : old)
				{
					// An event caused by undo or redo is delivered in full read-only mode,
					// whatever the undo manager's current state.
					if (evt.isCausedByUndo() || evt.isCausedByRedo())
					{
						try (MDFAutoCloseable readOnlyMode = execWithFullReadOnlyMode())
						{
							internalFireEvent(remainingSummarizableListenerList, evt, summarizableOnObjectFeatureListener2Events,
									featureListeners);
						}
					}
					else
					{
						if (_duringDynamicUnload)
						{
							try(MDFAutoCloseable disabledDynamicLoad = execWithDynamicLoadDisabled())
							{
								internalFireEvent(remainingSummarizableListenerList, evt, summarizableOnObjectFeatureListener2Events,
										featureListeners);
							}
						}
						else
							internalFireEvent(remainingSummarizableListenerList, evt, summarizableOnObjectFeatureListener2Events,
									featureListeners);
					}

					if (i % divisor == 0)
					{
						monitor.worked(1);
					}
					i++;
				}
                // Only after the whole batch has gone through does each collected per-object
                // summarizable listener get its events, all at once.
                fireSummarizableOnObjectEvents(summarizableOnObjectFeatureListener2Events);
                monitor.done();
            }
        }
    }

    /**
     * Mirrors the undo/redo check in flushEvents, but here the read-only mode is entered through
     * runInFullReadOnlyMode with a callable instead of try-with-resources.
     */
    private void fireSummarizableOnObjectEvents(final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObjectFeatureListener2Events)
    {
        if (!summarizableOnObjectFeatureListener2Events.keySet().isEmpty())
        {
			MDFUndoManager undoManager = getUndoManager();
			if ((undoManager != null) && (undoManager.isUndoing() || undoManager.isRedoing()))
			{
				runInFullReadOnlyMode(new ICallable<Void, RuntimeException>()
				{
					@Override
					public Void call()
					{
						for (MDFSummarizableFeatureListener summarizableOnObjectFeatureListener : summarizableOnObjectFeatureListener2Events.keySet())
						{
							fireSummarizedEvents(summarizableOnObjectFeatureListener,
									summarizableOnObjectFeatureListener2Events.get(summarizableOnObjectFeatureListener));
						}
						return null;
					}
				});
			}
			else
			{
				for (MDFSummarizableFeatureListener summarizableOnObjectFeatureListener : summarizableOnObjectFeatureListener2Events.keySet())
				{
					fireSummarizedEvents(summarizableOnObjectFeatureListener,
							summarizableOnObjectFeatureListener2Events.get(summarizableOnObjectFeatureListener));
				}
			}
        }
    }

    /**
     * Delivery order is metaclass listeners first (only when the source's refGetClass is
     * MDFFeatured), then the source element's listeners, then global listeners, then leftover
     * summarizable listeners. Only the first two pass the map, so only their summarizable
     * listeners are deferred. The cast requires every event source to be an MDFFeatured.
     */
    protected void internalFireEvent(List<MDFSummarizableFeatureListener> remainingSummarizableListenerList,
									 MDFFeatureEvent evt,
									 AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObjectFeatureListener2Events,
									 List<MDFFeatureListener> featureListeners)
	{
		MDFFeatured e = (MDFFeatured)evt.getSource();
		if (e instanceof RefObject)
		{
			RefClass refClass = ((RefObject)e).refGetClass();
			if (refClass instanceof MDFFeatured)
			{
				MDFFeatured me = (MDFFeatured)refClass;
				fireEvent(evt, me.mdfGetElementListeners(), summarizableOnObjectFeatureListener2Events);
			}
		}
		fireEvent(evt, e.mdfGetElementListeners(), summarizableOnObjectFeatureListener2Events);
		fireEvent(evt, featureListeners, null);
		fireEvent(evt, remainingSummarizableListenerList, null);
	}
	
	/**
	 * For each listener: if the batch exceeds its single-event maximum, it gets only the count;
	 * otherwise a listener that handles lists gets the whole batch, and any other listener is
	 * returned for per-event delivery. For example, with a maximum of 50 and 120 events, the
	 * listener gets summarizedEventsOccured(120). A listener that throws is logged and left out of
	 * the returned list.
	 */
	private List<MDFSummarizableFeatureListener> fireSummarizedEvents(int eventCount, List<MDFFeatureEvent> summarizedEvents)
	{
		List<MDFSummarizableFeatureListener> remainingSummarizableListenerList = new ArrayList<MDFSummarizableFeatureListener>();
		// Iterates a clone taken under the lock, so listeners added meanwhile cannot disturb the
		// loop.
		List<MDFSummarizableFeatureListener> summarizableListenerList = getClonedSummarizableListenerList();
		for (MDFSummarizableFeatureListener listener : summarizableListenerList)
		{
			try
			{
				if (eventCount > listener.getMaximumAllowedSingleEvents())
				{
					listener.summarizedEventsOccured(eventCount);
				}
				else if (listener.supportsProcessingEventLists())
				{
					listener.eventsOccured(summarizedEvents);
				}
				else
				{
					remainingSummarizableListenerList.add(listener);
				}
			}
			catch (Throwable t)
			{
				Log.logException("error while informing listener {0}", t, listener.getClass().getName());
			}
		}
		return remainingSummarizableListenerList;
	}

	/**
	 * Same decision as the batch variant, but for one listener and its own collected events. Its
	 * fallback delivers the events one by one instead of returning the listener.
	 */
	private void fireSummarizedEvents(MDFSummarizableFeatureListener listener, List<MDFFeatureEvent> summarizedEvents)
	{
		int eventCount = summarizedEvents.size();
		try
		{
			if (eventCount > listener.getMaximumAllowedSingleEvents())
			{
				listener.summarizedEventsOccured(eventCount);
			}
			else
			{
				if (listener.supportsProcessingEventLists())
				{
					listener.eventsOccured(summarizedEvents);
				}
				else
				{
					for (MDFFeatureEvent evt : summarizedEvents)
					{
						// Passing a null map forces a direct call. With the map, this summarizable
						// listener would only be queued again.
						fireEvent(evt, Arrays.asList(listener), null);
					}
				}
			}
		}
		catch (Throwable t)
		{
			Log.logException("error while informing listener {0}", t, listener.getClass().getName());
		}
	}

    /**
     * Locks on this, the same monitor as the synchronized addMDFFeatureListener, so the clone
     * never sees a half-finished add.
     */
    public ArrayList<MDFSummarizableFeatureListener> getClonedSummarizableListenerList()
    {
		synchronized(this)
		{
		    return (ArrayList<MDFSummarizableFeatureListener>)_summarizableListener.clone();
		}
    }

    /**
     * Reload-caused events are wrapped in full read-only mode at the level of each listener list.
     * The undo/redo and dynamic-unload wrapping happens earlier in flushEvents.
     */
    private void fireEvent(MDFFeatureEvent evt, List<?> list, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableMDFListener2Event)
    {
        if (evt.isCausedByReload())
        {
            // reload events are delivered in full read-only mode so that the listeners don't change anything
            try (MDFAutoCloseable readOnly = execWithFullReadOnlyMode())
            {
                internalFireEvent(evt, list, summarizableMDFListener2Event);
            }
		}
        else
        {
        	internalFireEvent(evt, list, summarizableMDFListener2Event);
        }
    }

    /**
     * With -1, listener timing is skipped. Any other value is the threshold in milliseconds above
     * which a slow listener is logged.
     */
    private static long LOG_LONGRUNNING_LISTENER = -1L;

    private void internalFireEvent(MDFFeatureEvent evt, List<?> list, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableMDFListener2Event)
    {
        // A null list, such as an element without listeners, delivers nothing.
        if (list == null)
            return;

		long startTimeMillis = -1;
        for (Object listener : list)
        {
			if (LOG_LONGRUNNING_LISTENER != -1)
			{
				startTimeMillis = System.currentTimeMillis();
			}
			MDFFeatureListener l = (MDFFeatureListener)listener;
			try
			{
				// A summarizable listener is only collected when a map is given; otherwise it is
				// called like any other listener.
				if((summarizableMDFListener2Event != null) && (l instanceof MDFSummarizableFeatureListener))
				{
					summarizableMDFListener2Event.put((MDFSummarizableFeatureListener)l, evt);
				}
				else
				{
					// Type 0 goes to removed, type 1 to created, and the listed types to
					// propertyChanged. Any other type is logged as an error, and no listener
					// method is called.
					switch (evt.getType())
					{
					case 0 :
						l.removed(evt);
						break;
					case 1 :
						l.created(evt);
						break;
					case 2 :
					case 5 :
					case 6 :
					case 7 :
					case 8 :
					case 10 :
						l.propertyChanged(evt);
						break;
					default :
						Log.errorMessage("bad event: " + evt.getType());
					}
				}
			}
			catch (Exception ex)
			{
				Log.logException("Exception while fireing propertyChange to listener " + l, ex);
				ex.printStackTrace();
			}
			// The elapsed time includes the exception handling above. With a threshold of 200 and
			// a listener taking 350 ms, an info line is logged.
			if (LOG_LONGRUNNING_LISTENER != -1)
			{
				long endTimeMillis = System.currentTimeMillis();
				long runningTime = endTimeMillis - startTimeMillis;
				if (runningTime > LOG_LONGRUNNING_LISTENER)
				{
					Log.printInfoText("The MDFFeatureListener ''{0}'' took a very long time ({1} ms) for this event: {2}", l, Long.valueOf(runningTime), evt);
				}
			}
		}
    }

    /**
     * Duplicates are ignored through contains. Summarizable listeners go to their own list, which
     * is changed in place because readers clone it under this lock. Other listeners go to the
     * copy-on-write list.
     */
    @Override
    public final synchronized void addMDFFeatureListener(MDFFeatureListener l)
    {
        if(l instanceof MDFSummarizableFeatureListener)
        {
            if(!_summarizableListener.contains(l))
                _summarizableListener.add((MDFSummarizableFeatureListener)l);
        }
        else
        {
            if(!_listeners.contains(l))
            {
                // Copying before the add leaves any previously handed-out list unchanged.
                _listeners = new ArrayList<MDFFeatureListener>(_listeners);
                _listeners.add(l);
            }
        }
    }

    /**
     * Adds an MDFActionListener to the list of listeners.
     */
    @Override
    public final void addMDFRefusedActionListener(IMDFRefusedActionListener listener)
    {
        // Every access to the refusal listener list synchronizes on the list itself.
        synchronized (_mdfRefusedActionListener)
        {
            _mdfRefusedActionListener.add(listener);
        }
    }

    /**
     * Remove a MDFRefusedActionListener from the list of MDFRefusedActionListeners
     */
    @Override
    public final void removeMDFRefusedActionListener(IMDFRefusedActionListener listener)
    {
        synchronized (_mdfRefusedActionListener)
        {
            _mdfRefusedActionListener.remove(listener);
        }
    }

    /**
     * Query if a RefusedActionListener is present
     */
    @Override
    public final boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener)
    {
        synchronized (_mdfRefusedActionListener)
        {
            return _mdfRefusedActionListener.contains(listener);
        }
    }

    /**
     * All fireRefuse methods follow one pattern: fetch the listener array, build the action only
     * when there is a listener, and pass that same action instance to every listener.
     */
    protected void fireRefuseActionAttributeChange(MDFObject source, String attribute, RefuseReason refuseReason)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            // The refuse reason is not stored in the action; it is passed to each listener as a
            // separate argument.
            MDFRefusedFeatureChangeAction action = new MDFRefusedFeatureChangeAction(source, attribute);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedFeatureChange(action, refuseReason);
        }
    }

    protected void fireRefuseActionAttributeAccess(MDFObject source, String attribute)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedFeatureAccessAction action = new MDFRefusedFeatureAccessAction(source, attribute);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedFeatureAccess(action);
        }
    }

    /**
     * Public, unlike most of the other fireRefuse methods, so callers outside this class hierarchy
     * can report a missing lock.
     */
    public void fireRefuseActionNotLocked(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedMissingLockAction action = new MDFRefusedMissingLockAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueMissingLock(action);
        }
    }

    protected void fireRefuseActionNotSharedLocked(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedMissingSharedLockAction action = new MDFRefusedMissingSharedLockAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueMissingSharedLock(action);
        }
    }

    /**
     * Also public, so a read-only refusal can be reported from outside the subclass chain.
     */
    public void fireRefuseActionReadOnly(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedReadOnlyAction action = new MDFRefusedReadOnlyAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueReadOnly(action);
        }
    }

    protected void fireRefuseActionReadOnlyAttribute(MDFObject source, String attributeName)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if (listenerCopy.length > 0)
        {
            MDFRefusedReadOnlyAttributeAction action = new MDFRefusedReadOnlyAttributeAction(source, attributeName);
            for (IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueToReadOnlyAttribute(action);
        }
    }

    protected void fireRefuseActionAlreadyDeleted(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedAlreadyDeletedAction action = new MDFRefusedAlreadyDeletedAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueAlreadyDeleted(action);
        }
    }

    /**
     * Takes an MDFFeatured rather than an MDFObject, so metaclass access on any featured element
     * can be reported.
     */
    protected void fireRefuseActionMetaClassAccess(MDFFeatured source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedMetaClassAccessAction action = new MDFRefusedMetaClassAccessAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedMetaClassAccess(action);
        }
    }

    protected void fireRefuseActionObjectAccess(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedObjectAccessAction action = new MDFRefusedObjectAccessAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedObjectAccess(action);
        }
    }

    /**
     * Overload for object proxies. It calls the same listener method, refusedObjectAccess, with a
     * proxy-specific action type.
     */
    protected void fireRefuseActionObjectAccess(AbstractMDFObjectProxy source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedObjectProxyAccessAction action = new MDFRefusedObjectProxyAccessAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedObjectAccess(action);
        }
    }
}
