/*
 * Implements the reflective side of an association. Its meta object is found lazily by looking up
 * the association's MOF name in the "contents" value of its immediate package's meta object, and
 * its links are exposed through a live unmodifiable collection.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;

import javax.jmi.reflect.RefAssociationLink;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFAssociation;

public abstract class MDFAssociationImpl extends MDFBaseObjectImpl implements MDFAssociation
{
	private RefObject metaobject;

	protected MDFAssociationImpl(MDFOutermostPackageImpl nott)
	{
		super(nott);
	}

	public RefObject refMetaObject()
	{
		// The lookup result is cached only when it is non-null, so a missing package meta object
		// or a failed lookup is tried again on the next call.
		if (metaobject == null)
		{
			RefObject m = refImmediatePackage().refMetaObject();
			if (m != null)
			{
				Collection contents = (Collection) (((MDFObjectImpl) m).mdfGetValue("contents"));
				metaobject = MDFOutermostPackageImpl.lookup(contents, mdfGetMofName());
			}
		}

		return metaobject;
	}

	protected abstract String mdfGetMofName();

	private Collection _links = new MDFUnmodifiableLiveCol();
	private MDFAssociationLinkImpl _tempLink;

	public final Collection refAllLinks()
	{
		return _links;
	}

	private final RefAssociationLink createLink(RefObject o1, RefObject o2)
	{
		return new MDFAssociationLinkImpl(o1, o2);
	}

	public void internalAddLink(RefObject o1, RefObject o2)
	{
	}

	public void internalRemoveLink(RefObject o1, RefObject o2)
	{
	}

	// ****************************
	// * Helpers
	// ****************************

	private MDFAssociationLinkImpl getTempLink(RefObject o1, RefObject o2)
	{
		// A single link instance is reused: the first call creates it and later calls re-point its
		// ends, so a link returned earlier changes after the next call.
		if (_tempLink == null)
			_tempLink = new MDFAssociationLinkImpl(o1, o2);
		else
			_tempLink.init(o1, o2);
		return _tempLink;
	}

	// ****************************
	// * Stubbed
	// ****************************

	public Collection refVerify(boolean f)
	{
		throw new RuntimeException();
	}
}
