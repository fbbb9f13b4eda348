package vellavex.mdf.util;

import vellavex.utilities.status.DetailedResultStatus;
import vellavex.utilities.status.ResultStatus;

import java.util.List;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;

import vi.status.nodsl.base.IResultStatus;

/**
 * Wraps an existing IStatus together with a result and the RefObjects the status refers to.
 */
public class RefObjectResultStatus<T_Result> extends DetailedResultStatus<T_Result, List<? extends RefObject>>

{
	public static final <T_Result, T_Details> IResultStatus<T_Result> createRefObjectResultStatus(IStatus status, T_Result result, List<RefObject> details) {
		// create a new instance
		return new RefObjectResultStatus<T_Result>(status, result, details);
	}

	/**
	 * A null details object becomes an empty list, never a list holding null.
	 */
	public static final <T_Result, T_Details> RefObjectResultStatus<T_Result> createRefObjectStatus(IStatus status, T_Result result, RefObject details) {
		// create a new instance
		return new RefObjectResultStatus<T_Result>(status, result, RefObjectResultStatusUtil.convertToRefObjectList(details));
	}

	public static final <T_Result, T_Details> RefObjectResultStatus<T_Result> createRefObjectsStatus(IStatus status, T_Result result, List<RefObject> details) {
		// create a new instance
		return new RefObjectResultStatus<T_Result>(status, result, details);
	}

	/**
	 * The result is stored twice: once in the plain error status built here and once in the
	 * wrapper around it.
	 */
	public static <T_Type> IResultStatus<T_Type> createRefObjectResultErrorStatus(RefObject refObject, String msg, T_Type result) {
		// employ the utility function
		IResultStatus<T_Type> status = ResultStatus.createError(result, msg);
		RefObjectResultStatus<T_Type> refObjectResultStatus = createRefObjectStatus(status, result, refObject);

		// return the result
		return refObjectResultStatus;
	}

	public static <T_Type> IResultStatus<T_Type> createRefObjectResultErrorStatus(List<RefObject> refObjects, String msg, T_Type result) {
		// employ the utility function
		IResultStatus<T_Type> status = ResultStatus.createError(result, msg);
		RefObjectResultStatus<T_Type> refObjectResultStatus = createRefObjectsStatus(status, result, refObjects);

		// return the result
		return refObjectResultStatus;
	}

	/**
	 * Warning counterpart of createRefObjectResultErrorStatus, built the same way.
	 */
	public static <T_Type> IResultStatus<T_Type> createRefObjectResultWarningStatus(RefObject refObject, String msg, T_Type result) {
		// employ the utility function
		IResultStatus<T_Type> status = ResultStatus.createWarning(result, msg);
		RefObjectResultStatus<T_Type> refObjectResultStatus = createRefObjectStatus(status, result, refObject);

		// return the result
		return refObjectResultStatus;
	}

	public static <T_Type> IResultStatus<T_Type> createRefObjectResultWarningStatus(List<RefObject> refObjects, String msg, T_Type result) {
		// employ the utility function
		IResultStatus<T_Type> status = ResultStatus.createWarning(result, msg);
		RefObjectResultStatus<T_Type> refObjectResultStatus = createRefObjectsStatus(status, result, refObjects);

		// return the result
		return refObjectResultStatus;
	}

	/**
	 * Constructs a new {@link DetailedResultStatus}, e.g. containing an arbitrary result object and (optionally) some details.
	 *
	 * @param status
	 *            the {@link IStatus} the {@link DetailedResultStatus} should represent.
	 * @param result
	 *            the result the operation produced.
	 * @param details
	 *            the detail information the operation produced.
	 */
	public RefObjectResultStatus(IStatus status, T_Result result, List<RefObject> details) {
		// The given status is wrapped as is; its severity and message are not changed here.
		super(status, result, details);
	}

}
