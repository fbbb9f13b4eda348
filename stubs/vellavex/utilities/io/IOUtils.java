// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Helpers for streams.
 */
public final class IOUtils {

	private static final int BUFFER_SIZE = 64 * 1024;

	private IOUtils() {
	}

	/**
	 * Copies the input to the output.
	 *
	 * @param input the stream to read
	 * @param output the stream to write
	 * @param closeInput whether the input is closed at the end
	 * @param closeOutput whether the output is closed at the end
	 * @param monitor is told of each kilobyte copied; may be {@code null}
	 * @return the number of bytes copied
	 * @throws IOException when reading or writing fails
	 */
	public static long copy(final InputStream input, final OutputStream output, final boolean closeInput, final boolean closeOutput,
			final IProgressMonitor monitor) throws IOException {
		long count = 0;
		try {
			final byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = input.read(buffer)) >= 0) {
				output.write(buffer, 0, read);
				count += read;
				if (monitor != null) {
					monitor.worked(read / 1024);
				}
			}
			output.flush();
		} finally {
			try {
				if (closeInput) {
					input.close();
				}
			} finally {
				if (closeOutput) {
					output.close();
				}
			}
		}
		return count;
	}
}
