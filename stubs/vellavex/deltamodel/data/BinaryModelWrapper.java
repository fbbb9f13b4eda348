// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel.data;

import java.util.EnumMap;
import java.util.Map;

import vellavex.deltamodel.io.BinaryReader;
import vellavex.deltamodel.io.BinaryWriter;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.deltamodel.io.IBinaryWriter;

/**
 * Holds a binary delta model in memory, as one byte array per section. Sections are written and read
 * independently, so a reader may read them in another order than the writer wrote them.
 */
public class BinaryModelWrapper implements IBinaryModelWrapper {

	private static final long serialVersionUID = 1L;

	/** Major version of the data format written. */
	public static final int MAJOR_VERSION = 1;

	/** Minor version of the data format written. */
	public static final int MINOR_VERSION = 0;

	/**
	 * The sections of a binary delta model.
	 */
	public enum Section {
		/** Model info and data format version. */
		MODEL_INFO,
		/** The table of strings used by key. */
		STRINGS,
		/** Removed, read-only, changed-UUID, added, changed and no-read-access objects. */
		OBJECTS,
		/** Relations, grouped by source object. */
		RELATIONS,
		/** Variants (branches). */
		VARIANTS,
		/** Context UUID replacements. */
		CONTEXT_MAPPINGS,
		/** Objects checked in implicitly. */
		IMPLICIT_CHECKINS,
		/** UUID to XMI id pairs of proxies. */
		UUID_TO_XMIID_PAIRS
	}

	private final Map<Section, byte[]> _sections = new EnumMap<Section, byte[]>(Section.class);

	private boolean _empty = true;

	private long _nextFreeArtifactId;

	@Override
	public IBinaryWriter createWriter() {
		return new BinaryWriter(this);
	}

	@Override
	public IBinaryReader createReader() {
		return new BinaryReader(this);
	}

	@Override
	public synchronized boolean isEmpty() {
		return _empty;
	}

	@Override
	public int getMajorVersion() {
		return MAJOR_VERSION;
	}

	@Override
	public int getMinorVersion() {
		return MINOR_VERSION;
	}

	@Override
	public synchronized long getNextFreeArtifactId() {
		return _nextFreeArtifactId;
	}

	@Override
	public synchronized void setNextFreeArtifactId(final long nextFreeArtifactId) {
		_nextFreeArtifactId = nextFreeArtifactId;
	}

	/**
	 * @return the bytes of the section; empty when it was not written
	 */
	public synchronized byte[] getSection(final Section section) {
		final byte[] data = _sections.get(section);
		return data == null ? new byte[0] : data;
	}

	/**
	 * Replaces the whole content.
	 *
	 * @param sections the bytes of each section written
	 * @param empty whether the content holds no change
	 */
	public synchronized void setContent(final Map<Section, byte[]> sections, final boolean empty) {
		_sections.clear();
		_sections.putAll(sections);
		_empty = empty;
	}
}
