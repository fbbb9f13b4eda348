/*
 * Collects the instances of one JMI class that sit under the loaded instances of one or more
 * parent classes, optionally passing each through a filter. For each parent class, getAllInstances
 * asks MDFObjectUtil for the loaded parents, then for the loaded instances of _clazz under each
 * parent, and keeps those the filter accepts. A single parent class is wrapped in a one-element
 * list, and a null filter keeps every instance.
 */
package com.elredor.generalStore.utilities.mofmodel.instanceprovider;

import vellavex.mdf.util.filter.IFilterExtension;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * this class resolves all elements of a special type generically. as its input, it contains the
 * outermostPackage which contains the desired type. the container type where it is searched for and the
 * children/typ who retrieved as the result of the search operation.
 */
public class AllInstancesProvider {
	private MDFOutermostPackage _outermostPackage;
	private Collection<Class<? extends RefClass>> _parents;
	protected Class<? extends RefClass> _clazz;
	private IFilterExtension _filter = null;

	public AllInstancesProvider(MDFOutermostPackage outermostPackage,
			Class<? extends RefClass> parent, Class<? extends RefClass> clazz) {
		this(outermostPackage, parent, clazz, null);
	}

	public AllInstancesProvider(MDFOutermostPackage outermostPackage,
			Class<? extends RefClass> parent, Class<? extends RefClass> clazz,
			IFilterExtension filter) {
		// Wrapping the single parent in a list lets getAllInstances handle both constructor forms
		// with the same loop.
		this(outermostPackage, getCollection(parent), clazz, filter);
	}

	public AllInstancesProvider(MDFOutermostPackage outermostPackage,
			Collection<Class<? extends RefClass>> parents,
			Class<? extends RefClass> clazz, IFilterExtension filter) {
		this._outermostPackage = outermostPackage;
		this._parents = parents;
		this._clazz = clazz;
		this._filter = filter;
	}

	private static Collection<Class<? extends RefClass>> getCollection(
			Class<? extends RefClass> parent) {
		Collection<Class<? extends RefClass>> parents = new ArrayList<Class<? extends RefClass>>();
		parents.add(parent);
		return parents;
	}

	/**
	 * Results keep iteration order and are not deduplicated, so an instance found under two
	 * parents is added twice.
	 */
	public List<MDFObject> getAllInstances() {
		List<MDFObject> retVal = new ArrayList<MDFObject>();
		for (Class<? extends RefClass> class1 : _parents) {
			Collection<RefObject> allOfType = MDFObjectUtil
					.getAllLoadedOfTypeSafe(this._outermostPackage, class1);
			for (RefObject parent : allOfType) {
				Collection<RefObject> allInstancesOfType = MDFObjectUtil
						.getAllLoadedOfType(this._outermostPackage, this._clazz,
								parent);
				for (RefObject refObject : allInstancesOfType) {
					// Each returned RefObject must be an MDFObject, or this cast throws
					// ClassCastException.
					MDFObject mdfObject = (MDFObject) refObject;
					MDFObject filter = filter(mdfObject);
					// Only a null filter result drops the element; any non-null result keeps the
					// original mdfObject, not the returned object.
					if(filter == null)
						continue;
					retVal.add(mdfObject);
				}
			}
		}
		return retVal;
	}

	private MDFObject filter(MDFObject mdfObject) {
		if(_filter == null){
			return mdfObject;
		}
		// A new empty HashSet is passed on every call.
		return (MDFObject) _filter.filter(mdfObject,new HashSet<>());
	}
}
