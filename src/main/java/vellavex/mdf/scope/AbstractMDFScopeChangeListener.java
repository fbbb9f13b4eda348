/*
 * Keeps this listener registered with the scope handler of at most one outermost package: hook
 * moves the registration to a new package, and unHook removes it and forgets the package.
 */
package vellavex.mdf.scope;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public abstract class AbstractMDFScopeChangeListener implements IMDFScopeChangeListener {

	private MDFOutermostPackage _outermostPackage;
	
	public void hook(MDFOutermostPackage outermostPackage) {
        // Hooking the same package again does nothing, so the listener is never added twice; a
        // null argument fails here.
        if(outermostPackage.equals(_outermostPackage)) {
            return;
        }

        if(_outermostPackage != null) {
			_outermostPackage.getMdfScopeHandler().removeScopeChangeListener(this);
        }
        
		_outermostPackage = outermostPackage;
		
		_outermostPackage.getMdfScopeHandler().addScopeChangeListener(this);
	}
	
	public void unHook() {
		if(_outermostPackage != null) {
			_outermostPackage.getMdfScopeHandler().removeScopeChangeListener(this);
			_outermostPackage = null;
		}
	}
}
