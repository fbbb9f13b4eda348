package vellavex.mdf.dblayer;

import java.util.Date;

public class DefaultModelInfo extends AbstractModelInfo {

	private static final long serialVersionUID = 8926941950887836324L;
	/**
	 * Transient, so a deserialized instance has no label provider and toString falls back to the
	 * "file: " form.
	 */
	protected transient IModelInfoLabelProvider _labelProvider;

	private String _tagName;

	/**
	 * Constructor for this class DefaultModelInfo
	 * @param labelProvider
	 */
	public DefaultModelInfo(IModelInfoLabelProvider labelProvider) {
		_labelProvider = labelProvider;
	}

	/**
	 * Default Constructor for this class DefaultModelInfo
	 */
	public DefaultModelInfo() {
	}

	/**
	 * Constructor for this class DefaultModelInfo
	 * @param modelInfo
	 */
	public DefaultModelInfo(IModelInfo modelInfo) {
		// A null source leaves every field at its default.
		if (modelInfo == null)
			return;
		_uuid = modelInfo.getModelUUID();
		_description = modelInfo.getDescription();
		_name = modelInfo.getName();
		_date = modelInfo.getDate();
		_majorVersion = modelInfo.getMajorVersion();
		_minorVersion = modelInfo.getMinorVersion();
		_tagName = modelInfo.getTagName();
	}
	
	
	public DefaultModelInfo(int theMajorVersion , int theMinorVersion) {
		_majorVersion =  theMajorVersion;
		_minorVersion = theMinorVersion;
	}

	/**
	 * 
	 * @param theMinorVersion
	 * @param theUuid
	 * @param theTagName
	 * @param theDescription
	 * @param theDate
	 * @param theUserName
	 */
	public DefaultModelInfo(int theMinorVersion, String theUuid,
			String theTagName, String theDescription, Date theDate,
			String theUserName) {
		// The major version stays 0 here; only the minor version, the tag and the base fields are
		// set.
		super(theUuid, theDate, theUserName, theDescription);
		_minorVersion = theMinorVersion;
		_tagName = theTagName;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The date string is empty only when no date is set and the stored string is empty. Such
		// an info renders as "version " plus its minor number.
		if (getDateAsString().compareTo("") == 0)
			return "version " + getRenderedVersion();
		if (_labelProvider == null)
			return "file: " + getRenderedVersion();
		return _labelProvider.getRenderedVersionString(this);
	}

	/**
	 * @return the tag name
	 */
	public String getTagName() {
		return _tagName;
	}

	/**
	 * @param tagName the tag name to set
	 */
	public void setTagName(String tagName) {
		_tagName = tagName;
	}

   	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses only the UUID. Two equal instances of this class share a UUID, so they still hash
		// alike.
		final int prime = 31;
		int result = 1;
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
		return super.equals(obj);
	}


	/**
	 * Creates and return a new instance of a Model Info
	 * @param mi
	 * @return new instance
	 */
	public static DefaultModelInfo create(IModelInfo mi) {
		return new DefaultModelInfo(mi);
	}

	@Override
	public String getRenderedVersion() {
		// Renders the minor number alone: minor 42 gives "42" where the base class would give
		// "3.42".
		return Long.toString(getMinorVersion());
	}

}
