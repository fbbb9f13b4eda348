/*
 * A mutable pair of association ends; init can reset both ends so that one instance can be reused
 * for different links.
 */
package ru.jallezo.mdf.impl;

import javax.jmi.reflect.RefAssociationLink;
import javax.jmi.reflect.RefObject;

public class MDFAssociationLinkImpl implements RefAssociationLink
{
	private RefObject firstEnd, secondEnd;

	public MDFAssociationLinkImpl(RefObject o1, RefObject o2)
	{
		init(o1, o2);
	}

	public final void init(RefObject o1, RefObject o2)
	{
		firstEnd = o1;
		secondEnd = o2;
	}

	public RefObject refFirstEnd()
	{
		return firstEnd;
	}

	public RefObject refSecondEnd()
	{
		return secondEnd;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof MDFAssociationLinkImpl)
		{
			MDFAssociationLinkImpl otherLink = (MDFAssociationLinkImpl) obj;
			// Ends are compared by identity, not by equals, and order matters, so a link (a, b) is
			// not equal to a link (b, a).
			if (firstEnd == otherLink.firstEnd && secondEnd == otherLink.secondEnd)
				return true;
			else
				return false;
		}
		return super.equals(obj);
	}

	public int hashCode()
	{
		// Swapped ends give the same sum and so the same hash, even though such links are unequal.
		return firstEnd.hashCode() + secondEnd.hashCode();
	}

}
