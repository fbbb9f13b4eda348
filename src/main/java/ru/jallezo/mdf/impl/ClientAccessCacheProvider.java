/*
 * Caches the access rights a rights management computed for each persistable object and each of
 * its attributes, and holds the repository's access filters. Each right is a pair of bits in an
 * int: one bit says the right was set and the other holds its value, so an unset right reads as
 * granted. The initialized and explicit-write bits have no set bit and read as false until they
 * are set. Objects are keyed by identity; reads never create entries, while writes create them
 * lazily. write and read move the rights of model objects through a stream keyed by XMI id, and
 * the filters live in a nested provider with a per-thread switch.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.IPersistable;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.jallezo.mdf.ext.IAccessFilter;
import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The access cache of the client thread of a repository: the rights the rights management computed
 * per object and per attribute. A right that was never set is granted. The provider also holds the
 * access filters of the repository.
 */
public class ClientAccessCacheProvider implements IAccessCacheProvider {

	/**
	 * Bits of one int flag word: each right has a _SET bit telling that it was computed and a
	 * value bit, while INITIALIZED and EXPLICIT_WRITE are value bits without a set bit.
	 */
	private static final int INITIALIZED = 0x1;
	private static final int READ_SET = 0x2;
	private static final int READ = 0x4;
	private static final int WRITE_SET = 0x8;
	private static final int WRITE = 0x10;
	private static final int WRITE_IF_NOT_LOCKED_SET = 0x20;
	private static final int WRITE_IF_NOT_LOCKED = 0x40;
	private static final int EXPLICIT_WRITE = 0x80;

	/**
	 * Cached rights of one object: flags for the object and flags per attribute.
	 */
	private static final class Rights {

		int _flags;

		/**
		 * Rights per attribute name, null until the first attribute right is set. Each value is a
		 * one-element array, so a flag word can be changed in place without putting it back into
		 * the map.
		 */
		Map<String, int[]> _attributeFlags;

		/**
		 * Returns the attribute's flag word, creating the map and the word only when create is
		 * true; with create false an unknown attribute yields null, which callers read as "nothing
		 * set".
		 */
		int[] attribute(final String attribute, final boolean create) {
			if (_attributeFlags == null) {
				if (!create) {
					return null;
				}
				_attributeFlags = new HashMap<String, int[]>();
			}
			int[] flags = _attributeFlags.get(attribute);
			if (flags == null && create) {
				flags = new int[1];
				_attributeFlags.put(attribute, flags);
			}
			return flags;
		}
	}

	/**
	 * An identity map, so two objects that are equal but not the same instance get separate
	 * rights. The field is not final because detachModelReferences puts a new map in its place.
	 */
	private Map<IPersistable, Rights> _rights = new IdentityHashMap<IPersistable, Rights>();

	/**
	 * Attribute names currently marked not writeable, per object. They are kept apart from the
	 * flag words, so resetTemporarilyNotWriteableAttributes can drop them all without touching
	 * computed rights.
	 */
	private final Map<IPersistable, Set<String>> _temporarilyNotWriteable = new IdentityHashMap<IPersistable, Set<String>>();

	private final AccessFilterProvider _filterAccessProvider = new AccessFilterProvider();

	private Rights rights(final IPersistable object, final boolean create) {
		Rights rights = _rights.get(object);
		if (rights == null && create) {
			rights = new Rights();
			_rights.put(object, rights);
		}
		return rights;
	}

	/**
	 * Marks the right as set, clears its value bit, then sets that bit again if value is true.
	 * Example: flags 0, READ_SET 0x2, READ 0x4 and value false give (0|0x2)&~0x4 = 0x2; value true
	 * gives 0x6. A setFlag of 0 writes only the value bit.
	 */
	private static int set(final int flags, final int setFlag, final int valueFlag, final boolean value) {
		return (flags | setFlag) & ~valueFlag | (value ? valueFlag : 0);
	}

