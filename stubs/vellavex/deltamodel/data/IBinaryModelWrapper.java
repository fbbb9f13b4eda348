// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel.data;

import java.io.Serializable;

import vellavex.deltamodel.io.IBinaryReader;
import vellavex.deltamodel.io.IBinaryWriter;

/**
 * Holds a binary delta model; it is written with an {@link IBinaryWriter} and read with {@link IBinaryReader}s.
 */
public interface IBinaryModelWrapper extends Serializable {

	/**
	 * @return a writer whose content replaces the content of this wrapper when it is finished
	 */
	IBinaryWriter createWriter();

	/**
	 * @return a reader of the content of this wrapper, positioned at its start
	 */
	IBinaryReader createReader();

	/**
	 * @return whether the delta model holds no change (no object, relation, variant, context mapping, implicit check
	 *         in or UUID to XMI id pair)
	 */
	boolean isEmpty();

	/**
	 * @return the major version of the data format this wrapper writes
	 */
	int getMajorVersion();

	/**
	 * @return the minor version of the data format this wrapper writes
	 */
	int getMinorVersion();

	/**
	 * @return the next free numeric id of artifacts of the model the delta model was made from
	 */
	long getNextFreeArtifactId();

	void setNextFreeArtifactId(long nextFreeArtifactId);
}
