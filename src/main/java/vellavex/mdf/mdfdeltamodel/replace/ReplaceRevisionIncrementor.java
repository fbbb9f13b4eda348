package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.uuid.ComposedUUID;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The {@code RevisionIncrementor} providing the revision as contained in the {@link ComposedUUID}.
 * This revision incrementor is used for the replace workflow where the current MDFObject to be reverted
 * must have the revision as contained in the computed {@link ComposedUUID}
 *
 */
public class ReplaceRevisionIncrementor implements MDFObject.IRevisionIncrementor
{
  private ComposedUUID _composedUUID;

  /**
   * Constructor for {@link ReplaceRevisionIncrementor}
   *
   * @param composedUUID - the {@link ComposedUUID} from which the revision is to be assigned to the current
   *                       underlying MDFObject to be reverted
   */
  public ReplaceRevisionIncrementor(ComposedUUID composedUUID)
  {
    _composedUUID = composedUUID;
  }

  @Override
  public String incrementRevision(String pOldRevision)
  {
    // The old revision is ignored. Every call returns the revision of the composed UUID, so
    // repeated calls give the same value.
    return _composedUUID.getRevision();
  }

}
