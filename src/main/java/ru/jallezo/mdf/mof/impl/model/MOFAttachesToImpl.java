/*
 * Typed JMI access to the AttachesTo association between model elements and tags. Both ends are
 * read as lists, so link adds or removes the tag on the list a ModelElement returns for role tag,
 * and exists checks that same list.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link AttachesTo} between ModelElement (end "modelElement") and Tag (end "tag"). The links are held by the
 * linked objects themselves.
 */
public class MOFAttachesToImpl extends MOFAssociationProxyImpl implements AttachesTo {

	public MOFAttachesToImpl(MDFOutermostPackageImpl r) {
		super(r, "modelElement", ModelElement.class, "tag", Tag.class);
	}

	protected String mdfGetMofName() {
		return "AttachesTo";
	}

	public Class mdfGetInterfaceClass() {
		return AttachesTo.class;
	}

	/**
	 * Only the element's tag list is searched; the tag's own modelElement list is not consulted.
	 */
	public final boolean exists(ModelElement modelElement, Tag tag) {
		return linkExists(modelElement, tag);
	}

	public final List getModelElement(Tag tag) {
		return (List) ((MOFObjectImpl) tag).mofGetEnd("modelElement");
	}

	public final List getTag(ModelElement modelElement) {
		return (List) ((MOFObjectImpl) modelElement).mofGetEnd("tag");
	}

	public final void add(ModelElement modelElement, Tag tag) {
		link(modelElement, tag, true);
	}

	public final void remove(ModelElement modelElement, Tag tag) {
		link(modelElement, tag, false);
	}
}
