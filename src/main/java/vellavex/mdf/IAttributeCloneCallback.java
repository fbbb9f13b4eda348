package vellavex.mdf;

/**
 * Decides for each attribute of a clone whether its value is cloned.
 */
public interface IAttributeCloneCallback {

	/**
	 * @param attrName
	 *            the name of the attribute
	 * @return false if the attribute shall not be cloned
	 */
	public boolean cloneAttribute(String attrName);
}
