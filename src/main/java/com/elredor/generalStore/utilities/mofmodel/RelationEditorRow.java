package com.elredor.generalStore.utilities.mofmodel;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This class represents simple structure containing artefact name as well as name of relation between it and some other artefact.
 */
@Keep
@KeepPublicProtectedClassMembers
public class RelationEditorRow {
	/**
	 * Only _proxy changes after construction. The synchronized accessors make a proxy set on one
	 * thread visible to the others.
	 */
	private MDFObject _pastedArtefact;
	private MDFObject _sourceArtefact;
	private String _relationName;
	private MDFObject _relatedArtefact;
	private MDFObject _proxy;

	/**
	 * Constructor
	 * @param pastedArtefact first column right after paste from clipboard (eliminating element with unkown name as well as file)
	 * @param sourceArtefact second column (nearest artefact with known name removing source artefact of container (aka TRComposite) )
	 * @param relationName relation connecting both previous artefacts
	 * @param relatedArtefact artefact from clipboard in third column (also eliminating element with unkown name from pasted item)
	 * @param proxy error proxy of pasted artefact
	 */
	public RelationEditorRow(MDFObject pastedArtefact, MDFObject sourceArtefact, String relationName, MDFObject relatedArtefact, MDFObject proxy){
		// The three artefacts are stored as the results of getNearestNonHiddenParent, not as
		// passed in. The relation name and proxy are stored as given.
		_pastedArtefact = RelationEditorUtil.getNearestNonHiddenParent(pastedArtefact);
		_sourceArtefact = RelationEditorUtil.getNearestNonHiddenParent(sourceArtefact);
		_relationName = relationName;
		_relatedArtefact = RelationEditorUtil.getNearestNonHiddenParent(relatedArtefact);
		_proxy = proxy;
	}

	/**
	 * @return the _pastedArtefact
	 */
	public synchronized MDFObject getPastedArtefact() {
		return _pastedArtefact;
	}

	/**
	 * @return the _sourceArtefact
	 */
	public synchronized MDFObject getSourceArtefact() {
		return _sourceArtefact;
	}
	
	/**
	 * @return the _relationName
	 */
	public synchronized String getRelationName() {
		return _relationName;
	}
	
	/**
	 * @return the _relatedArtefact
	 */
	public synchronized MDFObject getRelatedArtefact() {
		return _relatedArtefact;
	}

	/**
	 * @return the _proxy
	 */
	public synchronized MDFObject getProxy() {
		return _proxy;
	}

	/**
	 * @param proxy the proxy to set
	 */
	public synchronized void setProxy(MDFObject proxy) {
		this._proxy = proxy;
	}



}
