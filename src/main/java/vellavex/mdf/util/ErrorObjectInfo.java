package vellavex.mdf.util;

import java.io.Serializable;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * What an exception tells about the object in error: its type, UUID and XMI ID, taken when the
 * exception is made, so the exception neither holds the object nor depends on its later state.
 */
public class ErrorObjectInfo implements Serializable {

	private static final long serialVersionUID = 3605718734928113580L;

	private final String _type;

	private final String _uuid;

	private final String _xmiid;

	private ErrorObjectInfo(String type, String uuid, String xmiid) {
		_type = type;
		_uuid = uuid;
		_xmiid = xmiid;
	}

	/**
	 * @return the info of the object, null for null
	 */
	public static ErrorObjectInfo createFromRefObject(RefObject object) {
		if (object == null) {
			return null;
		}
		String type = object instanceof MDFObject ? ((MDFObject) object).mdfGetQualifiedType() : object.getClass().getName();
		return new ErrorObjectInfo(type, object.getUUID(), object.getXMIID());
	}

	public String getType() {
		return _type;
	}

	public String getUUID() {
		return _uuid;
	}

	public String getXMIID() {
		return _xmiid;
	}

	@Override
	public String toString() {
		return _type + "[UUID=" + _uuid + ", XMIID=" + _xmiid + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
