/*
 * Base feature listener that stays registered with at most one MDFOutermostPackage: hook moves its
 * registration from the old repository to the new one, and unhook detaches it and forgets the
 * repository.
 */
package ru.jallezo.mdf.ext.event;

import java.util.Collection;
import java.util.HashSet;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public abstract class AbstractRepositoryListener implements MDFFeatureListener {

	private MDFOutermostPackage _repository;

	public void hook(MDFOutermostPackage newRepository) {
		// Hooking the same repository again returns early so the listener is not added twice;
		// newRepository must be non-null because equals is called on it.
		if (newRepository.equals(_repository)) {
			return;
		}

		MDFOutermostPackage oldRepository = _repository;
		if (oldRepository != null) {
			oldRepository.removeMDFFeatureListener(this);
		}

		_repository = newRepository;
		newRepository.addMDFFeatureListener(this);
	}

	public void unhook() {
		if (_repository != null) {
			_repository.removeMDFFeatureListener(this);
			_repository = null;
		}
	}

	protected Collection<Integer> getDifferentEventTypes(MDFFeatureEvent[] e) {

		Collection<Integer> diffentTypes = new HashSet<Integer>();
		// A null array yields an empty set; the set merges repeats, e.g. event types 2, 5, 2 give
		// {2, 5}.
		if (e == null) {
			return diffentTypes;
		}
		for (MDFFeatureEvent element : e) {
			diffentTypes.add(element.getEventType());
		}
		return diffentTypes;
	}

}
