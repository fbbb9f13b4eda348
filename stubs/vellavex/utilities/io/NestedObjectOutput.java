// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream (e.g. an {@link java.io.ObjectOutputStream}) made on top of an output stream, for a try-with-resources
 * block: closing closes both; when making the stream on top fails, the stream below is closed at once.
 *
 * @param <T> type of the stream on top
 */
public class NestedObjectOutput<T extends Closeable> implements Closeable {

	/**
	 * Makes the stream on top of an output stream.
	 *
	 * @param <T> type of the stream on top
	 */
	@FunctionalInterface
	public interface StreamFactory<T> {

		T create(OutputStream output) throws IOException;
	}

	private final OutputStream _output;

	private final T _stream;

	/**
	 * @param factory makes the stream on top
	 * @param output the stream below
	 * @throws IOException when the stream on top cannot be made
	 */
	public NestedObjectOutput(final StreamFactory<T> factory, final OutputStream output) throws IOException {
		_output = output;
		try {
			_stream = factory.create(output);
		} catch (final IOException | RuntimeException e) {
			output.close();
			throw e;
		}
	}

	/**
	 * @return the stream on top
	 */
	public T getStream() {
		return _stream;
	}

	@Override
	public void close() throws IOException {
		try {
			_stream.close();
		} finally {
			_output.close();
		}
	}
}
