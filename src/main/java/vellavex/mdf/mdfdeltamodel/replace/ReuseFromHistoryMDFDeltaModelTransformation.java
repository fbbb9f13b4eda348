package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * <p/>
 * <h2>UseCase: Reuse UUID and Reuse Historic Artifact</h2>
 * The reuse, in contrast to the <i>copy workflow</i>, reuses the UUID of the artifact as well as the UUIDs of the
 * elements that are contained in it. Changed UUIDs are recorded as mapping from the new to the old UUID.
 */
public class ReuseFromHistoryMDFDeltaModelTransformation extends AbstractFromHistoryMDFDeltaModelTransformation
{
  public ReuseFromHistoryMDFDeltaModelTransformation(MDFOutermostPackage mainOutermostPackage,
      MDFOutermostPackage historyOutermostPackage, MDFObject parent, MDFObject historyArtifactToReuse)
  {
    super(mainOutermostPackage, historyOutermostPackage, parent, historyArtifactToReuse);
  }

  @Override
  protected void handleChangedUuid(String oldUuid, String newUuid)
  {
    // Keyed by the new UUID. A later change to the same new UUID overwrites the old UUID recorded
    // for it.
    _new2OldUuids.put(newUuid, oldUuid);
  }

  @Override
  protected String getNameOfTransformation()
  {
    return "Reuse";
  }

  /**
   * Calculates a mapping between a newly created artifact and the old uuid it corresponds to.
   * Key of the result map is the newly created artifact, value of map is its old uuid. Artifacts whose uuid has been
   * changed are mapped to their recorded old uuid, artifacts that kept an old uuid are mapped to it, and non-root
   * artifacts are matched by their uuid with the context uuid replaced by the new one.
   *
   * @param mainOutermostPackage
   *        the model containing the newly created objects
   * @param allOldArtifactUuids
   *        collection containing all old uuids of artifacts
   * @return a map with the previous described characteristics
   */
  public Map<MDFObject, String> calcNewArtifactToOldUuid(MDFOutermostPackageImpl mainOutermostPackage,
      final Collection<String> allOldArtifactUuids)
  {
    Map<MDFObject, String> newArtifact2OldUuid = new HashMap<>();

    Map<String, MDFObject> newObjs = getNewCreatedObjects(mainOutermostPackage);
    // Copied into a set so the membership checks in the loop are constant time.
    Set<String> allOldArtifactUuidsSet = new HashSet<>(allOldArtifactUuids); //make contains O(1)

    // map(oldContextUuid,newContextUuid)
    Map<String, String> old2NewContextUuid = new HashMap<>();

    // First pass. Objects with a recorded UUID change map to their old UUID, and objects that kept
    // an old UUID map to it. Both record how their context UUID maps from old to new.
    for (Map.Entry<String, MDFObject> newObj : newObjs.entrySet())
    {
      String old = _new2OldUuids.get(newObj.getKey());
      if (old != null)
      {
        newArtifact2OldUuid.put(newObj.getValue(), old);
        old2NewContextUuid.put(ComposedUUIDParser.extractContextUUID(old),
            ComposedUUIDParser.extractContextUUID(newObj.getKey()));
      }
      else if (allOldArtifactUuidsSet.contains(newObj.getKey()))
      {
        newArtifact2OldUuid.put(newObj.getValue(), newObj.getKey());
        old2NewContextUuid.put(ComposedUUIDParser.extractContextUUID(newObj.getKey()),
            ComposedUUIDParser.extractContextUUID(newObj.getKey()));
      }
    }

    // Second pass, for non-root old UUIDs. The context part is replaced with the new context
    // recorded above, and the result is looked up among the new objects. For example, an old UUID
    // with context A becomes the same UUID with context B when A maps to B. A match here
    // overwrites a first-pass entry for the same object.
    for (String oldUuid : allOldArtifactUuids)
    {
      ComposedUUID composedUuid = ComposedUUIDParser.parseComposedUUID(oldUuid);
      if (composedUuid.isRoot())
        continue;
      String newContextUuid = old2NewContextUuid.get(composedUuid.getContextUUID());
      if (newContextUuid == null)
        continue;
      // Changes only the parsed copy. oldUuid keeps its original value and is stored as the map
      // value.
      composedUuid.setContextUUID(newContextUuid);
      MDFObject mdfObject = newObjs.get(composedUuid.toString());
      if (mdfObject == null)
        continue;
      newArtifact2OldUuid.put(mdfObject, oldUuid);
    }
    return newArtifact2OldUuid;
  }

  /**
   * Collect all objects that have been added, looked up with disabled scope
   *
   * @param mainOutermostPackage
   *        the model containing the added objects
   * @return map with UUID of the object as key and mdfobject as value
   */
  @SneakyThrows
  protected Map<String, MDFObject> getNewCreatedObjects(MDFOutermostPackageImpl mainOutermostPackage)
  {
    // XMI ids that no longer resolve to an element are skipped.
    Set<String> objectXmiids = getAddedObjectXmiids();
    Map<String, MDFObject> newArtifacts = new HashMap<>();
    // Lookup runs with the scope disabled, so added elements outside the current scope are found
    // too. The try-with-resources re-enables the scope even if a lookup throws.
    try (MDFOutermostPackageImpl.MDFAutoCloseable ignore =
            mainOutermostPackage.getMdfScopeHandler().execWithDisabledScope())
    {
      for (String newXmiid : objectXmiids)
      {
        MDFObject newObj = mainOutermostPackage.getElementByXmiId(newXmiid);
        if (newObj == null)
          continue;
        newArtifacts.put(newObj.getUUID(), newObj);
      }
    }

    return newArtifacts;
  }

}
