/*
 * Carries one scope change to listeners: the event type, the scope UUID, the affected artifacts
 * and the outermost package. The EventObject source is this class's simple name string, not the
 * object that raised the event. Apart from the package field, all fields are final.
 */
package vellavex.mdf.scope;

import java.util.Collection;
import java.util.EventObject;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class MDFScopeChangeEvent extends EventObject
{
	public static enum MDFScopeChangeEventType
	{
		SCOPE_ACTIVATED, 
		SCOPE_DEACTIVATED,
		ARTIFACTS_ADDED, 
		ARTIFACTS_REMOVED,
		SCOPE_PRE_DEACTIVATE,
		SCOPE_LOADED,
		SCOPE_PRE_ACTIVATED, 
		SCOPE_ACTIVATION_ABORTED
	}
	
	private final static long serialVersionUID = 1;
	private final MDFScopeChangeEventType _scopeChangeEventType;
	/**
	 * The collection is stored and returned as given, with no copy.
	 */
	private final Collection<Object> _changedArtifacts;
	private final String _scopeUUID;
	private MDFOutermostPackage _mdfOutermostPackage;

	public MDFScopeChangeEvent(String scopeUUID, MDFScopeChangeEventType scopeChangeEventType, Collection<Object> changedArtifacts,
			MDFOutermostPackage mdfOutermostPackage)
	{
		super(MDFScopeChangeEvent.class.getSimpleName());
		_scopeUUID = scopeUUID;
		_scopeChangeEventType = scopeChangeEventType;
		_changedArtifacts = changedArtifacts;
		_mdfOutermostPackage = mdfOutermostPackage;
		
	}

	public MDFScopeChangeEventType getScopeChangeEventType()
	{
		return _scopeChangeEventType;
	}
	
	public String getScopeUUID()
	{
		return _scopeUUID;
	}

	public MDFOutermostPackage getMdfOutermostPackage()
	{
		return _mdfOutermostPackage;
	}

	public Collection<Object> getChangedArtifacts()
	{
		return _changedArtifacts;
	}
}
