package vellavex.mdf.dblayer;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

import org.joda.time.DateTimeZone;

/**
 * Version info for one committed model. Identity is the model UUID plus major and minor version.
 * Ordering uses only the two version numbers.
 */
public abstract class AbstractModelInfo implements IModelInfo {

	private static final long serialVersionUID = 5939143668928601718L;
	/**
	 * The string fields start empty rather than null, while date and user name start null.
	 */
	protected String _name = "";
	protected String _description = "";
	protected String _dateAsString = "";
	protected Date _date;
	protected String _userName;
	protected String _uuid = "";
	protected int _majorVersion;
	protected int _minorVersion;

	/**
	 * Factor by which the major version is encoded in an internal version number
	 */
	public static final long VERSION_MULTIPLIER = 10000000000l;

	public AbstractModelInfo() {
	}

	/**
	 * @param modelUUID
	 * @param date
	 * @param userName
	 * @param description
	 */
	public AbstractModelInfo(String modelUUID, Date date, String userName,
			String description) {
		_uuid = modelUUID;
		_date = date;
		_userName = userName;
		_description = description;
	}

	/**
	 * Gets the description which could be attached to that model version
	 * 
	 * @return
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * @deprecated use {@link #getDate()} instead.
	 */
	@Deprecated
	public String getDateAsString() {
		// The stored date is taken as UTC and shifted into the JVM default time zone before
		// formatting.
		Date localDate = null;
		if (_date != null) {
			DateTimeZone zone = DateTimeZone.getDefault();
			localDate = new Date(zone.convertUTCToLocal(_date.getTime()));
		}

		// A non-blank stored string takes precedence, and the date is formatted only when that
		// string is null or blank. Without a date the stored string is returned as is, so it may
		// be empty or null.
		if ((localDate != null)
				&& ((_dateAsString == null) || (_dateAsString.trim().length() == 0)))
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
					DateFormat.MEDIUM).format(localDate);
		return _dateAsString;
	}

	/**
	 * Gets the date when a version was committed to database
	 * 
	 * @return
	 */
	public Date getDate() {
		return _date;
	}

	/**
	 * The user who has delivered that version
	 * 
	 * @return
	 */
	public String getUserName() {
		return _userName;
	}

	/**
	 * The rendered Version
	 * 
	 * @return
	 */
	public String getRenderedVersion() {
		// For example, major 3 and minor 42 give "3.42".
		return getMajorVersion() + "." + getMinorVersion();
	}

	/**
	 * The Modelname
	 * 
	 * @return
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(Date date) {
		_date = date;
	}

	/**
	 * Every new Majorversion of a model has an uuid. Every committed version of
	 * an modell to database has the same uuid as his basis.
	 * 
	 * @return
	 */
	public String getModelUUID() {
		return _uuid;
	}

	/**
	 * @param modelUUID
	 *            the modelUUID to set
	 */
	public void setModelUUID(String modelUUID) {
		this._uuid = modelUUID;
	}

	/**
	 * @param theUserName
	 *            the userName to set
	 */
	public void setUserName(String theUserName) {
		this._userName = theUserName;
	}

	public String toString() {
		return "Ver " + getMajorVersion() + "." + getMinorVersion() + " ("
				+ getDate() + ")";
	}

	/**
	 * Compares to models in their version
	 * 
	 * @param modelToBeCompared
	 * @return <code>
	 * 0 in case both have same major and minor version<br>
	 * 1 in case this has a higher version than modelToBeCompared<br>
	 *-1 in case this has a lower version than modelToBeCompared<br>
	 * </code>
	 * 
	 */
	public int compareModelVersion(IModelInfo modelToBeCompared) {
		// The same instance is equal without reading any versions. A null argument throws
		// NullPointerException at the next line.
		if (this == modelToBeCompared)
			return 0;
		// The major version decides first and the minor version only breaks a tie, so 2.9 ranks
		// below 3.0.
		if (getMajorVersion() == modelToBeCompared.getMajorVersion()) {
			if (getMinorVersion() == modelToBeCompared.getMinorVersion())
				return 0;
			if (getMinorVersion() > modelToBeCompared.getMinorVersion())
				return 1;
			return -1;
		}
		if (getMajorVersion() > modelToBeCompared.getMajorVersion())
			return 1;
		return -1;
	}

	/**
	 * Implement the interface {@link Comparable}.<br>
	 * Compare both models
	 * 
	 * @param other
	 *            {@link IModelInfo} to be compared
	 * @return the value 0 if the model is equal to the specified object; a
	 *         value less than 0 if this model is less than the model
	 *         {@param other}; and a value greater than 0 if this model is
	 *         greater than the model {@param other}.
	 */
	public int compareTo(IModelInfo other) {
		return compareModelVersion(other);
	}

	/**
	 * Sets the name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * Sets the description to this modelInfo object
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		_description = description;
	}

	/**
	 * @param majorVersion
	 *            the majorVersion to set
	 */
	public void setMajorVersion(int majorVersion) {
		this._majorVersion = majorVersion;
	}

	/**
	 * @param minorVersion
	 *            the minorVersion to set
	 */
	public void setMinorVersion(int minorVersion) {
		this._minorVersion = minorVersion;
	}

	/**
	 * @return the majorVersion
	 */
	public int getMajorVersion() {
		return _majorVersion;
	}

	/**
	 * @return the minorVersion
	 */
	public int getMinorVersion() {
		return _minorVersion;
	}

	/**
	 * Splits the packed number: 30000000042 gives major 3.
	 */
	public static int getMajorVersion(long internalVersionNumber) {
		return (int) (internalVersionNumber / VERSION_MULTIPLIER);
	}

	/**
	 * The remainder is the minor part: 30000000042 gives minor 42.
	 */
	public static int getMinorVersion(long internalVersionNumber) {
		return (int) (internalVersionNumber % VERSION_MULTIPLIER);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same three fields that equals compares.
		result = prime * result + _majorVersion;
		result = prime * result + _minorVersion;
		result = prime * result + ((_uuid == null) ? 0 : _uuid.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because this uses instanceof, instances of different subclasses are equal when the UUID
		// and both versions match.
		if (!(obj instanceof AbstractModelInfo))
			return false;
		AbstractModelInfo other = (AbstractModelInfo) obj;
		// Name, description, date and user name take no part in equality.
		if (Objects.equals(_uuid, other._uuid)
				&& Objects.equals(_majorVersion, other._majorVersion)
				&& Objects.equals(_minorVersion, other._minorVersion))
			return true;
		return false;
	}

	/**
	 * Sets both versions from one packed number and returns this, so calls can be chained.
	 */
	public AbstractModelInfo setInternalVersion(long internalVersion) {
		this._majorVersion = getMajorVersion(internalVersion);
		this._minorVersion = getMinorVersion(internalVersion);
		return this;
	}

}
