package ru.jallezo.mdf.impl;

import vellavex.utilities.Base62Utilities;
import vellavex.utilities.Pair;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The value of a rich-text attribute. The model holds only the identity of the rich text (its UUID,
 * the id of its file in the repository and a check sum of its content) and its plain text; the
 * content itself (an HTML page and the files it refers to) lives in the local rich-text database of
 * the outermost package ({@link MDFRichTextLocalDataBaseManager}). Content set on a rich text
 * stays unsaved until {@link #storeMDFRichText()} writes it into that database.
 * <p>
 * {@link #toString()} gives the expression form that
 * {@link MDFInputOutputUtils#convertExpressionToRichText(String)} reads back: the UUID, the file id
 * and the check sum, each after one base 62 digit giving its length, then the base 62 length of the
 * plain text, after one digit giving the length of that number, and the plain text.
 */
public class MDFRichText
{
	/**
	 * The name under which the HTML page of a rich text is stored.
	 */
	public static final String HTML_CONTENT_FILE_NAME = "richtext.html"; //$NON-NLS-1$

	/**
	 * Plain texts of at least this many bytes are stored compressed.
	 */
	private static final int COMPRESSION_THRESHOLD = 512;

	// The fields below are read and written directly by the serialization readers and writers of
	// this package.
	String _uuid;

	String _fileId;

	String _checkSum;

	/** the plain text in UTF-8, deflated when _plainTextCompressed */
	byte[] _plainTextBytes;

	boolean _plainTextCompressed;

	/** the number of bytes of the plain text before compression */
	int _plainTextUncompressedLength;

	private transient MDFOutermostPackage _outermostPackage;

	/** content set on this rich text and not yet stored: file name -> (bytes, compressed) */
	private Map<String, Pair<byte[], Boolean>> _unsavedContent;

	private String _htmlContents;

	private boolean _loadedFromDatabase;

	private boolean _contentLoadedFromRepository;

	/**
	 * Creates an empty rich text; the serialization readers fill its fields.
	 */
	public MDFRichText()
	{
		super();
	}

	/**
	 * Copies the identity, the plain text and the outermost package of a rich text.
	 */
	public MDFRichText(MDFRichText richText)
	{
		_uuid = richText._uuid;
		_fileId = richText._fileId;
		_checkSum = richText._checkSum;
		_plainTextBytes = richText._plainTextBytes;
		_plainTextCompressed = richText._plainTextCompressed;
		_plainTextUncompressedLength = richText._plainTextUncompressedLength;
		_outermostPackage = richText._outermostPackage;
		_loadedFromDatabase = richText._loadedFromDatabase;
		_contentLoadedFromRepository = richText._contentLoadedFromRepository;
	}

	/**
	 * @param plainText the plain text, may be null
	 * @param uuid the UUID of the rich text
	 * @param fileId the id of its file in the repository
	 * @param checkSum the check sum of its content, may be null
	 */
	public MDFRichText(String plainText, String uuid, String fileId, String checkSum)
	{
		_uuid = uuid;
		_fileId = fileId;
		_checkSum = checkSum;
		setPlainText(plainText);
	}

	public String getUUID()
	{
		return _uuid;
	}

	public String getFileId()
	{
		return _fileId;
	}

	public String getCheckSum()
	{
		return _checkSum;
	}

	private void setPlainText(String plainText)
	{
		if (plainText == null)
		{
			_plainTextBytes = null;
			_plainTextCompressed = false;
			_plainTextUncompressedLength = 0;
			return;
		}
		byte[] bytes = plainText.getBytes(StandardCharsets.UTF_8);
		_plainTextUncompressedLength = bytes.length;
		if (bytes.length >= COMPRESSION_THRESHOLD)
		{
			Deflater deflater = new Deflater();
			deflater.setInput(bytes);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2);
			byte[] buffer = new byte[4096];
			while (!deflater.finished())
			{
				out.write(buffer, 0, deflater.deflate(buffer));
			}
			deflater.end();
			_plainTextBytes = out.toByteArray();
			_plainTextCompressed = true;
		}
		else
		{
			_plainTextBytes = bytes;
			_plainTextCompressed = false;
		}
	}

	/**
	 * @return the plain text, null when the rich text has none.
	 */
	public String getPlainText()
	{
		if (_plainTextBytes == null)
		{
			return null;
		}
		if (!_plainTextCompressed)
		{
			return new String(_plainTextBytes, StandardCharsets.UTF_8);
		}
		Inflater inflater = new Inflater();
		try
		{
			inflater.setInput(_plainTextBytes);
			byte[] bytes = new byte[_plainTextUncompressedLength];
			int length = 0;
			while (length < bytes.length && !inflater.finished())
			{
				length += inflater.inflate(bytes, length, bytes.length - length);
			}
			return new String(bytes, 0, length, StandardCharsets.UTF_8);
		}
		catch (DataFormatException e)
		{
			throw new MDFRuntimeException("Corrupt plain text of rich text " + _uuid, e); //$NON-NLS-1$
		}
		finally
		{
			inflater.end();
		}
	}

	public MDFOutermostPackage getOutermostPackage()
	{
		return _outermostPackage;
	}

	public void setOutermostPackage(MDFOutermostPackage outermostPackage)
	{
		_outermostPackage = outermostPackage;
	}

	/**
	 * @return the content set on this rich text and not yet stored: file name -> (bytes,
	 *         compressed); null when there is none.
	 */
	public Map<String, Pair<byte[], Boolean>> getUnsavedContent()
	{
		return _unsavedContent;
	}

	public void setUnsavedContent(Map<String, Pair<byte[], Boolean>> unsavedContent)
	{
		_unsavedContent = unsavedContent == null ? null : new HashMap<>(unsavedContent);
	}

	/**
	 * @return the HTML page of the rich text: the one set on it, else the stored one, else null.
	 */
	public String getHTMLContents()
	{
		if (_htmlContents == null)
		{
			Pair<byte[], Boolean> stored = getAllRichTextContent(false).get(HTML_CONTENT_FILE_NAME);
			if (stored != null && stored.getValue1() != null)
			{
				return new String(stored.getValue1(), StandardCharsets.UTF_8);
			}
		}
		return _htmlContents;
	}

	/**
	 * Sets the HTML page of the rich text; it is stored with the next {@link #storeMDFRichText()}.
	 */
	public void setHTMLContents(String htmlContents)
	{
		_htmlContents = htmlContents;
		if (htmlContents != null)
		{
			if (_unsavedContent == null)
			{
				_unsavedContent = new HashMap<>();
			}
			_unsavedContent.put(HTML_CONTENT_FILE_NAME, new Pair<>(htmlContents.getBytes(StandardCharsets.UTF_8), Boolean.FALSE));
		}
	}

	/**
	 * @return true when the content of this rich text was loaded from the repository into the
	 *         local database.
	 */
	public boolean isLoadedFromDatabase()
	{
		return _loadedFromDatabase;
	}

	/**
	 * @return true when content of this rich text was ever loaded from the repository.
	 */
	public boolean wasContentLoadFromReposiotry()
	{
		return _contentLoadedFromRepository;
	}

	/**
	 * Returns the content of the rich text: the files stored for its UUID in the local rich-text
	 * database of its outermost package, overlaid with the unsaved content.
	 * 
	 * @param reload whether stored content is read even when unsaved content is present
	 * @return file name -> (bytes, compressed); empty when there is none.
	 */
	public Map<String, Pair<byte[], Boolean>> getAllRichTextContent(boolean reload)
	{
		Map<String, Pair<byte[], Boolean>> content = new HashMap<>();
		boolean hasUnsaved = _unsavedContent != null && !_unsavedContent.isEmpty();
		if ((reload || !hasUnsaved) && _outermostPackage instanceof MDFOutermostPackageImpl && _uuid != null)
		{
			MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) _outermostPackage;
			if (MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(outermostPackage.getRichTextWorkspaceDirectory()))
			{
				try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager
						.getConnectionToRichTextDataBase(outermostPackage))
				{
					content.putAll(MDFRichTextLocalDataBaseManager.getAllRichTextFiles(db.getConnection(), _uuid));
				}
				catch (SQLException e)
				{
					throw new MDFRuntimeException(e);
				}
			}
		}
		if (hasUnsaved)
		{
			content.putAll(_unsavedContent);
		}
		return content;
	}

	/**
	 * Writes the unsaved content into the local rich-text database of the outermost package (in
	 * one transaction) and tells the package the rich text is in use, so a cleanup does not drop
	 * it. Without an outermost package nothing is stored.
	 */
	public void storeMDFRichText()
	{
		if (!(_outermostPackage instanceof MDFOutermostPackageImpl) || _uuid == null)
		{
			return;
		}
		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) _outermostPackage;
		if (_unsavedContent != null && !_unsavedContent.isEmpty())
		{
			try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager
					.getConnectionToRichTextDataBase(outermostPackage))
			{
				outermostPackage.markRichtextDBActivity();
				Connection connection = db.getConnection();
				try
				{
					for (Map.Entry<String, Pair<byte[], Boolean>> file : _unsavedContent.entrySet())
					{
						MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(_uuid, file.getKey(), file.getValue().getValue1(),
								file.getValue().getValue2(), connection);
					}
					connection.commit();
				}
				catch (SQLException e)
				{
					connection.rollback();
					throw e;
				}
			}
			catch (SQLException e)
			{
				throw new MDFRuntimeException(e);
			}
			// the check sum follows the stored content, file by file in name order
			List<byte[]> contents = new ArrayList<>();
			for (Pair<byte[], Boolean> file : new TreeMap<>(_unsavedContent).values())
			{
				contents.add(file.getValue1());
			}
			_checkSum = createCheckSum(contents);
			_unsavedContent = null;
			_htmlContents = null;
		}
		outermostPackage.markRichTextAsDeletionCandidate(_uuid, false);
	}

	/**
	 * Tells the outermost package that this rich text may no longer be in use (its attribute got
	 * another value), so a cleanup of the local database may drop it.
	 */
	public void markRichTextAsCandidateForCleanup()
	{
		if (_outermostPackage instanceof MDFOutermostPackageImpl && _uuid != null)
		{
			((MDFOutermostPackageImpl) _outermostPackage).markRichTextAsDeletionCandidate(_uuid, true);
		}
	}

	/**
	 * @return the hex MD5 sum over the given byte arrays, in list order.
	 */
	public static String createCheckSum(List<byte[]> contents)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			for (byte[] content : contents)
			{
				if (content != null)
				{
					digest.update(content);
				}
			}
			return HexFormat.of().formatHex(digest.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new MDFRuntimeException(e);
		}
	}

	private static void appendField(StringBuilder expression, String field)
	{
		String value = field == null ? "" : field; //$NON-NLS-1$
		expression.append(Base62Utilities.toBase62(value.length())).append(value);
	}

	/**
	 * @return the estimated heap size of this rich text in bytes (its ids, check sum and plain
	 *         text; content not yet stored is not counted), for the memory statistics of the
	 *         objects that hold it
	 */
	public long calculateMemorySize()
	{
		long size = MDFSizeCalculationUtil.addPadding(MDFSizeCalculationUtil.OBJECT_BASE_SIZE + 7 * MDFSizeCalculationUtil.OBJECT_POINTER_SIZE
				+ MDFSizeCalculationUtil.INT_SIZE + 3 * MDFSizeCalculationUtil.BYTE_SIZE);
		for (String text : new String[] { _uuid, _fileId, _checkSum })
		{
			if (text != null)
			{
				size += MDFSizeCalculationUtil.calculateSizeOfString(text);
			}
		}
		if (_plainTextBytes != null)
		{
			size += MDFSizeCalculationUtil.addPadding(MDFSizeCalculationUtil.OBJECT_BASE_SIZE + MDFSizeCalculationUtil.INT_SIZE + _plainTextBytes.length);
		}
		return size;
	}

	/**
	 * @return the expression form of the rich text (see the class comment).
	 */
	@Override
	public String toString()
	{
		StringBuilder expression = new StringBuilder();
		appendField(expression, _uuid);
		appendField(expression, _fileId);
		appendField(expression, _checkSum);
		String plainText = getPlainText();
		if (plainText == null)
		{
			expression.append('0');
		}
		else
		{
			appendField(expression, Base62Utilities.toBase62(plainText.length()));
			expression.append(plainText);
		}
		return expression.toString();
	}

	/**
	 * Rich texts are equal when UUID, file id, check sum and plain text are.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || obj.getClass() != getClass())
		{
			return false;
		}
		MDFRichText other = (MDFRichText) obj;
		return Objects.equals(_uuid, other._uuid) && Objects.equals(_fileId, other._fileId)
				&& Objects.equals(_checkSum, other._checkSum) && Objects.equals(getPlainText(), other.getPlainText());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(_uuid, _fileId, _checkSum);
	}
}
