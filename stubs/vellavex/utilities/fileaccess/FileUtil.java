// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.fileaccess;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers for files and folders.
 */
public final class FileUtil {

	/** Characters that may not stand in a file or folder name on common file systems. */
	private static final String INVALID_PATH_SEGMENT_CHARACTERS = "\\/:*?\"<>|"; //$NON-NLS-1$

	private FileUtil() {
	}

	/**
	 * Deletes a folder with all its content (or a file).
	 *
	 * @return whether it is gone
	 */
	public static boolean deleteDir(final File dir) {
		final File[] children = dir.listFiles();
		if (children != null) {
			for (final File child : children) {
				if (!Files.isSymbolicLink(child.toPath())) {
					deleteDir(child);
				} else {
					child.delete();
				}
			}
		}
		return dir.delete() || !dir.exists();
	}

	/**
	 * Copies a folder with all its content into the target folder, which is created when needed.
	 *
	 * @param overwrite whether existing files in the target are replaced (else they are kept)
	 * @throws IOException when a file cannot be copied
	 */
	public static void copyDir(final File source, final File target, final boolean overwrite) throws IOException {
		Files.createDirectories(target.toPath());
		final File[] children = source.listFiles();
		if (children == null) {
			throw new IOException("Not a readable folder: " + source); //$NON-NLS-1$
		}
		for (final File child : children) {
			final File targetChild = new File(target, child.getName());
			if (child.isDirectory()) {
				copyDir(child, targetChild, overwrite);
			} else if (overwrite) {
				Files.copy(child.toPath(), targetChild.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			} else if (!targetChild.exists()) {
				Files.copy(child.toPath(), targetChild.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/**
	 * @return the name with each character that may not stand in a file or folder name (and each control character)
	 *         replaced by {@code _}
	 */
	public static String correctPathSegment(final String segment) {
		final StringBuilder corrected = new StringBuilder(segment.length());
		for (final char c : segment.toCharArray()) {
			corrected.append(INVALID_PATH_SEGMENT_CHARACTERS.indexOf(c) >= 0 || Character.isISOControl(c) ? '_' : c);
		}
		return corrected.toString();
	}

	/**
	 * @return whether the file exists and cannot be written: it is read-only or another process holds a lock on it
	 */
	public static boolean isFileLocked(final File file) {
		if (!file.exists()) {
			return false;
		}
		if (!file.canWrite()) {
			return true;
		}
		try (RandomAccessFile access = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
				FileChannel channel = access.getChannel()) {
			final FileLock lock = channel.tryLock();
			if (lock == null) {
				return true;
			}
			lock.release();
			return false;
		} catch (final OverlappingFileLockException | IOException e) {
			return true;
		}
	}
}
