package vellavex.mdf.util.filter;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This extension filters only the objects are valid which exists from the given
 * name parent role from specific relationship.
 * 
 * 
 */
public class ParentRelationFilter extends AbstractJustCheckingFilterExtension {

	private String _containingRoleName;

	/**
	 * Creates a filter which extends from the given relationship name of parent
	 * Role.
	 * 
	 * @param containingRoleName
	 *            parent role from the child relationship. often like parent
	 *            enterprise etc.
	 */
	public ParentRelationFilter(String containingRoleName) {

		_containingRoleName = containingRoleName;
	}

	@Override
	protected boolean isValid(RefObject child) {

		// retrieves parent(from containment) relationship(name) of actual child
		MDFObject composite = ((MDFObject) child).refImmediateComposite();
		// Objects with no composite parent are always rejected.
		if (composite == null) {
			return false;
		}

		String childRoleName = child.refGetContainingRolenameFromParent();

		// The role names are compared case-sensitively. A null _containingRoleName throws
		// NullPointerException here.
		if (_containingRoleName.equals(childRoleName)) {
			return true;
		} else {
			return false;
		}
	}
}
