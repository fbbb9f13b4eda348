/*
 * Holds a model file's metadata (file ID, original file name, size, creation and modification
 * dates, checksum) as named values read and written through mdfGetValue and mdfSetValue. Every
 * setter that takes a guard writes only when that guard is the repository's own file manager, so
 * the file manager is the one that updates these values. Two atomic flags mark whether the file is
 * in transfer and whether a newer version was detected, using compare-and-set so that one caller
 * claims each change of state. Resolving, reattaching and moving the physical file are all handed
 * to the file manager, and each of these does nothing or reports an error when no file manager
 * exists.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.filesupport.FileChange;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.MDFFileAttachParameter;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Implementation of baseclass for all filetype metaclasses
 */
public abstract class MDFFileImpl extends MDFObjectImpl implements MDFFile {

	/**
	 * indicates that the file was currently transferred from / to server
	 */
	private AtomicBoolean _intTransfer = new AtomicBoolean(false);
	/**
	 * Indicates that there was a newer version on the server detected when querying file attributes
	 */
	private AtomicBoolean _hasNewerVersion = new AtomicBoolean(false);

	public MDFFileImpl(MDFOutermostPackageImpl repository) {
		super(repository);
	}

	@Deprecated
	public MDFFileImpl(MDFOutermostPackageImpl repository, MContainerType<?> containerType,
			boolean createContainer, boolean createInstance) {
		super(repository, containerType, createContainer, createInstance);

	}

	protected MDFFileImpl(MDFOutermostPackageImpl repository, MContainerType<?> containerType, boolean createContainer, String contextUUID) {
		super(repository, containerType, createContainer, contextUUID);
	}

	protected MDFFileImpl(MDFOutermostPackageImpl outermost, String uuid, String xmiid) {
		super(outermost, uuid, xmiid);
	}

	@Override
	public IMDFResource getFile() {
		// With no file manager there is no way to resolve the resource, so the result is null
		// rather than an exception.
		IMDFFileManager fileManager = repository.getFileManager();
		if (fileManager != null) {
			return fileManager.getResource(this);
		}
		return null;
	}

	@Override
	public List<MDFFileExtension> mdfGetFileExtensions() {
		return Collections.emptyList();
	}

	/**
	 * The test is by identity: only the exact file manager instance now held by the repository
	 * passes. A null guard, another object or another manager fails, so the guarded setters then
	 * ignore the call without logging it or throwing.
	 */
	protected final boolean checkGuard(Object guard) {
		if (guard instanceof IMDFFileManager && repository.getFileManager() == guard) {
			return true;
		}
		return false;
	}

	@Override
	public void mdfSetFileID(String fileID, Object guard) {
		if (checkGuard(guard))
			internalMdfSetFileId(fileID);
	}

	/**
	 * Sets the fileId without checking a guard. A null or empty fileId is set as well, but a warning is logged.
	 * @param fileID
	 */
	public void internalMdfSetFileId(String fileID) {
		// The value is stored even when it is null or empty; the warning is the only effect of
		// such an input.
		if (fileID == null || fileID.isEmpty()) {
			Log.warning("FileId to set is null or an empty string", new Object[] {});
		}
		mdfSetValue("fileID", fileID);
	}

	@Override
	public String mdfGetFileID() {
		return (String) mdfGetValue("fileID");
	}

	@Override
	public void mdfSetOrigFileName(String origfileName, Object guard) {
		if (checkGuard(guard))
			mdfSetValue("origFileName", origfileName);
	}

	@Override
	public String mdfGetOrigFileName() {
		return (String) mdfGetValue("origFileName");
	}

	@Override
	public void mdfSetFileSize(long fileSize, Object guard) {
		if (checkGuard(guard))
			mdfSetValue("fileSize", fileSize);
	}

	@Override
	public long mdfGetFileSize() {
		// The cast unboxes the stored value, so a missing (null) value throws NullPointerException
		// instead of returning 0.
		return (long) mdfGetValue("fileSize");
	}

	@Override
	public void mdfSetFileCreationTime(Date origDate, Object guard) {
		if (checkGuard(guard))
			mdfSetValue("origDate", origDate);
	}

	@Override
	public Date mdfGetFileCreationTime() {
		return (Date) mdfGetValue("origDate");
	}

	@Override
	public void mdfSetFileLastModificationTime(Date changeDate, Object guard) {
		if (checkGuard(guard))
			mdfSetValue("changeDate", changeDate);
	}

	@Override
	public Date mdfGetFileLastModificationTime() {
		// The stored value may be a Date or a String; each form is handled separately below.
		Object mdfGetValue = mdfGetValue("changeDate");
		if (mdfGetValue instanceof Date) {
			return (Date) mdfGetValue;
		}
		// Der Wert kann auch als Zeichenkette vorliegen
		if (mdfGetValue instanceof String) {
			try {
				// DateFormat.getInstance() parses with the default locale's short date-time style,
				// so only strings in that format succeed.
				return DateFormat.getInstance().parse((String) mdfGetValue);
			} catch (ParseException e) {
				// Fallback wenn wir es nicht parsen können: aktuelle Zeit
				return new Date(System.currentTimeMillis());
			}
		}
		// Values that are neither Date nor String reach this cast; null passes through as null.
		return (Date) mdfGetValue("changeDate");

	}

