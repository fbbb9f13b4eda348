/*
 * Enumerates the failure kinds of a clean operation. Each constant carries a text looked up
 * through Messages when the enum initializes, and getByLocalizedText maps that text back to its
 * constant.
 */
package ru.jallezo.mdf.ext;

public enum MDFCleanFailures
{
	MISSING_WRITE_ACCESS_TO_ATTRIBUTE(Messages.getString("MDFCleanFailures.MissingWriteAccessToAttribute")), //$NON-NLS-1$
	MISSING_WRITE_ACCESS_TO_ROLE(Messages.getString("MDFCleanFailures.MissingWriteAccessToRole")), //$NON-NLS-1$
	REUSED_CONTEXT_RELATION(Messages.getString("MDFCleanFailures.ReusedContextRelation")), //$NON-NLS-1$
	CONTEXT_IMMUTABLE(Messages.getString("MDFCleanFailures.ContextImmutable")), //$NON-NLS-1$
	IMMUTABLE(Messages.getString("MDFCleanFailures.ObjectImmutable")); //$NON-NLS-1$

	private String _localizedText;

	private MDFCleanFailures(String text)
	{
		_localizedText = text;
	}

	public String getLocalizedText()
	{
		return _localizedText;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose text equals the
	 * argument, or null if none matches; if two keys resolve to the same text, the earlier
	 * constant wins.
	 */
	public static final MDFCleanFailures getByLocalizedText(String localizedText)
	{
		for (MDFCleanFailures failures : MDFCleanFailures.values())
		{
			if (failures._localizedText.equals(localizedText))
			{
				return failures;
			}
		}
		return null;
	}
}
