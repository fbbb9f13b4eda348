package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Base62Utilities;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFRichTextUtil;

import java.util.Collections;
import java.util.regex.Pattern;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Serialized rich text is a chain of fields, each preceded by one base62 digit giving its length:
 * UUID, fileID, checksum, the base62-encoded text length, then the plain text as the rest.
 */
public class MDFInputOutputUtils {

	private static Pattern _validRichTextUUIDPattern;

	static {
		// At least 15 hex digits are required. A non-empty UUID that is shorter or non-hex makes
		// the whole expression plain text.
		_validRichTextUUIDPattern = Pattern.compile("[0-9a-fA-F]{15,}"); //$NON-NLS-1$
	}

	public static MDFRichText convertExpressionToRichText(String expression) {
		return convertExpressionToRichText(expression, false);
	}

	/**
	 * Any structural mismatch falls back to treating the whole expression as plain text rather
	 * than throwing. A null expression still fails in getNextParsePosition.
	 */
	public static MDFRichText convertExpressionToRichText(String expression, boolean ignoreLengthOfString) {

		java.lang.String plainText = null;

		int previousParsePosition = 0;
		int parsePosition = 0;

		// UUID
		previousParsePosition = parsePosition;
		parsePosition = getNextParsePosition(expression, parsePosition);
		if (parsePosition < 0)
			return MDFRichTextUtil.createMDFRichTextFromString(expression, true);
		String uuid = expression.substring(previousParsePosition + 1, parsePosition);

		// Ohne gültige hexadezimale UUID wird der Ausdruck als einfacher Text behandelt,
		// außer bei leerer UUID, leerer FileID und leerer Prüfsumme
		if (uuid.isEmpty() ? !expression.startsWith("000") //$NON-NLS-1$
				: !_validRichTextUUIDPattern.matcher(uuid).matches())
			return MDFRichTextUtil.createMDFRichTextFromString(expression, true);

		// FileID
		previousParsePosition = parsePosition;
		parsePosition = getNextParsePosition(expression, parsePosition);
		if (parsePosition < 0)
			return MDFRichTextUtil.createMDFRichTextFromString(expression, true);
		String fileId = expression.substring(previousParsePosition + 1, parsePosition);

		// CheckSum
		previousParsePosition = parsePosition;
		parsePosition = getNextParsePosition(expression, parsePosition);
		if (parsePosition < 0)
			return MDFRichTextUtil.createMDFRichTextFromString(expression, true);
		String checkSum = expression.substring(previousParsePosition + 1, parsePosition);

		// Amount of digits for the length and the actual length of the plain text
		previousParsePosition = parsePosition;
		parsePosition = getNextParsePosition(expression, parsePosition);
		if (parsePosition < 0)
			return MDFRichTextUtil.createMDFRichTextFromString(expression, true);
		String encodedLengthOfPlainText = expression.substring(previousParsePosition + 1, parsePosition);

		// Empty texts in the values
		if (encodedLengthOfPlainText.isEmpty() && parsePosition + 1 >= expression.length()) {
			return new MDFRichText(plainText, uuid, fileId != null && !fileId.isEmpty() ? fileId
					: IMDFFileManager.NON_COMMITED_FILEID_PREFIX.concat(UUIDFactory.generateGUID()),
					checkSum != null && !checkSum.isEmpty() ? checkSum : null);
		}

		try {

			long plainTextLength = Base62Utilities.parseBase62(encodedLengthOfPlainText);

			// The text after the length field must have exactly the decoded length. For example, a
			// decoded length 5 at parsePosition 40 requires a 45-character expression.
			// ignoreLengthOfString skips this check.
			if (ignoreLengthOfString || parsePosition + plainTextLength == expression.length()) {

				plainText = expression.substring(parsePosition);

				if (uuid != null && uuid.isEmpty() && fileId != null && fileId.isEmpty() && checkSum != null
						&& checkSum.isEmpty() && expression.startsWith("000")) { //$NON-NLS-1$
					return MDFRichTextUtil.createMDFRichTextFromString(plainText);
				}

				// A missing checksum is derived from the plain text bytes in the platform default
				// charset.
				if ((checkSum == null || checkSum.isEmpty()) && plainText != null && !plainText.isEmpty()) {
					checkSum = MDFRichText.createCheckSum(Collections.singletonList(plainText.getBytes()));
				}

				return new MDFRichText(plainText, uuid, fileId != null && !fileId.isEmpty() ? fileId
						: IMDFFileManager.NON_COMMITED_FILEID_PREFIX.concat(UUIDFactory.generateGUID()), checkSum);
			}

		} catch (NumberFormatException e) {
			// Wenn keine gültige Länge angegeben ist, kann (darf) das Verkettete
			// String auch keine RichText-Repräsentation sein
			return MDFRichTextUtil.createMDFRichTextFromString(expression, true);
		}

		return MDFRichTextUtil.createMDFRichTextFromString(expression, true);

	}

