package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

import java.util.Collection;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Sub-service of repository related to proxy-elements management.
 */
public interface IProxyRepositoryService
{
	/**
	 * Get a proxy for the artifact
	 * 
	 * @param xmiId The xmiid of the proxy to get.
	 * 
	 * @return Is null if no proxy was found.
	 */
	public AbstractMDFObjectProxy getProxy(String xmiId);

	/**
	 * Get a proxy by its uuid.
	 * 
	 * @param uuid The uuid.
	 * 
	 * @return The proxy or null if no proxy for this uuid was found.
	 */
	public AbstractMDFObjectProxy getProxyByUuid(String uuid);

	/**
	 * Create a MDFObjectProxy for the given uuid (optional) and xmid, both non-null.
	 * 
	 * @param uuid The uuid, you can pass null if the component of the artifact does not reside in registry or is unservicable for this moment.
	 * @param xmiId The xmiid, which can not be null!
	 * 
	 * @return The mdf object proxy (never null)
	 */
	public MDFObjectProxy createMDFObjectProxy(String uuid, String xmiId);

	/**
	 * INTERNAL METHOD! NOT TO BE CALLED OUTSIDE MODEL!! Not only remove the given object's proxy but implictitly make sure that MOFReferenceImpl
	 * knows that the MofReference for that cleaned XmiId has not to be maintained any more. This is when MofReference itself is deleted or when a
	 * non-temporary MofReference finds itself no longer referenced by any relation. In that way, XmiId can be reused and it is taken care in this
	 * method that the MofReference itself uses the cleaned XmiId any more.
	 * 
	 * @param xmiId The xmiid to remove!
	 */
	public void deleteProxy(String xmiId);

	/**
	 * INTERNAL method! NOT to be called outside model!!<br>
	 * Change the xmi id, which is the key for the reference hash map. Call this when the xmi id of an mdf element changes, which normally does not
	 * happen within one com session.
	 * 
	 * @param proxy The proxy to change the uuid for.
	 * @param newXmiId The new xmiid, which can not be null (otherwise this is actually a delete)
	 */
	public void changeProxyXmiId(AbstractMDFObjectProxy proxy, String newXmiId);

	/**
	 * INTERNAL Method! Change the uuid of a given proxy.
	 * 
	 * @param proxy The proxy to change the uuid for.
	 * @param uuid The new uuid, which may be null
	 */
	public void changeProxyUuid(AbstractMDFObjectProxy proxy, String uuid);

	/**
	 * INTERNAL Method! Release the value and reference lists of the given relation. Optionally this applies recursively to all composite children,
	 * referenced elements and/or to attributes. This is used when making a complete tree fault.
	 * 
	 * @param mdfObjectId The uuid of the mdfobject. Can be null
	 * @param xmiId The xmiid of the mdfobject
	 * @param transitiveCompositionRelation If true, the releasing of the relation is done via the composed and/or otherend collections.
	 * 
	 * @return The new proxy.
	 */
	public AbstractMDFObjectProxy replaceMdfObjectByProxy(String mdfObjectId, String xmiId, boolean transitiveCompositionRelation);

	/**
	 * INTERNAL Method! Replaces a single mdf object by a proxy.
	 * 
	 * @param proxy The proxy to replace the object
	 * @param object The object to replace
	 */
	public void replaceSingleMDFObjectByProxy(AbstractMDFObjectProxy proxy, MDFObject object);

	/**
	 * Creates a no read access proxy.
	 * 
	 * @param uuid The uuid of the proxy.
	 * @param xmiid The xmiid of the proxy.
	 * 
	 * @return The proxy.
	 */
	public MDFNoReadAccessProxy createNoReadAccessProxy(String uuid, String xmiid);

	/**
	 * Creates a proxy using the given proxy builder and uuid (optional) and xmiid.
	 * 
	 * @param proxyBuilder The builder to create the proxy
	 * @param uuid The uuid or null
	 * @param xmiId The xmiid.
	 * 
	 * @return The proxy.
	 */
	public AbstractMDFObjectProxy createAbstractMDFObjectProxy(IMDFObjectProxyBuilder proxyBuilder, String uuid, String xmiId);

	/**
	 * Unload a list of mdf objects recursively. In short, this drops all value links, container links and reference links hold by the objects in
	 * question, and replaces them with MDFObjectProxy instances. This should be used with caution, as this completely deletes all information about
	 * the objects and their children contained. Make sure that there is a mechanism to restore the data, as in a grid based environment. You can
	 * unload objects, which do not belong to the repository, via downside reference (parent).
	 * 
	 * @param rootElementsToUnload Elements to unload.
	 * @param ignoreMissingDynamicLoadInformation If true, a missing dynamic load information is ignored (reference which can not be retrieved).
	 *            Should be handled very cautiously.
	 * 
	 * @return Map from each unloaded object to its proxy.
	 */
	public Map<MDFObject, MDFObjectProxy> unload(Collection<MDFObject> rootElementsToUnload, boolean ignoreMissingDynamicLoadInformation);
}
