package ru.jallezo.mdf.impl.locallychanged;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * The relation changes made locally on one source object, by role name, in the order they were
 * made.
 */
public class LocallyChangedRelation {

	private final MDFObjectWrapper _source;

	private final Map<String, List<IRelationChange>> _changesByRoleName = new LinkedHashMap<String, List<IRelationChange>>();

	public LocallyChangedRelation(final MDFObjectWrapper source) {
		_source = source;
	}

	/**
	 * Records a change; the list for the role is created on first use.
	 */
	public void addRelation(final String roleName, final IRelationChange relationChange) {
		List<IRelationChange> changes = _changesByRoleName.get(roleName);
		if (changes == null) {
			changes = new ArrayList<IRelationChange>();
			_changesByRoleName.put(roleName, changes);
		}
		changes.add(relationChange);
	}

	/**
	 * @return the changes of the role, null if none was recorded
	 */
	public List<IRelationChange> get(final String roleName) {
		return _changesByRoleName.get(roleName);
	}

	/**
	 * Live view of the changes by role name.
	 */
	public Set<Map.Entry<String, List<IRelationChange>>> entrySet() {
		return _changesByRoleName.entrySet();
	}

	public MDFObject getSourceArtifact() {
		return _source.getArtifact();
	}

	public String getXMIID() {
		return _source.getXmiid();
	}

	@Override
	public String toString() {
		return _source + " " + _changesByRoleName;
	}
}
