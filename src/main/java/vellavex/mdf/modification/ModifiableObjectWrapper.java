package vellavex.mdf.modification;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * Wraps a featured element whose modifiable states are asked for; wrappers of the same element are
 * equal.
 */
public class ModifiableObjectWrapper {

	private final MDFFeatured _mdfFeatured;

	public ModifiableObjectWrapper(MDFFeatured mdfFeatured) {
		_mdfFeatured = mdfFeatured;
	}

	public MDFFeatured getMdfFeatured() {
		return _mdfFeatured;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(_mdfFeatured);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ModifiableObjectWrapper && ((ModifiableObjectWrapper) obj)._mdfFeatured == _mdfFeatured;
	}

	@Override
	public String toString() {
		return "ModifiableObjectWrapper[" + _mdfFeatured + "]";
	}
}
