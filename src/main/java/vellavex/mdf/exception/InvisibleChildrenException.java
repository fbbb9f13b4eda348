package vellavex.mdf.exception;

import java.util.Collections;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when an operation would have to handle contents of an object that the current user can't
 * read, e.g. delete, clone or replace an object with invisible children.
 */
public class InvisibleChildrenException extends RuntimeException {

	private static final long serialVersionUID = -2204862340468925317L;

	/**
	 * the invisible artifacts with their UUIDs.
	 */
	private final Map<MDFObject, String> _invisibleArtifacts;

	private final MDFObject _parent;

	/**
	 * @param parent
	 *            the object whose contents are (partly) invisible
	 */
	public InvisibleChildrenException(MDFObject parent) {
		super(Messages.getString("InvisibleChildrenException.message", parent.getUUID())); //$NON-NLS-1$
		_parent = parent;
		_invisibleArtifacts = Collections.emptyMap();
	}

	/**
	 * @param invisibleArtifacts
	 *            the artifacts that are invisible, with their UUIDs
	 */
	public InvisibleChildrenException(Map<MDFObject, String> invisibleArtifacts) {
		super(Messages.getString("InvisibleChildrenException.messageArtifacts", invisibleArtifacts.values())); //$NON-NLS-1$
		_parent = null;
		_invisibleArtifacts = Collections.unmodifiableMap(invisibleArtifacts);
	}
}
