// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Strings in the binary delta model: the length of their UTF-8 bytes (-1 for {@code null}), then the bytes.
 */
final class BinaryData {

	private BinaryData() {
	}

	static void writeString(final DataOutputStream out, final String text) throws IOException {
		if (text == null) {
			out.writeInt(-1);
			return;
		}
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	static String readString(final DataInputStream in) throws IOException {
		final int length = in.readInt();
		if (length < 0) {
			return null;
		}
		final byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
