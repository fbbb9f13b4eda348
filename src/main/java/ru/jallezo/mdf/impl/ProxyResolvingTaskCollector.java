package ru.jallezo.mdf.impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * Collects, while a model is read, the relations of already read objects that may still hold
 * proxies of objects read later. {@link #resolveProxies()} then replaces those proxies by the
 * loaded objects.
 */
public class ProxyResolvingTaskCollector {

	private final Map<MDFObject, Set<String>> _tasks = new LinkedHashMap<MDFObject, Set<String>>();

	/**
	 * @param object object holding the relation
	 * @param roleName name of the to-many relation
	 */
	public void addProxyResolvingTask(final MDFObject object, final String roleName) {
		Set<String> roleNames = _tasks.get(object);
		if (roleNames == null) {
			roleNames = new LinkedHashSet<String>();
			_tasks.put(object, roleNames);
		}
		roleNames.add(roleName);
	}

	/**
	 * Replaces the proxies of the collected relations by the objects loaded meanwhile and forgets
	 * the tasks.
	 */
	public void resolveProxies() {
		for (final Map.Entry<MDFObject, Set<String>> task : _tasks.entrySet()) {
			final MDFObject object = task.getKey();
			for (final String roleName : task.getValue()) {
				final Object value = object instanceof MDFObjectImpl ? ((MDFObjectImpl) object).mdfInternalGetValue(roleName)
						: object.mdfGetValue(roleName);
				if (value instanceof MDFFeatureListImpl) {
					final MDFFeatureListImpl<?> list = (MDFFeatureListImpl<?>) value;
					list.replaceAllProxies();
					list.recomputeProxyFlags();
				} else if (value instanceof AbstractMDFObjectProxy && object instanceof MDFObjectImpl) {
					// a to-one relation (e.g. the composite parent) still holding the proxy of an
					// object loaded meanwhile
					final MDFObject loaded = object.mdfGetOutermostPackage().getLoadedXMIID2MDFObject()
							.get(((AbstractMDFObjectProxy) value).getXmiid());
					if (loaded != null) {
						((MDFObjectImpl) object).mdfInternalSetValue(roleName, loaded);
					}
				}
			}
		}
		_tasks.clear();
	}
}