	@Override
	public void mdfSetCheckSum(String checkSum, Object guard) {
		if (checkGuard(guard))
			mdfSetValue("checkSum", checkSum);
	}

	@Override
	public String mdfGetCheckSum() {
		return (String) mdfGetValue("checkSum");
	}

	@Override
	public IStatus mdfReattachFile(File file) {
		// Passing null as the new file name leaves the naming to the attach parameter and the file
		// manager.
		return mdfReattachFile(file, null);
	}

	@Override
	public IStatus mdfReattachFile(File file, String newFileName) {
		MDFFileAttachParameter attachParamter = new MDFFileAttachParameter(file, newFileName, this);
		// Here the file manager comes from the outermost package, while getFile and checkGuard use
		// the repository's manager.
		IMDFFileManager filemanager = mdfGetOutermostPackage().getFileManager();
		if (filemanager != null) {
			return filemanager.attachFile2MDFFileObject(attachParamter);
		} else {
			// No file manager means nothing is attached, and an ERROR status is returned.
			return new Status(IStatus.ERROR, "vellavex.mdf", "filemanager not found");
		}
	}

	@Override
	public boolean isInTransfer() {
		return _intTransfer.get();
	}

	@Override
	public boolean setInTransfer() {
		// Only the caller that switches the flag from false to true gets true; a second call
		// returns false until resetInTransfer runs.
		return _intTransfer.compareAndSet(false, true);
	}

	@Override
	public boolean resetInTransfer() {
		// Returns false when the file was not in transfer, so a repeated reset can be detected.
		return _intTransfer.compareAndSet(true, false);
	}

	@Override
	public boolean hasNewerVersion() {
		return _hasNewerVersion.get();
	}

	@Override
	public boolean setHasNewVersion() {
		// Works like setInTransfer: true only for the call that actually raises the flag.
		return _hasNewerVersion.compareAndSet(false, true);
	}

	@Override
	public boolean resetHasNewerVersion() {
		return _hasNewerVersion.compareAndSet(true, false);
	}

	@Override
	public boolean moveFileOnUUIDChange(Map<String, String> uuidChanges) {
		// A true result means either there was nothing to do or the move worked; false is returned
		// only when the move failed or changed no file.
		if (getUUID() == null) {
			return true;
		}
		// The helper maps the current UUID back to its value before the change; null means this
		// object is not in the map.
		String originalUUID = FileExportImportHelper.getOriginalUuid(uuidChanges, getUUID());
		if (originalUUID == null) {
			return true;
		}
		// Falls wir noch die gleiche UUID haben ist alles gut
		if (getUUID().equals(originalUUID)) {
			return true;
		}
		// Wenn der Filemanager noch nicht verfügbar ist, dann belassen wir es beim aktuellen File.
		IMDFFileManager fileManager = mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
			return true;
		}
		// Ohne echte Datei gibt es nichts zu verschieben
		IMDFResource resource = getFile();
		if (resource == null) {
			return true;
		}
		// A managed file is moved only when it is a workspace definition and is not an
		// import/export configuration file; all other files fall through to the move.
		if (fileManager.isManagedFile(this)) {
			// Managed Files werden nur als Workspace-Definition verschoben
			if (!fileManager.isManagedFilesWorkspaceDefiniton(this)) {
				return true;
			}
			// aber nicht als Datei aus der Import-/Export-Konfiguration
			if (fileManager.isModelImExportConfigurationFile(this)) {
				return true;
			}
		}
		// An dieser Stelle ist klar, dass alle Voraussetzungen erfüllt sind, um die aktuelle Datei zurückzurollen
		IPath filesRoot = fileManager.getFileLocationManager().getRootFilesDirectoryInWorkspace(mdfGetOutermostPackage());
		IPath pathToOriginalFile = fileManager.getFileLocationManager().getLocationByUUID(filesRoot, originalUUID, repository);
		if (pathToOriginalFile == null) {
			return true;
		}
		// The move target keeps the original file name inside the original UUID's folder.
		File origFile = new File(pathToOriginalFile.toFile(), mdfGetOrigFileName());
		Map<MDFFile, File> toMove = new HashMap<>();
		toMove.put(this, origFile);
		List<FileChange> fileChanges = new ArrayList<>();
		// The file manager fills fileChanges with what it actually moved.
		IStatus status = fileManager.moveRelatedFilesToNewLocation(toMove, this, fileChanges);
		if (!status.isOK()) {
			Log.log(status);
			return false;
		}
		// A status of OK with no recorded change still counts as a failed move.
		if (fileChanges.isEmpty()) {
			return false;
		}
		return true;
	}

}