	/**
	 * Granted when the right was never set or its value bit is on. Example: 0x2 with READ_SET/READ
	 * has the set bit but not the value bit, so the result is false; 0 gives true.
	 */
	private static boolean get(final int flags, final int setFlag, final int valueFlag) {
		return (flags & setFlag) == 0 || (flags & valueFlag) != 0;
	}

	/**
	 * A missing entry means no right was set, so the right counts as granted.
	 */
	private synchronized boolean getObjectFlag(final IPersistable object, final int setFlag, final int valueFlag) {
		final Rights rights = rights(object, false);
		return rights == null || get(rights._flags, setFlag, valueFlag);
	}

	private synchronized void setObjectFlag(final IPersistable object, final int setFlag, final int valueFlag, final boolean value) {
		final Rights rights = rights(object, true);
		rights._flags = set(rights._flags, setFlag, valueFlag, value);
	}

	/**
	 * Not synchronized itself; every caller in this class is synchronized.
	 */
	private int[] attributeFlags(final IPersistable object, final String attribute) {
		final Rights rights = rights(object, false);
		return rights == null ? null : rights.attribute(attribute, false);
	}

	private synchronized boolean getAttributeFlag(final IPersistable object, final String attribute, final int setFlag, final int valueFlag) {
		final int[] flags = attributeFlags(object, attribute);
		return flags == null || get(flags[0], setFlag, valueFlag);
	}

	private synchronized void setAttributeFlag(final IPersistable object, final String attribute, final int setFlag, final int valueFlag,
			final boolean value) {
		final int[] flags = rights(object, true).attribute(attribute, true);
		flags[0] = set(flags[0], setFlag, valueFlag, value);
	}

	/**
	 * Unlike the rights, this needs the INITIALIZED bit to be present, so an unknown object is not
	 * initialized.
	 */
	@Override
	public synchronized boolean isRightsManagementInitialized(final IPersistable object) {
		final Rights rights = rights(object, false);
		return rights != null && (rights._flags & INITIALIZED) != 0;
	}

	@Override
	public void setRightsManagementInitialized(final IPersistable object, final boolean initialized) {
		// A setFlag of 0 writes only the INITIALIZED bit and leaves the rights bits untouched.
		setObjectFlag(object, 0, INITIALIZED, initialized);
	}

	@Override
	public boolean hasReadAccess(final IPersistable object) {
		return getObjectFlag(object, READ_SET, READ);
	}

	@Override
	public void setReadAccess(final IPersistable object, final boolean readAccess) {
		setObjectFlag(object, READ_SET, READ, readAccess);
	}

	/**
	 * Attribute rights are kept apart from the object's own rights; this method does not consult
	 * hasReadAccess(object).
	 */
	@Override
	public boolean hasReadAccess(final IPersistable object, final String attribute) {
		return getAttributeFlag(object, attribute, READ_SET, READ);
	}

	@Override
	public void setReadAccess(final IPersistable object, final boolean readAccess, final String attribute) {
		setAttributeFlag(object, attribute, READ_SET, READ, readAccess);
	}

	@Override
	public boolean hasWriteAccess(final IPersistable object) {
		return getObjectFlag(object, WRITE_SET, WRITE);
	}

	@Override
	public void setWriteAccess(final IPersistable object, final boolean writeAccess) {
		setObjectFlag(object, WRITE_SET, WRITE, writeAccess);
	}

	@Override
	public boolean hasWriteAccess(final IPersistable object, final String attribute) {
		return getAttributeFlag(object, attribute, WRITE_SET, WRITE);
	}

	@Override
	public void setWriteAccess(final IPersistable object, final boolean writeAccess, final String attribute) {
		setAttributeFlag(object, attribute, WRITE_SET, WRITE, writeAccess);
	}

	@Override
	public boolean hasWriteAccessIfNotLocked(final IPersistable object, final String attribute) {
		return getAttributeFlag(object, attribute, WRITE_IF_NOT_LOCKED_SET, WRITE_IF_NOT_LOCKED);
	}

	@Override
	public void setWriteAccessIfNotLocked(final IPersistable object, final boolean writeAccess, final String attribute) {
		setAttributeFlag(object, attribute, WRITE_IF_NOT_LOCKED_SET, WRITE_IF_NOT_LOCKED, writeAccess);
	}

