package ru.jallezo.mdf.impl;

import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

/**
 * An extended interface for outermost package for internal usage.
 */
public interface IInternalMDFOutermostPackage extends IAuthorityRepositoryService, IReuseRepositoryService, ITypeSystemRepositoryService,
	IProxyRepositoryService, MDFOutermostPackage, IExecutionStateService, IIgnoreLockAndCheckoutStatesService
{

	/**
	 * INTERNAL method. Find out whether the timeslice is currently active. This can be used to check whether the prevailing differences are in the
	 * undo manager or not.
	 * 
	 * @return <code>true</code> if the timeslice is currently active and differences are enlisted in the undomanager. Otherwise <code>false</code>
	 */
	public boolean isTimeSliceActive();

	/**
	 * Get round started when timeslice for reservation owner Id was created.
	 * 
	 * @param reservationOwnerId The reservation owner id for which the time slice should have been added.
	 * 
	 * @return The round, in which the timeslice was added.
	 */
	public long getTimeSliceForReservationOwnerId(String reservationOwnerId);

	/**
	 * INTERNAL: Gets the number of loaded objects.
	 * 
	 * @return The number of loaded objects.
	 */
	public long getLoadedObjectsCount();

	/**
	 * Checks whether an operation is currently open.
	 * 
	 * @return True, if this is true.
	 */
	public boolean hasOpenOperation();

	/**
	 * Does currentThread belong to a transaction thread (e.g. synchronization thread)
	 * 
	 * @return True, if this is true.
	 */
	public boolean currentThreadBelongsToTransactionThread();

	/**
	 * Execute the following actions in merging mode.
	 * 
	 * @return The MDFAutoCloseable thing.
	 */
	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithIsMerging();

	/**
	 * INTERNAL. Serialize the whole model to the given ObjectOutputStream
	 * 
	 * @param outputStream The stream to write to.
	 * @param environment The serialization environment.
	 * @throws IOException If writing fails.
	 */
	public void writeModel(ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment environment)
		throws IOException;

	/**
	 * INTERNAL. Read a previously serialized model from the given ObjectInputStream.
	 * 
	 * @param <T_Exception> Type of exception thrown by the checker.
	 * 
	 * @param inputStream The stream to read from.
	 * @param modelInfoChecker Checker for the serialized model info.
	 * @param environment The serialization environment.
	 * @param monitor The progress monitor.
	 * 
	 * @return The result of reading the model.
	 * 
	 * @throws IOException
	 * @throws T_Exception
	 * @throws ClassNotFoundException
	 * @throws MDFIncorrectSerializationException
	 */
	public <T_Exception extends Exception> boolean readModel(ObjectInputStream inputStream, ISerializedModelInfoChecker<T_Exception> modelInfoChecker,
		MDFOutermostPackageImpl.SerializationEnvironment environment, IProgressMonitor monitor)
		throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException;

	/**
	 * INTERNAL. Read a previously serialized model from the given ObjectInputStream.
	 * 
	 * @param <T_Exception> Type of exception thrown by the checker.
	 * 
	 * @param inputStream The stream to read from.
	 * @param modelInfoChecker Checker for the serialized model info.
	 * 
	 * @return The result of reading the model.
	 * 
	 * @throws IOException
	 * @throws T_Exception
	 * @throws ClassNotFoundException
	 * @throws MDFIncorrectSerializationException
	 */
	public <T_Exception extends Exception> boolean readModel(ObjectInputStream inputStream,
		ISerializedModelInfoChecker<T_Exception> modelInfoChecker)
		throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException;

	/**
	 * INTERNAL : enlist an action into undo operation
	 * 
	 * @param undoableAction The action to enlist.
	 */
	public void enlistUndo(MDFUndoableAction undoableAction);

	/**
	 * Enable the mode for this thread. Copies the current state. Allows to access childs or referenced objects which are not in repository (dynamic
	 * load need).
	 * 
	 * @return The autocloseable. Resets mode on close.
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDynamicLoadDisabled();

	/**
	 * Returns this repository's current undo manager.
	 * 
	 * @return This repository's current undo manager.
	 */
	public MDFUndoManager getUndoManager();

	/**
	 * Enable the mode for all threads. Copies the current state. Allows to access childs or referenced objects which are not in repository (dynamic
	 * load need) (tests).
	 * 
	 * @return The autocloseable. Resets mode on close.
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDynamicLoadDisabledForAllThreads();

	/**
	 * Execute everything in cleanup mode.
	 * 
	 * @return The MDFAutoCloseable thing.
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledCleanupState();

	/**
	 * Internal method. DO NOT USE THIS!!! The only one who is allowed to call this method is the merging.
	 * 
	 * @param <T_Result> Result type of the callable.
	 * @param <T_CallException> Type of exception thrown by the callable.
	 * 
	 * @param callable The callable to run.
	 * 
	 * @return The result of the callable.
	 */
	public <T_Result, T_CallException extends RuntimeException> T_Result execWithAllowedChangeFactorySettings(ICallable<T_Result, T_CallException> callable);

	/**
	 * @param cacheAccessRules The cacheAccessRules to set.
	 */
	public void setAccessCache(boolean cacheAccessRules);

	/**
	 * Adds an listener to fire on beginning or finishing of operations.
	 * 
	 * @param operationStartedFinishedListener The listener.
	 */
	public void addOperationStartedFinishedListener(IMDFOperationStartedFinishedListener operationStartedFinishedListener);

	/**
	 * Removes an listener to fire on beginning or finishing of operations.
	 * 
	 * @param operationStartedFinishedListener The listener.
	 */
	public void removeOperationStartedFinishedListener(IMDFOperationStartedFinishedListener operationStartedFinishedListener);

	/** @return may get a MDFAutoCloseable to disable the execution of synchronizing the containers. */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledSyncContainers();

	/** @return A MDFAutoCloseable that disables change documentation until closed. */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithChangeDocumentationDisabled();

	/**
	 * Disables container type checks.
	 * 
	 * @return An {@link MDFOutermostPackageImpl.MDFAutoCloseable} used for closing this.
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithContainerTypeCheckDisabled();

	/** @return A MDFAutoCloseable that executes the following actions as reload until closed. */
	public MDFOutermostPackageImpl.MDFAutoCloseable execAsReload();

	/** @return A MDFAutoCloseable that executes the following actions as unload until closed. */
	public MDFOutermostPackageImpl.MDFAutoCloseable execAsUnload();

	/** @return A MDFAutoCloseable that disables the local reuse sequence recalculation until closed. */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledLocalReuseSequenceRecalculation();

	/**
	 * Checks if the workspace is configured to ignore checkin states in storage for illegal changes.
	 * <p>
	 * <i><b>ATTENTION</b>: The result may change during the next call. Turn that config option on only temporarily on at a time to prevent any
	 * side effects, do not let overlap and reset after processing is done!</i>
	 * 
	 * @return <code>true</code> if the workspace is configured to ignore checkin states in storage for illegal changes. Otherwise
	 *         <code>false</code>
	 */
	public boolean isIgnoreCheckinStatesInStorageForIllegalChanges();

	/**
	 * @return <code>true</code> if the invisible reuse artifact check is disabled
	 */
	public boolean isInvisibleReuseArtifactCheckDisabled();

	/**
	 * Describes if the repository is set to ignore this stuff: a) Check of checkin states. b) and not to write by default when locked.
	 *
	 * @return true if set
	 */
	public boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable();

	/**
	 * Gets the overall number of objects.
	 * 
	 * @return The number number of objects.
	 */
	public long getAllObjectsCount();

	/**
	 * Replace a given type within a collection. Sets to same reuse sequence position. Reuse of replaced type is ceased after operation.
	 *
	 * @param collection The collection that contains the given type
	 * @param replacementType The type or attribute that shall replace the existing
	 * @return RESULT_OK on success otherwise warning/error.
	 */
	public <T_Type extends MDFObject> IStatus mdfReplaceTypeInCollectionWithReuse(Collection<T_Type> collection, T_Type replacementType);

	/**
	 * Create new mdf object or mdf attribute by knowing its uuid / xmiid.
	 * 
	 * @param classifierType The classifier to create
	 * @param name The name of new object
	 * @param uuid The uuid of new object
	 * @return The new mdf object or attribute, or null
	 */
	public MDFObject createByClassifier(short classifierType, String name, String uuid);

	/**
	 * Checks if there is currently a valid undo manager.
	 *
	 * @return <code>true</code> if there is currently a valid undo manager, <code>false</code> otherwise
	 */
	public boolean isValidUndoManagerAvailable();

	/**
	 * Removes a rootobject from the internal mdf mangement repository
	 * 
	 * @param rootObject the root object to remove.
	 */
	public void removeRoot(MDFObject rootObject);

	/**
	 * Adds a rootobject to the internal mdf mangement repository
	 * 
	 * @param rootObject the root object to add.
	 */
	public void addRoot(MDFObject rootObject);

	/**
	 * Gets the linked artifact of result immediately. Does not load artifacts.
	 * <p>
	 * In case parameter is not a shadow object the artifact itself is returned. In case shadow or proxy is returned, the reference is not
	 * followed any further since we don't know if the linked artifact is ready resolved or not, hence we consistently do not load or skip these.
	 * 
	 * @param <T_Result> The type of the shadow artifact.
	 * 
	 * @param shadowArtifact The shadow artifact or an arbitrary artifact. Return value is the input in this case. In case this is null return is also
	 *            null.
	 * @param isMerging Flag, that indicates, If the merge process is running for this artifact.
	 * 
	 * @return Immediately linked artifact. Maybe null. May be the shadow artifact itself if this is not a shadow. In case this is null it is returned
	 *         as is.
	 */
	public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result shadowArtifact, boolean isMerging);

	/**
	 * Internal method. DO NOT USE THIS!!! The only one who is allowed to call this method is the merging.
	 * 
	 * @param isEdObjectAttr If false, activation is disabled.
	 * @return The MDFAutoCloseable that restores the previous state when closed.
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithIsMerging(boolean isEdObjectAttr);

	/**
	 * Disables the setting of changed markers.
	 *
	 * @return The MDFAutoCloseable that restores the previous state when closed.
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledChangedMarkerSetting();
}
