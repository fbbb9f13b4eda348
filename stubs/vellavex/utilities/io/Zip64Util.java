// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.eclipse.core.runtime.IProgressMonitor;

import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipInputArchive;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import de.schlichtherle.io.rof.ReadOnlyFile;
import de.schlichtherle.io.rof.SimpleReadOnlyFile;

import vellavex.log.Log;
import vellavex.utilities.Pair;
import vi.status.nodsl.base.IResultStatus;

/**
 * Writes and reads large zip archives with TrueZIP.
 */
public final class Zip64Util {

	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	/**
	 * A TrueZIP input archive for try-with-resources blocks.
	 */
	public static class ExtendedZipInputArchive extends ZipInputArchive implements Closeable {

		/**
		 * @param file the archive
		 * @param encoding the encoding of the entry names
		 * @param preambled whether the archive may have data before its first entry
		 * @param postambled whether the archive may have data after its end
		 * @throws ZipException when the file is no zip archive TrueZIP can read
		 * @throws IOException when the file cannot be read
		 */
		public ExtendedZipInputArchive(final ReadOnlyFile file, final String encoding, final boolean preambled, final boolean postambled)
				throws UnsupportedEncodingException, FileNotFoundException, ZipException, IOException {
			super(file, encoding, preambled, postambled);
		}
	}

	private Zip64Util() {
	}

	/**
	 * Adds a file, or a folder with all its content, to the archive. The entry name of a file is its absolute path
	 * without the first {@code prefixLength} characters, with slashes as separators, below the entry folder.
	 *
	 * @param out the archive
	 * @param entryFolder the folder (entry name prefix) to put the entries in; {@code null} for the root
	 * @param file the file or folder
	 * @param prefixLength the number of leading characters of the absolute paths to leave out of the entry names
	 * @param filter selects the files to add; {@code null} for all
	 * @param entryName the entry name of the file itself instead of the one from its path; {@code null} to use that
	 * @param errors receives the files that could not be read, with the reason
	 * @param monitor is told of the progress; may be {@code null}
	 * @throws IOException when writing the archive fails
	 */
	public static void addFileRecursively(final ZipOutputArchive out, final String entryFolder, final File file, final int prefixLength,
			final FileFilter filter, final String entryName, final List<Pair<File, Throwable>> errors, final IProgressMonitor monitor)
			throws IOException {
		if (filter != null && !filter.accept(file)) {
			return;
		}
		String name = entryName != null ? entryName : file.getAbsolutePath().substring(prefixLength).replace('\\', '/');
		if (entryFolder != null) {
			name = entryFolder + (entryFolder.endsWith("/") ? "" : "/") + name; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (file.isDirectory()) {
			final File[] children = file.listFiles();
			if (children == null) {
				errors.add(new Pair<File, Throwable>(file, new IOException("Cannot list folder " + file))); //$NON-NLS-1$
				return;
			}
			for (final File child : children) {
				addFileRecursively(out, entryFolder, child, prefixLength, filter, null, errors, monitor);
			}
			return;
		}
		final InputStream input;
		try {
			input = new BufferedInputStream(new FileInputStream(file));
		} catch (final IOException e) {
			errors.add(new Pair<File, Throwable>(file, e));
			return;
		}
		try (InputStream in = input) {
			putEntry(out, name, file.lastModified(), in, monitor);
		}
	}

	/**
	 * Writes an entry with the content of the input ({@code null} for none, e.g. of a folder) to the archive.
	 */
	private static void putEntry(final ZipOutputArchive out, final String name, final long time, final InputStream input,
			final IProgressMonitor monitor) throws IOException {
		final ZipEntry entry = new ZipEntry(name);
		entry.setTime(time);
		out.putNextEntry(entry);
		if (input != null) {
			IOUtils.copy(input, out, false, false, monitor);
		}
		out.closeEntry();
	}

	/**
	 * Writes the entries of the environment (but those it ignores) to the archive.
	 *
	 * @throws IOException when a file cannot be read or writing the archive fails
	 */
	public static void zipEntries(final ZipOutputArchive out, final ZipEnvirnoment environment, final IProgressMonitor monitor)
			throws IOException {
		for (final Map.Entry<String, File> entry : environment.getZipEntries().entrySet()) {
			if (environment.isIgnored(entry.getKey())) {
				continue;
			}
			try (InputStream input = new BufferedInputStream(new FileInputStream(entry.getValue()))) {
				putEntry(out, entry.getKey(), entry.getValue().lastModified(), input, monitor);
			}
		}
	}

	/**
	 * Writes the entries the environment names to their destination files.
	 *
	 * @return OK with the files that could not be written and why (empty when all were), WARNING when there are such
	 *         files
	 */
	public static IResultStatus<List<Pair<File, Throwable>>> unzipEntries(final ZipInputArchive archive, final UnzipEnvironment environment,
			final IProgressMonitor monitor) {
		return ZIPUtil.unzipEntries(name -> {
			final de.schlichtherle.util.zip.ZipEntry zipEntry = archive.getEntry(name);
			return zipEntry == null ? null : archive.getInputStream(zipEntry);
		}, environment, monitor);
	}

	/**
	 * Removes entries from an archive file by writing it anew without them.
	 *
	 * @param zipFile the archive
	 * @param entryNames the names of the entries to remove
	 * @return whether the archive could be written anew; failures are logged
	 */
	public static boolean deleteEntry(final File zipFile, final Collection<String> entryNames) {
		final File temporary = new File(zipFile.getAbsolutePath() + ".tmp"); //$NON-NLS-1$
		try {
			try (ExtendedZipInputArchive in = new ExtendedZipInputArchive(new SimpleReadOnlyFile(zipFile), ENCODING, false, false);
					ZipOutputArchive out = new ZipOutputArchive(new BufferedOutputStream(new FileOutputStream(temporary)), ENCODING, null)) {
				for (final Enumeration<?> entries = in.entries(); entries.hasMoreElements();) {
					final de.schlichtherle.util.zip.ZipEntry entry = (de.schlichtherle.util.zip.ZipEntry) entries.nextElement();
					if (entryNames.contains(entry.getName())) {
						continue;
					}
					try (InputStream input = entry.isDirectory() ? null : in.getInputStream(entry)) {
						putEntry(out, entry.getName(), entry.getTime(), input, null);
					}
				}
			}
			Files.move(temporary.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (final IOException e) {
			Log.logException("Could not remove entries {0} from {1}", e, entryNames, zipFile); //$NON-NLS-1$
			temporary.delete();
			return false;
		}
	}
}
