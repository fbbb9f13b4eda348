// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import vellavex.utilities.Pair;
import vellavex.utilities.status.ResultStatus;
import vi.status.nodsl.base.IResultStatus;

/**
 * Extracts zip archives with {@link java.util.zip}.
 */
public final class ZIPUtil {

	/** The first bytes of a zip archive (of its first local file header, or of the end record of an empty one). */
	private static final int[][] ZIP_SIGNATURES = { { 'P', 'K', 3, 4 }, { 'P', 'K', 5, 6 }, { 'P', 'K', 7, 8 } };

	private ZIPUtil() {
	}

	/**
	 * @return whether the file starts like a zip archive
	 * @throws IOException when the file cannot be read
	 */
	public static boolean isZipArchive(final File file) throws IOException {
		if (!file.isFile()) {
			return false;
		}
		final byte[] head = new byte[4];
		try (InputStream input = new FileInputStream(file)) {
			if (input.readNBytes(head, 0, 4) < 4) {
				return false;
			}
		}
		for (final int[] signature : ZIP_SIGNATURES) {
			if (head[0] == signature[0] && head[1] == signature[1] && head[2] == signature[2] && head[3] == signature[3]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the entries the environment names to their destination files.
	 *
	 * @return OK with the files that could not be written and why (empty when all were), WARNING when there are such
	 *         files
	 */
	public static IResultStatus<List<Pair<File, Throwable>>> unzipEntries(final ZipFile zipFile, final UnzipEnvironment environment,
			final IProgressMonitor monitor) {
		return unzipEntries(name -> {
			final ZipEntry zipEntry = zipFile.getEntry(name);
			return zipEntry == null ? null : zipFile.getInputStream(zipEntry);
		}, environment, monitor);
	}

	/** Opens the content of the entry of the name, {@code null} when the archive has none. */
	interface EntryOpener {

		InputStream open(String entryName) throws IOException;
	}

	/** Writes the entries the environment names, opened by the opener, to their destination files. */
	static IResultStatus<List<Pair<File, Throwable>>> unzipEntries(final EntryOpener opener, final UnzipEnvironment environment,
			final IProgressMonitor monitor) {
		final List<Pair<File, Throwable>> errors = new ArrayList<Pair<File, Throwable>>();
		for (final Map.Entry<String, Set<String>> entry : environment.getZipEntries().entrySet()) {
			for (final String destination : entry.getValue()) {
				final File file = new File(destination);
				try (InputStream input = opener.open(entry.getKey())) {
					if (input == null) {
						throw new IOException("No entry " + entry.getKey()); //$NON-NLS-1$
					}
					writeFile(input, file, monitor);
				} catch (final IOException e) {
					errors.add(new Pair<File, Throwable>(file, e));
				}
			}
		}
		return result(errors);
	}

	/**
	 * Extracts the entries of a zip stream into a folder, keeping their paths. The identifier of an entry is the
	 * first segment of its path.
	 *
	 * @param input the zip stream; it is closed at the end
	 * @param identifiersToExtract identifiers of the entries to extract; empty for all
	 * @param identifiersToIgnore identifiers of entries never extracted
	 * @param destinationDirectory the folder to extract to
	 * @param overwrite whether existing files are replaced (else they are kept)
	 * @param preserveTime whether the files get the modification time of their entries
	 * @param handler gets the first look at each entry; may be {@code null}
	 * @param monitor is told of the progress; may be {@code null}
	 * @return OK with the files that could not be written and why (empty when all were), WARNING when there are such
	 *         files
	 * @throws IOException when the zip stream cannot be read
	 */
	public static IResultStatus<List<Pair<File, Throwable>>> unzipEntries(final ZipInputStream input, final Set<String> identifiersToExtract,
			final Set<String> identifiersToIgnore, final File destinationDirectory, final boolean overwrite, final boolean preserveTime,
			final IZipEntryHandler handler, final IProgressMonitor monitor) throws IOException {
		final List<Pair<File, Throwable>> errors = new ArrayList<Pair<File, Throwable>>();
		try (ZipInputStream zipInput = input) {
			// the entry stream must survive handlers and copies that close what they read
			final InputStream entryInput = new FilterInputStream(zipInput) {

				@Override
				public void close() {
					// the zip stream stays open for the next entry
				}
			};
			ZipEntry entry;
			while ((entry = zipInput.getNextEntry()) != null) {
				if (monitor != null && monitor.isCanceled()) {
					break;
				}
				final String name = entry.getName();
				final String identifier = name.contains("/") ? name.substring(0, name.indexOf('/')) : name; //$NON-NLS-1$
				if (identifiersToIgnore.contains(identifier)
						|| !identifiersToExtract.isEmpty() && !identifiersToExtract.contains(identifier)) {
					continue;
				}
				if (handler != null && handler.handleEntry(entry, entryInput)) {
					continue;
				}
				final File file = new File(destinationDirectory, name);
				try {
					if (entry.isDirectory()) {
						Files.createDirectories(file.toPath());
					} else if (overwrite || !file.exists()) {
						writeFile(entryInput, file, monitor);
						if (preserveTime && entry.getTime() >= 0) {
							file.setLastModified(entry.getTime());
						}
					}
				} catch (final IOException e) {
					errors.add(new Pair<File, Throwable>(file, e));
				}
			}
		}
		return result(errors);
	}

	private static void writeFile(final InputStream input, final File file, final IProgressMonitor monitor) throws IOException {
		if (file.getParentFile() != null) {
			Files.createDirectories(file.getParentFile().toPath());
		}
		IOUtils.copy(input, new BufferedOutputStream(new FileOutputStream(file)), false, true, monitor);
	}

	private static IResultStatus<List<Pair<File, Throwable>>> result(final List<Pair<File, Throwable>> errors) {
		if (errors.isEmpty()) {
			return ResultStatus.createOK(errors);
		}
		return ResultStatus.createWarning(errors, errors.size() + " files could not be extracted"); //$NON-NLS-1$
	}
}
