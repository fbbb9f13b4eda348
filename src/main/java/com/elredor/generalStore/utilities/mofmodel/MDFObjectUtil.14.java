package com.elredor.generalStore.utilities.mofmodel;
import vellavex.log.Log;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.util.ModelUtil;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.modelbridge.IBridgeFactory;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.utilities.IAdditionalModelConstrain;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IMDFObjectProxyBuilder;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Static helpers for traversing, querying, deleting and cloning MDF model objects.
 */
@Keep
public class MDFObjectUtil {
	/**
	 * Get all children for the given MDFObjects, whereas if filter not be passed through an object, all its
	 * parents without the filter passed through object is added.<br>
	 * <br>
	 * <pre>
	 * AL
	 *   ZP1
	 *     P1 //valid=true
	 *       C1 //valid=true
	 *         A1 //valid=false
	 *           A1M1 //valid=false
	 *           A1M2 //valid=false
	 *           A1M3 //valid=false
	 *         A2 //valid=true
	 *           A2M1 //valid=true
	 *           A2M2 //valid=true
	 *           A2M3 //valid=true
	 * </pre>
	 * If we have the same model as above, the method will return the following objects with each filter:
	 * <ul>
	 * <li><b>no filter passed</b>: return following children: AL, ZP1, P1, C1, A1, A1M1, A1M2, A1M3, A2, A2M1,
	 * A2M2, A2M3 </li>
	 * <li><b>filter valid=true</b>: return all elements above where valid=false is the entry point for walking
	 * up the parent tree</li>
	 * <li><b>filter valid=false</b>: return same elements like for filter valid=true</li>
	 * </ul>
	 *
	 * @param mdfObjects
	 *            set of MDFObject for which the method return children
	 * @return a set contains mdfObjects, its children, and one parent of each object where the
	 *         filter is not passed through
	 */
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects) {
		return getChildrenRecursiveWithPathToParents(mdfObjects, null);
	}

	/**
	 * Same as {@link #getChildrenRecursiveWithPathToParents(Collection, IAdditionalModelConstrain, boolean)}
	 * with all children added for objects passing the filter.
	 *
	 * @param mdfObjects
	 *            set of MDFObject for which the method return children
	 * @param filter
	 *            for filtering children by attribute values
	 * @return a set contains mdfObjects, its children, and their parents
	 */
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
	        IAdditionalModelConstrain filter) {
		return getChildrenRecursiveWithPathToParents(mdfObjects, filter, true);
	}

	/**
	 * Get all children for the given MDFObjects, whereas if filter not be passed through an object, all its
	 * parents without the filter passed through object is added.<br>
	 * <br>
	 * <pre>
	 * AL
	 *   ZP1
	 *     P1 //valid=true
	 *       C1 //valid=true
	 *         A1 //valid=false
	 *           A1M1 //valid=false
	 *           A1M2 //valid=false
	 *           A1M3 //valid=false
	 *         A2 //valid=true
	 *           A2M1 //valid=true
	 *           A2M2 //valid=true
	 *           A2M3 //valid=true
	 * </pre>
	 * If we have the same model as above, the method will return the following objects with each filter:
	 * <ul>
	 * <li><b>no filter passed</b>: return following children: AL, ZP1, P1, C1, A1, A1M1, A1M2, A1M3, A2, A2M1,
	 * A2M2, A2M3 </li>
	 * <li><b>filter valid=true</b>: return all elements above where valid=false is the entry point for walking
	 * up the parent tree</li>
	 * <li><b>filter valid=false</b>: return same elements like for filter valid=true</li>
	 * </ul>
	 *
	 * @param mdfObjects
	 *            set of MDFObject for which the method return children
	 * @param filter
	 *            for filtering children by attribute values
	 * @param addChildrenIfConstainWasValid
	 *            determines whether all children should be added when a parent is valid
	 * @return a set contains mdfObjects, its children, and one parent of each object where the filter is
	 *         not passed through
	 */
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
	        IAdditionalModelConstrain filter, boolean addChildrenIfConstainWasValid) {
		for (MDFObject mdfObject : mdfObjects) {
			// Every root gets the subtree-traversal hint from its own model's database before any
			// object in it is read.
			mdfObject.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(mdfObject);
		}
		Set<MDFObject> parentsAndChildren = new HashSet<>();
		getChildrenRecursiveWithPathToParents(mdfObjects, filter, parentsAndChildren, addChildrenIfConstainWasValid);
		return parentsAndChildren;
	}

	/**
	 * Recursive sub method method for the method {@link #getChildrenRecursiveWithPathToParents(Collection)}
	 *
	 * @param mdfObjects
	 *            set of MDFObject for which the method return children
	 * @param filter
	 *            for filtering children by attribute values
	 * @param parentsAndChildren
	 *            set of MDFObjects which will filled recursive with MDFObjects
	 * @param addChildrenIfConstainWasValid
	 *            determines whether all children should be added when a parent is valid
	 */
	private static void getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
	        IAdditionalModelConstrain filter, Set<MDFObject> parentsAndChildren,
	        boolean addChildrenIfConstainWasValid) {
		// Objects that pass the filter (every object if the filter is null) are added together
		// with all their ancestors. Objects that fail it are not added themselves, but their
		// contents are still visited.
		nextMDFObject: for (Object element : mdfObjects) {
			MDFObject mdfObject = (MDFObject) element;
			// if filter not be passed through the object all its parents should be added
			if (filter == null || filter.isConstrainActive(mdfObject)) {
				parentsAndChildren.add(mdfObject);
				MDFObject parent = mdfObject.refImmediateComposite();
				// refImmediateComposite gives null at the root, which ends the walk. Ancestors
				// shared by several objects are walked again each time, and the set drops the
				// duplicates.
				while (parent != null) {
					parentsAndChildren.add(parent);
					parent = parent.refImmediateComposite();
				}
				// if parent is added, all children should be added (they have also no parents bevor filter)
				if (addChildrenIfConstainWasValid) {
					getAllChildrenRecursive(mdfObject, parentsAndChildren);
					// getAllChildrenRecursive has already added the whole subtree, so the
					// recursion below is skipped for this object.
					continue nextMDFObject;
				}
			}

			// Reached when the filter rejected the object, or when it passed and
			// addChildrenIfConstainWasValid is false.
			Set<MDFObject> children = mdfObject.refGetElementContents();
			getChildrenRecursiveWithPathToParents(children, filter, parentsAndChildren,
			        addChildrenIfConstainWasValid);
		}
	}

	/**
	 *
	 * @param mdfObject
	 * @param relationName
	 * @return relation info of the relation or <b>null</b> if no relation is found
	 */
	public static MDFRelationInfo getMdfRelationInfoSafe(MDFObject mdfObject, String relationName) {
		// An unknown relation name makes the lookup throw IllegalArgumentException, which is
		// turned into null here.
		try {
			MDFRelationInfo relationInfo = mdfObject.mdfGetClass().mdfGetRelationInfo(relationName);
			return relationInfo;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 *
	 * @param mdfObject
	 * @param relationName
	 * @return true if relation exists otherwise false
	 */
	public static boolean isRelationExisting(MDFObject mdfObject, String relationName) {
		// An unknown name, like a null lookup result, gives false.
		try {
			MDFRelationInfo relationInfo = mdfObject.mdfGetClass().mdfGetRelationInfo(relationName);
            return (relationInfo != null);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * deletes the given elements from the relation.
	 *
	 * Note: works also, if this context is not the objects context
	 *
	 * @param toDelete
	 * @param relationName
	 */
	public static void deleteCompositeChildren(Collection<? extends MDFObject> toDelete, String relationName) {
		// The parent is taken from the first element only, so every element is expected to share
		// that composite parent. If the first element has no composite parent, only the
		// per-element deletion below runs.
		if (toDelete == null || toDelete.size() == 0) {
			return;
		}
		MDFObject next = toDelete.iterator().next();
		MDFObject parent = next.refImmediateComposite();
		deleteCompositeChildren(parent, toDelete, relationName);
	}

	/**
	 * deletes the given elements from the relation.
	 *
	 * Note: works also, if this context is not the objects context
	 *
	 * @param parent
	 * @param toDelete
	 * @param relationName
	 */
	@SuppressWarnings("unchecked")
	public static void deleteCompositeChildren(MDFObject parent, Collection<? extends MDFObject> toDelete,
		
        String relationName) {
		if (toDelete == null || toDelete.size() == 0) {
			return;
		}
		if (parent != null) {
			// The copy gives constant-time lookups while scanning the relation, whatever type of
			// collection the caller passed.
			HashSet<? extends MDFObject> toDeleteSet = new HashSet<>(toDelete);

			Collection<MDFObject> collection = (Collection<MDFObject>) parent.mdfGetValue(relationName);
			// Removal goes through the iterator, so the relation is never changed outside the
			// ongoing iteration.
			for (Iterator<? extends MDFObject> iterator = collection.iterator(); iterator.hasNext();) {
				MDFObject deltaElement = iterator.next();
				if (toDeleteSet.contains(deltaElement)) {
					iterator.remove();
				}
			}
		}
		// Every element is deleted in context, even one that was not in the relation or when the
		// parent is null.
		for (MDFObject deltaElement : toDelete) {
			deltaElement.mdfDeleteInContext();
		}
	}

	/**
	 * checks if this mdfAttribute is distributed volatile
	 *
	 * @param mdfObject
	 * @param attributeName
	 *            the name of the attribute
	 * @return true if this mdfAttribute is volatile otherwise false
	 */
	public static boolean isDistributedVolatile(MDFObject mdfObject, String attributeName) {
		return isDistributedVolatile(mdfObject.mdfGetClass(), attributeName);
	}

	/**
	 * checks if this mdfAttribute of the given class is distributed volatile
	 *
	 * @param mdfClass
	 * @param attributeName
	 *            the name of the attribute
	 * @return true if this mdfAttribute is volatile otherwise false
	 */
	public static boolean isDistributedVolatile(MDFClass mdfClass, String attributeName) {
		// An unknown attribute name gives false instead of an exception.
		try {
			return mdfClass.mdfGetAttributeInfo(attributeName).isDistributedVolatile();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Deep clone the outermost package.
	 *
	 * @param outermostPackage
	 * @return unicly identical clone to source outermostPackage
	 * @throws ClassNotFoundException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws MDFIncorrectSerializationException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws Exception
	 */
	public static MDFOutermostPackage cloneModel(final MDFOutermostPackage outermostPackage)
	        throws ClassNotFoundException, MDFIncorrectSerializationException, Exception {
		// The clone is built in a fresh, empty package created for the source's metamodel.
		MDFOutermostPackage targetOutermost = createEmptyOutermostPackage(
          outermostPackage.getBridge().getMetamodelIdentifier());
		// The pipe needs a writer on another thread while this thread reads, because a
		// PipedInputStream has a bounded buffer and using both ends from one thread can deadlock
		// once that buffer fills.
		final PipedOutputStream pipedOutputStream = new PipedOutputStream();
		PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Closing the object stream at the end of the writer thread closes the pipe, which
				// lets the reader on the calling thread see the end of the stream.
				try (ObjectOutputStream objectStream = new ObjectOutputStream(pipedOutputStream);) {
					((MDFOutermostPackageImpl) outermostPackage).writeModel(objectStream,
		              new MDFOutermostPackageImpl.SerializationEnvironment());
				} catch (IOException e) {
					// A write failure is only logged on the writer thread and is not passed to the
					// caller; the reader gets whatever reached the pipe before it closed.
					Log.logException("Error writing model to output stream", e);
				}
			}
		}).start();

		((MDFOutermostPackageImpl) targetOutermost).readModel(new ObjectInputStream(pipedInputStream), null);
		return targetOutermost;
	}

	/**
	 * <p>
	 * Deep clone the root and all childs. <br>
	 * </p>
	 *
	 * <p>
	 * IMPORTANT: Every MDFObject which is not descending from one of the roots by composite relations will
	 * not be cloned without proxyBuilder.<br>
	 * </p>
	 *
	 * @param roots
	 *            the roots which should be cloned
	 * @param target
	 *            the target model (if null would be created)
	 * @param proxyBuilder
	 *            this builder could build a proxy to an object, which is in destination model
	 * @return the target model (if null would be created)
	 * @throws ClassNotFoundException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws MDFIncorrectSerializationException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws Exception
	 */
	public static MDFOutermostPackage clonePartialModel(Collection<? extends MDFObject> roots,
	        MDFOutermostPackage target, IMDFObjectProxyBuilder proxyBuilder)
	        throws ClassNotFoundException, MDFIncorrectSerializationException, Exception {
		// Roots must not be empty, and the first root's model is taken as the source for all
		// roots.
		MDFOutermostPackage outermostPackage = roots.iterator().next().mdfGetOutermostPackage();
		MDFOutermostPackage targetOutermost = target;
		if (targetOutermost == null) {
			targetOutermost = createEmptyOutermostPackage(outermostPackage.getBridge().getMetamodelIdentifier());
		}
		Set<MDFObject> allChildren = getArtifactsForCloning(roots);

		// The whole serialized form is buffered in memory before reading starts, so no second
		// thread or pipe is needed.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Both scopes on the target cover the write and the read, and they close in reverse order
        // only after reading is finished.
        try (MDFOutermostPackageImpl.MDFAutoCloseable isMergingScope = ((MDFOutermostPackageImpl) targetOutermost)
               .execWithIsMerging();
             MDFOutermostPackageImpl.MDFAutoCloseable disableFlushScope = ((MDFOutermostPackageImpl) targetOutermost)
               .execWithDisabledFlushingRichTexts()) {
			writeCloneModel(outermostPackage, byteArrayOutputStream, allChildren);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
			  byteArrayOutputStream.toByteArray());
			readCloneModel(proxyBuilder, targetOutermost, byteArrayInputStream);
		}
		return targetOutermost;
	}

	/**
	 * <p>
	 * Deep clone the root and all childs, writing the model in a separate thread. <br>
	 * </p>
	 *
	 * <p>
	 * IMPORTANT: Every MDFObject which is not descending from one of the roots by composite relations will
	 * not be cloned without proxyBuilder.<br>
	 * </p>
	 *
	 * @param roots
	 *            the roots which should be cloned
	 * @param target
	 *            the target model (if null would be created)
	 * @param proxyBuilder
	 *            this builder could build a proxy to an object, which is in destination model
	 * @return the target model (if null would be created)
	 * @throws ClassNotFoundException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws MDFIncorrectSerializationException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws Exception
	 */
	public static MDFOutermostPackage clonePartialModelAsync(Collection<? extends MDFObject> roots,
	        MDFOutermostPackage target, final IMDFObjectProxyBuilder proxyBuilder)
	        throws ClassNotFoundException, MDFIncorrectSerializationException, Exception {
		MDFOutermostPackage outermostPackage2 = roots.iterator().next().mdfGetOutermostPackage();
		MDFOutermostPackage targetOutermost = target;
		if (targetOutermost == null) {
			targetOutermost = createEmptyOutermostPackage(outermostPackage2.getBridge().getMetamodelIdentifier());
		}
		final PipedOutputStream pipedOutputStream = new PipedOutputStream();
		PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);
		final MDFOutermostPackage outermostPackage = outermostPackage2;
		final Set<MDFObject> allChildren = getArtifactsForCloning(roots);

        // Unlike clonePartialModel, only the merging scope is opened here; rich-text flushing on
        // the target stays enabled during the read.
        try (MDFOutermostPackageImpl.MDFAutoCloseable isMergingScope = ((MDFOutermostPackageImpl) targetOutermost)
               .execWithIsMerging()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						writeCloneModel(outermostPackage, pipedOutputStream, allChildren);
					} catch (IOException e) {
						Log.logException("", e);
					}
				}
			}).start();
			// The read runs on the calling thread while the writer thread fills the pipe, so the
			// merging scope stays open until the whole model has been read.
			readCloneModel(proxyBuilder, targetOutermost, pipedInputStream);
		}
		return targetOutermost;
	}

	/**
	 * Collects the roots together with all their children.
	 */
	private static Set<MDFObject> getArtifactsForCloning(Collection<? extends MDFObject> roots) {
		Set<MDFObject> allChildren = new HashSet<>();
		for (MDFObject root : roots) {
			// The root is added explicitly, and the set merges overlapping subtrees when one root
			// lies inside another.
			allChildren.addAll(MDFObjectUtil.getAllChildrenRecursive(root));
			allChildren.add(root);
		}
		return allChildren;
	}

	/**
	 * Writes the given artifacts of the package to the stream in reduced mode, without proxies.
	 */
	private static void writeCloneModel(MDFOutermostPackage outermostPackage, OutputStream os,
	        Set<MDFObject> allChildren) throws IOException {
		try (ObjectOutputStream objectStream = new ObjectOutputStream(os);) {
			MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment = new MDFOutermostPackageImpl.SerializationEnvironment();
			serializationEnvironment.setSerializeProxies(false); // cloning proxies is forbidden!
			// Only the collected roots and their descendants are written.
			serializationEnvironment.addArtifactsToSave(allChildren);
			serializationEnvironment.setReducedMode(true);
			((MDFOutermostPackageImpl) outermostPackage).writeModel(objectStream, serializationEnvironment);
		}
	}

	/**
	 * Reads a cloned model from the stream into the target package; read errors are logged.
	 */
	private static void readCloneModel(IMDFObjectProxyBuilder proxyBuilder, MDFOutermostPackage targetOutermost,
	        InputStream is) {
		MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment = new MDFOutermostPackageImpl.SerializationEnvironment();
		// References to artifacts outside the stream are resolved through this builder instead of
		// failing the read.
		serializationEnvironment._proxyCreator = proxyBuilder;
		// create proxies for referenced artifacts that are not part of the stream
		serializationEnvironment.setGenerateProxiesForMissingArtifacts(true);

		MDFOutermostPackageImpl targetOutermostImpl = (MDFOutermostPackageImpl) targetOutermost;
		try {
			try (ObjectInputStream objectInputStream = new ObjectInputStream(is);) {
				// operationFinished runs in the finally block whether or not the read succeeded.
				targetOutermostImpl.operationStarted();
				targetOutermostImpl.readModel(objectInputStream, null, serializationEnvironment,
				  ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
			}
		} catch (IOException | ClassNotFoundException | MDFIncorrectSerializationException | RuntimeException e) {
			// Read errors and runtime exceptions are logged and swallowed, so the caller gets the
			// target even if it was only partly filled.
			Log.logException("", e);
		} finally {
			targetOutermostImpl.operationFinished();
		}
	}

	/**
	 * creates and returns an empty outermost package
	 *
	 * @param metamodelIdentifier
	 * @return outermost package without any contents
	 */
	public static MDFOutermostPackage createEmptyOutermostPackage(IMetamodelIdentifier metamodelIdentifier) {
        // The service is released when this block ends; the returned package is not tied to that
        // service use.
        try (IShortTermedServiceUse<IBridgeFactory> serviceUse = new MandatoryOSGiServiceUse<>(MDFObjectUtil.class,
          IBridgeFactory.class)) {
			IModelBridge<?, ?, ?, ?> modelBridge = (serviceUse.getService()).createWithNoContents(metamodelIdentifier);
			return (MDFOutermostPackageImpl) modelBridge.getGenericExtend();
		}
	}

	/**
	 * return all MDF-Objects (uuid instead of xmiid) for the specific xmiID
	 *
	 * @param outermostPackage
	 * @param xmiids
	 * @return return MDF-Objects(uuid instead of xmiid) which are available in the modelRepository
	 */
	public static Collection<MDFObject> getMDFObjectsForXMIIDs(MDFOutermostPackage outermostPackage,
	        Set<String> xmiids) {
		// Ids with no matching element are skipped, so the result can be smaller than the input.
		Collection<MDFObject> result = new HashSet<>(xmiids.size());
		for (String xmiid : xmiids) {
			MDFObject mdfObject = outermostPackage.getElementByXmiId(xmiid);
			if (mdfObject == null) {
				continue;
			}
			result.add(mdfObject);
		}
		return result;
	}

	/**
	 * Gives false when the object is null or has no attribute of this name; only a known attribute
	 * is passed on to mdfCanValueBeNotSet.
	 */
	public static boolean attributeOfObjectSupportsNonSetState(MDFObject object, String attributeID) {

		MDFObject representedObject = object;
		if (representedObject != null) {
			MDFAttributeInfo attributeInfo = null;
			try {
				attributeInfo = representedObject.mdfGetClass().mdfGetAttributeInfo(attributeID);
			} catch (IllegalArgumentException e) {
			}

			if (attributeInfo != null) {
				return representedObject.mdfCanValueBeNotSet(attributeID);
			}
		}
		return false;
	}

	/**
	 * Checks if the given attribute value is the same as the `initial` value of the attribute. The method
	 * works correctly with empty string attributes. <br>
	 *
	 * @return true, if the value is equal to the initial value of the attribute. false, if values are
	 *         different.
	 */
	public static boolean isInitialAttributeValue(MDFObject mdfObject, String attributeName, Object value) {
		Object initialValue = mdfObject.mdfGetInitialValue(attributeName);

		// An empty string counts as equal to an unset (null) initial value. For example, value ""
		// with initial null gives true, while value null with initial "" gives false.
		if (initialValue == null && "".equals(value)) {
			return true;
		}

		return Objects.equals(value, initialValue);
	}

	/**
	 * Gives the model of the first object in iteration order, or null for an empty collection; the
	 * objects are expected to share one model.
	 */
	public static MDFOutermostPackage getOutermostPackage(Collection<MDFObject> objects) {
		for (MDFObject mdfObject : objects) {
			return mdfObject.mdfGetOutermostPackage();
		}

		return null;
	}

    private static void logMissingArtifactInListIfNecessary(int index, MDFObject relationSource,
                                                            MDFObject objectToReplace, String relationName) {
        // Only a negative index means the artifact is missing; any other index returns without
        // logging.
        if (index >= 0) {
            return;
        }

        String deletedObject = Messages.getString("MDFObjectUtil.deletedArtifact");

        // A null or removed object is shown with the placeholder text, so its UUID and XMIID are
        // never read.
        String sourceUuid = (relationSource != null) && !relationSource.mdfIsRemoved() ? relationSource.getUUID() : deletedObject;
        String sourceXmiid = (relationSource != null) && !relationSource.mdfIsRemoved() ? relationSource.getXMIID() : deletedObject;

        String targetUuid = (objectToReplace != null) && !objectToReplace.mdfIsRemoved() ? objectToReplace.getUUID() : deletedObject;
        String targetXmiid = (objectToReplace != null) && !objectToReplace.mdfIsRemoved() ? objectToReplace.getXMIID() : deletedObject;

        String errorMessage = Messages.getString("MDFObjectUtil.missingArtifactInRelation", sourceUuid, sourceXmiid, targetUuid,
          targetXmiid, relationName);

        Log.errorMessage(errorMessage);
        // After logging, the source's model gets an integrity check; this is skipped when there is
        // no source.
        if (relationSource != null) {
            ModelUtil.checkModelIntegrity(relationSource.mdfGetOutermostPackage());
        }
    }
}