	/**
	 * Unlike the other rights, explicit write access is only granted when it was set.
	 */
	@Override
	public synchronized boolean hasExplicitWriteAccess(final IPersistable object, final String attribute) {
		final int[] flags = attributeFlags(object, attribute);
		return flags != null && (flags[0] & EXPLICIT_WRITE) != 0;
	}

	@Override
	public void setExplicitWriteAccess(final IPersistable object, final boolean explicitWriteAccess, final String attribute) {
		setAttributeFlag(object, attribute, 0, EXPLICIT_WRITE, explicitWriteAccess);
	}

	@Override
	public synchronized boolean isTemporarilyNotWriteable(final IPersistable object, final String attribute) {
		final Set<String> attributes = _temporarilyNotWriteable.get(object);
		return attributes != null && attributes.contains(attribute);
	}

	@Override
	public synchronized void setTemporarilyNotWriteable(final IPersistable object, final boolean notWriteable, final String attribute) {
		// Once an object's set is empty it is removed, so the map holds only objects with at least
		// one marked attribute.
		Set<String> attributes = _temporarilyNotWriteable.get(object);
		if (notWriteable) {
			if (attributes == null) {
				attributes = new HashSet<String>();
				_temporarilyNotWriteable.put(object, attributes);
			}
			attributes.add(attribute);
		} else if (attributes != null) {
			attributes.remove(attribute);
			if (attributes.isEmpty()) {
				_temporarilyNotWriteable.remove(object);
			}
		}
	}

	@Override
	public synchronized void resetTemporarilyNotWriteableAttributes() {
		_temporarilyNotWriteable.clear();
	}

	@Override
	public synchronized boolean isAttributeInitialized(final IPersistable object, final String attribute) {
		final int[] flags = attributeFlags(object, attribute);
		return flags != null && (flags[0] & INITIALIZED) != 0;
	}

	@Override
	public void setAttributeInitialized(final IPersistable object, final String attribute, final boolean initialized) {
		setAttributeFlag(object, attribute, 0, INITIALIZED, initialized);
	}

	/**
	 * Drops the cached rights of all attributes of the object, so rights of an earlier computation
	 * do not survive the next one.
	 */
	@Override
	public synchronized void clearInitializedAttributes(final IPersistable object) {
		final Rights rights = rights(object, false);
		if (rights != null) {
			// Read, write and initialized bits of every attribute go; the object's own flag word,
			// including its INITIALIZED bit, is kept.
			rights._attributeFlags = null;
		}
	}

	@Override
	public synchronized void clearAuthorityCaches() {
		_rights.clear();
		_temporarilyNotWriteable.clear();
	}

	/**
	 * Forgets the rights of one object, for example when it is unloaded.
	 */
	public synchronized void removeFromCache(final IPersistable object) {
		_rights.remove(object);
		_temporarilyNotWriteable.remove(object);
	}

	/**
	 * Drops every cached object and the registered filters, so the repository can be released.
	 */
	public synchronized void detachModelReferences() {
		// The old map is replaced by a new empty one. With the filters emptied, isVisible lets
		// every persistable through afterwards.
		_rights = new IdentityHashMap<IPersistable, Rights>();
		_temporarilyNotWriteable.clear();
		_filterAccessProvider._filters.clear();
	}

