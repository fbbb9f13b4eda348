/*
 * Collects model changes from an outermost package and hands them to a GenericEventPartitionizer
 * whose runnable is supplied by the caller. The constructor builds the partitionizer, then
 * registers a private visitor under a per-instance key. That visitor enqueues create, delete,
 * attribute and relation changes, while the remaining change kinds fall through to the empty base
 * handlers. dergisterModelChangeVisitor removes the registration using the same key.
 */
package vellavex.core.mm.container;

import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.concurrent.GenericEventPartitionizer;
import vellavex.utilities.concurrent.IPartionizedRunnable;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Registers a delta listener on an outermost package and forwards create, delete,
 * attribute and relation changes to a GenericEventPartitionizer.
 */
public class ModelChangeVisitorWithEventPartitionizer {

	/**
	 * These values configure the partitionizer built in the constructor: 2 * 1000 = 2000 as its
	 * time-out argument and 200 as its event-count argument.
	 */
	private static final int MODEL_CHANGE_TIME_OUT_PARTITIONIZER = 2 * 1000;
	private static final int MODEL_CHANGE_EVENTS_PARTITIONIZER = 200;

	private GenericEventPartitionizer<AbstractMDFModelChange<Object>> _modelChangeEvents;
	private MDFOutermostPackage _outermostPackage;

	/**
	 * A fresh UUID is embedded in the key, so no two instances share a key; deregistration must
	 * pass this same string.
	 */
	private final String PURPOSE_LISTENER = "__ModelChangeVisitorWithEventPartitionizer__"+UUIDFactory.createUUID()+"__";
	
	public ModelChangeVisitorWithEventPartitionizer(MDFOutermostPackage outermostPackage, IPartionizedRunnable<AbstractMDFModelChange<Object>> partionizedRunnable){
		
		_outermostPackage = outermostPackage;
		
		_modelChangeEvents = new GenericEventPartitionizer<AbstractMDFModelChange<Object>>(
				"ModelChangeVisitorWithEventPartitionizer",
				MODEL_CHANGE_EVENTS_PARTITIONIZER,
				MODEL_CHANGE_TIME_OUT_PARTITIONIZER,
				partionizedRunnable,
				false,
				true);

		// Registration comes after the partitionizer is created, so the visitor already holds a
		// live queue when the first change arrives.
		_outermostPackage.registerDelta(PURPOSE_LISTENER, new MyModelChangeVisitor(_modelChangeEvents), true);
	}

	public void dergisterModelChangeVisitor(){
		_outermostPackage.deregisterDelta(PURPOSE_LISTENER, true);
	}

	private static class MyModelChangeVisitor extends ModelChangeVisitor<Object>{

		private GenericEventPartitionizer<AbstractMDFModelChange<Object>> _modelChangeEvents;
		
		public MyModelChangeVisitor(GenericEventPartitionizer<AbstractMDFModelChange<Object>> modelChangeEvents) {
			_modelChangeEvents = modelChangeEvents;
		}
		
		public void registered(MDFOutermostPackage outermostPackage) {
		}
		public void deregistered(MDFOutermostPackage outermostPackage) {
		}

		public void handleCreate(Object triggeringContainer, MDFCreateChange<Object> mdfCreateChange) {
			_modelChangeEvents.enqueueItem(mdfCreateChange);
		}
		public void handleDelete(Object triggeringContainer, MDFDeleteChange<Object> mdfDeleteChange) {
			_modelChangeEvents.enqueueItem(mdfDeleteChange);
		}
		public void handleAttributeChange(Object triggeringContainer, MDFAttributeChange<Object> mdfAttributeChange) {
			_modelChangeEvents.enqueueItem(mdfAttributeChange);
		}
		public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> mdfRelationChange) {
			_modelChangeEvents.enqueueItem(mdfRelationChange);
		}
		/**
		 * Overrides the base default of false, so intermediate events reach this visitor as well.
		 */
		public boolean notifyForIntermediateEvents() {
			return true;
		}
	}
}
