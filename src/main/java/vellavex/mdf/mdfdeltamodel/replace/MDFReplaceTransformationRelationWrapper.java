package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.utilities.collections.MultiValueMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Auxiliary class for {@link MDFDeltaModelReplaceTransformation}
 *
 *
 */
public class MDFReplaceTransformationRelationWrapper
{

  /** The underlying MDFObject */
  private MDFObject _source;

  /** The multi value map of roles in relation to an {@link MDFObject} */
  private MultiValueMap<String, MDFObject> _mapRelation2MDFObject = new MultiValueMap<>();

  /**
   * Constructor
   *
   * @param source - the source as {@link MDFObject}
   * @param relation - the relation name of the current kind as {@link String}
   * @param target - the target {@link MDFObject}
   */
  public MDFReplaceTransformationRelationWrapper(MDFObject source, String relation, MDFObject target)
  {
    _source = source;
    // Starts the wrapper with one recorded target for the relation.
    _mapRelation2MDFObject.put(relation, target);
  }

  /**
   * Constructor
   *
   * @param source - the considered source as {@link MDFObject}
   */
  public MDFReplaceTransformationRelationWrapper(MDFObject source)
  {
    _source = source;
  }

  /**
   * Retrieve the source {@link MDFObject}
   *
   * @return the {@link MDFObject}
   */
  public MDFObject getSource()
  {
    return _source;
  }

  /**
   * Retrieve the roles defined in for the source entry in the underlying map.
   *
   * @return a {@link Collection} of {@link String}
   */
  public Collection<String> getRoleNames()
  {
    return _mapRelation2MDFObject.keySet();
  }

  /**
   * Add the underlying targets for the given relation to the current wrapper.
   *
   * @param relation - the current relation as {@link String}
   * @param target - the current target {@link MDFObject}
   */
  public void addRelation2Target(String relation, MDFObject target)
  {
    // Assumes the map returns its values for a relation as a List.
    List<MDFObject> list = _mapRelation2MDFObject.get(relation);
    // Duplicates are skipped, so each target is stored at most once per relation.
    if (list.contains(target))
    {
      return;
    }

    _mapRelation2MDFObject.put(relation, target);
  }

  /**
   * Returns a list of {@link MDFObject} targets to the given relation name.
   *
   * @param relation - the relation as {@link String}
   * @return a {@link List} of all targets to the given relation name.
   */
  public List<MDFObject> getTargetsOfRelation(String relation)
  {
    // Returns a copy, so callers cannot change the stored targets through the result.
    return new ArrayList<>(_mapRelation2MDFObject.get(relation));
  }
}
