package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.mdf.mdfdeltamodel.IRevertInfo;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.Pair;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

/**
 * Helper class for MDF deltamodel replace transformation operations.
 * 
 */
public class MDFDeltaModelReplaceTransformationWrapper
{
  /**
   * Method creates a {@link Pair} for the given MDFObject
   * and {@link IDeltamodelTransformation.OpenAssociationInfo} to allow creation of associations
   * 
   * @param pBaseElement - the {@link MDFObject}
   * @param pAsNew - whether the sub model is to be created as new
   * @return a {@link Pair}
   */
  public static Pair<BinaryModelWrapper, Collection<IDeltamodelTransformation.OpenAssociationInfo>> createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(
      MDFObject pBaseElement, boolean pAsNew)
  {
    // A new transformation is created per call, bound to the outermost package of the base
    // element.
    MDFDeltaModelReplaceTransformation transformation =
        new MDFDeltaModelReplaceTransformation(pBaseElement.mdfGetOutermostPackage());

    return
        transformation.createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(pBaseElement, pAsNew);
  }

  /**
   * Method reverts a model artifact using the {@link MDFDeltaModelReplaceTransformation}.
   * 
   * @param monitor - the current progress monitor as {@link IProgressMonitor}
   * @param replaceEnvironment - the current {@link IReplaceEnvironment}
   * @param revertInfo - the {@link IRevertInfo}
   * @param outermostPackage - the {@link IOutermostPackage}
   * @param baseElement2Handle - the current artifact to handle as {@link MDFObject}
   * 
   * @return the result status as {@link IResultStatus}
   */
  public static IResultStatus<Object> revert(IProgressMonitor monitor, IReplaceEnvironment replaceEnvironment,
      IRevertInfo revertInfo, IOutermostPackage<MDFObject> outermostPackage, MDFObject baseElement2Handle)
  {
    // The cast requires the given package to be an MDFOutermostPackage. Otherwise
    // ClassCastException is thrown.
    final MDFDeltaModelReplaceTransformation transformation = new MDFDeltaModelReplaceTransformation(
        replaceEnvironment, (MDFOutermostPackage) outermostPackage);

    return transformation.revert(monitor, revertInfo, baseElement2Handle);
  }
}
