package ru.jallezo.mdf.impl;

import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

/**
 * Id to element map of a repository (by UUID or by XMI id). It holds the loaded objects and the
 * proxies of objects not loaded yet. As a {@link Map} it shows the loaded objects only, but
 * {@link #get(Object)} resolves a proxy: it loads the object dynamically when the repository
 * allows it. The stored map is time slice sensitive.
 */
public class ResolvingProxyMap extends AbstractMap<String, MDFObject> {

	private final MDFOutermostPackageImpl _outermostPackage;

	private final Map<String, Object> _innerMap;

	private final Map<String, MDFObject> _loadedMap = new LoadedMap();

	/**
	 * @param outermostPackage the repository, which also provides the model sequences of the
	 *            time slices
	 * @param map the map that stores the elements and proxies
	 */
	public ResolvingProxyMap(final MDFOutermostPackageImpl outermostPackage, final Map<String, Object> map) {
		_outermostPackage = outermostPackage;
		_innerMap = new TimeSliceSensitiveMap<String, Object>(outermostPackage, map);
	}

	/**
	 * @return the stored map, holding loaded objects and proxies
	 */
	public Map<String, Object> getInnerMap() {
		return _innerMap;
	}

	/**
	 * @return a live view of the loaded objects, which never loads anything
	 */
	public Map<String, MDFObject> getLoadedMap() {
		return _loadedMap;
	}

	/**
	 * Returns the loaded object; a proxy is loaded first if dynamic loading is possible, a foreign
	 * proxy gives its foreign object. Null if the id is unknown or the object cannot be loaded.
	 */
	@Override
	public MDFObject get(final Object id) {
		Object value = _innerMap.get(id);
		if (value instanceof MDFObject || value == null) {
			return (MDFObject) value;
		}
		if (value instanceof ForeignOutermostProxy) {
			return ((ForeignOutermostProxy) value).getForeignObject();
		}
		if (value instanceof MDFObjectProxy && _outermostPackage.isDynamicLoadEnabled() && !_outermostPackage.getDB().isInOfflineMode()) {
			final IDynamicLoadService dynamicLoadService = _outermostPackage.getDB().getDynamicLoadService();
			if (dynamicLoadService != null) {
				dynamicLoadService.loadMDFObjectProxies(_outermostPackage.getDB(), new MDFObjectProxy[] { (MDFObjectProxy) value });
				value = _innerMap.get(id);
			}
		}
		return value instanceof MDFObject ? (MDFObject) value : null;
	}

	@Override
	public boolean containsKey(final Object id) {
		return _innerMap.get(id) instanceof MDFObject;
	}

	/**
	 * Stores an object or a proxy.
	 *
	 * @return the value stored before, object or proxy
	 */
	public Object put(final String id, final Object value) {
		return _innerMap.put(id, value);
	}

	@Override
	public MDFObject put(final String id, final MDFObject value) {
		final Object previous = put(id, (Object) value);
		return previous instanceof MDFObject ? (MDFObject) previous : null;
	}

	@Override
	public MDFObject remove(final Object id) {
		final Object previous = _innerMap.remove(id);
		return previous instanceof MDFObject ? (MDFObject) previous : null;
	}

	@Override
	public void clear() {
		_innerMap.clear();
	}

	@Override
	public Set<Map.Entry<String, MDFObject>> entrySet() {
		return _loadedMap.entrySet();
	}

	/**
	 * @return the number of stored entries, proxies included
	 */
	public long getAllObjectsCount() {
		return _innerMap.size();
	}

	/**
	 * @return the number of loaded objects
	 */
	public long getLoadedObjectsCount() {
		return _loadedMap.size();
	}

	/**
	 * @return the size of the model as far as it is known, proxies included
	 */
	public int getEstimatedSize() {
		return _innerMap.size();
	}

	/**
	 * Drops all entries, so the map no longer keeps model objects reachable.
	 */
	public void detachModelReferences() {
		_innerMap.clear();
	}

	/**
	 * Live view of the loaded objects of the stored map.
	 */
	private final class LoadedMap extends AbstractMap<String, MDFObject> {

		@Override
		public MDFObject get(final Object id) {
			final Object value = _innerMap.get(id);
			return value instanceof MDFObject ? (MDFObject) value : null;
		}

		@Override
		public boolean containsKey(final Object id) {
			return _innerMap.get(id) instanceof MDFObject;
		}

		@Override
		public Set<Map.Entry<String, MDFObject>> entrySet() {
			return new AbstractSet<Map.Entry<String, MDFObject>>() {

				@Override
				public Iterator<Map.Entry<String, MDFObject>> iterator() {
					final Iterator<Map.Entry<String, Object>> entries = _innerMap.entrySet().iterator();
					return new Iterator<Map.Entry<String, MDFObject>>() {

						private Map.Entry<String, MDFObject> _next;

						@Override
						public boolean hasNext() {
							while (_next == null && entries.hasNext()) {
								final Map.Entry<String, Object> entry = entries.next();
								if (entry.getValue() instanceof MDFObject) {
									_next = new SimpleImmutableEntry<String, MDFObject>(entry.getKey(), (MDFObject) entry.getValue());
								}
							}
							return _next != null;
						}

						@Override
						public Map.Entry<String, MDFObject> next() {
							if (!hasNext()) {
								throw new NoSuchElementException();
							}
							final Map.Entry<String, MDFObject> next = _next;
							_next = null;
							return next;
						}
					};
				}

				@Override
				public int size() {
					int size = 0;
					for (final Object value : _innerMap.values()) {
						if (value instanceof MDFObject) {
							size++;
						}
					}
					return size;
				}
			};
		}
	}
}
