/*
 * Reuse-from-history transformation used as a branch. It keeps all of the superclass behaviour
 * except that it requests a new context for types and reports its name as "Branch".
 */
package vellavex.mdf.mdfdeltamodel.replace;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class BranchFromHistoryMDFDeltaModelTransformation extends ReuseFromHistoryMDFDeltaModelTransformation {

	public BranchFromHistoryMDFDeltaModelTransformation(MDFOutermostPackage mainOutermostPackage,
			MDFOutermostPackage historyOutermostPackage, MDFObject parent, MDFObject historyArtifactToReuse) {
		super(mainOutermostPackage, historyOutermostPackage, parent, historyArtifactToReuse);
	}

	/**
	 * Returning true switches on the superclass's new-context handling for types.
	 */
	@Override
	protected boolean isCreateNewContextForTypes() {
		return true;
	}

	@Override
	protected String getNameOfTransformation() {
		return "Branch"; //$NON-NLS-1$
	}
	
}
