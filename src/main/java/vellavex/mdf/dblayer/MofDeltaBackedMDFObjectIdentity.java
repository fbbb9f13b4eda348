/*
 * Immutable key identifying an object by xmiid plus a flag saying whether deleted objects count as
 * still present. Instances come only from the static factories. Equality and hashing use both
 * fields, so the same xmiid built by build and by buildWithPersistentDeleted gives two distinct
 * keys.
 */
package vellavex.mdf.dblayer;

/**
 * Represents the unique identification of a MDFObject within a Mof-Microdelta.
 */
public class MofDeltaBackedMDFObjectIdentity {

	private String _xmiid;
	private boolean _handleDeletedAsNotRemoved;

	/**
	 * Private, so the factories are the only way to create instances.
	 */
	private MofDeltaBackedMDFObjectIdentity(String xmiid, boolean handleDeletedAsNotRemoved) {
		_xmiid = xmiid;
		_handleDeletedAsNotRemoved = handleDeletedAsNotRemoved;
	}

	/**
	 * 
	 * @return returns the xmiid.
	 */
	public String getXmiid() {
		return _xmiid;
	}

	/**
	 * @return specifies, whether we must handle deleted objects as containing in the database or not.
	 */
	public boolean isHandleDeletedAsNotRemoved() {
		return _handleDeletedAsNotRemoved;
	}

	/**
	 * Sets the deleted-handling flag to false.
	 */
	public static MofDeltaBackedMDFObjectIdentity build(String xmiid) {
		return build(xmiid, false);
	}

	/**
	 * Sets the deleted-handling flag to true, so deleted objects are treated as still contained in
	 * the database.
	 */
	public static MofDeltaBackedMDFObjectIdentity buildWithPersistentDeleted(String xmiid) {
		return new MofDeltaBackedMDFObjectIdentity(xmiid, true);
	}

	private static MofDeltaBackedMDFObjectIdentity build(String xmiid, boolean handleDeletedAsNotRemoved) {
		return new MofDeltaBackedMDFObjectIdentity(xmiid, handleDeletedAsNotRemoved);
	}


	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (_handleDeletedAsNotRemoved ? 1231 : 1237);
		// A null xmiid hashes as 0, which keeps hashCode consistent with the null-tolerant equals.
		result = prime * result + ((_xmiid == null) ? 0 : _xmiid.hashCode());
		return result;
	}


	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so an instance of a subclass never equals an instance
		// of this class.
		if (getClass() != obj.getClass())
			return false;
		MofDeltaBackedMDFObjectIdentity other = (MofDeltaBackedMDFObjectIdentity) obj;
		if (_handleDeletedAsNotRemoved != other._handleDeletedAsNotRemoved)
			return false;
		// Two null xmiids count as equal when the flags also match.
		if (_xmiid == null) {
			if (other._xmiid != null)
				return false;
		} else if (!_xmiid.equals(other._xmiid))
			return false;
		return true;
	}

}
