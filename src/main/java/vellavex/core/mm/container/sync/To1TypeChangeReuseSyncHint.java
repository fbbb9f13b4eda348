/*
 * Allows relation synchronization during a type change of one instance, except where the relevant
 * end is already a reuse of the new type. The hint stores the instance, returned as its source,
 * and the new type, and decides removals and additions by the same rule.
 */
package vellavex.core.mm.container.sync;

import vellavex.core.mm.container.MDFRelationChange;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class To1TypeChangeReuseSyncHint implements MDFReuseSyncHint
{
   private final MDFObject _newType;
   
   private final MDFObject _instance;

   public To1TypeChangeReuseSyncHint(MDFObject instance, MDFObject newType)
   {
      _instance = instance;
      _newType = newType;
   }
   
   public MDFObject getNewType()
   {
      return _newType;
   }

   @Override
   public MDFObject getSource() 
   {
      return _instance;
   }

   @Override
   public boolean syncRemovalOfRelation(MDFRelationChange<?> triggeringRelationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync)
   {
      // On the source side of a type-of relation, sync goes ahead unless the source artifact is
      // non-null and MDFObjectUtil.isReuse reports it against the new type; a null artifact always
      // yields true.
      if (relationInfo.isToSourceIsTypeOf())
      {
         return sourceArtifactToSync == null || !MDFObjectUtil.isReuse(sourceArtifactToSync, _newType);
      }
      else if (relationInfo.isToTargetIsTypeOf())
      {
         // Reached only when the source side is not type-of, so the target side is checked only
         // then, in the same way.
         return targetArtifactToSync == null || !MDFObjectUtil.isReuse(targetArtifactToSync, _newType);
      }
         
      // A relation that is type-of on neither end is always synchronized.
      return true;
   }

   @Override
   public boolean syncAddRelation(MDFRelationChange<?> relationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync)
   {
      // Same decision as for removal, so adding and removing a relation are always judged alike.
      if (relationInfo.isToSourceIsTypeOf())
      {
         return sourceArtifactToSync == null || !MDFObjectUtil.isReuse(sourceArtifactToSync, _newType);
      }
      else if (relationInfo.isToTargetIsTypeOf())
      {
         return targetArtifactToSync == null || !MDFObjectUtil.isReuse(targetArtifactToSync, _newType);
      }
      
      return true;
   }
}
