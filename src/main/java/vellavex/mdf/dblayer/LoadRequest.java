/*
 * Mutable holder of parameters for IDynamicLoadService.loadObjects(LoadRequest, monitor). Its
 * fields are public and are not validated.
 */
package vellavex.mdf.dblayer;

import vellavex.mdf.IMDFModelAccess;

import java.util.Collection;

public class LoadRequest {

	public IMDFModelAccess<?, ?> _database = null;

	public Collection<String> _uuids = null;
	public Collection<String> _xmiids = null;
	/**
	 * Zero means all levels are loaded, per the service contract.
	 */
	public int _numberOfLevels = 0;
	public StrategyHint _hint = null;
	public boolean _force = false;
	public boolean _loadOnlyArtifactInScope = true;
	public boolean _disableMicrodeltaReload = false;

	/**
	 * The full constructor does not set this field, so it stays true unless assigned directly.
	 */
	public boolean _undoable = true;

	public LoadRequest(IMDFModelAccess<?, ?> database, Collection<String> uuids, Collection<String> xmiids, int numberOfLevels, StrategyHint hint, boolean force, boolean loadOnlyArtifactInScope, boolean disableMicrodeltaReload) {
		_database = database;
		_uuids = uuids;
		_xmiids = xmiids;
		_numberOfLevels = numberOfLevels;
		_hint = hint;
		_force = force;
		_loadOnlyArtifactInScope = loadOnlyArtifactInScope;
		_disableMicrodeltaReload = disableMicrodeltaReload;
	}

	/**
	 * Leaves all defaults: null database and id collections, in-scope loading on, undo on.
	 */
	public LoadRequest() {
		// no args constructor
	}

}
