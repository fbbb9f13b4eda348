package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.sync.MDFReuseSyncHint;

import com.elredor.generalStore.utilities.function.ReuseOfArtifactPredicate;
import com.elredor.generalStore.utilities.mofmodel.MContainerUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Sync hint bound to one to-many relation (_typeCollection) and one object (_typeToLocalize). It
 * decides, per reuse, whether a relation change is propagated.
 */
class ToManyTypeChangeReuseSyncHint
    implements MDFReuseSyncHint
{
    private final MDFListImpl _typeCollection;
    private MDFObject _typeToLocalize;

    public ToManyTypeChangeReuseSyncHint( MDFListImpl typeCollection, MDFObject typeToLocalize )
    {
        _typeCollection = typeCollection;
        _typeToLocalize = typeToLocalize;
    }

    @Override
    public MDFObject getSource()
    {
        return _typeCollection._owner;
    }

    @Override
    public boolean syncRemovalOfRelation( MDFRelationChange<?> triggeringRelationChange,
                                          MDFRelationInfo relationInfo,
                                          MDFObject sourceArtifactToSync,
                                          MDFObject targetArtifactToSync )
    {
        // Removals of any other relation, or whose target is not a reuse of _typeToLocalize, are
        // always synced.
        if ( Objects.equals( _typeCollection._roleName, relationInfo.getName() ) &&
            MDFObjectUtil.isReuse( targetArtifactToSync, _typeToLocalize ) )
        {
            // only sync the removal for reuses with an equal LRS below the nearest common parent container
            MContainer<?> nearestCommonParentContainerOfFutureTypeChange =
                    MContainerUtil.findNearestCommonParentContainer( sourceArtifactToSync.mdfGetMDFContainer(),
                                                                     _typeToLocalize.mdfGetMDFContainer() );
            // The source reuse must have the same LRS as the owner of _typeCollection, compared
            // below the nearest common parent container of both.
            return ReuseOfArtifactPredicate.reuseWithEqualLRS( getSource(),
                                                               nearestCommonParentContainerOfFutureTypeChange )
                                           .test( sourceArtifactToSync );
        }

        return true;
    }

    @Override
    public boolean syncAddRelation( MDFRelationChange<?> relationChange,
                                    MDFRelationInfo relationInfo,
                                    MDFObject sourceArtifactToSync,
                                    MDFObject targetArtifactToSync )
    {
        // skip the sync if a reuse of the target is already related
        // Only this hint's own role is checked, and only its value is read as a collection: another
        // role may be to-one. Returning false skips the add, so the target is not related a second
        // time through one of its reuses.
        if ( Objects.equals( _typeCollection._roleName, relationInfo.getName() ) )
        {
            @SuppressWarnings("unchecked")
            Collection<MDFObject> collection = (Collection<MDFObject>) sourceArtifactToSync.mdfGetValue( relationInfo.getName() );
            if ( collection.stream().filter( ReuseOfArtifactPredicate.reuse( targetArtifactToSync ) ).findFirst().isPresent() )
            {
                return false;
            }
        }

        return true;
    }
}
