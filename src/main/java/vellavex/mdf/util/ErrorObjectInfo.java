package vellavex.mdf.util;

import java.io.Serializable;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * What an exception tells about the object in error: its meta class, UUID and XMI ID, taken when the
 * exception is made, so the exception neither holds the object nor depends on its later state.
 */
public class ErrorObjectInfo implements Serializable {

	private static final long serialVersionUID = 3605718734928113580L;

	private final String _mofClassName;

	private final String _uuid;

	private final String _xmiid;

	private ErrorObjectInfo(String mofClassName, String uuid, String xmiid) {
		_mofClassName = mofClassName;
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
		String mofClassName = object instanceof MDFObject ? ((MDFObject) object).mdfGetQualifiedType() : object.getClass().getName();
		// The XMI ID the object has: getXMIID would generate one, which fails (and throws again) on a
		// removed object.
		String xmiid = object instanceof MDFObjectImpl ? ((MDFObjectImpl) object).mdfGetXMIID() : object.getXMIID();
		return new ErrorObjectInfo(mofClassName, object.getUUID(), xmiid);
	}

	/**
	 * @return the qualified name of the meta class of the object
	 */
	public String getMofClassName() {
		return _mofClassName;
	}

	public String getUUID() {
		return _uuid;
	}

	@Override
	public String toString() {
		return _mofClassName + "[UUID=" + _uuid + ", XMIID=" + _xmiid + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
