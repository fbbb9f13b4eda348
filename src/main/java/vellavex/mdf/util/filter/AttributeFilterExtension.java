package vellavex.mdf.util.filter;

import vellavex.utilities.ObjectUtils;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps an object only when the named attribute's value matches _valueToCheck, as decided by
 * isValid.
 */
public class AttributeFilterExtension extends AbstractFilterExtension {

	protected String _attributeName;

	protected Object _valueToCheck;

	/**
	 * Creates a new {@link AttributeFilterExtension} which checks if the
	 * attribute value of a certain feature on an element match the given
	 * <code>valueToCheck</code>. If it matches the object stays in the
	 * result else it is filtered out.
	 * 
	 * @param attributeName
	 *            name of the feature of the element to check
	 * @param valueToCheck
	 *            the value which has to match the attribute value
	 */
	public AttributeFilterExtension(String attributeName, Object valueToCheck) {

		_attributeName = attributeName;
		_valueToCheck = valueToCheck;
	}

	/**
	 * Verifies if the attribute of the given <code>attributeName</code>
	 * matches the given <code>valueToCheck</code>. if it matches, it returns
	 * the given object else <code>null</code>.
	 */
	@Override
	protected RefObject filter(RefObject object) {

		// The cast requires every filtered object to be an MDFObject; any other object throws
		// ClassCastException.
		Object attributeValue = MDFObjectUtil.getAttributeValueFromMDFObject(
				(MDFObject) object, _attributeName);
		if (isValid(attributeValue)) {
			return object;
		} else {
			return null;
		}
	}

	/**
	 * Checks if the attribute value matches the given <code>valueToCheck</code>.
	 * This method hook can be used by sub classes to do another more complex check
	 * then {@link #_valueToCheck}.equals(<code>attributeValue</code>).
	 * 
	 * @param attributeValue
	 *            the attribute value to check
	 * @return true if the attribute value matches the given <code>valueToCheck</code>
	 *         else false
	 */
	protected boolean isValid(Object attributeValue) {
		if (ObjectUtils.equalsSafely(_valueToCheck, attributeValue)) {
			return true;
		}
		return false;
	}
}