	/**
	 * Writes the rights of the model objects, identified by XMI id.
	 */
	@Override
	public synchronized void write(final OutputStream outputStream) throws IOException {
		final DataOutputStream out = new DataOutputStream(outputStream);
		// Only MDFObject keys have an XMI id. They are collected first, so the count written ahead
		// matches the records that follow.
		final List<Map.Entry<IPersistable, Rights>> entries = new ArrayList<Map.Entry<IPersistable, Rights>>();
		for (final Map.Entry<IPersistable, Rights> entry : _rights.entrySet()) {
			if (entry.getKey() instanceof MDFObject) {
				entries.add(entry);
			}
		}
		// Layout: the count, then for each object its XMI id, its object flag word, its attribute
		// count and the name/flag-word pairs.
		out.writeInt(entries.size());
		for (final Map.Entry<IPersistable, Rights> entry : entries) {
			final Rights rights = entry.getValue();
			out.writeUTF(((MDFObject) entry.getKey()).getXMIID());
			out.writeInt(rights._flags);
			final Map<String, int[]> attributeFlags = rights._attributeFlags;
			out.writeInt(attributeFlags == null ? 0 : attributeFlags.size());
			if (attributeFlags != null) {
				for (final Map.Entry<String, int[]> attribute : attributeFlags.entrySet()) {
					out.writeUTF(attribute.getKey());
					out.writeInt(attribute.getValue()[0]);
				}
			}
		}
		// Flushes the wrapping stream but leaves the caller's stream open.
		out.flush();
	}

	/**
	 * Reads rights written by {@link #write(OutputStream)}; objects the repository does not know
	 * are skipped.
	 */
	@Override
	public synchronized void read(final InputStream inputStream, final MDFOutermostPackage outermostPackage) throws IOException {
		final DataInputStream in = new DataInputStream(inputStream);
		final int count = in.readInt();
		for (int i = 0; i < count; i++) {
			final MDFObject object = outermostPackage.getElementByXmiId(in.readUTF());
			// The record is read in full even for an unknown object, so the stream stays aligned
			// on the next record.
			final Rights rights = new Rights();
			rights._flags = in.readInt();
			final int attributeCount = in.readInt();
			for (int j = 0; j < attributeCount; j++) {
				final String attribute = in.readUTF();
				rights.attribute(attribute, true)[0] = in.readInt();
			}
			if (object != null) {
				// Replaces any rights already cached for this object; other cached objects and the
				// not-writeable marks stay as they are.
				_rights.put(object, rights);
			}
		}
	}

	/**
	 * @return the access filters of the repository
	 */
	public IAccessFilterProvider getFilterAccessProvider() {
		return _filterAccessProvider;
	}

	/**
	 * Access filters: a persistable is visible if every registered filter lets it through, or
	 * while the filters are switched off on the current thread.
	 */
	private static final class AccessFilterProvider implements IAccessFilterProvider {

		/**
		 * The copy-on-write list lets isVisible iterate while filters are registered or removed on
		 * other threads.
		 */
		private final List<IAccessFilter> _filters = new CopyOnWriteArrayList<IAccessFilter>();

		/**
		 * A per-thread switch, false by default, so disabling filters on one thread leaves other
		 * threads filtered.
		 */
		private final ThreadLocal<Boolean> _disabled = ThreadLocal.withInitial(() -> Boolean.FALSE);

		@Override
		public boolean isVisible(final IPersistable persistable) {
			if (_disabled.get()) {
				return true;
			}
			// Filters are asked in registration order, and the first one that rejects decides;
			// with no filters everything is visible.
			for (final IAccessFilter filter : _filters) {
				if (!filter.isVisible(persistable)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void registerFilter(final IAccessFilter filter) {
			// A filter that is already registered (by equals) is not added twice, so one
			// deregisterFilter call removes it.
			if (!_filters.contains(filter)) {
				_filters.add(filter);
			}
		}

		@Override
		public void deregisterFilter(final IAccessFilter filter) {
			_filters.remove(filter);
		}

		@Override
		public MDFOutermostPackageImpl.MDFAutoCloseable execWithAccessFiltersDisabled() {
			// The previous value is restored on close, so nested calls unwind correctly. The outer
			// call sets TRUE over FALSE and the inner one TRUE over TRUE; closing the inner one
			// keeps TRUE, and closing the outer one brings back FALSE. close acts on the thread
			// that calls it.
			final Boolean previous = _disabled.get();
			_disabled.set(Boolean.TRUE);
			return new MDFOutermostPackageImpl.MDFAutoCloseable() {

				@Override
				public void close() {
					_disabled.set(previous);
				}
			};
		}
	}
}
