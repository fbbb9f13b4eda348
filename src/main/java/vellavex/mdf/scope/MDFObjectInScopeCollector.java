/*
 * Records, as a set of XMIIDs, each MDFObject reported as added to a scope or to its boundary;
 * other objects and both removal callbacks are ignored, so the set only grows.
 */
package vellavex.mdf.scope;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFObjectInScopeCollector implements IScopeChangeVisitor {
	
	/**
	 * Scope and boundary additions share one set, so an object reported by both appears once.
	 */
	private Set<String> _addedToScopeOrBoundary = new HashSet<>();

	@Override
	public void addedToScope(Object object) {
		if (object instanceof MDFObject) {
			_addedToScopeOrBoundary.add(((MDFObject) object).getXMIID());
		}
	}

	@Override
	public void addedToScopeBoundary(Object object) {
		if (object instanceof MDFObject) {
			_addedToScopeOrBoundary.add(((MDFObject) object).getXMIID());
		}
	}

	@Override
	public void removedFromScope(Object object) {

	}

	@Override
	public void removeFromBoundary(Object object) {
	}

	/**
	 * Returns the field itself, so later callbacks show up in a set obtained earlier.
	 */
	public Set<String> getAddedToScopeOrBoundary() {
		return _addedToScopeOrBoundary;
	}

}
