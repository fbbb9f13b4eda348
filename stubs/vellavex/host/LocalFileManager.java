// Stands in for the host program's file manager (the IMDFFileManager service with the id "FileManager", also
// handed in by the model server): keeps the file of a file object in files/<UUID>/<original name> in the
// workspace, on the local file system; no file repository. Only the members this project calls; the others
// throw UnsupportedOperationException.
package vellavex.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.impl.MDFRichText;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.filesupport.AbstractFileManager;
import vellavex.mdf.filesupport.GetFilesAndRichTextsEnvironment;
import vellavex.mdf.filesupport.IFileLocationManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.MDFFileAttachParameter;
import vellavex.mdf.filesupport.PutFilesEnvironment;
import vellavex.mdf.filesupport.PutRichTextsEnvironment;
import vellavex.mdf.filesupport.RenameFileEnvironment;
import vellavex.mdf.filesupport.RichTextData;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.utilities.Pair;
import vellavex.utilities.status.ResultStatus;
import vi.status.nodsl.base.IResultStatus;

public class LocalFileManager extends AbstractFileManager {

	/** The folder of the files in the current workspace. */
	private static File root() {
		return WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("files", true); //$NON-NLS-1$
	}

	@Override
	public String getId() {
		return "FileManager"; //$NON-NLS-1$
	}

	@Override
	public IStatus attachFile2MDFFileObject(final MDFFileAttachParameter param) {
		final MDFFile mdfFile = param.getMDFFile();
		final String name = param.getNewFileName() != null ? param.getNewFileName() : param.getFile().getName();
		final File target = new File(new File(root(), mdfFile.getUUID()), name);
		try {
			Files.createDirectories(target.getParentFile().toPath());
			Files.copy(param.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (final IOException e) {
			return Status.error("attach failed", e); //$NON-NLS-1$
		}
		mdfFile.mdfSetFileID(generateFileID(), this);
		mdfFile.mdfSetOrigFileName(name, this);
		mdfFile.mdfSetFileSize(target.length(), this);
		mdfFile.mdfSetCheckSum(calculateChecksum(target), this);
		mdfFile.mdfSetFileCreationTime(new Date(target.lastModified()), this);
		mdfFile.mdfSetFileLastModificationTime(new Date(target.lastModified()), this);
		return Status.OK_STATUS;
	}

	@Override
	public IMDFResource getResource(final MDFFile mdfFile) {
		if (mdfFile.mdfGetOrigFileName() == null) {
			return null;
		}
		final File file = new File(new File(root(), mdfFile.getUUID()), mdfFile.mdfGetOrigFileName());
		return (IMDFResource) Proxy.newProxyInstance(IMDFResource.class.getClassLoader(), new Class<?>[] { IMDFResource.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getFile" -> file; //$NON-NLS-1$
				case "getMDFFile" -> mdfFile; //$NON-NLS-1$
				case "hasLocalCopy" -> file.isFile(); //$NON-NLS-1$
				case "getCheckSum" -> mdfFile.mdfGetCheckSum(); //$NON-NLS-1$
				case "getLocation" -> file.getParent(); //$NON-NLS-1$
				// the export keeps resources in hash sets
				case "hashCode" -> System.identityHashCode(proxy); //$NON-NLS-1$
				case "equals" -> proxy == args[0]; //$NON-NLS-1$
				default -> throw new UnsupportedOperationException(method.getName());
				});
	}

	@Override
	public String calculateChecksum(final File file) {
		try {
			return MDFRichText.createCheckSum(List.of(Files.readAllBytes(file.toPath())));
		} catch (final IOException e) {
			return null;
		}
	}

	@Override
	public String generateFileID() {
		return UUID.randomUUID().toString();
	}

	/** A file object is valid when its file is there. */
	@Override
	public boolean isValid(final MDFFile file) {
		return file.mdfGetOrigFileName() == null || new File(new File(root(), file.getUUID()), file.mdfGetOrigFileName()).isFile();
	}

	/** No file here is managed by a file repository. */
	@Override
	public boolean isManagedFile(final MDFFile mdffile) {
		return false;
	}

	@Override
	public IFileLocationManager getFileLocationManager() {
		return (IFileLocationManager) Proxy.newProxyInstance(IFileLocationManager.class.getClassLoader(), new Class<?>[] { IFileLocationManager.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getRootFilesDirectoryInWorkspace" -> new Path(root().getAbsolutePath()); //$NON-NLS-1$
				default -> throw new UnsupportedOperationException(method.getName());
				});
	}

	/** The export asks for files without a local copy: with no file repository there is none to get. */
	@Override
	public IResultStatus<Pair<Set<File>, Set<IMDFResource>>> getFiles(final GetFilesAndRichTextsEnvironment env, final IProgressMonitor monitor) {
		return ResultStatus.createWarning(new Pair<>(Set.of(), Set.of()), "no file repository to get files from"); //$NON-NLS-1$
	}

	// Not called by this project.

	@Override
	public IRichTextResource getResource(final MDFRichText richText) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IResultStatus<IMDFResource> copyFileIntoWorkspaceAndGetResources(final MDFFile target, final File origin) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus putFiles(final PutFilesEnvironment env, final IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStatus putRichTexts(final PutRichTextsEnvironment env, final IProgressMonitor monitor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IResultStatus<Pair<String, String>> renameFile(final RenameFileEnvironment env) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IResultStatus<String> loadRichTextContent(final IRichTextResource resource) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RichTextData readRichTextData(final MDFRichText richText, final String defaultText, final boolean checkDocLink, final boolean guessDocLinks,
			final Map<String, List<Pair<String, String>>> errorsDuringMerging) {
		throw new UnsupportedOperationException();
	}
}
