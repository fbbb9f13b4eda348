/*
 * Declares a hint consulted while relations are synchronized: it names its source object and
 * answers, for each relation removal or addition, whether that change should be synchronized
 * between the given artifacts.
 */
package vellavex.core.mm.container.sync;

import vellavex.core.mm.container.MDFRelationChange;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public interface MDFReuseSyncHint
{
   public MDFObject getSource();
   
   public boolean syncRemovalOfRelation(MDFRelationChange<?> triggeringRelationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync);
   
   public boolean syncAddRelation(MDFRelationChange<?> relationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync);
}
