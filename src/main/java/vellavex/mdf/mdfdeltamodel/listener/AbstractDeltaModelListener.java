/*
 * Base visitor that turns model change events into calls on a pluggable change strategy, passing
 * it each artifact touched by an attribute, create, delete or relation change. Every handler first
 * drops events caused by merging, undo or redo, and attribute changes to UUID or XMIID are dropped
 * as well. The strategy defaults to DefaultChangeStrategy, whose handler does nothing, and can be
 * replaced at any time with setChangeStrategy. A separate enabled flag is kept for callers to
 * toggle and query.
 */
package vellavex.mdf.mdfdeltamodel.listener;

import vellavex.core.mm.container.IVetoableModelChangeVisitor;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeVisitor;

import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;

public abstract class AbstractDeltaModelListener extends ModelChangeVisitor<Object> implements IVetoableModelChangeVisitor<Object>,
IMDFContextMappingChangedListener {

    private IChangeStrategy _changeStrategy;

    /**
     * Starts true; it is changed only by setEnabled and setDisabled and read through isEnabled.
     */
    private boolean _enabled = true;

    /**
     * Hint: Changes treated as merge/undo/redo won't be taken into account as well as changed uuid and xmiid of objects
     */
    public AbstractDeltaModelListener() {
        this(new DefaultChangeStrategy());
    }

    public AbstractDeltaModelListener(final IChangeStrategy changeStrategy) {
        this._changeStrategy = changeStrategy;
    }

    /**
     * Takes effect for the next handled event; the handlers call the strategy without a null
     * check, so pass a non-null one.
     */
    public void setChangeStrategy(final IChangeStrategy strategy) {
        this._changeStrategy = strategy;
    }

    @Override
    public void handleAttributeChange(final Object triggeringContainer, final MDFAttributeChange<Object> mdfAttributeChange) {
        if (mdfAttributeChange._causedByMerging || mdfAttributeChange._causedByUndo || mdfAttributeChange._causedByRedo) {
            return;
        }
        if (mdfAttributeChange._attributeName.equals("UUID") || mdfAttributeChange._attributeName.equals("XMIID")) {
            return;
        }
        this._changeStrategy.handleChangedArtifact(mdfAttributeChange._source);
    }

    @Override
    public void handleCreate(final Object triggeringContainer,	final MDFCreateChange<Object> mdfCreateChange) {
        if (mdfCreateChange._causedByMerging || mdfCreateChange._causedByUndo || mdfCreateChange._causedByRedo) {
            return;
        }
        this._changeStrategy.handleChangedArtifact(mdfCreateChange._source);
    }

    @Override
    public void handleDelete(final Object triggeringContainer, final MDFDeleteChange<Object> mdfDeleteChange) {
        if (mdfDeleteChange._causedByMerging || mdfDeleteChange._causedByUndo || mdfDeleteChange._causedByRedo) {
            return;
        }

        // The deleted object is not passed on, so the strategy receives null here and must accept
        // it.
        this._changeStrategy.handleChangedArtifact(null);
    }

    @Override
    public void handleRelationChange(final Object triggeringContainer,	final MDFRelationChange<Object> mdfRelationChange) {
        if (mdfRelationChange._causedByMerging || mdfRelationChange._causedByUndo || mdfRelationChange._causedByRedo) {
            return;
        }
        // The source is always reported, and each opposite end only when it is present, so adding
        // a link yields two calls (source, new opposite) and re-pointing one yields three.
        this._changeStrategy.handleChangedArtifact(mdfRelationChange._source);
        if (mdfRelationChange._newOpposite != null) {
            this._changeStrategy.handleChangedArtifact(mdfRelationChange._newOpposite);
        }
        if (mdfRelationChange._oldOpposite != null) {
            this._changeStrategy.handleChangedArtifact(mdfRelationChange._oldOpposite);
        }
    }

    public void setEnabled() {
        this._enabled = true;
    }

    public void setDisabled() {
        this._enabled = false;
    }

    public boolean isEnabled() {
        return this._enabled;
    }
}
