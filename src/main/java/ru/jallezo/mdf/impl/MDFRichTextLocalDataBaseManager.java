package ru.jallezo.mdf.impl;

import vellavex.utilities.Pair;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The local rich-text database: the content of the rich texts of an outermost package (the files of
 * each rich text, keyed by the rich text's UUID) in an embedded H2 database in the rich-text
 * workspace directory of the package. Rich texts no attribute uses any more are marked as deletion
 * candidates and dropped by {@link #cleanupRichTextDatabase(MDFOutermostPackage, Set, IProgressMonitor)}.
 * <p>
 * There is one connection per database directory, opened on first use and kept until
 * {@link #closeConnection(File)}; it does not auto-commit. While a
 * {@link MDFRichtTextManagerAutoCloseable} is open, its thread has the connection to itself.
 */
public final class MDFRichTextLocalDataBaseManager
{
	/**
	 * the base name of the database files in the directory; the XMI export zips the files whose
	 * names start with it, and the import unzips them
	 */
	private static final String DATABASE_NAME = "richtextDB"; //$NON-NLS-1$

	/** the file H2 keeps the database in */
	private static final String DATABASE_FILE_NAME = DATABASE_NAME + ".mv.db"; //$NON-NLS-1$

	private static final String CREATE_RICHTEXT_TABLE = "CREATE TABLE IF NOT EXISTS RICHTEXT (" //$NON-NLS-1$
			+ "UUID VARCHAR(255) NOT NULL PRIMARY KEY, DELETION_CANDIDATE BOOLEAN DEFAULT FALSE NOT NULL)"; //$NON-NLS-1$

	private static final String CREATE_FILE_TABLE = "CREATE TABLE IF NOT EXISTS RICHTEXT_FILE (" //$NON-NLS-1$
			+ "UUID VARCHAR(255) NOT NULL, FILE_NAME VARCHAR(4096) NOT NULL, CONTENT BLOB, COMPRESSED BOOLEAN DEFAULT FALSE NOT NULL, " //$NON-NLS-1$
			+ "PRIMARY KEY (UUID, FILE_NAME))"; //$NON-NLS-1$

	/** open connections keyed by the canonical path of their directory */
	private static final Map<String, DataBase> DATABASES = new HashMap<>();

	private MDFRichTextLocalDataBaseManager()
	{
		// static services only
	}

	/**
	 * One open database: its connection and the lock that gives it to one thread at a time.
	 */
	private static final class DataBase
	{
		private final Connection _connection;

		private final ReentrantLock _lock = new ReentrantLock();

		private DataBase(Connection connection)
		{
			_connection = connection;
		}
	}

	/**
	 * Access to the connection of a rich-text database; closing it gives the connection free for
	 * other threads (the connection itself stays open).
	 */
	public static final class MDFRichtTextManagerAutoCloseable implements AutoCloseable
	{
		private final DataBase _dataBase;

		private boolean _closed = false;

		private MDFRichtTextManagerAutoCloseable(DataBase dataBase)
		{
			_dataBase = dataBase;
			_dataBase._lock.lock();
		}

		public Connection getConnection()
		{
			return _dataBase._connection;
		}

		@Override
		public void close()
		{
			if (!_closed)
			{
				_closed = true;
				_dataBase._lock.unlock();
			}
		}
	}

	private static String key(File directory)
	{
		try
		{
			return directory.getCanonicalPath();
		}
		catch (IOException e)
		{
			return directory.getAbsolutePath();
		}
	}

	private static DataBase open(File directory) throws SQLException
	{
		synchronized (DATABASES)
		{
			String key = key(directory);
			DataBase dataBase = DATABASES.get(key);
			if (dataBase == null)
			{
				directory.mkdirs();
				Connection connection = DriverManager.getConnection("jdbc:h2:file:" //$NON-NLS-1$
						+ new File(directory, DATABASE_NAME).getAbsolutePath());
				try (Statement statement = connection.createStatement())
				{
					statement.execute(CREATE_RICHTEXT_TABLE);
					statement.execute(CREATE_FILE_TABLE);
				}
				connection.setAutoCommit(false);
				dataBase = new DataBase(connection);
				DATABASES.put(key, dataBase);
			}
			return dataBase;
		}
	}

	/**
	 * Opens (creating it if need be) the rich-text database of the outermost package.
	 */
	public static MDFRichtTextManagerAutoCloseable getConnectionToRichTextDataBase(MDFOutermostPackageImpl outermostPackage)
			throws SQLException
	{
		return new MDFRichtTextManagerAutoCloseable(open(outermostPackage.getRichTextWorkspaceDirectory()));
	}

	/**
	 * Opens (creating it if need be) the rich-text database in the given directory.
	 */
	public static MDFRichtTextManagerAutoCloseable getConnectionToRichTextDataBase(String directory) throws SQLException
	{
		return new MDFRichtTextManagerAutoCloseable(open(new File(directory)));
	}

	/**
	 * @return true when the directory holds a rich-text database.
	 */
	public static boolean directoryHasRichTextDatabase(File directory)
	{
		return directory != null && new File(directory, DATABASE_FILE_NAME).isFile();
	}

	/**
	 * Closes the connection to the database in the directory, if one is open.
	 */
	public static void closeConnection(File directory)
	{
		closeConnection(directory, false);
	}

	/**
	 * Closes the connection to the rich-text database of the outermost package, if one is open.
	 */
	public static void closeConnection(MDFOutermostPackage outermostPackage)
	{
		closeConnection(outermostPackage.getRichTextWorkspaceDirectory(), false);
	}

	/**
	 * Closes the connection to the rich-text database of the outermost package, if one is open.
	 * 
	 * @param compact whether the database file is compacted while it is shut down
	 */
	public static void closeConnection(MDFOutermostPackageImpl outermostPackage, boolean compact)
	{
		closeConnection(outermostPackage.getRichTextWorkspaceDirectory(), compact);
	}

	private static void closeConnection(File directory, boolean compact)
	{
		if (directory == null)
		{
			return;
		}
		DataBase dataBase;
		synchronized (DATABASES)
		{
			dataBase = DATABASES.remove(key(directory));
		}
		if (dataBase == null)
		{
			return;
		}
		dataBase._lock.lock();
		try
		{
			dataBase._connection.commit();
			try (Statement statement = dataBase._connection.createStatement())
			{
				statement.execute(compact ? "SHUTDOWN COMPACT" : "SHUTDOWN"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch (SQLException e)
		{
			// the database is gone anyway; closing below releases what is left
		}
		finally
		{
			try
			{
				dataBase._connection.close();
			}
			catch (SQLException e)
			{
				// already closed by the shutdown
			}
			dataBase._lock.unlock();
		}
	}

	/**
	 * Writes the changes of the rich-text database of the outermost package to disk, if it is
	 * open.
	 */
	public static void checkPoint(MDFOutermostPackageImpl outermostPackage) throws SQLException
	{
		DataBase dataBase;
		synchronized (DATABASES)
		{
			dataBase = DATABASES.get(key(outermostPackage.getRichTextWorkspaceDirectory()));
		}
		if (dataBase == null)
		{
			return;
		}
		try (MDFRichtTextManagerAutoCloseable db = new MDFRichtTextManagerAutoCloseable(dataBase);
				Statement statement = db.getConnection().createStatement())
		{
			db.getConnection().commit();
			statement.execute("CHECKPOINT"); //$NON-NLS-1$
		}
	}

	/**
	 * @return the UUIDs of all rich texts of the database.
	 */
	public static Set<String> getAllRichTexts(Connection connection) throws SQLException
	{
		Set<String> uuids = new LinkedHashSet<>();
		try (Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery("SELECT UUID FROM RICHTEXT ORDER BY UUID")) //$NON-NLS-1$
		{
			while (result.next())
			{
				uuids.add(result.getString(1));
			}
		}
		return uuids;
	}

	/**
	 * @return the files of the rich text: file name -> (content, compressed).
	 */
	public static Map<String, Pair<byte[], Boolean>> getAllRichTextFiles(Connection connection, String richTextUUID)
			throws SQLException
	{
		Map<String, Pair<byte[], Boolean>> files = new HashMap<>();
		try (PreparedStatement statement = connection
				.prepareStatement("SELECT FILE_NAME, CONTENT, COMPRESSED FROM RICHTEXT_FILE WHERE UUID = ?")) //$NON-NLS-1$
		{
			statement.setString(1, richTextUUID);
			try (ResultSet result = statement.executeQuery())
			{
				while (result.next())
				{
					files.put(result.getString(1), new Pair<>(result.getBytes(2), Boolean.valueOf(result.getBoolean(3))));
				}
			}
		}
		return files;
	}

	/**
	 * @return true when the rich-text database of the outermost package holds the rich text.
	 */
	public static boolean isRichTextContainedInDB(MDFOutermostPackageImpl outermostPackage, String richTextUUID) throws SQLException
	{
		if (!directoryHasRichTextDatabase(outermostPackage.getRichTextWorkspaceDirectory()))
		{
			return false;
		}
		try (MDFRichtTextManagerAutoCloseable db = getConnectionToRichTextDataBase(outermostPackage))
		{
			return containsRichText(db.getConnection(), richTextUUID);
		}
	}

	private static boolean containsRichText(Connection connection, String richTextUUID) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM RICHTEXT WHERE UUID = ?")) //$NON-NLS-1$
		{
			statement.setString(1, richTextUUID);
			try (ResultSet result = statement.executeQuery())
			{
				return result.next();
			}
		}
	}

	/**
	 * Stores one file of a rich text (replacing a file of the same name); the caller commits.
	 */
	public static void insertFileInRichTextDB(String richTextUUID, String fileName, byte[] content, Boolean compressed,
			Connection connection) throws SQLException
	{
		insertRichTextInDB(richTextUUID, connection);
		try (PreparedStatement file = connection.prepareStatement(
				"MERGE INTO RICHTEXT_FILE (UUID, FILE_NAME, CONTENT, COMPRESSED) KEY (UUID, FILE_NAME) VALUES (?, ?, ?, ?)")) //$NON-NLS-1$
		{
			file.setString(1, richTextUUID);
			file.setString(2, fileName);
			file.setBytes(3, content);
			file.setBoolean(4, Boolean.TRUE.equals(compressed));
			file.executeUpdate();
		}
	}

	/**
	 * Stores the rich text itself, if the database lacks it; the caller commits.
	 */
	private static void insertRichTextInDB(String richTextUUID, Connection connection) throws SQLException
	{
		try (PreparedStatement richText = connection.prepareStatement("MERGE INTO RICHTEXT (UUID) KEY (UUID) VALUES (?)")) //$NON-NLS-1$
		{
			richText.setString(1, richTextUUID);
			richText.executeUpdate();
		}
	}

	/**
	 * Sets or clears the deletion candidate mark of the rich texts of the map (UUID -> mark).
	 */
	public static void markRichTextAsDeletionCandidateBatch(MDFOutermostPackageImpl outermostPackage,
			Map<String, Boolean> deletionCandidates) throws SQLException
	{
		try (MDFRichtTextManagerAutoCloseable db = getConnectionToRichTextDataBase(outermostPackage))
		{
			Connection connection = db.getConnection();
			try (PreparedStatement statement = connection
					.prepareStatement("UPDATE RICHTEXT SET DELETION_CANDIDATE = ? WHERE UUID = ?")) //$NON-NLS-1$
			{
				for (Map.Entry<String, Boolean> candidate : deletionCandidates.entrySet())
				{
					statement.setBoolean(1, Boolean.TRUE.equals(candidate.getValue()));
					statement.setString(2, candidate.getKey());
					statement.addBatch();
				}
				statement.executeBatch();
				connection.commit();
			}
			catch (SQLException e)
			{
				connection.rollback();
				throw e;
			}
		}
	}

	/**
	 * Clears the deletion candidate mark of the given rich texts (they are in use).
	 */
	public static void removeDeletionCandidateFlag(MDFOutermostPackage outermostPackage, Set<String> richTextUUIDs,
			IProgressMonitor monitor) throws SQLException
	{
		Map<String, Boolean> marks = new HashMap<>();
		for (String uuid : richTextUUIDs)
		{
			marks.put(uuid, Boolean.FALSE);
		}
		IProgressMonitor progress = monitor == null ? new NullProgressMonitor() : monitor;
		progress.subTask("Updating rich text database"); //$NON-NLS-1$
		markRichTextAsDeletionCandidateBatch((MDFOutermostPackageImpl) outermostPackage, marks);
	}

	/**
	 * Drops the rich texts marked as deletion candidates that are not among the given rich texts in
	 * use, and clears the mark of those in use.
	 */
	public static void cleanupRichTextDatabase(MDFOutermostPackage outermostPackage, Set<String> richTextUUIDsInUse,
			IProgressMonitor monitor) throws SQLException
	{
		IProgressMonitor progress = monitor == null ? new NullProgressMonitor() : monitor;
		try (MDFRichtTextManagerAutoCloseable db = getConnectionToRichTextDataBase((MDFOutermostPackageImpl) outermostPackage))
		{
			Connection connection = db.getConnection();
			Set<String> candidates = new HashSet<>();
			try (Statement statement = connection.createStatement();
					ResultSet result = statement.executeQuery("SELECT UUID FROM RICHTEXT WHERE DELETION_CANDIDATE = TRUE")) //$NON-NLS-1$
			{
				while (result.next())
				{
					candidates.add(result.getString(1));
				}
			}
			candidates.removeAll(richTextUUIDsInUse);
			progress.beginTask("Cleaning up rich text database", candidates.size()); //$NON-NLS-1$
			try (PreparedStatement deleteFiles = connection.prepareStatement("DELETE FROM RICHTEXT_FILE WHERE UUID = ?"); //$NON-NLS-1$
					PreparedStatement deleteRichText = connection.prepareStatement("DELETE FROM RICHTEXT WHERE UUID = ?")) //$NON-NLS-1$
			{
				for (String uuid : candidates)
				{
					if (progress.isCanceled())
					{
						break;
					}
					deleteFiles.setString(1, uuid);
					deleteFiles.executeUpdate();
					deleteRichText.setString(1, uuid);
					deleteRichText.executeUpdate();
					progress.worked(1);
				}
				connection.commit();
			}
			catch (SQLException e)
			{
				connection.rollback();
				throw e;
			}
			finally
			{
				progress.done();
			}
		}
		removeDeletionCandidateFlag(outermostPackage, richTextUUIDsInUse, null);
	}

	/**
	 * @return the number of rich texts in the rich-text database of the outermost package.
	 */
	public static long countRichTexts(MDFOutermostPackage outermostPackage) throws SQLException
	{
		if (!directoryHasRichTextDatabase(outermostPackage.getRichTextWorkspaceDirectory()))
		{
			return 0L;
		}
		try (MDFRichtTextManagerAutoCloseable db = getConnectionToRichTextDataBase((MDFOutermostPackageImpl) outermostPackage);
				Statement statement = db.getConnection().createStatement();
				ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM RICHTEXT")) //$NON-NLS-1$
		{
			result.next();
			return result.getLong(1);
		}
	}

	/**
	 * Copies the given rich texts from the database in the source directory into the database in
	 * the target directory, replacing their files there.
	 */
	public static void copyRichTexts(File sourceDirectory, File targetDirectory, Set<String> richTextUUIDs) throws SQLException
	{
		copy(sourceDirectory, targetDirectory, richTextUUIDs, true);
	}

	/**
	 * Copies the given rich texts from the database in the source directory into the rich-text
	 * database of the outermost package.
	 */
	public static void copyRichTexts(File sourceDirectory, MDFOutermostPackageImpl target, Set<String> richTextUUIDs)
			throws SQLException
	{
		copy(sourceDirectory, target.getRichTextWorkspaceDirectory(), richTextUUIDs, true);
	}

	/**
	 * Adds the rich texts of the database in the source directory that the rich-text database of
	 * the outermost package lacks.
	 */
	public static void mergeRichTextDatabases(File sourceDirectory, MDFOutermostPackageImpl target) throws SQLException
	{
		copy(sourceDirectory, target.getRichTextWorkspaceDirectory(), null, false);
	}

	/**
	 * @param richTextUUIDs the rich texts to copy, null for all
	 * @param replace whether rich texts the target has are copied again
	 */
	private static void copy(File sourceDirectory, File targetDirectory, Set<String> richTextUUIDs, boolean replace)
			throws SQLException
	{
		if (key(sourceDirectory).equals(key(targetDirectory)))
		{
			return;
		}
		try (MDFRichtTextManagerAutoCloseable source = new MDFRichtTextManagerAutoCloseable(open(sourceDirectory));
				MDFRichtTextManagerAutoCloseable target = new MDFRichtTextManagerAutoCloseable(open(targetDirectory)))
		{
			Connection sourceConnection = source.getConnection();
			Connection targetConnection = target.getConnection();
			Set<String> uuids = richTextUUIDs != null ? richTextUUIDs : getAllRichTexts(sourceConnection);
			try (PreparedStatement deletionCandidate = sourceConnection
					.prepareStatement("SELECT DELETION_CANDIDATE FROM RICHTEXT WHERE UUID = ?"); //$NON-NLS-1$
					PreparedStatement mark = targetConnection
							.prepareStatement("UPDATE RICHTEXT SET DELETION_CANDIDATE = ? WHERE UUID = ?"); //$NON-NLS-1$
					PreparedStatement deleteFiles = targetConnection
							.prepareStatement("DELETE FROM RICHTEXT_FILE WHERE UUID = ?")) //$NON-NLS-1$
			{
				for (String uuid : uuids)
				{
					if (!containsRichText(sourceConnection, uuid) || (!replace && containsRichText(targetConnection, uuid)))
					{
						continue;
					}
					if (replace)
					{
						deleteFiles.setString(1, uuid);
						deleteFiles.executeUpdate();
					}
					for (Map.Entry<String, Pair<byte[], Boolean>> file : getAllRichTextFiles(sourceConnection, uuid).entrySet())
					{
						insertFileInRichTextDB(uuid, file.getKey(), file.getValue().getValue1(), file.getValue().getValue2(),
								targetConnection);
					}
					// a rich text without files still exists
					insertRichTextInDB(uuid, targetConnection);
					deletionCandidate.setString(1, uuid);
					try (ResultSet result = deletionCandidate.executeQuery())
					{
						if (result.next())
						{
							mark.setBoolean(1, result.getBoolean(1));
							mark.setString(2, uuid);
							mark.executeUpdate();
						}
					}
				}
				targetConnection.commit();
			}
			catch (SQLException e)
			{
				targetConnection.rollback();
				throw e;
			}
		}
	}
}
