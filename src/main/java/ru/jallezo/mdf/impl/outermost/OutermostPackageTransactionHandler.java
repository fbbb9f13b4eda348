package ru.jallezo.mdf.impl.outermost;

import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;

import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Lets one thread at a time own the transaction, counting its nested starts. Other threads join by
 * registering the transaction UUID in their thread-local.
 */
public class OutermostPackageTransactionHandler {

	private MDFOutermostPackageImpl _outermostPackage;
	// UUID of the registered main operation transaction, null if none is registered.
	private volatile String _collectingTransactionUUID;

	// System Transaction implementation
	private Thread 		       _transactionThread       = null;
	/**
	 * This counts the unmatched startTransaction calls of the transaction thread. The transaction
	 * ends when it drops back to 0.
	 */
	private int		   	 	   _transactionRecursionCount = 0;
	private Object             _transactionSync           = new Object();
	private Object             _transactionUUIDsync       = new Object();
	/**
	 * Holds the UUID this thread registered to take part in a transaction owned by another thread.
	 */
	private ThreadLocal<String>  _threadUUID = new ThreadLocal<String>();
	private String             _transactionUUID           = null;
	
	



	public OutermostPackageTransactionHandler(MDFOutermostPackageImpl outermostPackage){
		_outermostPackage = outermostPackage;
	}
	
	
	/**
	 * If another thread holds the transaction, start returns null and the callable still runs. The
	 * later stop is then ignored, because this thread is not the transaction thread.
	 */
	public <T> T runTransactional(Callable<T> runnable, IAdaptable ctx) throws Exception{
		startTransaction(ctx);
		try{
			return runnable.call();		
		}
		finally{
			stopTransaction(ctx);
		}

	}

	
	public <T_Result, T_Exception extends Exception> T_Result runTransactional(ICallable<T_Result,T_Exception> runnable, IAdaptable ctx) throws T_Exception{
		startTransaction(ctx);
		try{
			return runnable.call();		
		}
		finally{
			stopTransaction(ctx);
		}
	}
	
	public <T> ResultStatus<T> runTransactionalIfPossible(Callable<T> runnable, IAdaptable ctx) throws Exception{
		// The check and the start share one lock, so no other thread can take the transaction
		// between them. The nested lock in startTransaction is reentrant.
		synchronized(_transactionSync){
			if(isTransactionRunningInDifferentThread()){ 
				// The callable is not run; the result is null with a cancel status.
				return new ResultStatus<T>(Status.CANCEL_STATUS, null);
			}
			else{
				startTransaction(ctx);
			}
		}
		try{
			return new ResultStatus<>(Status.OK_STATUS,runnable.call());		
		}
		finally{
			stopTransaction(ctx);
		}
	}
	
	
	public String startTransaction(IAdaptable ctx)
	{
		return startTransaction(ctx,null);
	}


	/**
	 * starts a transaction for changing the model from outside this class.
	 * Multiple calls of startTransaction within the transaction thread will increase the recursion depth and only if transaction thread equal
	 * startTransaction thread.
	 * @return uuid of transaction, or null if the transaction is held by another thread
	 */
	private String startTransaction(IAdaptable ctx, String uuid)
	{
		synchronized(_transactionSync){
			if((_transactionThread!=null)){
				// Foreign threads are only logged here; they are not blocked.
				if((!transactingIsCurrentThread())&&(!currentThreadIsRegistered())&&(!currentThreadBelongsToTransactionThread())){
					Log.warning("Two threads try to change {3} simultaniously: Thread 1: {0} Thread 2: {1}. Lock-Variable = {2}",_transactionThread, Thread.currentThread().getName(), _transactionSync, this.getClass().getSimpleName()); 
				}
			}
			if(_transactionThread==null){
				this._transactionThread = Thread.currentThread();
				synchronized(_transactionUUIDsync){
					if(uuid!=null){
						_transactionUUID = uuid;
					}
					else{
						_transactionUUID = UUIDFactory.createUUID(); 				
					}
				}
				// The outermost start counts as 1; each nested start by the same thread adds 1.
				this._transactionRecursionCount = 1;
				return _transactionUUID;
			}
			else{
				if(_transactionThread==Thread.currentThread()){
					this._transactionRecursionCount++;
					return _transactionUUID;
				}
				else{ // transaction is not the one of this thread. What to do?
					// No state changes here, so a matching stopTransaction from this thread has no
					// effect.
					return null;
				}
			}
		}
	}
	
	/**
	 * is transaction hold in different thread currently?
	 * @return true if transaction is hold in different thread; else false. 
	 */
	private boolean isTransactionRunningInDifferentThread(){
		synchronized(_transactionSync){
			if((_transactionThread!=null)){
				if((!transactingIsCurrentThread())&&(!currentThreadIsRegistered())&&(!currentThreadBelongsToTransactionThread())){
					return true;
				}
			}
			return false;
		}		
	}
	
