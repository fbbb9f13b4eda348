/*
 * Immutable pair of a class name and a role name, as stored by name in a knowledge base's mapping
 * table.
 */
package ru.jallezo.mdf.ownership;

public class MappingInformation implements IMappingInformation {

	private String _className;

	private String _roleName;

	public MappingInformation(String className, String roleName) {
		_className = className;
		_roleName = roleName;
	}

	@Override
	public String getClassName() {
		return _className;
	}

	@Override
	public String getRoleName() {
		return _roleName;
	}

}
