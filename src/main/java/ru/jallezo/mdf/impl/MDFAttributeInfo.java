/*
 * Describes one attribute's metadata by decoding the packed int held in the inherited _infoFlags.
 * The low three bits give the attribute kind, and the higher single bits mark read-only, volatile,
 * auto-value, no-initial-value and distributed-volatile. Tags are kept behind an unmodifiable
 * view, and toString names every set flag by reflecting over the public static int fields.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;

import javax.jmi.model.AttributeKindEnum;

import ru.jallezo.mdf.ext.MDFTag;

public class MDFAttributeInfo extends MDFFeatureInfo
{
	private final Collection<MDFTag> _tags;

	public MDFAttributeInfo(int typeBits, String nom,
							String containment, MDFMarkerAttributeInfo[] mais,
							Class<?> type,Collection<MDFTag> tags)
	{
		super(typeBits, nom,containment, mais, type);
		// The view wraps the caller's collection rather than copying it, so later changes to that
		// collection still show through; passing null tags throws NullPointerException.
		_tags = Collections.unmodifiableCollection(tags);
	}

	@Deprecated
	public MDFAttributeInfo(int typeBits, String nom,
			String containment, MDFMarkerAttributeInfo[] mais,
			Class<?> type)
	{
		super(typeBits, nom,containment, mais, type);
		_tags = Collections.emptySet();
	}

	public boolean isMarkerAttribute()
	{
		return false;
	}

	/**
	 * Bits 0x1 to 0x4 together form the 3-bit kind field read by getAttributeKind; each constant
	 * from 0x8 upward is an independent flag.
	 */
	public final static int ATTRIBUTEKIND_BIT_1      = 0x1;
	public final static int ATTRIBUTEKIND_BIT_2      = 0x2;
	public final static int ATTRIBUTEKIND_BIT_3      = 0x4;
	public final static int IS_READONLY              = 0x8;
	public final static int IS_VOLATILE              = 0x10;
	public final static int IS_AUTOVALUE_ATTRIBUTE   = 0x20;
	public final static int NO_INITIAL_VALUE_DEFINED = 0x40;
	public final static int IS_DISTRIBUTED_VOLATILE = 0x80;


	public boolean isReadOnly()
	{
		if ((_infoFlags & IS_READONLY) == IS_READONLY)
			return true;
		else
			return false;
	}

	public boolean isAutoValueAttribute()
	{
		if ((_infoFlags & IS_AUTOVALUE_ATTRIBUTE) == IS_AUTOVALUE_ATTRIBUTE)
			return true;
		else
			return false;
	}

	public AttributeKindEnum getAttributeKind()
	{
		// Masking with 0x7 yields 0 to 7, and every value is handled, with 7 meaning no kind. For
		// example, flags 0x2D (32+8+4+1) have low bits 101, giving 5 and so XMIID_ATTRIBUTE, while
		// bits 0x8 and 0x20 mark it read-only and auto-value.
		int kindNumber = _infoFlags & 0x7;
		switch (kindNumber)
		{
			case 0: return AttributeKindEnum.VERSION_ATTRIBUTE;
			case 1: return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
			case 2: return AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE;
			case 3: return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
			case 4: return AttributeKindEnum.UUID_ATTRIBUTE;
			case 5: return AttributeKindEnum.XMIID_ATTRIBUTE;
			case 6: return AttributeKindEnum.ELEMENT_ATTRIBUTE;
			case 7: return null;
			default: throw new MDFRuntimeException("Unknown attribute kind for attribute " + getQualifiedName());
		}
	}

	public boolean isVolatile()
	{
		if ((_infoFlags & IS_VOLATILE) == IS_VOLATILE)
			return true;
		else
			return false;
	}

	public boolean isDistributedVolatile()
	{
		if ((_infoFlags & IS_DISTRIBUTED_VOLATILE) == IS_DISTRIBUTED_VOLATILE)
			return true;
		else
			return false;
	}

	public boolean hasNoDefinedInitialValue()
	{
		if ((_infoFlags & NO_INITIAL_VALUE_DEFINED) == NO_INITIAL_VALUE_DEFINED)
			return true;
		else
			return false;
	}

	/**
	 * Returns the tags for the given attribute.
	 *
	 * @return The set of tags.
	 */
	public Collection<MDFTag> getTags()
	{
		return _tags;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(getName());
		b.append(" type: ");
		b.append(getFeatureType().getSimpleName());
		b.append(" (");
		AttributeKindEnum kind = getAttributeKind();
		b.append(kind == null ? "null" : kind.name());
		// getFields also returns inherited public fields, so the type and static checks below keep
		// only static int constants.
		for (Field f: this.getClass().getFields())
		{
			if (f.getType() != int.class )
				continue;
			if (!Modifier.isStatic(f.getModifiers()))
				continue;
			try
			{
				int i = f.getInt(null);
				// The check i>2 skips ATTRIBUTEKIND_BIT_1 and BIT_2, but BIT_3 (4) still passes,
				// so kinds 4 to 6 also print "ATTRIBUTEKIND_BIT_3"; for 0x2D the output therefore
				// also names IS_READONLY and IS_AUTOVALUE_ATTRIBUTE.
				if (i>2 && (_infoFlags & i) == i)
				{
					b.append("; ").append(f.getName());
				}
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
		}
		b.append(")");
		return b.toString();
	}
}
