/*
 * Holds the options for a clean operation as public mutable fields: whether to clean context
 * attributes and external relations, and which failure kinds to ignore.
 */
package ru.jallezo.mdf.ext;

import java.util.Collections;
import java.util.Set;

public final class MDFCleanConfiguration
{
	public boolean _cleanExternalRelations;
	public boolean _cleanContextAttributes;
	/**
	 * Defaults to an immutable empty set, so the first two constructors ignore no failures, and
	 * adding to this default throws.
	 */
	public Set<MDFCleanFailures> _ignoreFailures = Collections.emptySet();

	public MDFCleanConfiguration()
	{
	}

	public MDFCleanConfiguration(boolean cleanContextAttributes, boolean cleanExternalRelations)
	{
		_cleanExternalRelations = cleanExternalRelations;
		_cleanContextAttributes = cleanContextAttributes;
	}

	/**
	 * Keeps the given set as passed, so null replaces the empty default.
	 */
	public MDFCleanConfiguration(boolean cleanContextAttributes, boolean cleanExternalRelations, Set<MDFCleanFailures> ignoreFailures)
	{
		_cleanContextAttributes = cleanContextAttributes;
		_cleanExternalRelations = cleanExternalRelations;
		_ignoreFailures = ignoreFailures;
	}
}
