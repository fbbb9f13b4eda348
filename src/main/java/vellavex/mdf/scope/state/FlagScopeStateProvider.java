package vellavex.mdf.scope.state;

import com.elredor.generalStore.model.GMDObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This is the scope state provider based on the scope flags of the elements.
 */
public class FlagScopeStateProvider extends AbstractScopeStateProvider {

	@Override
	public boolean isOutOfScopeNavigable(MDFObject anObject) {
		// Reads the stored flag without calculating; every object passed in must be a GMDObject,
		// or the cast fails.
		return ((GMDObject) anObject).isOutOfScopeNavigable();
	}

	@Override
	public boolean isInScope(MDFObject anObject) {
		return ((GMDObject) anObject).isInScope();
	}

	@Override
	public boolean isInScopeBoundary(MDFObject anObject) {
		return ((GMDObject) anObject).isInScopeBoundary();
	}

}
