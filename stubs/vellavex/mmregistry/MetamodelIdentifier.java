// Stand-in for the maker's vellavex.mmregistry library: only the members this project calls.
package vellavex.mmregistry;

import java.util.Objects;

/**
 * Identifies a metamodel by its id (name) and version. Its text form is {@code id} or {@code id:version}.
 */
public class MetamodelIdentifier implements IMetamodelIdentifier {

	private static final char VERSION_SEPARATOR = ':';

	private final String _id;

	private final String _version;

	/**
	 * @param text the text form {@code id} (default version) or {@code id:version}
	 */
	public MetamodelIdentifier(final String text) {
		final int separator = text.indexOf(VERSION_SEPARATOR);
		if (separator < 0) {
			_id = text;
			_version = null;
		} else {
			_id = text.substring(0, separator);
			_version = text.substring(separator + 1);
		}
	}

	/**
	 * @param id the id of the metamodel
	 * @param version its version; {@code null} for the default version
	 */
	public MetamodelIdentifier(final String id, final String version) {
		_id = id;
		_version = version;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public String getVersion() {
		return _version;
	}

	@Override
	public boolean isDefault() {
		return _version == null;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof IMetamodelIdentifier)) {
			return false;
		}
		final IMetamodelIdentifier other = (IMetamodelIdentifier) obj;
		return Objects.equals(_id, other.getId()) && Objects.equals(_version, other.getVersion());
	}

	@Override
	public int hashCode() {
		return Objects.hash(_id, _version);
	}

	/**
	 * @return the text form
	 */
	@Override
	public String toString() {
		return _version == null ? _id : _id + VERSION_SEPARATOR + _version;
	}
}
