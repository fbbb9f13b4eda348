/*
 * Holds the data for one revert: a binary model wrapper, a flag for overwriting context
 * attributes, and four collections of reuse object infos and XMI-IDs. Instances come from the
 * static build methods or the constructors, which store each argument as given. Every getter then
 * hands back that same reference, so the collections are shared with whoever passed them in. Only
 * the overwrite flag can change after construction, through its setter.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.data.IBinaryModelWrapper;

import java.util.Collection;

/**
 * Information on a single revert action. Collects in particular properties of reuses if the revert takes place to HEAD.
 */
public class RevertInfo implements IRevertInfo {

	private IBinaryModelWrapper _binaryModelWrapper;
	private boolean _overwriteContextAttributes;
	private Collection<ObjectInfo> _reusesInHead;
	private Collection<ObjectInfo> _childOrTypeReusesInHead;
	private Collection<ObjectInfo> _childOrTypeNotNewestAndCheckedOut;
	private Collection<String /* XMI-ID */> _typedRelationEndXmiids;

    /**
     * Short form used by build(wrapper): the flag starts false and all four collections are null,
     * so callers of the collection getters must handle null.
     */
    public RevertInfo(final IBinaryModelWrapper binaryModelWrapper) {
    	this(binaryModelWrapper, false, null, null, null, null);
	}

    public RevertInfo(final IBinaryModelWrapper binaryModelWrapper,
    		final boolean overwriteContextAttributes,
    		final Collection<ObjectInfo> reusesInHead,
    		final Collection<ObjectInfo> childOrTypeReusesInHead,
    		final Collection<ObjectInfo> childOrTypeNotNewestAndCheckedOut,
    		final Collection<String> typedRelationEndXmiids) {
    	_binaryModelWrapper = binaryModelWrapper;
    	_overwriteContextAttributes = overwriteContextAttributes;
    	_reusesInHead = reusesInHead;
    	_childOrTypeReusesInHead = childOrTypeReusesInHead;
    	_childOrTypeNotNewestAndCheckedOut = childOrTypeNotNewestAndCheckedOut;
    	_typedRelationEndXmiids = typedRelationEndXmiids;
    }

	@Override
	public IBinaryModelWrapper getBinaryModelWrapper() {
		return this._binaryModelWrapper;
	}

	@Override
	public boolean isOverwriteContextAttributes() {
		return this._overwriteContextAttributes;
	}

	/**
	 * Factory counterpart of the single-argument constructor; buildEmpty goes through it with a
	 * null wrapper.
	 */
	public static IRevertInfo build(final IBinaryModelWrapper binaryModelWrapper) {
		return new RevertInfo(binaryModelWrapper);
	}

	public static IRevertInfo build(final IBinaryModelWrapper binaryModelWrapper,
    		final boolean overwriteContextAttributes,
    		final Collection<ObjectInfo> reusesInHead,
    		final Collection<ObjectInfo> childOrTypeReusesInHead,
    		final Collection<ObjectInfo> childOrTypeNotNewestAndCheckedOut,
    		final Collection<String /* XMI-ID */> typedRelationEndXmiids) {
		return new RevertInfo(binaryModelWrapper, overwriteContextAttributes, reusesInHead, childOrTypeReusesInHead, childOrTypeNotNewestAndCheckedOut, typedRelationEndXmiids);
	}

	/**
	 * Yields an info with nothing set: wrapper null, flag false and every collection null.
	 */
	public static IRevertInfo buildEmpty() {
		return RevertInfo.build(null);
	}

	/**
	 * The one mutable field, so a caller can switch the flag after building, for example on an
	 * info from buildEmpty.
	 */
	@Override
	public void setOverwriteContextAttributes(final boolean overwriteContextAttributes) {
		this._overwriteContextAttributes = overwriteContextAttributes;
	}

	@Override
	public Collection<IRevertInfo.ObjectInfo> getReusesInHead() {
		return this._reusesInHead;
	}

	@Override
	public Collection<IRevertInfo.ObjectInfo> getChildOrTypeReusesInHead() {
		return this._childOrTypeReusesInHead;
	}

	@Override
	public Collection<IRevertInfo.ObjectInfo> getChildOrTypeNotNewestAndCheckedOut() {
		return this._childOrTypeNotNewestAndCheckedOut;
	}

	@Override
    public Collection<String> getTypedRelationEndXmiids() {
        return _typedRelationEndXmiids;
    }

}
