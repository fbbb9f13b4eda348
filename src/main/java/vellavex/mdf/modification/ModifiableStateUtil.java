package vellavex.mdf.modification;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Collects the modifiable states an operation requires.
 */
public class ModifiableStateUtil {

	private ModifiableStateUtil() {
	}

	/**
	 * Adds the states to the states required for the artifact. The outer map is keyed by the UUID of
	 * the artifact.
	 */
	public static void addRequiredModifiableState(Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
			MDFObject artifact, Set<ModifiableState> states) {
		Map<ModifiableObjectWrapper, Set<ModifiableState>> statesOfArtifact = requiredModifiableStates.computeIfAbsent(artifact.getUUID(),
				uuid -> new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>());
		statesOfArtifact.computeIfAbsent(new ModifiableObjectWrapper(artifact), wrapper -> EnumSet.noneOf(ModifiableState.class)).addAll(states);
	}
}