	/**
	 * Each recursive call will increase the recursion depth of the transaction,
	 * after finishing the most outer call the transaction will be closed.
	 */
	public void stopTransaction(IAdaptable ctx)
			// stop is ignored when transaction thread is null or is not the current thread.
	{
		synchronized(_transactionSync){
			if((_transactionThread!=null)&&(_transactionThread==Thread.currentThread())){
				_transactionRecursionCount--;
				if(_transactionRecursionCount==0){
					// Lock order is _transactionSync first, then the delta model sync. Clearing
					// the owner and stopping the delta transaction happen under both locks.
					synchronized(this._outermostPackage.getSyncDeltaModelTransaction()){
						_transactionThread = null;
						synchronized(_transactionUUIDsync){
							_transactionUUID = null;
						}
						// we stop the first transaction here
						this.removeThreadUUID();
						_outermostPackage.stopDeltaModelTransaction();			
					}
				}
			}			
		}
	}
	

	public void removeThreadUUID(){
		this._threadUUID.remove();
	}
	
	/**
	 * @return true if transaction was started already by this thread or the current thread is registered
	 * with the transaction's UUID. Each startTransaction call must be compensated by a stopTransaction call. 
	 */
	public boolean currentThreadBelongsToTransactionThread(){
		synchronized(_transactionUUIDsync){
			// True for the owning thread, or for a thread whose registered UUID equals the running
			// transaction's UUID.
			if((_transactionUUID!=null)&&(transactingIsCurrentThread()||(_transactionUUID.equals(_threadUUID.get())))){
				return true;
			}
			return false;
		}
	}
	
		/**
		 * @return if current transaction is started from current thread.
		 */
		private boolean transactingIsCurrentThread(){
			return (Thread.currentThread().equals(_transactionThread));
		}
	
	
	/**
	 * if the current thread is the transaction thread the transaction id. Else the last used transactionId for this thread. 
	 */
	public String getThreadLocalTransactionUUID(){
		if(Thread.currentThread()==_transactionThread){
			return this._transactionUUID;		
		}
		else{
			return _threadUUID.get();
		}
		
	}
	
	/**
	 * @return true if the UUID registered for the current thread equals the collecting transaction UUID.
	 */
	public boolean currentThreadIsRegistered(){
		// This is false once deregisterMainOperationTransactionUUID has cleared the collecting
		// UUID.
		if((_collectingTransactionUUID!=null)&&(_collectingTransactionUUID.equals(_threadUUID.get()))){
			return true;
		}
		return false;
	}
	
	/**
	 * for model changes from outside the local thread this method is used to register that those changes had a reusable transaction id and are seen as a part of the 
	 * transaction that is started with this id.
	 * @param theTransactionUUID
	 * @return if was registered previously. 
	 */
	public boolean registerTransactionUUIDForOperation(String theTransactionUUID)
	{
		// Registering an equal UUID again leaves the thread-local as it is and reports true.
		if(ObjectUtils.equalsSafely(theTransactionUUID, _threadUUID.get())){
			return true;			
		}
		else{
			_threadUUID.set(theTransactionUUID);
		}
		return false; // not registered before
	}
	
	/**
	 * Registers/starts the transaction with UUID <code>transactionUUID</code> as the collecting transaction
	 * and registers it for the current thread.
	 * @param transactionUUID
	 */
	public void registerMainOperationTransactionUUID(String transactionUUID)
	{
		if(transactionUUID!=null){
			// If this thread already owns a transaction, its existing UUID comes back and the
			// mismatch is logged. If another thread owns it, null comes back and no count is
			// added.
			String returnedUUID = startTransaction(null,transactionUUID);
			if((returnedUUID!=null)&&(!returnedUUID.equals(transactionUUID))){
				Log.errorMessage("Registering main transaction generates different transactionUUID as expected!");		
			}
			// The collecting UUID is set even when the start above returned null.
			_collectingTransactionUUID=transactionUUID;
			registerTransactionUUIDForOperation(transactionUUID);
		}
		else{
			Log.warning("A null transactionUUID is not a valid UUID");
		}
	}
	
	/**
	 * Deregistering the transaction while run on the caller thread. 
	 */	
	public void deregisterMainOperationTransactionUUID(String transactionUUID)
	{
		// One stop matches the one start made by registerMainOperationTransactionUUID.
		if(ObjectUtils.equalsSafely(_collectingTransactionUUID, transactionUUID)){		
			_collectingTransactionUUID=null;
			// This is ignored unless the calling thread owns the transaction, so deregister must
			// run on the registering thread.
			stopTransaction(null);
			unregisterTransactionUUIDForOperation();
		}
		else{
			Log.warning("It was tried to deregister transactionUUID {0} but it was not registered. The registered CollectingOperationTransactionUUID was{1}. So no Id was deregistered!",
					transactionUUID, _collectingTransactionUUID);
		}
	}
	
	private void unregisterTransactionUUIDForOperation() {
		this.removeThreadUUID();
	}
	public String getCollectingTransactionUUID()
	{
		return _collectingTransactionUUID;
	}

	public String getTransactionUUID() {
		return _transactionUUID;
	}
	
	
}
