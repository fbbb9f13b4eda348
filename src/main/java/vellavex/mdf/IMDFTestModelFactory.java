/*
 * Declares a factory for test models: it creates outermost packages, creates typed elements
 * standalone or as children of a parent, and sets a persistent root.
 */
package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public interface IMDFTestModelFactory
{
   public void setIgnoreBranchRevisionIDs(boolean ignoreBranchRevisionIDs);

   public <T extends MDFObject> T createModelElement(MDFOutermostPackage outermostPackage, Class<T> clazz);

   public <T extends MDFObject> T createAndAddChildToParent(MDFObject parent, Class<T> clazz);

   public MDFOutermostPackage createOutermostPackage();

   public void setPersistentRoot(MDFOutermostPackage packageRoot);
}
