/*
 * Writes multi-valued relations in the form that the lazy-loading reader consumes: a presence
 * flag, a proxy flag, the count of resolved targets and their int IDs. Targets without an object
 * ID are not written; they only set the proxy flag.
 */
package ru.jallezo.mdf.impl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class MDFLazyLoadingSerializationWriter extends MDFDefaultSerilizationWriter {

	public MDFLazyLoadingSerializationWriter(MDFOutermostPackageImpl.SerializationEnvironment serializationEnviroment, ObjectOutputStream objectOutputStream, MDFOutermostPackageImpl outermostPackage, boolean storeUUIDsCompressed,
			boolean useStringCache) {
		super(serializationEnviroment, objectOutputStream, outermostPackage, storeUUIDsCompressed, useStringCache);
	}

	@Override
	public void writeMultiRelation(Collection<?> collection) throws IOException {

		// a null collection is written as a single 'false'
		if (collection != null) {

			_objectOutputStream.writeBoolean(true);

			Collection<?> objects = null;

			// Without the visibility filter, the argument must be an MDFListImpl, because the cast
			// below would fail for any other collection.
			if (_outermostPackage.isVisibleObjectsFilterActive()) {
				objects = collection;
			} else {
				// get the raw containing list to prevent useless filter checks
				objects = ((MDFListImpl) collection).internalGetList();
			}

			boolean containsProxies = false;
			Collection<Integer> containedObjects = new ArrayList<Integer>();

			for (Object object : objects) {

				int objectID = _serializationEnviroment.getObjectID(object);
				// Example: targets with IDs 4, -1 and 7 produce true, true, 2, 4, 7 in the stream.
				if (objectID < 0) {
					containsProxies = true;
				} else {
					containedObjects.add(objectID);
				}
			}

			_objectOutputStream.writeBoolean(containsProxies);
			// The count excludes proxies and must equal the number of IDs that follow, because the
			// reader reads exactly this many.
			_objectOutputStream.writeInt(containedObjects.size()); // number of relations

			for (Integer objectId : containedObjects) {
				_objectOutputStream.writeInt(objectId);
			}
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

}
