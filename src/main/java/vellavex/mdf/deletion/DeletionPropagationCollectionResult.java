/*
 * Holds the outcome of getDeletePropagationResult as two insertion-ordered sets: objects whose
 * propagation succeeded, and the protected object that stopped each failed one. The getters return
 * the live sets, which that method fills directly.
 */
package vellavex.mdf.deletion;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

public class DeletionPropagationCollectionResult {
	private Set<MDFObject> _deletableElements;
	private Set<MDFObject> _authorityProtectedElements;
	
	public DeletionPropagationCollectionResult() {
		_deletableElements = new LinkedHashSet<MDFObject>();
		_authorityProtectedElements = new LinkedHashSet<MDFObject>();
	}

	/**
	 * @return Returns the _deletableElements.
	 */
	public Set<MDFObject> getDeletableElements() {
		return _deletableElements;
	}

	/**
	 * @return Returns the _authorityProtectedElements.
	 */
	public Set<MDFObject> getAuthorityProtectedElements() {
		return _authorityProtectedElements;
	}
	
	
}
