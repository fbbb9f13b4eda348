// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel;

import java.io.Serializable;

/**
 * What a delta model keeps of a removed object: its UUID and XMI id. Whether the access check was disabled when it
 * was removed is taken but not kept: nothing here reads it.
 */
public class ObjectData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _uuid;

	private final String _xmiid;

	public ObjectData(final String uuid, final String xmiid) {
		this(uuid, xmiid, false);
	}

	public ObjectData(final String uuid, final String xmiid, final boolean disabledCheckAccess) {
		_uuid = uuid;
		_xmiid = xmiid;
	}

	public String getUuid() {
		return _uuid;
	}

	public String getXmiid() {
		return _xmiid;
	}

	@Override
	public String toString() {
		return _uuid + "/" + _xmiid; //$NON-NLS-1$
	}
}