	/**
	 * Reads the digit at parsePosition as the length n of the following field and returns
	 * parsePosition + 1 + n, the position of the next length digit. For example, at 0 with n = 15
	 * the field is characters 1 to 15 and 16 is returned. The result may equal text.length() for a
	 * field ending at the last character. The method returns -1 for an out-of-range position, a
	 * non-base62 character or a field running past the end.
	 */
	private static int getNextParsePosition(String text, int parsePosition) {

		if (parsePosition > -1 && parsePosition < text.length()) {
			int length = Base62Utilities.getBase62Digit(text.charAt(parsePosition));
			if (length > -1 && parsePosition + 1 + length - 1 < text.length()) {
				return parsePosition + 1 + length;
			}
		}

		return -1;
	}

	/**
	 * Extracts the UUID of the MDFRichText attribute/value of a model artifact from a
	 * serialized expression. Does an effective lazy-parsing by avoiding to parse
	 * the complete structure.
	 * 
	 * @param richTextEncodedString
	 *            a String-serialized MDFRichText value holding the UUID
	 * @return the UUID-part found in that String, based on MDFRichText parsing and
	 *         serializing rules; 'null' if not found
	 */
	public static String getRichTextUUID(String richTextEncodedString) {
		int previousParsePosition = 0;
		int parsePosition = 0;
		// UUID
		previousParsePosition = parsePosition;
		// Unlike convertExpressionToRichText, the hex pattern is not checked, so any first field
		// is returned. A null argument fails in getNextParsePosition.
		parsePosition = getNextParsePosition(richTextEncodedString, parsePosition);
		if (parsePosition < 0) {
			return null;
		}
		return richTextEncodedString.substring(previousParsePosition + 1, parsePosition);
	}

	/**
	 * Extracts the UUID and fileID of the MDFRichText attribute/value of a model artifact from a
	 * serialized expression. Does an effective lazy-parsing by avoiding to parse
	 * the complete structure.
	 * 
	 * @param richTextEncodedString
	 *            a String-serialized MDFRichText value holding the UUID
	 * @return a pair of the UUID-part and the fileID-part found in that String, based on
	 *         MDFRichText parsing and serializing rules; parts not found are 'null';
	 *         'null' if the given String is 'null'
	 */
	public static Pair<String, String> getRichTextUUIDandFileId(String richTextEncodedString) {
		if (richTextEncodedString == null) {
			return null;
		}
		int previousParsePosition = 0;
		int parsePosition = 0;
		// UUID
		previousParsePosition = parsePosition;
		// A missing UUID field yields a pair of two nulls rather than null.
		parsePosition = getNextParsePosition(richTextEncodedString, parsePosition);
		if (parsePosition < 0) {
			return new Pair<String, String>(null, null);
		}
		String uuid = richTextEncodedString.substring(previousParsePosition + 1, parsePosition);
		// Now search for FileId
		previousParsePosition = parsePosition;
		parsePosition = getNextParsePosition(richTextEncodedString, parsePosition);
		if (parsePosition < 0) {
			return new Pair<String, String>(uuid, null);
		}
		String fileId = richTextEncodedString.substring(previousParsePosition + 1, parsePosition);
		return new Pair<String, String>(uuid, fileId);
	}

	/**
	 * Returns whether a specified attribute has the MDFRichText-Type.
	 * 
	 * @param mdfObject
	 *            The MDFObject that may has an attribute with richText of type
	 *            MDFRichText.
	 * @param attributeName
	 *            The name of the attribute that maight have a type MDFRichText.
	 * @return <code>true</code> if the attribute has the MDFRichText-Type.
	 *         Otherwise this method returns <code>false</code>!
	 * @see #isRichText(MDFObject, String, boolean)
	 */
	public static boolean isRichText(MDFObject mdfObject, String attributeName) {
		return isRichText(mdfObject, attributeName, true);
	}

	/**
	 * Returns whether a specified attribute has the MDFRichText-Type.
	 * 
	 * @param mdfObject
	 *              The MDFObject that may has an attribute with richText
	 *              of type MDFRichText.
	 * @param attributeName
	 *              The name of the attribute that maight have a type
	 *              MDFRichText.
	 * @param logMissing
	 *              Indicates if information about missing attribute
	 *              names should be logged with LogLevel.warning.
	 * @return <code>true</code> if the attribute has the MDFRichText-Type.
	 *              Otherwise this method returns <code>false</code>!
	 */
	public static boolean isRichText(MDFObject mdfObject, String attributeName, boolean logMissing) {
		// The attribute name is shortened before lookup. An unknown attribute surfaces as
		// IllegalArgumentException and is answered with false.
		try {
			if (!MDFRichText.class
					.isAssignableFrom(mdfObject.mdfGetFeatureType(MDFObjectUtil.shortenName(attributeName)))) {
				return false;
			}
		} catch (IllegalArgumentException e) {
			if (logMissing) {
				Log.warning("trying to set attribute \"{0}\", which does not exist for artifacts of class \"{1}\"", //$NON-NLS-1$
						attributeName, mdfObject.refGetType());
			}
			return false;
		}
		return true;
	}

}
