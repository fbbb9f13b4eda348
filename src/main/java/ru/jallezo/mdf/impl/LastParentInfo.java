package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * The parent an object was removed from and the role under which the parent held it, kept by the
 * repository so the object can be put back (for example when it is moved or its removal is
 * processed later).
 */
public class LastParentInfo {

	private final MDFFeatured _lastParent;

	private final String _roleName;

	/**
	 * @param lastParent the former parent
	 * @param roleName role of the parent holding the child (the composite attribute of the child)
	 */
	public LastParentInfo(final MDFFeatured lastParent, final String roleName) {
		_lastParent = lastParent;
		_roleName = roleName;
	}

	/**
	 * @return the former parent
	 */
	public MDFFeatured getLatParent() {
		return _lastParent;
	}

	/**
	 * @return the role of the former parent that held the child
	 */
	public String getRoleName() {
		return _roleName;
	}

	@Override
	public String toString() {
		return _lastParent + "." + _roleName;
	}
}
