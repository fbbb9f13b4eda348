/*
 * Holds the inputs for moving an artifact within a context. These are the common parent container
 * on the original side and on the reuse side, the artifact to clone, and the clone environment,
 * all set once in the constructor.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.CloneEnvironment;

public class MoveInContextSync {

	private final MContainer<?> _commonParentContainerOfOriginal;
	private final MContainer<?> _commonParentContainerOfReuse;
	private final MDFObject _artifactToClone;
	private final CloneEnvironment _cloneEnvironment;
	
	/**
	 * No null checks are made; each getter returns exactly the reference passed in here.
	 */
	public MoveInContextSync(MContainer<?> commonParentContainerOfOriginal, MContainer<?> commonParentContainerOfReuse, MDFObject artifactToClone, CloneEnvironment cloneEnvironment){
		
		_commonParentContainerOfOriginal = commonParentContainerOfOriginal;
		_commonParentContainerOfReuse = commonParentContainerOfReuse;
		_artifactToClone = artifactToClone;
		_cloneEnvironment = cloneEnvironment;
	}

	public MContainer<?> getCommonParentContainerOfOriginal() {
		return _commonParentContainerOfOriginal;
	}

	public MContainer<?> getCommonParentContainerOfReuse() {
		return _commonParentContainerOfReuse;
	}

	public MDFObject getArtifactToClone() {
		return _artifactToClone;
	}

	public CloneEnvironment getCloneEnvironment() {
		return _cloneEnvironment;
	}

}
