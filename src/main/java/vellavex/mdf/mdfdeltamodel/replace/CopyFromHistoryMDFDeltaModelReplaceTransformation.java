/*
 * Reverts an artifact from the history model into the main model as a copy, giving the copy and
 * every element it contains fresh UUIDs instead of the history ones. The base class drives the
 * revert, and this subclass changes two of its hooks. getBaseObjectOfTempModel falls back to
 * matching the temp model's top-level artifacts by the object part of their composed UUID.
 * convertTempOutermostToModelWrapper finds the copied artifact through the new-to-old UUID map,
 * regenerates UUIDs, re-registers the created objects in the delta and attaches the parent
 * artifact. Only after that does it hand over to the base conversion.
 */
package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.DeltaModelMergeResult;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.mdf.mdfdeltamodel.IRevertInfo;
import vellavex.mdf.mdfdeltamodel.MDFDeltaModelBinaryTransformation;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

/**
 * Transformation for reverting model artifacts from history into the MDF substrate as a copy. Instead of reusing the
 * UUIDs of the history artifact, new UUIDs are created for the copied artifact and all of its contained elements.
 *
 */
public class CopyFromHistoryMDFDeltaModelReplaceTransformation extends AbstractFromHistoryMDFDeltaModelTransformation
{
  public CopyFromHistoryMDFDeltaModelReplaceTransformation(MDFOutermostPackage mainOutermostPackage,
      MDFOutermostPackage historyOutermostPackage, MDFObject parent, MDFObject historyArtifactToReuse)
  {
    super(mainOutermostPackage, historyOutermostPackage, parent, historyArtifactToReuse);
  }

  @Override
  public IResultStatus<Object> revertWithoutObject(IProgressMonitor monitor, IRevertInfo pRevertInfo,
      MDFObject baseObjectInTempModel)
  {
    return super.revertWithoutObject(monitor, pRevertInfo, baseObjectInTempModel);
  }

  @Override
  protected MDFObject getBaseObjectOfTempModel(MDFOutermostPackage tempOutermost, MDFObject baseElement2Handle)
  {
    // The base lookup is tried first, and the object-UUID fallback runs only when it yields null.
    MDFObject baseObjectOfTempModel = super.getBaseObjectOfTempModel(tempOutermost, baseElement2Handle);
    if (baseObjectOfTempModel != null)
    {
      return baseObjectOfTempModel;
    }

    final List<MDFObject> artifacts = getRelevantArtifacts(tempOutermost);
    // Only the object part of the two composed UUIDs is compared, so a top-level artifact matches
    // even if its other UUID parts differ from the handled element's. The first match wins, and
    // null is returned if nothing matches.
    final ComposedUUID sourceUUID = ComposedUUIDParser.parseComposedUUID(baseElement2Handle.getUUID());
    for (MDFObject contained : artifacts)
    {
      ComposedUUID replacementUUID = ComposedUUIDParser.parseComposedUUID(contained.getUUID());
      if (sourceUUID.getObjectUUID().equals(replacementUUID.getObjectUUID()))
      {
        baseObjectOfTempModel = contained;
        break;
      }
    }

    return baseObjectOfTempModel;
  }

  /**
   * Method does nothing.
   */
  @Override
  protected void addParentArtifact(MDFDeltamodel delta, MDFOutermostPackage tempOutermost,
      MDFObject baseObjectInTempModel)
  {
    // the parent artifact is added in convertTempOutermostToModelWrapper instead
  }

  /**
   * Method returns the direct artifacts of the given MDF model, i.e. the contained elements of its roots are returned.
   *
   * @param tempOutermost - the {@link MDFOutermostPackage}
   * @return a list of {@link MDFObject}
   */
  private List<MDFObject> getRelevantArtifacts(MDFOutermostPackage tempOutermost)
  {
    List<MDFObject> retVal = new ArrayList<>();
    for (MDFObject root : tempOutermost.getRoots())
    {
      // Only the direct contents of each root's container are collected, not deeper descendants. A
      // root whose container holds a null or empty collection adds nothing.
      Collection<MDFObject> mdfGetContained = root.mdfGetMDFContainer().mdfGetContained();

      if (mdfGetContained == null || mdfGetContained.size() == 0)
      {
        continue;
      }

      for (MDFObject contained : mdfGetContained)
      {
        retVal.add(contained);
      }
    }
    return retVal;
  }

