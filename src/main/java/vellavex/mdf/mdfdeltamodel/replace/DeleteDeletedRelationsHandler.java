package vellavex.mdf.mdfdeltamodel.replace;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;

/**
 * Removes relation targets of contained elements that the matching relation wrapper does not list.
 */
public class DeleteDeletedRelationsHandler
{

  /**
   * Checks, whether the relations of the contained elements are already present in the considered history MDF model
   * if they're not, they must be deleted.
   * 
   * @param relationWrappers - a {@link Collection} of {@link MDFReplaceTransformationRelationWrapper} must not be
   *          <code>null</code>
   * @param containedElements - a {@link Collection} {@link MDFObject} must not be <code>null</code>
   */
  public static void deleteDeletedRelations(Collection<MDFReplaceTransformationRelationWrapper> relationWrappers,
      final Collection<MDFObject> containedElements)
  {
    for (MDFObject mdfObject : containedElements)
    {
      // check whether we know the relations of the MDF element
      MDFReplaceTransformationRelationWrapper wrapper = null;
      // Linear search. The first wrapper whose source equals the element is used.
      for (MDFReplaceTransformationRelationWrapper relationWrapper : relationWrappers)
      {
        if (relationWrapper.getSource().equals(mdfObject))
        {
          wrapper = relationWrapper;
          break;
        }
      }

      // if we don't know the relations of the object
      // leave its relations untouched
      if (wrapper == null)
      {
        // An element without a wrapper keeps all of its relations.
        continue;
      }

      // iterate over all the relation names of the considered underlying MDF object
      List<String> roleNames = MDFObjectUtil.getAllReferenceRoleNames(mdfObject);
      for (Object roleNameObject : roleNames)
      {
        if (roleNameObject instanceof String == false)
        {
          // should not occur
          continue;
        }

        final String relation = (String) roleNameObject;
        Object localRelationTargets = mdfObject.mdfGetValue(relation);

        List<MDFObject> serverTargets = wrapper.getTargetsOfRelation(relation);

        // check for single or multiple relation
        final boolean isMultipleRelation = isMultipleRelation(mdfObject, relation);
        if (isMultipleRelation)
        {
          // Targets are collected first and removed afterwards, so localTargets is not modified
          // while it is being iterated.
          final Collection<MDFObject> elements2RemoveFromRole = new ArrayList<MDFObject>();
          if (localRelationTargets instanceof Collection)
          {
            Collection<?> localTargets = (Collection<?>) localRelationTargets;
            for (Object target : localTargets)
            {
              if (serverTargets.contains(target) == false)
              {
                // Assumes every target of a multiple relation is an MDFObject.
                elements2RemoveFromRole.add((MDFObject) target);
              }
            }

            for (MDFObject element2Remove : elements2RemoveFromRole)
            {
              localTargets.remove(element2Remove);
            }
          }
        }
        else
        {
          // A single relation is cleared when its current target is not among the listed targets.
          if (serverTargets.contains(localRelationTargets) == false)
          {
            // delete the relation that is deleted
            mdfObject.mdfSetValue(relation, null);
          }
        }
      }
    }
  }

  /**
   * Method checks whether the relation is to be handled as multiple relation or not
   * 
   * @param source - the source {@link MDFObject} of the relation
   * @param relation - the relation as {@link String}
   * @return a boolean value
   */
  private static boolean isMultipleRelation(MDFObject source, final String relation)
  {
    // The cast requires the source to be an MDFFeaturedImpl. Any other implementation throws
    // ClassCastException.
    Class<?> kind = ((MDFFeaturedImpl) source).mdfGetFeatureType(relation);

    // Only these exact types count as multiple. Any other feature type, including concrete
    // collection classes, is handled as a single relation.
    return
        (kind == List.class || kind == Set.class || kind == Collection.class);
  }

}
