package com.elredor.generalStore.utilities.mofmodel;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.consistencychecks.IConsistencyCheckService;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.collections.IMultiValueMap;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;
import javax.jmi.model.Classifier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.DefaultSerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

@Keep
public class MDFObjectUtil {

	/**
	 * Looks up the relation info for the role name; a qualified role name is reduced to the part after its last dot.
	 */
	public static MDFRelationInfo getMDFRelationInfo(MDFClass mdfClass, String roleName) {
		int lastDotIndex = roleName.lastIndexOf('.');
		String shortRoleName = roleName;
		if (lastDotIndex > 0) {
			shortRoleName = roleName.substring(lastDotIndex + 1);
		}
		return mdfClass.mdfGetRelationInfo(shortRoleName);
	}

	public static MDFRelationInfo getMDFRelationInfo(Classifier mofClass, String roleName, MDFOutermostPackage outermost) {
		return getMDFRelationInfo(getMDFClass(outermost, mofClass), roleName);
	}

	public static MDFRelationInfo getMDFRelationInfo(Class<? extends MDFObject> interfaceType, String roleName, MDFOutermostPackage outermost) {
		return getMDFRelationInfo(getMDFClass(outermost, interfaceType), roleName);
	}

	/**
	 * @return map filled with all referenced SerializableRichText-Objects and their attribute-names
	 */
	public static Map<String, MDFRichText> getMDFRichTextsFromArtifact(MDFObject artifact, boolean computeEmpty) {
		try {
			return ((XMI11WriterSAX2)artifact.mdfGetOutermostPackage().getBridge().getXMIWriter()).getMDFRichTextAttributes(artifact, computeEmpty);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Identifies the external and open ended relations of the given object, using a temporary outermost package.
	 * @return map that contains all open ended and external associations of the object.
	 *
	 */
	public static IMultiValueMap<MDFObject, String> getExternalRelations(MDFObject startObject) {
		MDFOutermostPackage sourceOutermostPackage = startObject.mdfGetOutermostPackage();
		MDFOutermostPackage temporaryOutermostPackage = getTemporaryOutermostPackage(sourceOutermostPackage);

		return findOpenAssociationEndsAndExternalRelationsAsSet(sourceOutermostPackage, Collections.singletonList(startObject), temporaryOutermostPackage,
			null);
	}

	public static boolean isAttributeChangeableWithoutLock(MDFObject element, String attributeName) {
		return isAttributeChangeableWithoutLock(element.mdfGetClass(), attributeName);
	}
	public static boolean isAttributeChangeableWithoutLock(MDFClass mdfClass, String attributeName) {
		MDFAttributeInfo attrInfo = getAttributeInfoSafely(mdfClass, attributeName, true);
		if (attrInfo == null)
			return false;

		return attrInfo.isMarkerAttribute();
	}

	/**
	 * @return true when a hidden children has been changed
	 */
	public static boolean hasChangedHiddenChildren(MDFObject element, String lockIdentifier) {
		Iterator<MDFReference> iterator = element.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
		while (iterator.hasNext()) {
			MDFReference next = iterator.next();
			Iterator<MDFObject> iterator2 = next.iterator();
			while (iterator2.hasNext()) {
				MDFObject nextFObject = iterator2.next();
				if (nextFObject.mdfGetClass().isPropagateChangeToParent()) {
					if (((GMDObject)nextFObject).hasHiddenChildrenChanged() || nextFObject.mdfIsMarkedAsChanged(lockIdentifier))
						return true;
				} else {
					break;
				}
			}
		}

		return false;
	}

	/**
	 * obtained values will be patched into the resultMap: all changed elements and their corresponding
	 * role name/opposite role name/changed child triples.
	 */
	public static void getChangedHiddenChildren(MDFObject element, String lockIdentifier, Map<MDFObject, Set<Triple<String, String, MDFObject>>> resultMap) {
		Iterator<MDFReference> iterator = element.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
		while (iterator.hasNext()) {
			MDFReference next = iterator.next();
			Iterator<MDFObject> iterator2 = next.iterator();
			while (iterator2.hasNext()) {
				MDFObject nextFObject = iterator2.next();
				if (nextFObject.mdfGetClass().isPropagateChangeToParent()) {
					if (nextFObject.mdfIsMarkedAsChanged(lockIdentifier)) {
						if (resultMap.get(element) == null) {
							Set<Triple<String, String, MDFObject>> set = new HashSet<Triple<String, String, MDFObject>>();
							resultMap.put(element, set);
						}
						resultMap.get(element).add(new Triple<String, String, MDFObject>(next.getRoleName(), next.getOppositeRoleName(), nextFObject));
					} else if (((GMDObject)nextFObject).hasHiddenChildrenChanged()) {
						getChangedHiddenChildren(nextFObject, lockIdentifier, resultMap);
					}
				} else {
					break;
				}
			}
		}
	}

	public static void replaceArtifactWithProxy(MDFObject artifactToReplace, AbstractMDFObjectProxy artifactProxy) {

		if (artifactProxy instanceof MDFNoReadAccessProxy) {
			Set<MDFObject> reusesOfObject = getReUsesOfObject(artifactToReplace, false, false);
			for (MDFObject reuse : reusesOfObject) {
				((GMDObject)reuse).setInvisibleReuse(true);
			}
		}

		Map<?, ?> refs = new HashMap<Object, Object>();
		artifactToReplace.mdfGetReferences(refs);
		for (Map.Entry<?, ?> entry : refs.entrySet()) {
			Object value = entry.getValue();
			String roleName = (String)entry.getKey();

			roleName = shortenName(roleName);
			if (value != null) {
				MDFRelationInfo relationInfo = getMDFRelationInfo(artifactToReplace, roleName);
				// scalar relation
				if (value instanceof MDFObject) {
					replaceMDFObjectByProxy((MDFObject)value, relationInfo.getOppositeRoleName(), artifactToReplace, artifactProxy);
					continue;
					// ordered one to many
				} else if (value instanceof MDFListImpl) {
					if (((MDFListImpl)value).isEmpty()) {
						continue;
					}

					List<?> list = new ArrayList<Object>((MDFListImpl)value);
					for (Object object : list) {
						if (object instanceof MDFObject) {
							replaceMDFObjectByProxy((MDFObject)object, relationInfo.getOppositeRoleName(), artifactToReplace, artifactProxy);
						}
					}
				}
			}
		}
	}

	public static void replaceMDFObjectByProxy(MDFObject linkedArtifact, String oppositeRoleName, MDFObject artifactToReplace, AbstractMDFObjectProxy artifactProxy) {
		Object objectToReplace = linkedArtifact.mdfGetValue(oppositeRoleName);
		// scalar relation
		if (objectToReplace instanceof MDFObject) {
			linkedArtifact.mdfSetValue(oppositeRoleName, artifactProxy);
			// ordered one to many
		} else if (objectToReplace instanceof MDFListImpl) {
			int indexOf = ((MDFRestrictedFeatureListWrapper)objectToReplace).indexOf(artifactToReplace);
			logMissingArtifactInListIfNecessary(indexOf, linkedArtifact, artifactToReplace, oppositeRoleName);
			((MDFRestrictedFeatureListWrapper)objectToReplace).remove(indexOf);
			((MDFRestrictedFeatureListWrapper)objectToReplace).add(indexOf, artifactProxy);

		}
	}

	public static MDFAttributeInfo getAttributeInfoSafely(MDFObject mdfElement, String attribute) {
		return getAttributeInfoSafely(mdfElement.mdfGetClass(), attribute, false);
	}
	public static MDFAttributeInfo getAttributeInfoSafely(MDFClass mdfClass, String attribute, boolean passive) {
		try {
			return mdfClass.mdfGetAttributeInfo(attribute);
		} catch (IllegalArgumentException e) {
			if (!passive)
				Log.warning("No attribute info for attribute {0} on class {1}", attribute, mdfClass.mdfGetMofName()); //$NON-NLS-1$
			return null;
		}
	}

	public static String getStringValue(Object pValue) {
		if (pValue == null) {
			return null;
		} else if (pValue instanceof Date) {
			return convertToString((Date)pValue);
		} else {
			return pValue.toString();
		}
	}

	public static boolean isRelationOrdered(MDFObject mdfObject, String mdfReferenceName) {
		MDFClass mdfClass = mdfObject.mdfGetClass();
		return isRelationOrdered(mdfClass, mdfReferenceName);
	}

	public static boolean isRelationOrdered(MDFClass mdfClass, String mdfReferenceName) {
		MDFRelationInfo relationInfo = mdfClass.mdfGetRelationInfo(mdfReferenceName);
		boolean isComposite = relationInfo.isToSourceIsComposite();
		if (isComposite) {
			if (relationInfo.isRelationOrderedAndIsOrderRelevant()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * returns the next reuseunit parent of thisReuseUnit and otherReuseUnit. if there is no parent, null is returned.
	 */
	public static MDFReuseUnit getNearestCommonReuseUnitParent(MDFReuseUnit thisReuseUnit, MDFReuseUnit otherReuseUnit) {
		MDFReuseUnit foundReuseUnit = null;
		Set<MDFObject> reuseunitIndex = new HashSet<MDFObject>();
		MDFObject obj = thisReuseUnit;
		while (obj instanceof MDFReuseUnit) {
			reuseunitIndex.add(obj);
			obj = obj.refImmediateComposite();
		}
		obj = otherReuseUnit;
		while (obj instanceof MDFReuseUnit) {
			if (reuseunitIndex.contains(obj)) {
				foundReuseUnit = (MDFReuseUnit)obj;
				break;
			}
			obj = obj.refImmediateComposite();
		}

		return foundReuseUnit;
	}

	/**
	 * Gets the next better shot for a mofname.
	 * If the given string is of a long qualified relation name, it will be truncated to
	 * the part after its second last dot.
	 *
	 * @return The shrinked version of the relation name. Null if the relation could not
	 * be shrinked.
	 * @throws NullPointerException if the given string is null.
	 */
	public static String shrinkToShortQualifiedRelationName(String mofname) {
		// Take everything after the last two dots to make it short qualified.
		int lastDotIndex = mofname.lastIndexOf('.');
		if (lastDotIndex > -1) {
			// A role name starts with a lower case letter. If the char next to the last dot is
			// not a lower case character, it probably is no relation and we do not shrink it at all
			if (Character.isLowerCase(mofname.charAt(lastDotIndex + 1))) {
				// take the second to last dots index
				int secondLastDotIndex = mofname.lastIndexOf('.', lastDotIndex - 1);
				String shorterMofname = mofname;
				if (secondLastDotIndex > -1) {
					// Take everything after the second last dot.
					shorterMofname = mofname.substring(secondLastDotIndex + 1);
				}
				// Only a name starting with an upper case letter is returned.
				if (Character.isUpperCase(shorterMofname.charAt(0))) {
					return shorterMofname;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Convenience method for {@link #writeModelToStream(List, OutputStream, boolean, boolean)}
	 */
	public static void writeModelToStream(MDFOutermostPackage model, OutputStream out, boolean saveLockedObjects) throws IOException {
		writeModelToStream(Collections.singletonList(model), out, saveLockedObjects, true);
	}

	/**
	 * Writes a list of models to the outputstream.
	 *
	 * @param saveLockedObjects
	 *          initial rights management flag set on each model while it is written
	 * @param singleModel
	 *          if false the number of models is written first
	 */
	public static void writeModelToStream(final List<MDFOutermostPackage> models, final OutputStream out, final boolean saveLockedObjects, boolean singleModel)
		throws IOException {

		try (ZipOutputArchive archive = new ZipOutputArchive(new BufferedOutputStream(out), "UTF-8", 1, null)) { //$NON-NLS-1$
			archive.putNextEntry(new ZipEntry("model.cache")); //$NON-NLS-1$
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(archive));
			// write model
			if (!singleModel) {
				objectOutputStream.writeInt(models.size());
			}

			for (MDFOutermostPackage model : models) {
				final MDFOutermostPackageImpl targetModel = (MDFOutermostPackageImpl)model;

				boolean saveLocked = targetModel.isRightsManagementInitiallyEnabled();
				targetModel.setRightsManagementInitiallyEnabled(saveLockedObjects);
				try (MDFOutermostPackageImpl.MDFAutoCloseable setReadWrite = targetModel.execWithAuthorityManagementEnabled();
						MDFOutermostPackageImpl.MDFAutoCloseable switchVisibilityFilter = targetModel.execWithVisibleObjectsFilter()) {
					targetModel.writeModel(objectOutputStream, new MDFOutermostPackageImpl.SerializationEnvironment(null, false));
				} finally {
					targetModel.setRightsManagementInitiallyEnabled(saveLocked);
				}
			}
			objectOutputStream.flush();
			archive.closeEntry();
		}
	}

	/**
	 * Reads the model from the first zip entry and extracts the following entries as rich text files
	 * into the model's rich text workspace directory.
	 *
	 * @param model
	 *          This model instance will be modified by reading data from the input stream.
	 */
	public static IStatus readModelFromStream(MDFOutermostPackage model, InputStream in) throws MDFIncorrectSerializationException {
		try (ZipInputStream zin = new ZipInputStream(in)) {
			// setup
			zin.getNextEntry();
			ObjectInputStream objectInputStream = new ObjectInputStream(zin);
			// read model
			((MDFOutermostPackageImpl)model).readModel(objectInputStream, new DefaultSerializedModelInfoChecker(),
				new MDFOutermostPackageImpl.SerializationEnvironment(), null);

			// Read rich texts
			for (java.util.zip.ZipEntry zipEntry = zin.getNextEntry(); zipEntry != null; zipEntry = zin.getNextEntry()) {
				File richTextWorkspaceDirectory = model.getRichTextWorkspaceDirectory();
				if (!richTextWorkspaceDirectory.exists()) {
					Files.createDirectories(richTextWorkspaceDirectory.toPath());
				}
				File nextFile = new File(model.getRichTextWorkspaceDirectory(), zipEntry.getName());
				// skip entries that would be written outside the rich text directory
				if (!nextFile.getCanonicalFile().toPath().startsWith(richTextWorkspaceDirectory.getCanonicalFile().toPath())) {
					continue;
				}
				try (FileOutputStream fileOutputStream = new FileOutputStream(nextFile);
						BufferedOutputStream buffer = new BufferedOutputStream(fileOutputStream)) {
					int count = 0;
					byte[] data = new byte[2048];
					while ((count = zin.read(data)) > 0) {
						buffer.write(data, 0, count);
					}
					buffer.flush();
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			Log.logException("Error restoring DeltaMof ModelCache", e); //$NON-NLS-1$
			return new Status(IStatus.ERROR, "vellavex.mdf", e.getMessage(), e); //$NON-NLS-1$
		}

		return Status.OK_STATUS;
	}

	/**
	 * Checks the consistency of the model with the consistency check service.
	 *
	 * @param repository
	 *          {@link MDFOutermostPackage} to check
	 */
	public static IStatus checkModelConsistency(MDFOutermostPackage repository) {
		try (OSGiServiceUse<IConsistencyCheckService> use = new MandatoryOSGiServiceUse<IConsistencyCheckService>(MDFObjectUtil.class, IConsistencyCheckService.class, null)) {
			IStatus status;
			status = use.getService().checkConsistency(repository);
			return status;
		} catch (Exception e) {
			return ResultStatus.createError(e);
		}
	}

	/**
	 * Clones an mdfobject in the given clone environment, which has to be a {@link CloneEnvironment}.
	 * If the environment preserves element UUIDs, the object is cloned for reusage, otherwise
	 * {@link MDFObjectImpl#mdfClone(ICloneEnvironment)} is used.
	 *
	 * @param cloneEnvironment
	 * @param artifactToBeCloned
	 * @return the clone, or null if cloning for reusage returned no element
	 */
	public static MDFObject clone(ICloneEnvironment cloneEnvironment, MDFObject artifactToBeCloned) {
		if (cloneEnvironment instanceof CloneEnvironment) {
			if (((CloneEnvironment)cloneEnvironment)._preserveElementUUIDs) {
				List<MDFObject> result = cloneForReusage(((CloneEnvironment)cloneEnvironment)._destinationOutermostPackage, Collections.singletonList(artifactToBeCloned),
					(CloneEnvironment)cloneEnvironment);
				if (!result.isEmpty()) {
					return result.get(0);
				} else {
					return null;
				}
			} else {
				return ((MDFObjectImpl)artifactToBeCloned).mdfClone(cloneEnvironment).getClone();
			}
		} else {
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentExceptionCloneEnvironment", cloneEnvironment, CloneEnvironment.class.getSimpleName())); //$NON-NLS-1$
		}

	}

	public static ICloneEnvironment getDefaultCloneEnvironment(MDFOutermostPackage baseForCloning, boolean preserveUUID) {
		if (preserveUUID) {
			return CloneEnvironment.reuse(baseForCloning);
		} else {
			return CloneEnvironment.copy(baseForCloning);
		}
	}

}
