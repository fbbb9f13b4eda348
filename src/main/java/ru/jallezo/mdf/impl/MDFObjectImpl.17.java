package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.sync.To1TypeChangeReuseSyncHint;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.utilities.streams.Streams;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.IFeatureChangeCallback;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.outermost.FeatureChangeCallbackDelegate;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject, Cloneable
{
	protected String _uuid = null;

	/**
	 * Returns the original instance instead of a shadow <code>obj</code> instance.
	 * 
	 * @param obj
	 *            can be <code>null</code>
	 */
	public static <T> T getReferenceObjectForTimeSlice(T obj)
	{
		if (obj instanceof MDFObjectImpl)
		{
			MDFObjectImpl mdfObjectImpl = ((MDFObjectImpl)obj);
			MDFOutermostPackageImpl out = (MDFOutermostPackageImpl)mdfObjectImpl.mdfGetOutermostPackage();
			// Only a shadow under an active time slice is swapped for its original; null,
			// non-MDFObjectImpl values and shadows without a known original come back unchanged.
			if (out.isTimeSliceActive() && mdfObjectImpl.isShadowArtifact())
			{
				IShadowableObject orig = out.getOriginalForShadow((IShadowableObject)obj);
				if (orig != null)
				{
					return (T)orig;
				}
			}
		}
		return obj;
	}

	@Override
	public int getObjectStatusFlags()
	{
		// While a time slice is active, a non-shadow object reports the flags of its shadow if one
		// exists, else its own; the read lock is released before delegating to the shadow.
		if (repository.isTimeSliceActive() && !isShadowObject())
		{
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadow = getShadowArtifact(this, false);
			if (shadow != null)
			{
				releaseTimeSliceReadLock();
				return shadow.getObjectStatusFlags();
			}
		}

		try
		{
			return super.getObjectStatusFlags();
		}
		finally
		{
			releaseTimeSliceReadLock();
		}
	}

	@Override
	protected void internalSetObjectStatusFlags(int objectStatusFlags)
	{
		// Under an active time slice writes go to the shadow, which is created on demand; shadow
		// objects and objects outside a time slice write their own flags.
		if (repository.isTimeSliceActive() && !isShadowObject())
		{
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.internalSetObjectStatusFlags(objectStatusFlags);
		}
		else
		{
			super.internalSetObjectStatusFlags(objectStatusFlags);
		}
	}

	protected boolean needsTimeSliceLock()
	{
		return (repository.isTimeSliceActive() && !isShadowObject());
	}

	protected static Date stripMillisFromDate(Date attValue)
	{
		if (attValue == null)
		{
			return null;
		}
		return MDFObjectUtil.stripMillisFromDate(attValue);
	}

	protected String handleEmptyString(String attValue)
	{
		// An empty string is stored as null, so empty and null are treated alike.
		if (attValue != null && attValue.isEmpty())
		{
			return null;
		}
		return attValue;
	}

	@Deprecated
	protected void checkReuseUnitRelationModification(MDFObject obj, MDFRelationInfo relationInfo, boolean remove)
	{
	}

	void removeUUIDSilent()
	{
		_uuid = null;
	}

	protected String createUUIDForClone(String versionUUID, String contextUUID, CloneEnvironment _cloneEnv)
	{
		// The context is rewritten only when cloning into a foreign outermost package with the
		// context UUID preserved; otherwise the version UUID is used as is.
		if (_cloneEnv._foreignDestinationOutermostPackage && _cloneEnv._preserveContextUUID)
		{
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(versionUUID);
			composedUUID.setContextUUID(contextUUID);
			composedUUID.setRoot(mdfIsMDFContainerRoot());
			return composedUUID.toString();
		}
		return versionUUID;
	}

	@Override
	public boolean mdfHasValueSet(String attributeName)
	{
		if (repository.hasMarkerAttributes())
		{
			MDFAttributeInfo ai = mdfGetClass().mdfGetAttributeInfo(attributeName);
			// A value counts as not set only when the attribute has no initial value, carries
			// marker attributes, is marked with DefaultMarker and no default value is available.
			if (ai.hasNoDefinedInitialValue() && (ai.getMarkerAttributes().length > 0))
			{
				boolean isDefault = mdfGetMarkerAttributeValue("DefaultMarker", attributeName);
				if (isDefault)
				{
					Object defaultValue = repository.getDefaultValue(this, attributeName);
					if (defaultValue != null)
					{
						return true;
					}
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean mdfCanValueBeNotSet(String attributeName)
	{
		boolean explicitlyNoDefaultValue = mdfGetClass().mdfGetAttributeInfo(attributeName).hasNoDefinedInitialValue();
		Object defaultValueFromDefaultVirtualValueManager = repository.getDefaultValue(this, attributeName);
		// The first DefaultMarker marker decides the result; attributes without one can never be
		// left unset.
		for (MDFMarkerAttributeInfo mai : mdfGetClass().mdfGetAttributeInfo(attributeName).getMarkerAttributes())
		{
			if (mai.getMarkerIdentifier().getMarker().equals("DefaultMarker"))
			{
				if (explicitlyNoDefaultValue && defaultValueFromDefaultVirtualValueManager == null)
				{
					return true;
				}
				return false;
			}
		}
		return false;
	}

	@Override
	public Object mdfGetValueIfSet(String attributeName)
	{
		if (mdfHasValueSet(attributeName))
		{
			return mdfGetValue(attributeName);
		}
		return null;
	}

	@Override
	public <T> T mdfGetValueIfSet(String attributeName, Class<? extends T> type)
	{
		// A null value passes the cast; a value of another type throws ClassCastException.
		return type.cast(mdfGetValueIfSet(attributeName));
	}

	@Override
	public boolean mdfIsRecreatedLocally()
	{
		return super.isRecreatedLocally();
	}

	public static void postProcessFilesAfterClone(CloneEnvironment _cloneEnv)
	{
		// Skipped only when files are not reattached, the destination is a foreign outermost
		// package and the file cloning strategy is none.
		if (_cloneEnv.isReattachFiles() || !_cloneEnv.isForeignDestinationOutermostPackage() || _cloneEnv._fileCloningStrategy != CloneEnvironment.FileCloningStrategy.none)
		{
			IMDFFileManager fileManager = null;
			Iterator<Map.Entry<MDFFile2, MDFFile2>> it = _cloneEnv.getOriginalFileToClone().entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<MDFFile2, MDFFile2> f2f = it.next();
				MDFFile2 orig = f2f.getKey();
				MDFFile2 clone = f2f.getValue();
				if (orig != null && clone != null)
				{
					if (fileManager == null)
					{
						// The file manager comes from the first usable clone and is reused for
						// every later entry.
						fileManager = clone.mdfGetOutermostPackage().getFileManager();
					}
					if (clone.refImmediateComposite() == null)
					{
						if (fileManager != null && fileManager.isModelImExportConfigurationFile(clone))
						{
							// Root clones that are import/export configuration files are left
							// untouched and stay in the map, since continue bypasses the removal
							// below.
							continue;
						}
					}
					String newFileName = _cloneEnv._originalFile2newFileName.get(orig);
					if (_cloneEnv.isReattachFiles() || clone.getInferredIdentity() == null)
					{
						reattachToClonedFile(orig, clone, newFileName);
					}
					// once the file of the clone is identified, it can be renamed
					if (clone.getInferredIdentity() != null)
					{
						renameClonedFile(clone, newFileName);
					}
				}
				// Entries are dropped when there is no original file, when the clone already has a
				// local copy, or when the clone kept the original's UUID; what remains still needs
				// file handling.
				if (orig == null || orig.getFile() == null)
				{
					it.remove();
				}
				else if (clone != null && clone.getFile().hasLocalCopy())
				{
					it.remove();
				}
				else if (clone != null && clone.getUUID().equals(orig.getUUID()))
				{
					it.remove();
				}
			}
		}
	}

	private static void renameClonedFile(MDFFile2 clone, String newFileName)
	{
		if (newFileName == null || newFileName.isEmpty())
		{
			return;
		}
		// Nothing is renamed when the name is null, empty or unchanged, when the class has no name
		// attribute, or when the clone has no resource.
		if (newFileName.equals(clone.mdfGetOrigFileName()))
		{
			return;
		}
		String nameAttributeName = clone.mdfGetFeatureOfNameAttribute();
		if (nameAttributeName == null)
		{
			return;
		}
		IMDFResource resourceOfClone = clone.getFile();
		if (resourceOfClone == null)
		{
			return;
		}
		resourceOfClone.rename(newFileName);
	}

	private static void reattachToClonedFile(MDFFile2 orig, MDFFile2 clone, String newFileName)
	{
		IMDFResource resourceOfClone = clone.getFile();
		if (resourceOfClone == null)
		{
			// attached to a none existing file, forget about the clone
			return;
		}
		// Reattaching happens only while the cloned resource has no local copy.
		if (!resourceOfClone.hasLocalCopy())
		{
			reattach(orig, clone, newFileName);
		}
	}

	public static void postProcessFilesAfterCloneCollectUuidChanges(CloneEnvironment _cloneEnv, Map<String, String> uuidNew2OldMapping)
	{
		for (Map.Entry<MDFFile2, MDFFile2> f2f : _cloneEnv.getOriginalFileToClone().entrySet())
		{
			MDFFile2 orig = f2f.getKey();
			MDFFile2 clone = f2f.getValue();
			if (orig != null && clone != null)
			{
				// we have a cloned file, so keep an entry for this file clone
				if (uuidNew2OldMapping != null)
				{
					uuidNew2OldMapping.put(clone.getUUID(), orig.getUUID());
				}
			}
		}
	}

	/**
	 * {@link MDFObject#pathToRoot()}
	 * 
	 * @see MDFObject#pathToRoot()
	 */
	@Override
	public Stream<MDFObject> pathToRoot()
	{
		return Streams.pathStream(this, MDFObject::refImmediateComposite);
	}

	@Override
	public Stream<MDFObject> children()
	{
		return iteratorToStream(mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false)).flatMap(ref -> iteratorToStream(ref.iterator()));

	}

	@Override
	public Stream<MDFObject> subtree()
	{
		// Pre-order: this object first, then each child's subtree, recursing once per level of
		// depth.
		return Stream.concat(Stream.of(this), children().flatMap(MDFObject::subtree));
	}

	private static final <T_Result> Stream<T_Result> iteratorToStream(Iterator<? extends T_Result> it)
	{
		// Sequential, ordered stream of unknown size over the given iterator.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.IMMUTABLE | Spliterator.ORDERED), false);
	}

	protected boolean foreignOutermostArtifactEquals(AbstractMDFObjectProxy proxy, MDFObject foreignArtifact)
	{
		// A missing foreign artifact matches only a missing proxy; otherwise only a
		// ForeignOutermostProxy holding that very object matches.
		if (foreignArtifact == null)
		{
			if (proxy == null)
			{
				return true;
			}
			return false;
		}
		// we can compare the foreign object
		if (proxy instanceof ForeignOutermostProxy && ((ForeignOutermostProxy)proxy).getForeignObject() == foreignArtifact)
		{
			return true;
		}
		return false;
	}

	protected void notifyChangeOfTypeForReuseSync(MDFObject newType, Object oldType, MDFRelationInfo relationInfo, Runnable action)
	{
		// The action runs exactly once; the reuse sync hint is active only while it runs and is
		// closed even if it throws.
		if (newType != null && oldType instanceof MDFObject && MDFObjectUtil.isReuse(newType, (MDFObject)oldType))
		{
			MDFObject newTargetObject = (MDFObject)newType;
			try (MDFOutermostPackageImpl.MDFAutoCloseable hintTypeChange = repository.execWithHintForReuseSync(new To1TypeChangeReuseSyncHint(this, newTargetObject)))
			{
				action.run();
			}
		}
		else
		{
			action.run();
		}
	}

	/*-------------------------------------------------------------------------------------*/
	/*----------------------------- Internal-Implementation-Section ------------------------*/
	/*-------------------------------------------------------------------------------------*/

	protected void mdfInternalSetValue(String attrName, Object value)
	{
	}

	protected Object mdfInternalGetValue(String attrName)
	{
		return null;
	}

	protected void callCallbackForStrategyIDTag(String strategyTag, String oldRole, String newRole, Object value)
	{
		MDFFeatureInfo mdfGetFeatureInfo = mdfGetClass().mdfGetFeatureInfoIfFeatureExists(oldRole);
		if (mdfGetFeatureInfo != null)
		{
			invokeFeatureChangeCallBackForID(strategyTag, mdfGetFeatureInfo, value);
		}
	}

	protected void invokeFeatureChangeCallBackForID(String strategyTag, MDFFeatureInfo attributeInfo, Object value)
	{
		if (attributeInfo != null && (mdfGetOutermostPackage() == null || ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).isExecutingModelChangeStrategies()))
		{
			IFeatureChangeCallback strategyForID = ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).getModelChangeStrategyForID(strategyTag);
			if (strategyForID != null && strategyForID.canExecute(getReferenceObjectForTimeSlice(this), attributeInfo))
			{
				// IMMEDIATE runs the callback now against the reference object,
				// PRE_OPERATION_FINISHED queues it until the operation finishes, and other kinds
				// do nothing.
				switch (strategyForID.getExecutionKind())
				{
					case IMMEDIATE:
						strategyForID.execute(getReferenceObjectForTimeSlice(this), ((MDFObject)value), attributeInfo);
						break;
					case PRE_OPERATION_FINISHED:
						FeatureChangeCallbackDelegate featureChangeCallbackDelegate = new FeatureChangeCallbackDelegate(strategyForID,
								this, (MDFObject)value, attributeInfo);
						((MDFOutermostPackageImpl)mdfGetOutermostPackage()).addOperationFinishedFeatureChangeCallbackDelegate(featureChangeCallbackDelegate);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public MDFObject mdfGetLinkedValue(String attributeName)
	{
		// This base version always throws.
		throw new IllegalArgumentException("attribute '" + attributeName + "' is not tagged with LINKED_WITH");
	}

}
