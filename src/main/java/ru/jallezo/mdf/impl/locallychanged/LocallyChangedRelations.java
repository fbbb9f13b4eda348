package ru.jallezo.mdf.impl.locallychanged;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * The relation changes made locally, by source object and then by role name.
 */
public class LocallyChangedRelations {

	private final Map<MDFObjectWrapper, LocallyChangedRelation> _changedRelations = new LinkedHashMap<MDFObjectWrapper, LocallyChangedRelation>();

	/**
	 * Records a change; the entry of the source is created on first use.
	 */
	public void addRelation(final MDFObjectWrapper source, final String roleName, final IRelationChange relationChange) {
		LocallyChangedRelation changedRelation = _changedRelations.get(source);
		if (changedRelation == null) {
			changedRelation = new LocallyChangedRelation(source);
			_changedRelations.put(source, changedRelation);
		}
		changedRelation.addRelation(roleName, relationChange);
	}

	/**
	 * @return the changes of the source, null if none was recorded
	 */
	public LocallyChangedRelation getLocallyChangedRelation(final MDFObjectWrapper source) {
		return _changedRelations.get(source);
	}

	/**
	 * Live view of the changes by source.
	 */
	public Set<Map.Entry<MDFObjectWrapper, LocallyChangedRelation>> entrySet() {
		return _changedRelations.entrySet();
	}
}
