// Stands in for the host program's auto value setter (the IMDFAutoValueSetter service).
package vellavex.host;

import java.util.Arrays;
import java.util.Date;

import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

/**
 * Sets the attributes tagged as auto values: an id (the object's UUID) and the creation time once, the time of
 * the last modification on every change; a propagated auto value sets the parent's attributes of that tag.
 */
public class AutoValueSetter implements IMDFAutoValueSetter {

	@Override
	public void setAutoValue(final MDFObject object, final String attributeName, final MDFTag attributeValue) {
		// the runtime also names auto values of its own (lastModificationTime of a file) that a metamodel need not have
		if (Arrays.stream(object.mdfGetClass().mdfGetAttributeInfos()).noneMatch(a -> a.getName().equals(attributeName))) {
			return;
		}
		switch (attributeValue) {
		case AUTO_VALUE_ID:
			if (object.mdfGetValue(attributeName) == null) {
				object.mdfSetValue(attributeName, object.getUUID());
			}
			break;
		case AUTO_VALUE_CREATION:
			if (object.mdfGetValue(attributeName) == null) {
				object.mdfSetValue(attributeName, new Date());
			}
			break;
		case AUTO_VALUE_LAST_MODIFICATION:
			object.mdfSetValue(attributeName, new Date());
			break;
		default:
			break;
		}
	}

	@Override
	public void autoValueChanged(final MDFObject object, final String attributeName, final MDFTag newValue, final Object oldValue) {
		propagateAutoValueToParent(object, newValue);
	}

	@Override
	public void propagateAutoValueToParent(final MDFObject object, final MDFTag newValue) {
		if (object.refImmediateComposite() instanceof MDFObject) {
			final MDFObject parent = object.refImmediateComposite();
			for (final MDFAttributeInfo attribute : parent.mdfGetClass().mdfGetAttributeInfos()) {
				if (attribute.getTags().contains(newValue)) {
					setAutoValue(parent, attribute.getName(), newValue);
				}
			}
		}
	}
}
