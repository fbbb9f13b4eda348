/*
 * Moves model file content and rich-text content between a model and zip archives, and hands
 * imported content to the model's file manager for storage in the repository. On export, rich
 * texts without content are loaded first, then the local rich-text database files, or a trimmed
 * temporary copy of them, are zipped at the archive root; file objects are resolved to local
 * files, missing ones are downloaded, and each one is zipped under a folder derived from its UUID.
 * On import, rich-text database files are extracted, with a plain-zip fallback for older archives,
 * and file objects go through lock checks, destination lookup, one batch unzip, timestamp restore
 * and attribute repair. Every member is static; the only shared state is the class lock taken by
 * the synchronized methods, and UUID renames of file objects can be tracked in a caller-owned map
 * while a callable runs.
 */
package vellavex.mdf.filesupport.importexport;

import vellavex.authentication.ILogin;
import vellavex.commonresources.services.IDialogService;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeVisitor;
import vellavex.log.Log;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.CheckForNewerDocumentsEnvironment;
import vellavex.mdf.filesupport.FileActionsInfoViewPrinterRegistry;
import vellavex.mdf.filesupport.FileStoreData;
import vellavex.mdf.filesupport.GetFilesAndRichTextsEnvironment;
import vellavex.mdf.filesupport.IFileLocationManager;
import vellavex.mdf.filesupport.IFileResource;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.Messages;
import vellavex.mdf.filesupport.PutFilesEnvironment;
import vellavex.mdf.filesupport.PutRichTextsEnvironment;
import vellavex.mdf.filesupport.filehandler.ManagedFilesChangedEvent;
import vellavex.mdf.filesupport.filehandler.ManagedFilesListenerHandler;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.filesupport.richtext.LoadableRichTextTransferData;
import vellavex.mdf.filesupport.richtext.OldFileBasedRichTextEntryHandler;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;
import vellavex.mdf.filesupport.richtext.StorableRichText;
import vellavex.mdf.filesupport.richtext.StorableRichTextTransferData;
import vellavex.mdf.util.MDFContextUtil;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Ref;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.io.IOUtils;
import vellavex.utilities.io.IZipEntryHandler;
import vellavex.utilities.io.UnzipEnvironment;
import vellavex.utilities.io.ZIPUtil;
import vellavex.utilities.io.Zip64Util;
import vellavex.utilities.io.ZipEnvirnoment;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.status.ResultStatus;
import vellavex.utilities.timing.Profile;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.archive.zip.ZipInputArchive;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import de.schlichtherle.io.rof.SimpleReadOnlyFile;
import de.schlichtherle.util.zip.ZipEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFileImpl;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.RestoredRichTextData;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

import vi.status.nodsl.base.IResultStatus;

/**
* This helper is responsible for exporting/importing non attribute fields to/from zip archive
*/
public class FileExportImportHelper {

	/**
	 * Caps how many zip errors exportRichTextFiles logs one by one: with 25 errors, 20 are logged
	 * and then one summary line reports the remaining 5; with exactly 20, all are logged and no
	 * summary follows.
	 */
	private static final int MAX_LOGGED_ERROR_COUNT = 20;

	/**
	 * Threshold for the share of the local rich-text database being exported: 80 of 100 rows gives
	 * 0.8, so the whole database is zipped, while 30 of 100 gives 0.3, so only the exported rows
	 * are copied into a temporary database first.
	 */
	private static final float LOCAL_DATABASE_COPY_FACTOR = 0.75f;

	/**
	 * Convenience overload without database cleanup, so only deletion-candidate flags are cleared,
	 * and with a NullProgressMonitor.
	 */
	public static RichTextExportResult exportRichTextFiles(
					final ZipOutputArchive zipOutputStream,
					final Map<String, MDFRichText> richTexts,
					final Map<String, Set<Pair<String, MDFObject>>> richTextNameAndOwners,
					final MDFOutermostPackage outermostPackage,
					final boolean createTempRichTextDB,
					final boolean isExportForBackup) {
		return exportRichTextFiles(zipOutputStream, richTexts, richTextNameAndOwners, outermostPackage, createTempRichTextDB, isExportForBackup, false, new NullProgressMonitor());
	}

	/**
	 * Drops entries with a blank UUID or null value and queues empty rich texts that have a usable
	 * file id for loading. It then syncs the local database for the exported UUIDs, picks either
	 * the workspace database or a temporary copy, and zips its richtextDB files. IO and SQL
	 * failures are logged and stored in the result rather than thrown. The temporary copy is
	 * always deleted, and for backup exports so is the whole rich-text workspace directory.
	 */
	public static RichTextExportResult exportRichTextFiles(
					final ZipOutputArchive zipOutputStream,
					final Map<String, MDFRichText> richTexts,
					final Map<String, Set<Pair<String, MDFObject>>> richTextNameAndOwners,
					final MDFOutermostPackage outermostPackage,
					final boolean createTempRichTextDB,
					final boolean isExportForBackup,
					final boolean cleanupRichTextDB,
					IProgressMonitor monitor
					) {
		/* download richtexts from archive if necessary into the richText workspace directory */
		if (richTexts.isEmpty()) {
      // An empty map yields null, not an empty result, so callers must handle a null return.
      return null;
    }

		Map<String, MDFRichText> richTextToDownload = new HashMap<>();
		final List<Pair<File, Throwable>> errorFiles = new ArrayList<>();
		RichTextExportResult exportResult = new RichTextExportResult();

		for (Entry<String, MDFRichText> richTextEntry: richTexts.entrySet()) {
			final String richTextUUID = richTextEntry.getKey();
			if (richTextUUID == null || richTextUUID.isEmpty()) {
				Log.warning(Messages.getString("FileExportImport.waring.richTextInvalidUuid", richTextUUID));
				continue;
			}

			MDFRichText richText = richTextEntry.getValue();

			if (richText == null) {
				Log.warning(Messages.getString("FileExportImport.waring.richTextInvalid"));
				continue;
			}

			// Content is requested with false; an empty result marks a rich text whose text still
			// has to come from the repository.
			final boolean isContentEmpty = richText.getAllRichTextContent(false).isEmpty();

			// Empty rich texts with no file id, or with a non-committed prefix, cannot be fetched,
			// because preapareRichTextsForLoading skips exactly these ids. They are only reported
			// through printWaringForInvalidFileId and left out of the archive preparation.
			if (isContentEmpty && (richText.getFileId() == null || richText.getFileId().isEmpty()
							|| richText.getFileId().startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
							|| richText.getFileId().startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX))) {
				printWaringForInvalidFileId(outermostPackage, richTextNameAndOwners, richTextUUID, richText
								.getFileId());

				continue;
			}

			// Only empty rich texts with a usable file id get this far; text that already has
			// content needs no loading.
			if (isContentEmpty && !richTextToDownload.containsKey(richTextUUID)) {
				if (Profile.DEBUG) {
					Log.printInfoText(Messages.getString("FileExportImport.info.richTextDownload", richText.getFileId()));
				}
				richTextToDownload.put(richTextUUID, richText);
			}
		}

		if (!richTextToDownload.isEmpty()) {
			// In offline mode rich texts without content cannot be loaded, so their owners are
			// reported invalid. Queued UUIDs without an owner set report nothing.
			if (outermostPackage.getDB().isInOfflineMode()) {
				for (Entry<String, MDFRichText> richText : richTextToDownload.entrySet()) {
					Set<Pair<String, MDFObject>> attrNameAndOwners = richTextNameAndOwners.get(richText.getKey());
					if (attrNameAndOwners != null && !attrNameAndOwners.isEmpty()) {
            exportResult.getInvalidElements().addAll(attrNameAndOwners);
          }
				}

			} else {
				// Online, the queued rich texts are narrowed by preapareRichTextsForLoading and
				// then fetched by loadRichTexts before the database files are read below.
				LoadableRichTextTransferData data = new LoadableRichTextTransferData(richTextToDownload.values());
				final Set<IRichTextResource> resources = preapareRichTextsForLoading(data);
				loadRichTexts(resources);
			}
		}

		// Stays null unless a temporary database copy is attempted; the outer finally deletes it
		// whenever it is set.
		File targetDbPath = null;

		try {
			final File richTextWorkspaceDirectory = outermostPackage.getRichTextWorkspaceDirectory();
			try {
				// With cleanupRichTextDB the local database is cleaned against the exported UUID
				// set; otherwise only the deletion-candidate flag is cleared for those UUIDs.
				if (cleanupRichTextDB) {
					MDFRichTextLocalDataBaseManager.cleanupRichTextDatabase(outermostPackage, richTexts.keySet(), monitor);
				} else {
					MDFRichTextLocalDataBaseManager.removeDeletionCandidateFlag(outermostPackage, richTexts.keySet(), monitor);
				}

				if (createTempRichTextDB) {
					long countOfRichTexts = MDFRichTextLocalDataBaseManager.countRichTexts(outermostPackage);
					// The count check guards the division below; an empty local database never
					// triggers a temporary copy.
					if (countOfRichTexts > 0) {
						// The ratio is computed in double: 75 of 100 gives 0.75, which meets the
						// factor, so no copy is made; 74 of 100 gives 0.74, so one is.
						boolean mustCopyLocalDatabase = !(((double) richTexts.size() / countOfRichTexts) >= LOCAL_DATABASE_COPY_FACTOR);
						if (mustCopyLocalDatabase) {
							Log.trace("Creating temporary HSQL DB for richtext export");
							// The temporary database is a sibling folder named tempExportDatabase
							// next to the rich-text workspace directory.
							targetDbPath = new Path(richTextWorkspaceDirectory.getParent()).append("tempExportDatabase").toFile();
							try {
								// If the copy fails, the exception is kept in the result, but
								// targetDbPath stays set, so zipping below still reads from the
								// temporary location.
								MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceDirectory, targetDbPath, richTexts.keySet());
							} catch (Exception e) {
								Log.logException(Messages.getString("FileExportImport.message.exception"), e);
								exportResult.setException(e);
							} finally {
								// The connection to the temporary database is released before its
								// files are zipped and later deleted.
								MDFRichTextLocalDataBaseManager.closeConnection(targetDbPath);
							}
						}
					}
				}
			} finally {
				// Runs whether or not the cleanup or copy succeeded, so the model's database
				// connection is closed before its files are read below.
				MDFRichTextLocalDataBaseManager.closeConnection(outermostPackage);
			}

