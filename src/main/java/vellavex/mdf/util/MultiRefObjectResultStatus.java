/*
 * Wraps a multi-status in a result status whose details are a list of JMI RefObjects, so a group
 * of child statuses can carry the model elements it concerns and, optionally, a result value. The
 * public constructors pass every argument straight to the parent class. The static factories are
 * the usual entry point. Each severity-named factory picks ERROR, WARNING or OK and delegates to
 * createMultiRefObjectResultStatus. The single-object overloads first wrap their RefObject into a
 * list through RefObjectResultStatusUtil.
 */
package vellavex.mdf.util;

import vellavex.utilities.status.MultiDetailedResultStatus;
import vellavex.utilities.status.MultiResultStatus;

import java.util.List;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;

/**
 * T_Result is the result type; details are declared as List<? extends RefObject>, while every
 * constructor and factory here accepts List<RefObject>.
 */
public class MultiRefObjectResultStatus<T_Result> extends MultiDetailedResultStatus<T_Result, List<? extends RefObject>> {

	public MultiRefObjectResultStatus(String pluginId, int code, IStatus[] newChildren, String message, Throwable exception, List<RefObject> details) {
		super(pluginId, code, newChildren, message, exception, details);
	}

	/**
	 * Like the first constructor, but also takes a result value of type T_Result.
	 */
	public MultiRefObjectResultStatus(String pluginId, int code, IStatus[] newChildren, String message, Throwable exception, T_Result result, List<RefObject> details) {
		super(pluginId, code, newChildren, message, exception, result, details);
	}

	public MultiRefObjectResultStatus(String pluginId, int code, String message, Throwable exception, List<RefObject> details) {
		super(pluginId, code, message, exception, details);
	}

	public MultiRefObjectResultStatus(String pluginId, int code, String message, Throwable exception, T_Result result, List<RefObject> details) {
		super(pluginId, code, message, exception, result, details);
	}

	/**
	 * A null refObject becomes an empty details list rather than a list holding null, because the
	 * single-argument convertToRefObjectList adds the object only when it is non-null.
	 */
	public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultErrorStatus(RefObject refObject, String msg, IStatus... statusToAdd) {
		return createMultiRefObjectResultStatus(RefObjectResultStatusUtil.convertToRefObjectList(refObject), IStatus.ERROR, msg, statusToAdd);
	}

	/**
	 * The list goes to the constructor as given; null entries are not filtered here, unlike the
	 * single-object overload.
	 */
	public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultErrorStatus(List<RefObject> refObjects, String msg, IStatus... statusToAdd) {
		return createMultiRefObjectResultStatus(refObjects, IStatus.ERROR, msg, statusToAdd);
	}

	public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultWarningStatus(List<RefObject> refObjects, String msg, IStatus... statusToAdd) {
		return createMultiRefObjectResultStatus(refObjects, IStatus.WARNING, msg, statusToAdd);
	}

	public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultWarningStatus(RefObject refObject, String msg, IStatus... statusToAdd) {
		return createMultiRefObjectResultStatus(RefObjectResultStatusUtil.convertToRefObjectList(refObject), IStatus.WARNING, msg, statusToAdd);
	}

	public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultOKStatus(List<RefObject> refObjects, String msg, IStatus... statusToAdd) {
		return createMultiRefObjectResultStatus(refObjects, IStatus.OK, msg, statusToAdd);
	}

	public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultOKStatus(RefObject refObject, String msg, IStatus... statusToAdd) {
		return createMultiRefObjectResultStatus(RefObjectResultStatusUtil.convertToRefObjectList(refObject), IStatus.OK, msg, statusToAdd);
	}

	/**
	 * The plugin id is always "vellavex.mdf" and the exception always null. The severity is handed
	 * on in the constructor's code position, and the children come from statusToAdd, which is an
	 * empty array when none are passed.
	 */
	public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultStatus(List<RefObject> refObjects, int severity, String msg, IStatus... statusToAdd) {
		MultiRefObjectResultStatus<T_Type> multiRefObjectResultStatus = new MultiRefObjectResultStatus<T_Type>("vellavex.mdf", severity, statusToAdd, msg, null, refObjects);

		// return the result
		return multiRefObjectResultStatus;
	}

	/**
	 * Differs from createMultiRefObjectResultStatus only in passing result to the constructor
	 * overload that takes one.
	 */
	public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultStatusWithResult(List<RefObject> refObjects, int severity, String msg, T_Type result,
			IStatus... statusToAdd) {
		MultiRefObjectResultStatus<T_Type> multiRefObjectResultStatus = new MultiRefObjectResultStatus<T_Type>("vellavex.mdf", severity, statusToAdd, msg, null,
				result, refObjects);

		// return the result
		return multiRefObjectResultStatus;
	}

}
