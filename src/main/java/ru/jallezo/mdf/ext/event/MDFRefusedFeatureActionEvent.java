package ru.jallezo.mdf.ext.event;

/**
 * Refused action on one feature of its source.
 */
public abstract class MDFRefusedFeatureActionEvent extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 6306389452519734712L;

	private final String _featureName;

	protected MDFRefusedFeatureActionEvent(Object source, String featureName) {
		super(source);
		_featureName = featureName;
	}

	/**
	 * @return the name of the feature the refused action was aimed at
	 */
	public String getFeatureName() {
		return _featureName;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + source + ", feature=" + _featureName + ", thread=" + getThreadName() + "]";
	}
}