			File theRichTextWorkspaceDirectory = targetDbPath != null ? targetDbPath : richTextWorkspaceDirectory;
			if (theRichTextWorkspaceDirectory.exists()) {
				// Only regular files whose names begin with richtextDB are accepted;
				// subdirectories and any other files in the folder are left out.
				try (final DirectoryStream<java.nio.file.Path> dirContent = Files.newDirectoryStream(theRichTextWorkspaceDirectory.toPath(), new DirectoryStream.Filter<java.nio.file.Path>() {
					@Override
					public boolean accept(java.nio.file.Path entry) throws IOException {
						final File file = entry.toFile();
						if (file.isFile() && file.getName().startsWith("richtextDB")) {
							return true;
						}
						return false;
					}
				})) {
					for (Iterator<java.nio.file.Path> dirIter = dirContent.iterator(); dirIter.hasNext();) {
						monitor.worked(10);
						final java.nio.file.Path path = dirIter.next();
						// The prefix length is the folder's absolute path plus one for the
						// separator, so entries land at the archive root: for a folder of 6
						// characters, 7 are cut and a file keeps only its name, such as
						// richtextDB.script, which is what importRichTexts looks up. Per-file
						// failures go into errorFiles instead of being thrown.
						Zip64Util.addFileRecursively(zipOutputStream, null, path.toFile(), theRichTextWorkspaceDirectory.getAbsolutePath().length()
										+ 1, null, null, errorFiles, null);
					}
				}
			} else {
				Log.errorMessage("Could not find local database with rich text information for model {0}", outermostPackage);
			}

