package ru.jallezo.mdf.impl;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jmi.reflect.RefClass;

/**
 * The instances of a type: a read-only live view over the instances of the class proxies of the
 * type and of all its subtypes ({@code refAllOfClass()} of each).
 */
public class MDFAllTypeCollection extends AbstractCollection<Object> {

	private final List<?> _classProxies;

	/**
	 * @param classProxies the class proxies ({@link RefClass}) of the type and its subtypes
	 */
	public MDFAllTypeCollection(final List<?> classProxies) {
		_classProxies = classProxies;
	}

	@SuppressWarnings("unchecked")
	private Collection<Object> instancesOf(final Object classProxy) {
		return classProxy instanceof RefClass ? ((RefClass) classProxy).refAllOfClass() : Collections.emptyList();
	}

	@Override
	public Iterator<Object> iterator() {
		final Iterator<?> classProxies = _classProxies.iterator();
		return new Iterator<Object>() {

			private Iterator<Object> _instances = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				while (!_instances.hasNext() && classProxies.hasNext()) {
					_instances = instancesOf(classProxies.next()).iterator();
				}
				return _instances.hasNext();
			}

			@Override
			public Object next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return _instances.next();
			}
		};
	}

	@Override
	public int size() {
		int size = 0;
		for (final Object classProxy : _classProxies) {
			size += instancesOf(classProxy).size();
		}
		return size;
	}

	@Override
	public boolean contains(final Object o) {
		for (final Object classProxy : _classProxies) {
			if (instancesOf(classProxy).contains(o)) {
				return true;
			}
		}
		return false;
	}
}
