// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel;

/**
 * The result of merging a binary delta model into a model: how it went, the delta model recording what the merge
 * changed, and the proxies left to resolve.
 *
 * @param <T_DeltaModel> type of the delta model
 */
public class DeltaModelMergeResult<T_DeltaModel> {

	/**
	 * How a merge went.
	 */
	public enum MergeStatus {
		/** The delta model was merged. */
		MERGE_SUCCESS,
		/** The merge failed before the model was changed. */
		MERGE_FAILED_MODEL_UNCHANGED,
		/** The merge failed after the model was changed in part. */
		MERGE_FAILED_MODEL_CHANGED,
		/** The binary delta model was empty; nothing was merged. */
		EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED
	}

	private final T_DeltaModel _deltaModel;

	private MergeStatus _mergeStatus;

	private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolve;

	/**
	 * Creates a result without delta model.
	 */
	public DeltaModelMergeResult() {
		this(null);
	}

	/**
	 * @param deltaModel the delta model recording what the merge changed
	 */
	public DeltaModelMergeResult(final T_DeltaModel deltaModel) {
		_deltaModel = deltaModel;
	}

	public T_DeltaModel getDeltaModel() {
		return _deltaModel;
	}

	/**
	 * @return how the merge went; {@code null} until it is set
	 */
	public MergeStatus getMergeStatus() {
		return _mergeStatus;
	}

	public void setMergeStatus(final MergeStatus mergeStatus) {
		_mergeStatus = mergeStatus;
	}

	public void setNoReadAccessProxiesToResolve(final NoReadAccessProxiesToResolve noReadAccessProxiesToResolve) {
		_noReadAccessProxiesToResolve = noReadAccessProxiesToResolve;
	}
}