			// The count starts at 1 so that it equals MAX_LOGGED_ERROR_COUNT on the twentieth
			// logged error, where the summary replaces the rest.
			int count = 1;
			for (Pair<File, Throwable> pair : errorFiles) {
				Log.logException(Messages.getString("FielExportImport.zip.error"), pair.getValue2());
				if (count == MAX_LOGGED_ERROR_COUNT && errorFiles.size() != MAX_LOGGED_ERROR_COUNT) {
					Log.errorMessage(Messages.getString("FileExportImport.repeat.error.message", errorFiles.size() - MAX_LOGGED_ERROR_COUNT));
					break;
				}
				count++;
			}

		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e);
			exportResult.setException(e);
		} catch (SQLException e) {
			Log.logException(Messages.getString("RichText.databse.clean.error"), e);
			exportResult.setException(e);
		} finally {
			// Runs on success and on failure; backup exports also delete the rich-text workspace
			// directory after it has been zipped.
			if (targetDbPath != null) {
				FileUtil.deleteDir(targetDbPath);
			}

			if (isExportForBackup && outermostPackage.getRichTextWorkspaceDirectory() != null) {
				 FileUtil.deleteDir(outermostPackage.getRichTextWorkspaceDirectory());
			}
		}

		return exportResult;
	}

	/**
	 * Logs only when the package has a database and the login exists with type 1. One header
	 * warning with the file id is written before the first owner, then one line per owner UUID,
	 * and a closing bracket only if any owner line was written. Null pairs and null owners are
	 * skipped, so a set holding only nulls logs nothing.
	 */
	private static void printWaringForInvalidFileId(final MDFOutermostPackage outermostPackage, final Map<String, Set<Pair<String, MDFObject>>> richTextNameAndOwners, final String richTextUUID,
					final String richTextFileId) {
		Set<Pair<String, MDFObject>> attrNameAndOwners;
		if (outermostPackage.getDB() == null) {
			return;
		} else {
			ILogin login = outermostPackage.getDB().getLoginInfo();
			if (login == null || login.getType() != 1) {
        return;
      }
		}
		attrNameAndOwners = richTextNameAndOwners.get(richTextUUID);

		if (attrNameAndOwners == null) {
			return;
		} else {
			int counter = 0;
			for (Pair<String, MDFObject> attrNameAndOwner : attrNameAndOwners) {
				if (attrNameAndOwner == null) {
          continue;
        }
				MDFObject mdfObject = attrNameAndOwner.getValue2();
				if (mdfObject == null) {
          continue;
        }
				if (counter == 0) {
					Log.warning(Messages.getString("FileExportImport.waring.richTextInvalidFileId", richTextFileId));
				}
				counter++;
				Log.warning(MessageFormat.format("UUID: {0}", mdfObject.mdfGetUUID()));
			}
			if (counter > 0) {
				Log.warning("]");
			}
		}
	}

	/**
	 * Converts each expression key into an MDFRichText bound to the given package and resolves
	 * each owner UUID to a model element, building the UUID-keyed maps the main overload needs.
	 * Two expressions with the same rich-text UUID leave the later rich text in the export map,
	 * while their owner sets are merged.
	 */
	public static RichTextExportResult exportRichTextFiles(
					final ZipOutputArchive zipOutputStream,
					final Map<String, Set<Pair<String, String>>> richTextExpressionsAndOwners,
					final MDFOutermostPackage outermost,
					final boolean createTempRichTextDB,
					final boolean isExportForBackup) {

		Map<String, MDFRichText> richTextToExport = new HashMap<>();
		Map<String, Set<Pair<String, MDFObject>>> richTextOwners = new HashMap<>();

		for (Entry<String, Set<Pair<String, String>>> expressionAndOwners : richTextExpressionsAndOwners.entrySet()) {
			MDFRichText richText = MDFInputOutputUtils.convertExpressionToRichText(expressionAndOwners.getKey(), true);
			richText.setOutermostPackage(outermost);

			richTextToExport.put(richText.getUUID(), richText);

			Set<Pair<String, String>> attrNameAndOwners = expressionAndOwners.getValue();

			for (Pair<String, String> attrNameAndOwner : attrNameAndOwners) {
				MDFObject owner = outermost.getElementByUUID(attrNameAndOwner.getValue2());
				// The owner set for a UUID is created on first use, so later expressions with the
				// same UUID add to it.
				if (richTextOwners.get(richText.getUUID()) == null) {
					Set<Pair<String, MDFObject>> set = new HashSet<>();
					richTextOwners.put(richText.getUUID(), set);
				}
				richTextOwners.get(richText.getUUID()).add(new Pair<>(attrNameAndOwner.getValue1(), owner));
			}
		}

		// The five-argument overload adds no cleanup and a null progress monitor.
		return exportRichTextFiles(zipOutputStream, richTextToExport, richTextOwners, outermost, createTempRichTextDB, isExportForBackup);
	}

	/**
	 * Resolves every file to a local resource (or a backup copy), downloads missing or stale
	 * content, makes reused file objects share the newest local file, and zips the result. The
	 * outermost package of the first file is used for all of them. An empty set returns null; an
	 * IOException is kept in the result, and the backup folder is deleted in every case, including
	 * the early return.
	 */
	public static FileExportResult exportFiles(final ZipOutputArchive zipOutputStream, final ExportFilesEnvironment exportFilesEnvironment, IProgressMonitor monitor) {
		Set<MDFFile> files = exportFilesEnvironment.getFiles();
		boolean isExportForBackup = exportFilesEnvironment.isExportForBackup();
		boolean isOnlyManagedFiles = exportFilesEnvironment.isOnlyManagedFiles();
		long pvSuccNumberForFiles = exportFilesEnvironment.getPvSuccNumberForFiles();
		IPath backupFolder = null;

		FileExportResult exportResult = new FileExportResult();

		try {
			if (files.isEmpty()) {
        return null;
      }

			/* download files from archive if necessary */
			final MDFOutermostPackage outermost = files.iterator().next().mdfGetOutermostPackage();

			// Before a non-backup export in a context, newer documents are checked in BOTH mode so
			// that locally changed files are up to date.
			if (!isExportForBackup && MDFContextUtil.getContextID(outermost) != null) {
				updateLocallyChangedFiles(outermost);
			}

			IMDFFileManager fileManager = outermost.getFileManager();

			Set<MDFFile> filesToExport = files;

			// filterOutManagedFiles returns the managed subset, so only managed files remain; the
			// input set is not changed.
			if (isOnlyManagedFiles) {
				filesToExport = filterOutManagedFiles(files, fileManager);
			}

			Map<MDFFile, File> allFiles = new HashMap<>(); // the files
			Set<IMDFResource> noLocallyExistFiles = new HashSet<>(); // the files that are not locally present
			Set<MDFFile> reusedFileObjets = new HashSet<>();
			Set<MDFFile> alreadyCheckedReusedFileObjects = new HashSet<>();

			if (isExportForBackup) {
				// Backup exports read from a backup subfolder under the backup root for the given
				// version number; the finally block deletes this folder.
				backupFolder = fileManager.getFileLocationManager().getRootFilesDirectoryInWorkspaceForBackup(outermost, pvSuccNumberForFiles).append("backup");
			}
			for (final MDFFile file : filesToExport) {
				// Reuse is recorded before the removed and unmanaged checks, so skipped files
				// still count when the newest file of a reuse group is chosen below.
				if (MDFObjectUtil.isReUsed(file)) {
					reusedFileObjets.add(file);
				}

				if (file.mdfIsRemoved() || (!fileManager.isManagedFile(file) && isOnlyManagedFiles)) {
		      continue;
		    }

				// A null resource marks an inconsistent file object; it is reported as invalid and
				// nothing is zipped for it.
				final IMDFResource resource = getResourceForFile(file, backupFolder, isExportForBackup);
				if (resource == null) {
					exportResult.addInvalidElement(file);
					// this is an inconsistent state
					continue;
				}

				allFiles.put(file, resource.getFile());
				exportResult.addFileToMDFFile(resource.getFile(), file);
				// A resource needs downloading when it has no local copy or its stored checksum
				// differs from the computed one; a null stored checksum skips the comparison.
				if (!resource.hasLocalCopy() || (resource.getCheckSum() != null && !resource.getCheckSum().equals(fileManager.calculateChecksum(resource.getFile())))) {
					noLocallyExistFiles.add(resource);
				}
				monitor.worked(100);
			}

			// Offline, files needing download are reported as invalid and removed from the zip
			// set; backup exports still try the download.
			if (outermost.getDB().isInOfflineMode() && !exportFilesEnvironment.isExportForBackup()) {
				for (IMDFResource resource: noLocallyExistFiles) {
					exportResult.addInvalidElement(resource.getMDFFile());
					allFiles.remove(resource.getMDFFile());
				}
			} else {
				downloadNoLocallyExistFiles(pvSuccNumberForFiles, outermost, fileManager, noLocallyExistFiles);
			}

			// For each reuse group, the most recently modified local file among its members is
			// zipped for every member already in allFiles. Example: A modified at 100 and B at 200
			// both export B's file. Members are marked as checked, so each group is handled once,
			// and members without a local copy are not candidates.
			if (!reusedFileObjets.isEmpty()) {
				for (MDFFile mdfFile : reusedFileObjets) {
					if (alreadyCheckedReusedFileObjects.contains(mdfFile)) {
            continue;
          }
					File newestFileRelatedToReuses = null;
					Set<MDFFile> reuses = MDFObjectUtil.getReUsesOfObject(mdfFile);

					// Search newest file which is related by object reuse
					for (MDFFile reusedFile : reuses) {
						alreadyCheckedReusedFileObjects.add(reusedFile);
						IMDFResource reusedResource = getResourceForFile(reusedFile, backupFolder, isExportForBackup);
						if (reusedResource == null || !reusedResource.hasLocalCopy()) {
              continue;
            }
						File currentFileRelatedToReuse = reusedResource.getFile();
						if (newestFileRelatedToReuses == null) {
              newestFileRelatedToReuses = currentFileRelatedToReuse;
            } else if (!newestFileRelatedToReuses.equals(currentFileRelatedToReuse)
										&& newestFileRelatedToReuses.lastModified() < currentFileRelatedToReuse.lastModified()) {
              newestFileRelatedToReuses = currentFileRelatedToReuse;
            }
					}

					// Set newest file for all mdf files which are related by reuses
					if (newestFileRelatedToReuses != null) {
						for (MDFFile reuesedFile : reuses) {
            if (allFiles.containsKey(reuesedFile)) {
              allFiles.put(reuesedFile, newestFileRelatedToReuses);
            }
          }
					}
				}
			}

			// Entries named .svn and .pv are excluded both while mapping entries and while
			// zipping.
			List<String> entriesToIngore = new ArrayList<>();
			entriesToIngore.add(".svn");
			entriesToIngore.add(".pv");

			exportFiles(zipOutputStream, allFiles, entriesToIngore);
		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e);
			exportResult.setException(e);
		} finally {
			if (backupFolder != null) {
				 FileUtil.deleteDir(backupFolder.toFile());
			}
		}

		return exportResult;
	}

	/**
	 * Backup exports look the file up in its directory of the default files workspace below
	 * backupFolder; other exports use the model's own resource for the file.
	 */
	private static IMDFResource getResourceForFile(final MDFFile file, IPath backupFolder, final boolean isExportForBackup) {
		IMDFResource resource;
		if (isExportForBackup) {
			MDFOutermostPackage outermost = file.mdfGetOutermostPackage();
			final IMDFFileManager fileManager = outermost.getFileManager();
			final IFileLocationManager fileLocationManager = fileManager.getFileLocationManager();
			final IPath readLocation = fileLocationManager.getFileDirectoryInDefaultFilesWorkspace(file, true, backupFolder);
			resource = fileManager.getResourceFromDirectory(file, readLocation);
		} else {
			resource = file.getFile();
		}
		return resource;
	}

	/**
	 * Fetches synchronously with the file-count check off. The version number is passed only when
	 * it is non-null and not negative, so a value such as -1 leaves the environment default. An
	 * empty set makes no request.
	 */
	private static void downloadNoLocallyExistFiles(
					Long pvSuccNumberForFiles,
					MDFOutermostPackage outermost,
					IMDFFileManager fileManager,
					Set<IMDFResource> noLocallyExistFiles) {
		if (noLocallyExistFiles.isEmpty()) {
      return;
    }
		final GetFilesAndRichTextsEnvironment getFilesAndRichTextsEnvironment = new GetFilesAndRichTextsEnvironment(noLocallyExistFiles);
		getFilesAndRichTextsEnvironment.setExecAsJob(GetFilesAndRichTextsEnvironment.EXEC_AS.SYNC);
		getFilesAndRichTextsEnvironment.setCheckNumberOfFiles(false);
		if (pvSuccNumberForFiles != null && pvSuccNumberForFiles >= 0) {
      getFilesAndRichTextsEnvironment.setPvSuccNumberForFiles(pvSuccNumberForFiles);
    }
		fileManager.getFiles(getFilesAndRichTextsEnvironment, new NullProgressMonitor());
	}


	/**
	 * Asks the file manager, in BOTH mode and without progress reporting, whether newer documents
	 * exist for the package.
	 */
	private static void updateLocallyChangedFiles(MDFOutermostPackage outermost) {
		IMDFFileManager fileManager = outermost.getFileManager();
		fileManager.checkForNewerDocumentsAvailable(new CheckForNewerDocumentsEnvironment(outermost).setMode(CheckForNewerDocumentsEnvironment.MODE.BOTH), ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
	}

	private static Set<MDFFile> filterOutManagedFiles(Set<MDFFile> files, IMDFFileManager fileManager) {

		Set<MDFFile> managedFiles = new HashSet<>();

		for (MDFFile mdfFile : files) {
			if (fileManager.isManagedFile(mdfFile)) {
				managedFiles.add(mdfFile);
			}
		}

		return managedFiles;
	}

	/**
	 * Each file is wrapped with its UUID-derived root folder and merged into one map from zip
	 * entry name to source file, with the skip list applied. The whole map is then written in one
	 * Zip64 pass, so any IOException reaches exportFiles above.
	 */
	private static void exportFiles(final ZipOutputArchive zipOutputStream, final Map<MDFFile, File> filesToExport,
					final List<String> entriesToSkip) throws IOException {

		final Map<String, File> zipEntriesToFiles = new HashMap<>();
		Set<Entry<MDFFile, File>> mdfFileToFile = filesToExport.entrySet();
		for (Entry<MDFFile, File> fileToExport : mdfFileToFile) {
			MDFFile mdfFile = fileToExport.getKey();
			File file = fileToExport.getValue();
			ZipEntryWrapper zipEntryWrapper = new ZipEntryWrapper();
			zipEntryWrapper.setRootFolder(getFolderNameInZip(mdfFile));
			zipEntryWrapper.setFile(file);
			ZipEntryWrapper.mergeZipEntriesAndRelatedFiles(zipEntryWrapper, entriesToSkip, zipEntriesToFiles);
		}

		ZipEnvirnoment zipEnvirnoment = ZipEnvirnoment.create().addEntriesToIgnore(entriesToSkip).addZipEntries(zipEntriesToFiles);
		Zip64Util.zipEntries(zipOutputStream, zipEnvirnoment, new NullProgressMonitor());
	}

	public static String getFolderNameInZip(MDFFile mdfFile) {
		final String uuid = mdfFile.mdfGetUUID();
		return getFolderNameInZip(uuid);
	}

	/**
	 * Parses the composed UUID, clears its context UUID and sets its local reuse sequence to -1,
	 * so UUIDs that differ only in those parts give the same folder name. The input string is not
	 * changed.
	 */
	public static String getFolderNameInZip(String uuid) {
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
		composedUUID.setContextUUID(null);
		composedUUID.setLocalReuseSequence(-1);
		return composedUUID.toString();
	}

	/**
	 * Unzip only the rich texts given in <code>richTextToImport</code>.
	 */
	public static void importRichTexts(File zipFile, Collection<MDFRichText> richTextToImport, String richtTextRootFolder) {
		if (richTextToImport.isEmpty()) {
      return;
    }
		Set<String> richTextUUIDs = new HashSet<>();
		for (MDFRichText richText : richTextToImport) {
			if (richText.getUUID() != null) {
				richTextUUIDs.add(richText.getUUID());
			}
		}
		importRichTexts(zipFile, richTextUUIDs, richtTextRootFolder, new NullProgressMonitor());
	};

	public static void importAllRichTexts(File zipFile, String richtTextRootFolder, IProgressMonitor progressMonitor) {
		// Passes an empty UUID set along with the caller's monitor.
		importRichTexts(zipFile, Collections.<String> emptySet(), richtTextRootFolder, progressMonitor);
	};

	/**
	 * Tries the archive as Zip64 first and extracts the known database files by name. A
	 * ZipException switches to the plain-stream path, which migrates old file-based rich-text
	 * entries. Any other failure is logged and ends the import without a fallback.
	 */
	private static void importRichTexts(File zipFile, Set<String> richTextToImport, String richtTextRootFolder,
			IProgressMonitor progressMonitor) {
		try {
			// A non-zip file returns silently. If the check itself throws, the exception is logged
			// and extraction is still attempted.
			if (!ZIPUtil.isZipArchive(zipFile)) {
        return;
      }
		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e);
		}

		File richTextDirectory = new File(richtTextRootFolder);

		boolean readFromNonZip64File = false;

		try {
			try (Zip64Util.ExtendedZipInputArchive zipInputArchive = new Zip64Util.ExtendedZipInputArchive(new SimpleReadOnlyFile(zipFile),
							"UTF-8", false, false)) {
				// On the Zip64 path only these database files are extracted, and the
				// requested UUID set is not consulted. Entries missing from the archive are
				// skipped.
				unzipEntry(zipInputArchive, "richtextDB.lobs", richTextDirectory, progressMonitor);
				unzipEntry(zipInputArchive, "richtextDB.data", richTextDirectory, progressMonitor);
				unzipEntry(zipInputArchive, "richtextDB.script", richTextDirectory, progressMonitor);
				unzipEntry(zipInputArchive, "richtextDB.properties", richTextDirectory, progressMonitor);
				// the file of the embedded H2 database MDFRichTextLocalDataBaseManager keeps
				unzipEntry(zipInputArchive, "richtextDB.mv.db", richTextDirectory, progressMonitor);
			}
		} catch (final ZipException e) {
			// A ZipException is the only signal for the plain-zip fallback; other exceptions are
			// logged above.
			readFromNonZip64File = true;
		} catch (Exception e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e);
		}

		if (readFromNonZip64File) {
			// Fall back to reading the archive as plain zip stream, migrating old file based rich texts
			Set<String> ignoredEntryIdentifier = new HashSet<>();
			ignoredEntryIdentifier.add("modelfile_V2");
			ignoredEntryIdentifier.add("modelfile");
			ignoredEntryIdentifier.add("managedfile");
			ignoredEntryIdentifier.add("unmanagedfile");

			try {
				ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile));
				IZipEntryHandler oldRichTextMigrationHandler = new OldFileBasedRichTextEntryHandler(richTextDirectory);
				IResultStatus<List<Pair<File, Throwable>>> result = ZIPUtil.unzipEntries(zipIn, richTextToImport,
						ignoredEntryIdentifier, richTextDirectory, true, false, oldRichTextMigrationHandler,
						progressMonitor);
				// Zip errors from the fallback are shown through the result printer; a null result
				// prints nothing.
				if (result != null) {
					RichTextImportResult importResult = new RichTextImportResult();
					importResult.setZipErrors(result.getResult());
					FileActionsInfoViewPrinterRegistry.getResultPriniter().printRichTextImportResult(importResult);
				}

			} catch (Exception e) {
				Log.logException(Messages.getString("FileExportImport.message.exception"), e);
			}
		}
	}

	/**
	 * Looks up one entry by exact name; a missing entry is skipped without error. The entry name
	 * is used as a path relative to the destination, so parent directories are created first, and
	 * directory entries only create folders.
	 */
	private static void unzipEntry(ZipInputArchive zipInputArchive, String entryName, File destinationDirectory,
			IProgressMonitor progressMonitor) throws IOException {

		final ZipEntry zipEntry = zipInputArchive.getEntry(entryName);
		if (zipEntry != null) {
			if (zipEntry.isDirectory()) {
				final java.nio.file.Path path = new File(destinationDirectory, zipEntry.getName()).toPath();
				Files.createDirectories(path);
			} else {
				final File file = new File(destinationDirectory, zipEntry.getName());
				Files.createDirectories(file.getParentFile().toPath());

				IOUtils.copy(zipInputArchive.getInputStream(zipEntry),
						new BufferedOutputStream(new FileOutputStream(file)), false, true, progressMonitor);
			}
		}
	}

	/**
	 * Specialized version for the model init usecase
	 */
	public static IStatus storeImportedFilesInRepositoryForInitModel(MDFOutermostPackage outermostPackage,
			IProgressMonitor monitor) {
		FilesImportInformation info = new FilesImportInformation();
		IMDFFileManager fileManager = outermostPackage.getFileManager();
		List<MDFFile> files = new ArrayList<>(fileManager.getRelatedMdfFiles(Collections.singletonList(outermostPackage.getRoot())));
		try (final MDFOutermostPackageImpl.MDFAutoCloseable closeable = fileManager.execWithEnabledModelInit()) {
			return storeImportedFilesInRepository(new HashSet<MDFFile>(files), outermostPackage, false, info, true, monitor);
		}
	}

	/**
	 * Same store path with the file ids of the files kept; initializeDbOperation is passed on as
	 * the model-init flag of the put environment.
	 */
	public static IStatus storeImportedFilesInRepositoryKeepFileId(Collection<MDFFile> filesToStore, MDFOutermostPackage outermost, FilesImportInformation filesImportInformation, boolean initializeDbOperation, IProgressMonitor monitor) {
		return storeImportedFilesInRepository(filesToStore, outermost, true, filesImportInformation, initializeDbOperation, monitor);
	}

	/**
	 * Files with no resource or no file id are skipped; if a resource exists it is recorded as
	 * missing. Files with a local copy are queued with their checksum, and their sizes are summed,
	 * so two files of 1000 and 2500 bytes give 3500. Without a local copy, a file is recorded as
	 * missing and its id shortened only when dummy creation is enabled; otherwise it is counted as
	 * imported but not stored. Nothing queued returns OK without a put.
	 */
	private static IStatus storeImportedFilesInRepository(Collection<MDFFile> filesToStore, MDFOutermostPackage outermost, boolean keepFileId, FilesImportInformation filesImportInformation, boolean isFromInit, IProgressMonitor monitor) {

		Map<IMDFResource, FileStoreData> resourceToStore = new HashMap<>();
		IMDFFileManager fileManager = outermost.getFileManager();
		Ref<Long> totalBytes = new Ref<>(0l);
		for (MDFFile file : filesToStore) {
			final IMDFResource resource = file.getFile();
			if (resource == null || resource.getFileId() == null) {
				if (resource != null) {
					FilesImportInformation.MissingFileInformation newInfo= new FilesImportInformation.MissingFileInformation((IFileResource) resource);
					filesImportInformation.getMissingFileInformation().add(newInfo);
				}
				continue;
			}

			filesImportInformation.addFilesImported(file, resource.getFile());

			if (resource.hasLocalCopy()) {
				addToResourceList(resource, resourceToStore, totalBytes, fileManager);
			} else if (isDummyFileCreationEnabled()) {
				FilesImportInformation.MissingFileInformation newInfo= new FilesImportInformation.MissingFileInformation((IFileResource) resource);
				filesImportInformation.getMissingFileInformation().add(newInfo);
				shortenFileIdIfNecessary(file);
			}
		}

		if (resourceToStore.isEmpty()) {
			return Status.OK_STATUS;
		}

		PutFilesEnvironment putFilesEnvirnoment = new PutFilesEnvironment(resourceToStore, totalBytes.getValue(), isFromInit);
		putFilesEnvirnoment.setCommitComment("");

		if (keepFileId) {
			putFilesEnvirnoment.setKeepFileId(true);
		} else {
			putFilesEnvirnoment.setKeepFileId(false);
		}

		return fileManager.putFiles(putFilesEnvirnoment, monitor);
	}

	/**
	 * Reuses the checksum stored on the resource and computes one from the file only when it is
	 * null or empty.
	 */
	private static void addToResourceList(IMDFResource resource, Map<IMDFResource, FileStoreData> resourceToStore,
			Ref<Long> totalBytes, IMDFFileManager fileManager) {
		totalBytes.setValue(totalBytes.getValue() + resource.getSize());
		String checkSum = resource.getCheckSum();
		if (checkSum == null || checkSum.isEmpty()) {
			checkSum = fileManager.calculateChecksum(resource.getFile());
		}
		FileStoreData fsd = new FileStoreData(checkSum);
		resourceToStore.put(resource, fsd);
	}

	/**
	 * Stores rich texts with new file ids in model-init mode; the restored-data map is local and
	 * is dropped.
	 */
	public static IStatus storeImportedRichTextsInRepositoryOnModelInitialization(MDFOutermostPackage outermostPackage, List<StorableRichText> storableRichTexts) throws Exception {
		Map<String, Map<String, RestoredRichTextData>> resultMap = new HashMap<>();
		return storeImportedRichTextsInRepository(outermostPackage, storableRichTexts, false, true, resultMap);
	}

	/**
	 * Stores with file ids kept and fills the caller's resultMap on success.
	 */
	public static IStatus storeImportedRichTextsInRepositoryKeepFileId(MDFOutermostPackage outermostPackage, Collection<StorableRichText> storableRichTexts, boolean initializeDbOperation, Map<String, Map<String, RestoredRichTextData>> resultMap) {
		return storeImportedRichTextsInRepository(outermostPackage, storableRichTexts, true, initializeDbOperation, resultMap);
	}

	/**
	 * The put environment gets the package only in model-init mode. The file manager comes from
	 * the first rich text's package, so all rich texts are expected to belong to one package. On
	 * success resultMap is cleared and filled with the rich texts restored from plain text; on
	 * failure the status is logged and resultMap is left as it was.
	 */
	private static IStatus storeImportedRichTextsInRepository(MDFOutermostPackage outermostPackage, Collection<StorableRichText> storableRichTexts, boolean keepFileId, boolean isClearModel, Map<String, Map<String, RestoredRichTextData>> resultMap) {

		IStatus status = Status.OK_STATUS;

		PutRichTextsEnvironment putRichTextsEnvironment = new PutRichTextsEnvironment(storableRichTexts).setKeepFileId(keepFileId).setModelInit(isClearModel).setOutermostPackage(isClearModel ? outermostPackage : null);

		if (storableRichTexts.isEmpty()) {
			return status;
		}

		IMDFFileManager fileManager = storableRichTexts.iterator().next().getRichTextResource().getRichText().getOutermostPackage().getFileManager();

		if (fileManager == null) {
			return new Status(IStatus.ERROR, "vellavex.mdf", "No file manager found!");
		}

		status = fileManager.putRichTexts(putRichTextsEnvironment, new NullProgressMonitor());

		if (!status.isOK()) {
			Log.log(status);
		} else {
			resultMap.clear();
			resultMap.putAll(putRichTextsEnvironment.getFromPlainTextRestoredRichTexts());

		}

		return status;
	}

	public static void resetConfirmationOfImportOfMangedFiles() {
			FileActionsInfoViewPrinterRegistry.getResultPriniter().resetShowFileActionQuestionWithToggle();
	}

	/**
	 * Warning! This returns more RichTexts, then you want maybe.
	 */
	public static Set<IRichTextResource> readAllRichTextsAttributesMustBeLoaded(MDFObject mdfObject) {
		IMDFModelBridge<Object, Object, Object> bridge = mdfObject.mdfGetOutermostPackage().getBridge();

		try {
			Map<String, MDFRichText> richTextAttributes = ((XMI11WriterSAX2) bridge.getXMIWriter()).getMDFRichTextAttributes(mdfObject, false);
			if (richTextAttributes != null) {
				LoadableRichTextTransferData data = new LoadableRichTextTransferData(richTextAttributes.values());
				return preapareRichTextsForLoading(data);
			}
		} catch (SAXException e) {
			Log.logException("", e);
		}
		return Collections.<IRichTextResource> emptySet();
	}

	/**
	 * Skips rich texts that have no usable file id, lack a context id, are already loaded, have no
	 * package or file manager, or whose package is offline. The remaining ones are mapped to
	 * resources, and the set drops duplicates and null resources.
	 */
	public static Set<IRichTextResource> preapareRichTextsForLoading(LoadableRichTextTransferData data) {
		Set<IRichTextResource> resources = new HashSet<>();

		for (MDFRichText richText : data.getLoadableRichTexts()) {

			final String fileId = richText.getFileId();
			if (fileId == null || fileId.isEmpty()
							|| fileId.startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
							|| fileId.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)
							|| data.getContextId() == null //this is a demark that the richtext object does not yet exist in the database. It is no use to fire a get request
							|| richText.isLoadedFromDatabase() // nothing to do, this rich text was already loaded
			) {
        continue;
      }

			MDFOutermostPackage outermostPackage = richText.getOutermostPackage();
			if (outermostPackage == null || outermostPackage.getFileManager() == null) {
        continue;
      }

			if (!outermostPackage.getDB().isInOfflineMode()) {

				IRichTextResource resource = outermostPackage.getFileManager().getResource(richText);
				if (resource != null) {
					resources.add(resource);
				}
			}
		}

		return resources;
	}

	/**
	 * Every object in the package's UUID map contributes all of its rich texts, with no UUID
	 * filter.
	 */
	public static List<StorableRichText> collectRichTextsToCommitOnModelInitialization(MDFOutermostPackage outermost) {
		List<StorableRichText> allStorableRichTexts = new ArrayList<>();

		IMDFModelBridge<Object, Object, Object> bridge = outermost.getBridge();
		Map<String, MDFObject> elements = outermost.getUUID2MDFObject();
		for (MDFObject obj : elements.values()) {
			collectStorableRichTextsOfArtifact(obj, bridge, null, allStorableRichTexts);
		}
		return allStorableRichTexts;
	}

	/**
	 * For each rich-text UUID, each listed owner contributes only its rich texts with that UUID,
	 * so owners carrying other rich texts are not committed in full.
	 */
	public static List<StorableRichText> collectRichTextsToCommitOnMigration(MDFOutermostPackage outermost,
					Map<String, Set<Pair<String, MDFObject>>> richTextNameAndOwners) {

			List<StorableRichText> allStorableRichTexts = new ArrayList<>();

			IMDFModelBridge<Object, Object, Object> bridge = outermost.getBridge();
			for (Entry<String, Set<Pair<String, MDFObject>>> attribtueNameAndOwnerEntries : richTextNameAndOwners.entrySet()) {
					String richTextUUID = attribtueNameAndOwnerEntries.getKey();
					Set<Pair<String, MDFObject>> attributeNamesAndOwners = attribtueNameAndOwnerEntries.getValue();
					for (Pair<String, MDFObject> attributeNameAndOwner : attributeNamesAndOwners) {
							MDFObject richTextOwner = attributeNameAndOwner.getValue2();
							collectStorableRichTextsOfArtifact(richTextOwner, bridge, richTextUUID, allStorableRichTexts);
					}
			}

			return allStorableRichTexts;
	}

  /**
   * Skips null and removed objects, objects neither locked by the current user nor new, and
   * objects not marked changed; the changed check casts to GMDObject.
   */
  public static void collectRichTextsToCommit(final Collection<MDFObject> mdfObjects,
          IMDFModelBridge<Object, Object, Object> bridge, Collection<StorableRichText> collectedRichTexts) {
    for (MDFObject mdfObject : mdfObjects) {
		if (mdfObject == null
				|| mdfObject.mdfIsRemoved()
				|| (!mdfObject.refIsLockedByCurrentUser()
					&& !mdfObject.refIsNewObject()
				)
				|| !((GMDObject) mdfObject).isChanged()) {
			continue;
		}
		collectStorableRichTextsOfArtifact(mdfObject, bridge, null, collectedRichTexts);
    }
  }

	/**
	 * Gathers all storable rich texts of the object and keeps either all of them or, when a
	 * non-empty filter UUID is given, only those with that UUID.
	 */
	private static void collectStorableRichTextsOfArtifact(MDFObject obj, IMDFModelBridge<Object, Object, Object> bridge, String filterRichtTextUUID, Collection<StorableRichText> collectedRichTexts) {
		Collection<StorableRichText> storableRichTextsOfObject = collectStorableRichTextsOfArtifact(obj, bridge);
		if (storableRichTextsOfObject.isEmpty()) {
      return;
    }

		if (filterRichtTextUUID == null || filterRichtTextUUID.isEmpty()) {
			// no filter selected
			collectedRichTexts.addAll(storableRichTextsOfObject);
		} else {
			for (StorableRichText storableRichText : storableRichTextsOfObject) {
				if (filterRichtTextUUID.equals(storableRichText.getRichTextUUID())) {
					collectedRichTexts.add(storableRichText);
				}
			}
		}
	}

	/**
	 * Warning! This returns more RichTexts, then you want maybe.
	 */
	public static Collection<StorableRichText> collectStorableRichTextsOfArtifact(final MDFObject mdfObject, final IMDFModelBridge<Object, Object, Object> bridge) {

		try {
			final Map<String, MDFRichText> richTextAttributes = ((XMI11WriterSAX2) bridge.getXMIWriter()).getMDFRichTextAttributes(mdfObject, false);
			if (richTextAttributes != null) {
				StorableRichTextTransferData data = new StorableRichTextTransferData(mdfObject, richTextAttributes);
				return prepareRichTxtForStoring(data);
			}
		} catch (SAXException e) {
			Log.logException("", e);
		}

		return Collections.<StorableRichText> emptyList();
	}

	/**
	 * Holds the class lock, which it shares with loadRichTexts and loadRichTextContent. It returns
	 * an empty list when the data, its owner, the owner's package or the file manager is missing.
	 * An invalid file id is only warned about; the rich text is still turned into a
	 * StorableRichText with its attribute name and owner UUID.
	 */
	private synchronized static List<StorableRichText> prepareRichTxtForStoring(StorableRichTextTransferData data) {
		List<StorableRichText> storableRichTexts = new ArrayList<>();

		if (data != null) {

			if (data.getOwner() == null){
				return storableRichTexts;
			}

			MDFOutermostPackage outermostPackage = data.getOwner().mdfGetOutermostPackage();
			if (outermostPackage == null) {
        return storableRichTexts;
      }

			IMDFFileManager fileManager = outermostPackage.getFileManager();
			if (fileManager == null) {
        return storableRichTexts;
      }

			for (Entry<String, MDFRichText> attributeName2richText : data.getStorableRichTexts().entrySet()) {
				final String attributeName = attributeName2richText.getKey();

				final MDFRichText richText = attributeName2richText.getValue();
				final String fileId = richText.getFileId();

				if (fileId == null || fileId.isEmpty()) {
					Log.warning("The richtext:{0} has invalid fileId:{1}", richText.getUUID(), fileId);
				}

				final IRichTextResource resource = fileManager.getResource(richText);
				StorableRichText storableRichText = new StorableRichText(richText.getUUID(), attributeName, data.getOwner().getUUID(), resource);
				storableRichTexts.add(storableRichText);
			}

			return storableRichTexts;
		}
		return storableRichTexts;
	}


	/**
	 * Holds the class lock. The file manager comes from the first resource's package, so all
	 * resources should share one package. An empty set returns OK without a request; otherwise
	 * getFiles runs with the file-count check off and a null monitor.
	 */
	public synchronized static IStatus loadRichTexts(Set<IRichTextResource> resources) {

		if (resources.isEmpty()) {
      return Status.OK_STATUS;
    }

		final IMDFFileManager fileManager = resources.iterator().next().getRichText().getOutermostPackage().getFileManager();

		if (fileManager == null) {
			return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("RichTextTransfer.no.file.manager"));
		}
		GetFilesAndRichTextsEnvironment getFilesAndRichTextsEnvironment = new GetFilesAndRichTextsEnvironment(resources).setCheckNumberOfFiles(false);
		return fileManager.getFiles(getFilesAndRichTextsEnvironment, null);
	}
	/**
	 * A null resource or a missing file manager gives an error status instead of an exception;
	 * otherwise the file manager loads the content.
	 */
	public synchronized static IResultStatus<String> loadRichTextContent(IRichTextResource resource) {

		if (resource == null) {
			return new ResultStatus(new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("RichTextTransfer.error.loading.from.repository")));
		}
		final IMDFFileManager fileManager = resource.getRichText().getOutermostPackage().getFileManager();
		if (fileManager == null) {
			return new ResultStatus(new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("RichTextTransfer.no.file.manager")));
		}
		return fileManager.loadRichTextContent(resource);
	}

	/**
	 * Reads the enableDummyFileCreation system property; unset or empty gives false, and otherwise
	 * Boolean.valueOf applies, so "TRUE" gives true and "yes" gives false.
	 */
	public static boolean isDummyFileCreationEnabled() {
		String valueString = System.getProperty("enableDummyFileCreation");
		if (valueString == null || valueString.length() == 0) {
			return false;
		}
		return Boolean.valueOf(valueString);
	}

	public static void shortenFileIdIfNecessary(MDFFile mdfFile) {
		shortenFileIdIfNecessary(Collections.singletonList(mdfFile));
	}

  /** returns false if the file id was shortened, true otherwise */
	public static boolean internalShortenFileIdIfNecessary(MDFFile mdfFile) {
		if (isFileNameTemporary(mdfFile)) {
			MDFFileImpl mdfFile2 = (MDFFileImpl) mdfFile;
			mdfFile2.internalMdfSetFileId(mdfFile.mdfGetFileID().substring(1));
      return false; // filename was updated
		}
    return true;
	}

	/**
	 * Does nothing for an empty collection or when dummy creation is off. The file manager of the
	 * first file's package is used for every file, and each id starting with an underscore loses
	 * its first character through the public setter.
	 */
	public static void shortenFileIdIfNecessary(Collection<MDFFile> files) {
		if (files.size() == 0 || !isDummyFileCreationEnabled()) {
      return;
    }

		MDFOutermostPackage outermostPackage = files.iterator().next().mdfGetOutermostPackage();
		IMDFFileManager fileManager = outermostPackage.getFileManager();

		files.stream().filter(file -> isFileNameTemporary(file)).forEach(file -> file.mdfSetFileID(file.mdfGetFileID().substring(1), fileManager));
	}

	/**
	 * Null files and null or empty ids count as not temporary; an id such as "_x1" counts as
	 * temporary.
	 */
	public static boolean isFileNameTemporary(MDFFile mdfFile) {
		if (mdfFile ==  null || mdfFile.mdfGetFileID() == null || mdfFile.mdfGetFileID().length() == 0) {
      return false;
    }
		return mdfFile.mdfGetFileID().startsWith("_");
	}

	/**
	 * Imports for model init run inside execWithEnabledModelInit, which try-with-resources closes
	 * again even on exceptions.
	 */
	public static FileImportResult importFiles(final ImportFilesEnvironment importFilesEnvirnoment, IProgressMonitor monitor) {
		if (!importFilesEnvirnoment.isImportFromInitModel()) {
			return importFilesInternal(importFilesEnvirnoment, monitor);
		}
		try (final MDFOutermostPackageImpl.MDFAutoCloseable closabel = importFilesEnvirnoment.getOutermostPacakge().getFileManager().execWithEnabledModelInit()) {
			return importFilesInternal(importFilesEnvirnoment, monitor);
		}
	}

	/**
	 * Reads the environment, then for each file checks for locks, finds its destination and queues
	 * its zip entry. It unzips all entries in one pass, restores modification times, and in the
	 * finally block repairs attributes or aligns checksums for backups. A missing file manager,
	 * empty input or a non-zip archive returns an empty result without printing. Cancelling
	 * returns at once and skips the repair and the report.
	 */
	private static FileImportResult importFilesInternal(final ImportFilesEnvironment importFilesEnvirnoment, IProgressMonitor monitor) {

		monitor.subTask(Messages.getString("FileExportImportHelper.importFiles"));

		final File inFile = importFilesEnvirnoment.getInputFile();
		final Collection<MDFFile> filesToImport = importFilesEnvirnoment.getFiles();
		final MDFOutermostPackage outermostPackage = importFilesEnvirnoment.getOutermostPacakge();
		final boolean isShowOverwrittenFiles = importFilesEnvirnoment.isShowOverwrittenFiles();
		final boolean isOverwriteLockedFiles = importFilesEnvirnoment.isOverwriteLockedFiles();
		boolean isConfirmImportOfManagedFiles = importFilesEnvirnoment.isConfirmImportOfManagedFiles();
		boolean isImportFromBackup = importFilesEnvirnoment.isImportFromBackup();
		Map<String, String> newUuid2OldUuidMapping = importFilesEnvirnoment.getNewUuid2OldUuidMapping();
		FileImportResult importResult = new FileImportResult();

		final List<MDFFile> changedFiles = new ArrayList<>();

		final IMDFFileManager fileManager = outermostPackage.getFileManager();

		if (fileManager == null) {
      return importResult;
    }

		if (filesToImport.isEmpty()) {
      return importResult;
    }
		try {
			if (!ZIPUtil.isZipArchive(inFile)) {
        return importResult;
      }
		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e);
			importResult.setException(e);
			return importResult;
		}

		try {
			final Set<String> nonCommitedFilesWithOldFileIdPrefix = new HashSet<>();
			// Collects the archive's entry names that start with the old non-committed prefix,
			// minus their first character, for the matching in the UnzipEntryWrapper below.
			getFilesWithOldNonCommitedFileIdPrefix(inFile, nonCommitedFilesWithOldFileIdPrefix);

			// Both paths are used by getDestinationDir to turn absolute locations inside the files
			// directory into workspace-relative ones.
			String workspaceDir = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("", false).getAbsolutePath();
			String filesDirInWorkspace = fileManager.getFileLocationManager().getRootFilesDirectoryInWorkspace(outermostPackage).toString();

			Map<String, Set<String>> zipEntryToRelatedFiles = new HashMap<>();
			for (final MDFFile file : filesToImport) {

				final IMDFResource resource = file.getFile();
				if (resource == null) {
					importResult.addInvalidElement(file);
					continue;
				}

				if (file.mdfGetFileID() == null) {
					importResult.addInvalidElement(file);
					continue;
				}

				// The Refs let checkForFileIsLocked update the confirm flag and the result. Once
				// the first managed file has been asked about, the flag stays false, so the dialog
				// appears at most once per import.
				Ref<Boolean> refIsConfirmImportOfManagedFiles = new Ref<>(isConfirmImportOfManagedFiles);
				Ref<FileImportResult> refImportResult = new Ref<>(importResult);
				boolean isLocked = checkForFileIsLocked(fileManager, isShowOverwrittenFiles, isOverwriteLockedFiles, resource, refIsConfirmImportOfManagedFiles, refImportResult);
				isConfirmImportOfManagedFiles = refIsConfirmImportOfManagedFiles.getValue();
				importResult = refImportResult.getValue();

				if (importResult.isImportCanceled()) {
					return importResult;
				}

				if (!isLocked) {
					String dir = getDestinationDir(fileManager, changedFiles, workspaceDir, filesDirInWorkspace, file, resource);

					// Outside backup imports, a configuration file without a destination is
					// deleted from the model and skipped without being reported; any other file is
					// reported as having an invalid destination folder.
					if (dir == null) {
						if (!isImportFromBackup) {
              if (handleNotFoundConfigurationFolder(file)) {
                continue;
              }
            }

						importResult.addInvalidDestionationFolder(file);
						continue;
					}

					// Resource and file id are checked again after getDestinationDir; a failure
					// here is reported as an invalid destination rather than an invalid element.
					if (file.getFile() == null) {
						importResult.addInvalidDestionationFolder(file);
						continue;
					}

					if (file.mdfGetFileID() == null) {
						importResult.addInvalidDestionationFolder(file);
						continue;
					}

					// Resolves the UUID through the file's own mapping first and then through the
					// import mapping.
					String origUuid = getOriginalUuid(newUuid2OldUuidMapping, (MDFFile2) file);

					// The flag is set when the file id has the current non-committed prefix and
					// the id without its first character matches an archive entry name without its
					// first character.
					UnzipEntryWrapper zipEntryWrapper = new UnzipEntryWrapper(file, dir, file.mdfGetFileID().startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX) && nonCommitedFilesWithOldFileIdPrefix.contains(file.mdfGetFileID().substring(1)), origUuid);
					UnzipEntryWrapper.mergeUnzipEntryAndRelatedFiles(zipEntryWrapper, zipEntryToRelatedFiles);
					// The destination path is recorded in the result; the repair in the finally
					// block and the backup checksum alignment both walk this map.
					importResult.addFileToMDFFile(zipEntryWrapper.getDestFilePath().toFile(), file);
				}

				monitor.worked(1);
			}

			// All queued entries are extracted in one pass; any zip errors are stored in the
			// result.
			unzipFurtherFiles(inFile, zipEntryToRelatedFiles, importResult);

			// Each extracted file gets the modification time stored on its model object; files
			// whose object has no time keep the time of extraction.
			for (MDFFile file : filesToImport) {
				if (file.refIsRemoved() || file.getFile() == null) {
          continue;
        }

				File file2 = file.getFile().getFile();

				if (file2.exists()) {
					Date mdfGetFileLastModificationTime = file.mdfGetFileLastModificationTime();
					if (mdfGetFileLastModificationTime != null) {
						Files.setLastModifiedTime(file2.toPath(), FileTime.fromMillis(mdfGetFileLastModificationTime.getTime()));
					}
				}
			}
		} catch (final RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e);
			importResult.setException(e);
			return importResult;
		} finally {
			// Also runs after exceptions. Non-backup, non-cancelled imports repair attributes,
			// refresh the managed-files cache with the changed files and print the result; backup
			// imports only align checksums and sizes across reuses.
			if (!importResult.isImportCanceled() && !isImportFromBackup) {
				adaptInvalidAttributes(importResult.getFiles(), fileManager, changedFiles, importResult.getFilesNotInZip());
				ManagedFilesListenerHandler.getInstance().notifyToFillCache(outermostPackage, changedFiles, ManagedFilesChangedEvent.TYPE.ALL);
				FileActionsInfoViewPrinterRegistry.getResultPriniter().printFileImportResult(importResult);
			}

			if (isImportFromBackup) {
				adaptCheckSumAndFileSize(importResult, fileManager);
			}
		}
		return importResult;
	}

	public static String getOriginalUuid(Map<String, String> newUuid2OldUuidMapping,
			MDFFile2 file) {
		Map<String, String> mapping = file.getUUIDMapping();
		String origUUID = getOriginalUuid(mapping, file.getUUID());

		origUUID = getOriginalUuid(newUuid2OldUuidMapping, origUUID);

		return origUUID;
	}

	/**
	 * Follows new-to-old links until no mapping is left. With {C→B, B→A}, asking for C gives A. A
	 * self mapping returns the UUID itself, and a null map or a UUID without a mapping returns the
	 * input.
	 */
	public static String getOriginalUuid(
			Map<String, String> newUuid2OldUuidMapping, String fileUuid) {
		if (newUuid2OldUuidMapping == null) {
      return fileUuid;
    }

		String oldUuid = newUuid2OldUuidMapping.get(fileUuid);
		if (oldUuid != null) {
			if (oldUuid.equals(fileUuid)) {
        return fileUuid;
      }
			String tempOldUuid = oldUuid;
			oldUuid = getOriginalUuid(newUuid2OldUuidMapping, tempOldUuid);

		}
		return oldUuid == null ? fileUuid : oldUuid;
	}

	/**
	 * A file without a local copy or a File counts as not locked. A locked file is made writable
	 * when overwriting is allowed; if that fails, or overwriting is not allowed, the file is
	 * recorded as locked. Unlocked managed files may trigger the one-time confirm dialog, where
	 * answering no cancels the import. Only unlocked files are listed as overwritten.
	 */
	private static boolean checkForFileIsLocked(IMDFFileManager fileManager, boolean isShowOverwrittenFiles,
			Boolean isOverwriteLockedFiles, final IMDFResource resource,
			Ref<Boolean> refIsConfirmImportOfManagedFiles,
			Ref<FileImportResult> refImportResult) {

		boolean isLocked = false;
		if (!resource.hasLocalCopy()) {
      return isLocked;
    }
		final File theFile = resource.getFile();
		if (theFile == null) {
      return isLocked;
    }
		if (FileUtil.isFileLocked(theFile)) {
			if (isOverwriteLockedFiles) {
				if (!resource.getFile().setWritable(true)) {
					isLocked = true;
					refImportResult.getValue().addLockedFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
				}
			} else {
				isLocked = true;
				refImportResult.getValue().addLockedFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
			}
		} else {
			if (refIsConfirmImportOfManagedFiles.getValue()) {
				if (fileManager.isManagedFile(resource.getMDFFile())) {
					// The dialog service is obtained through try-with-resources, so it is released
					// again after the question.
					try (IShortTermedServiceUse<IDialogService> dialogServiceUse = new MandatoryOSGiServiceUse<IDialogService>(FileExportImportHelper.class, IDialogService.class)) {
						IDialogService service = dialogServiceUse.getService();
						if (!service.openQuestionDialog(Messages.getString("FileExportImport.qestion.title"), Messages.getString("FileExportImport.qestion.text"))) {
							refImportResult.getValue().setImportCanceled(true);
						}
					}
					// The flag is cleared whatever the answer, so later managed files are not
					// asked about again.
					refIsConfirmImportOfManagedFiles.setValue(false);
				}
			}
			if (isShowOverwrittenFiles) {
				refImportResult.getValue().addOverwrittenFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
			}
		}
		return isLocked;
	}

	/**
	 * An empty map returns without opening the archive. Zip64 reading is tried first; a
	 * ZipException switches to java.util.zip.ZipFile. Zip errors reach the result from the finally
	 * block even if extraction then throws.
	 */
	@SuppressWarnings("resource")
	private static void unzipFurtherFiles(File file, Map<String, Set<String>> zipEntryToRelatedFiles, FileImportResult importResult) throws NullPointerException,
			UnsupportedEncodingException, FileNotFoundException, IOException {

		if (zipEntryToRelatedFiles.isEmpty()) {
      return;
    }

		IResultStatus<List<Pair<File, Throwable>>> result = null;
		try {
			boolean readFromNonZip64File = false;
			UnzipEnvironment unzipEnvironment = UnzipEnvironment.create().addZipEntries(zipEntryToRelatedFiles);
			try {
				try (Zip64Util.ExtendedZipInputArchive zipInputArchive = new Zip64Util.ExtendedZipInputArchive(new SimpleReadOnlyFile(file), "UTF-8", false, false)) {
					result = Zip64Util.unzipEntries(zipInputArchive, unzipEnvironment, new NullProgressMonitor());
				}
			} catch (final ZipException e) {
				readFromNonZip64File = true;
			}
			if (readFromNonZip64File) {
				ZipFile zipFile = new ZipFile(file);
				result = ZIPUtil.unzipEntries(zipFile, unzipEnvironment, new NullProgressMonitor());
			}
		} finally {
			if (result != null) {
				importResult.setZipErrors(result.getResult());
			}
		}
	}

	/**
	 * Im/export configuration files and managed files without a workspace definition get
	 * directories from the location manager; a managed file also lands in changedFiles when its
	 * directory is non-empty. Other files use their resource location, made relative to the
	 * workspace when it lies in the files directory: workspace "/ws", files "/ws/files" and
	 * location "/ws/files/x" give "files/x".
	 */
	public static String getDestinationDir(final IMDFFileManager fileManager, final List<MDFFile> changedFiles, final String workspaceDir, final String filesDirInWorkspace,
			final MDFFile file, final IMDFResource resource) {
		String dir = null;

		if (fileManager.isModelImExportConfigurationFile(file)) {
			dir = fileManager.getFileLocationManager().getDirectoryForImExportConfigurationFile(file);
		} else if (fileManager.isManagedFile(file) && !fileManager.isManagedFilesWorkspaceDefiniton(file)) {
			dir = fileManager.getFileLocationManager().getDirectoryForManagedFileWithoutWorkspaceDefinition(file);
			if (dir != null && !dir.isEmpty()) {
				changedFiles.add(file);
			}
		} else {
			dir = resource.getLocation();
			if (dir.startsWith(filesDirInWorkspace)) {
				dir = dir.substring(workspaceDir.length() + 1);
			}
		}
		return dir;
	}

	/**
	 * With sync containers and model change strategies disabled for the duration and restored on
	 * close, each imported file that has a local copy gets its checksum computed once. That
	 * checksum and the file's length are written to every object in its reuse set whose values
	 * differ. Any exception is logged and ends the loop. The package is taken from the first
	 * imported file.
	 */
	@SuppressWarnings("resource")
	private static void adaptCheckSumAndFileSize(FileImportResult importResult, IMDFFileManager fileManager) {

		if (importResult.getFiles().isEmpty()) {
      return;
    }

		MDFOutermostPackageImpl outermostPackageImpl = (MDFOutermostPackageImpl) importResult.getFiles().values().iterator().next().mdfGetOutermostPackage();
		try (AutoCloseable s1 = outermostPackageImpl.execWithDisabledSyncContainers();
				AutoCloseable closer = outermostPackageImpl.execWithDisabledModelChangeStrategies()) {
			for (Entry<File, MDFFile> entry : importResult.getFiles().entrySet()) {

				File file = entry.getKey();
				MDFFile newMdfFile = entry.getValue();

				if (newMdfFile.getFile().hasLocalCopy()) {
					Set<MDFFile> reusesOfFile = MDFObjectUtil.getReUsesOfObject(newMdfFile, true);

					String fileCheckSum = fileManager.calculateChecksum(file);

					for (MDFFile mdfFile : reusesOfFile) {
						if (!fileManager.compareChecksum(mdfFile.mdfGetCheckSum(), fileCheckSum)) {
							Log.errorMessage("Resetting checkSum of file object: {0} uuid: {1} | old: {2} new: {3}", mdfFile, mdfFile.getUUID(), mdfFile.mdfGetCheckSum(), fileCheckSum);
							mdfFile.mdfSetCheckSum(fileCheckSum, fileManager);
						}

						if (file.length() != mdfFile.mdfGetFileSize()) {
							Log.errorMessage("Resetting file size of file object: {0} uuid: {1} | old: {2} new: {3}", mdfFile, mdfFile.getUUID(), mdfFile.mdfGetFileSize(), file.length());
							mdfFile.mdfSetFileSize(file.length(), fileManager);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.logException("", e);
		}
	}

	/**
	 * For files with a local copy, a missing id gets a new non-committed id, a checksum mismatch
	 * is corrected and forces an upload on the next commit, a size mismatch is corrected, and
	 * missing times are taken from the file's modification time. Files without a local copy have
	 * their id, checksum, size and modification time cleared, leave changedFiles and are listed as
	 * not in the zip. The first exception is logged and stops the remaining entries.
	 */
	private static void adaptInvalidAttributes(Map<File, MDFFile> file2MDFFile, 
	                                           IMDFFileManager fileManager, 
	                                           List<MDFFile> changedFiles,
																						 Map<MDFFile, String> filesNotInZip) {
		try {
			for (Entry<File, MDFFile> entry : file2MDFFile.entrySet()) {

				File file = entry.getKey();
				MDFFile mdfFile = entry.getValue();

				if (mdfFile.getFile().hasLocalCopy()) {
					if (mdfFile.mdfGetFileID() == null) {
						Log.errorMessage("Resetting fileId of file object: {0}", mdfFile);
						mdfFile.mdfSetFileID(IMDFFileManager.NON_COMMITED_FILEID_PREFIX.concat(UUIDFactory.generateGUID()), fileManager);
					}

					String fileCheckSum = fileManager.calculateChecksum(file);
					if (!fileManager.compareChecksum(mdfFile.mdfGetCheckSum(), fileCheckSum)) {
						Log.errorMessage("Resetting checkSum of file object: {0}", mdfFile);
						mdfFile.mdfSetCheckSum(fileCheckSum, fileManager);
						mdfFile.mdfGetOutermostPackage().getFileManager().forceUploadDuringNextCommit(mdfFile);
					}

					if (file.length() != mdfFile.mdfGetFileSize()) {
						Log.errorMessage("Resetting fileSize of file object: {0}", mdfFile);
						mdfFile.mdfSetFileSize(file.length(), fileManager);
					}

					if (mdfFile.mdfGetFileLastModificationTime() == null) {
						Log.errorMessage("Resetting fileLastModificationTime of file object: {0}", mdfFile);
						mdfFile.mdfSetFileLastModificationTime(new Date(file.lastModified()), fileManager);
					}

					if (mdfFile.mdfGetFileCreationTime() == null) {
						Log.errorMessage("Resetting fileCreationTime of file object: {0}", mdfFile);
						mdfFile.mdfSetFileCreationTime(new Date(file.lastModified()), fileManager);
					}

				} else {
					Log.errorMessage("Resetting all file attributes of file object: {0}", mdfFile);
					mdfFile.mdfSetFileID(null, fileManager);
					mdfFile.mdfSetCheckSum(null, fileManager);
					mdfFile.mdfSetFileSize(0l, fileManager);
					mdfFile.mdfSetFileLastModificationTime(null, fileManager);
					changedFiles.remove(mdfFile);
					filesNotInZip.put(mdfFile, file.getName());
				}
			}
		} catch (Exception e) {
			Log.logException("", e);
		}
	}

	/**
	 * Scans every entry name, through Zip64 first and a plain ZipInputStream after a ZipException.
	 * Names starting with the old prefix are added without their first character. Other failures
	 * are logged and leave the set partly filled.
	 */
	@SuppressWarnings("resource")
	private static void getFilesWithOldNonCommitedFileIdPrefix(File zipFile, Set<String> nonCommitedEntries) {
		boolean readFromNonZip64File = false;
		try {
			try (Zip64Util.ExtendedZipInputArchive zipIn = new Zip64Util.ExtendedZipInputArchive(new SimpleReadOnlyFile(zipFile), "UTF-8", false, false)) {
				final Enumeration entries = zipIn.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					final String name = entry.getName();
					if (name.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
						nonCommitedEntries.add(name.substring(1));
					}
				}
			}
		} catch (final ZipException e) {
			readFromNonZip64File = true;
		} catch (Exception e) {
			Log.logException("", e);
		}
		if (readFromNonZip64File) {
			try (ZipInputStream zipInStream = new ZipInputStream(new FileInputStream(zipFile))) {
				java.util.zip.ZipEntry zipEntry = null;
				while ((zipEntry = zipInStream.getNextEntry()) != null) {
					final String name = zipEntry.getName();
					if (name.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
						nonCommitedEntries.add(name.substring(1));
					}
				}
			} catch (FileNotFoundException e) {
				Log.logException(Messages.getString("FileExportImport.message.exception"), e);
			} catch (IOException e) {
				Log.logException(Messages.getString("FileExportImport.message.exception"), e);
			}
		}
	}

	/**
	 * Parse <code>mdfObject</code> for file related relations.<br>
	 * <code>mdfObject</code> results are stored into <code>files</code>
	 *
	 * @param mdfObject : the start object for parsing
	 * @param files     : Result set
	 *
	 */
	public static void parseFileObjects(MDFObject mdfObject, Set<MDFFile> files) {
		IMDFFileManager fileManager = mdfObject.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
      return;
    }
		files.addAll(fileManager.getRelatedMdfFiles(Collections.singletonList(mdfObject)));
	}

	/**
	 * Same lookup as parseFileObjects, but adds the non-null resources of the related files
	 * instead of the file objects.
	 */
	public static void parseFileResources(MDFObject mdfObject, Set<IMDFResource> resources) {
		IMDFFileManager fileManager = mdfObject.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
      return;
    }

		resources.addAll(fileManager.getRelatedMdfFiles(Collections.singletonList(mdfObject)).stream().filter(file -> file.getFile() != null).map(file -> file.getFile()).collect(Collectors
				.toSet()));
	}


	/**
	 * Returns true only after a configuration file has been logged and deleted in its context;
	 * without a file manager, or for other files, it returns false and deletes nothing.
	 */
	public static boolean handleNotFoundConfigurationFolder(final MDFFile mdfFile) {
		IMDFFileManager fileManager = mdfFile.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
      return false;
    }
		if (fileManager.isConfigFile(mdfFile)) {
			Log.logInfoText(Messages.getString("FileExportImportHelper.info.removingConfigFile", mdfFile.mdfGetOrigFileName()));
			mdfFile.mdfDeleteInContext();
			return true;
		}
		return false;
	}

	/**
	 * Keeps each current UUID pointing at its earliest known UUID. A→B stores {B→A}; B→C then
	 * removes B and stores {C→A}; C→A removes C and stores nothing, because the chain returned to
	 * its start. A null map records nothing.
	 */
	public static void addNew2OldUuidMappingOfFileArtifacts(String newValue, String oldValue,
			Map<String, String> refUuidNew2OldMapping) {
		if (refUuidNew2OldMapping == null) {
      return;
    }

		String tempOldValue = refUuidNew2OldMapping.remove(oldValue);
		if (tempOldValue != null) {
			if (!tempOldValue.equals(newValue)) {
        refUuidNew2OldMapping.put(newValue, tempOldValue);
      }
		} else {
			refUuidNew2OldMapping.put(newValue, oldValue);
		}
	}


	/**
	 * Registers a change visitor under purposeId, runs the callable and deregisters in finally, so
	 * the listener is removed even when the callable throws. Its result or exception is passed
	 * through unchanged. Only UUID attribute changes on file objects are recorded, into the
	 * caller's map.
	 */
	public static <T_Result, T_CallException extends Exception> T_Result runListenOnUUIDChangesOnFileArtifacts(
			MDFOutermostPackage repository,
			String purposeId,
			final Map<String, String> refUuidNew2OldMapping,
			ICallable<T_Result, T_CallException> callable) throws T_CallException {

		try {
			final IModelChangeVisitor<Object> modelChangeVisitor = new ModelChangeVisitor<Object>() {

				@Override
				public void handleAttributeChange(Object triggeringContainer, MDFAttributeChange<Object> mdfAttributeChange) {
					if ("UUID".equals(mdfAttributeChange._attributeName) && triggeringContainer instanceof MDFFile) {
						FileExportImportHelper.addNew2OldUuidMappingOfFileArtifacts((String) mdfAttributeChange._newValue, (String) mdfAttributeChange._oldValue, refUuidNew2OldMapping);
					}
				}

				@Override
				public void handleCreate(Object triggeringContainer, MDFCreateChange<Object> mdfCreateChange) {
				}

				@Override
				public void handleDelete(Object triggeringContainer, MDFDeleteChange<Object> mdfDeleteChange) {
				}

				@Override
				public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> mdfRelationChange) {
				}

				@Override
				public void registered(MDFOutermostPackage outermostPackage) {
				}

				@Override
				public void deregistered(MDFOutermostPackage outermostPackage) {
				}

				@Override
				public boolean notifyForIntermediateEvents() {
					// Asks to be notified of intermediate events as well, so each UUID change made
					// during the callable reaches the mapping.
					return true;
				}
			};

			repository.registerDelta(purposeId, modelChangeVisitor, false);

			return callable.call();
		} finally {
			repository.deregisterDelta(purposeId, false);
		}
	}
}
