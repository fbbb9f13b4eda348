package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * One relation of an object as the public getters show it: the source object, the value of the
 * relation (a single object or the feature list), both role names, plain and fully qualified, and
 * the relation info. Iterating it yields the target objects; anything else the value may hold (an
 * unresolved proxy) is skipped.
 */
public class MDFReference implements Iterable<MDFObject> {

	private final MDFObject _source;

	private final Object _target;

	private final String _roleName;

	private final String _oppositeRoleName;

	private final String _roleNameFullyQualified;

	private final String _oppositeRoleNameFullyQualified;

	private final MDFRelationInfo _relationInfo;

	/**
	 * @param source the object holding the relation
	 * @param target value of the relation
	 * @param roleName name of the relation (the role of the targets)
	 * @param oppositeRoleName role name of the source as seen from the targets
	 * @param roleNameFullyQualified roleName qualified with the MOF path of its association
	 * @param oppositeRoleNameFullyQualified oppositeRoleName qualified the same way
	 * @param relationInfo relation info of the relation
	 */
	public MDFReference(final MDFObject source, final Object target, final String roleName, final String oppositeRoleName,
			final String roleNameFullyQualified, final String oppositeRoleNameFullyQualified, final MDFRelationInfo relationInfo) {
		_source = source;
		_target = target;
		_roleName = roleName;
		_oppositeRoleName = oppositeRoleName;
		_roleNameFullyQualified = roleNameFullyQualified;
		_oppositeRoleNameFullyQualified = oppositeRoleNameFullyQualified;
		_relationInfo = relationInfo;
	}

	public MDFObject getSource() {
		return _source;
	}

	/**
	 * @return the value of the relation: a single target, the collection of targets, or null
	 */
	public Object getTarget() {
		return _target;
	}

	public String getRoleName() {
		return _roleName;
	}

	public String getOppositeRoleName() {
		return _oppositeRoleName;
	}

	public String getRoleNameFullyQualified() {
		return _roleNameFullyQualified;
	}

	public MDFRelationInfo getRelationInfo() {
		return _relationInfo;
	}

	@Override
	public Iterator<MDFObject> iterator() {
		if (_target instanceof MDFObject) {
			return Collections.singleton((MDFObject) _target).iterator();
		}
		if (!(_target instanceof Collection)) {
			return Collections.emptyIterator();
		}
		final Iterator<?> targets = ((Collection<?>) _target).iterator();
		return new Iterator<MDFObject>() {

			private MDFObject _next;

			@Override
			public boolean hasNext() {
				while (_next == null && targets.hasNext()) {
					final Object target = targets.next();
					if (target instanceof MDFObject) {
						_next = (MDFObject) target;
					}
				}
				return _next != null;
			}

			@Override
			public MDFObject next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				final MDFObject next = _next;
				_next = null;
				return next;
			}
		};
	}

	@Override
	public String toString() {
		return _roleNameFullyQualified + ": " + _target;
	}
}