  /**
   * Method simply delegates to the super implementation.
   */
  @Override
  protected MDFDeltaModelBinaryTransformation getTransformationForRevertIntoMainOutermostPackage()
  {
    return super.getTransformationForRevertIntoMainOutermostPackage();
  }

  /**
   * Getter for the container types of the given MDFObject and all of its children
   *
   * @param mdfObject - the {@link MDFObject}, must not be <code>null</code>
   * @return a {@link Collection} of {@link MContainerType}
   */
  public static Collection<MContainerType<?>> getContainerTypes(MDFObject mdfObject)
  {
    Collection<RefObject> allChildrenRecursive = MDFObjectUtil.getAllChildrenRecursive(mdfObject);
    // The object itself is added to the children collection so that its own container type is
    // included too.
    allChildrenRecursive.add(mdfObject);
    // Using a set keeps each container type once, even when many objects share the same container.
    Collection<MContainerType<?>> containerTypes = new HashSet();
    for (RefObject refObject : allChildrenRecursive)
    {
      MContainerType<?> containerType = ((MDFObject) refObject).mdfGetMDFContainer().mdfGetContainerType();
      containerTypes.add(containerType);
    }
    return containerTypes;
  }

  @Override
  protected DeltaModelMergeResult<MDFDeltamodel> execRevert(IProgressMonitor monitor,
      MDFDeltaModelBinaryTransformation transformation, BinaryModelWrapper compatibleBinaryModelWrapper,
      MDFDeltaModelBinaryTransformation.RevertEnvironment environment)
  {
    return
        super.execRevert(monitor, transformation, compatibleBinaryModelWrapper, environment);
  }

  @Override
  protected void convertTempOutermostToModelWrapper(MDFOutermostPackage tempOutermost,
      MDFDeltaModelBinaryTransformation transformation, BinaryModelWrapper resultModelWrapper, MDFDeltamodel delta)
  {
    String newUUID = null;
    // The copied artifact's new UUID is found by scanning the new-to-old map for the entry whose
    // old UUID is the history artifact's UUID. The first such entry is used.
    for (Map.Entry<String, String> entry : getNew2OldUuids().entrySet())
    {
      if (entry.getValue().equals(_historyArtifactToReuse.getUUID()))
      {
        newUUID = entry.getKey();
        break;
      }
    }

    MDFObject elementByUUID = tempOutermost.getElementByUUID(newUUID);

    // Created-object entries are removed under the current UUIDs before regeneration. After
    // createNewUUIDsForGivenContainerTypes these UUIDs would no longer match the objects.
    delta.removeUUIDOfCreatedObjects(elementByUUID.getUUID());
    MDFObjectUtil.executeForEachChild(elementByUUID, new CallableAdapter<Void, MDFObject, RuntimeException>()
    {
      @Override
      public Void call()
      {
        delta.removeUUIDOfCreatedObjects(_input.getUUID());

        return null;
      }
    });

    // The container types cover the artifact and all of its descendants, so UUID regeneration
    // reaches every copied element.
    Collection<MContainerType<?>> containerTypes = getContainerTypes(elementByUUID);

    MDFObjectUtil.createNewUUIDsForGivenContainerTypes(tempOutermost, containerTypes);

    // The artifact and its children are registered as created objects again after regeneration, so
    // the delta records them under their new UUIDs.
    delta.addToCreatedObjectsCollection(elementByUUID);
    MDFObjectUtil.executeForEachChild(elementByUUID, new CallableAdapter<Void, MDFObject, RuntimeException>()
    {
      @Override
      public Void call()
      {
        delta.addToCreatedObjectsCollection(_input);

        return null;
      }
    });

    // The parent artifact is attached here, with the copied artifact as its only child, before the
    // base class converts the temp model.
    internalAddParentArtifact(tempOutermost, elementByUUID, Collections.singletonList(elementByUUID));

    super.convertTempOutermostToModelWrapper(tempOutermost, transformation, resultModelWrapper, delta);
  }

  @Override
  protected String getNameOfTransformation()
  {
    return "Copy";
  }

}
