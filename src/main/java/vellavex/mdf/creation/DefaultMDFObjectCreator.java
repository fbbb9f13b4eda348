package vellavex.mdf.creation;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * This class is used to create new MDF instances in a central place.
 * <br>
 * The intension of the object creator is to file all creation logic and formality on objects which
 * must be set on object creation in one place.
 * <br>
 * <h2>Advise</h2>
 * <br>
 * Use the {@link #createMDFObject(Class)} methods where ever possible, e.g. when process the 
 * modifications
 * within an MDF package using StructuredSynchronizer.
 * <br>
 * Processing of applied optional services, e.g. name convention, could be done by this method.
 * <br>
 * Feel free to make your own implementation extending {@link AbstractMDFObjectCreator}.
 * <br>
 * 
 */
public class DefaultMDFObjectCreator extends AbstractMDFObjectCreator
{
  /****************************************************************************/
  /** Inits a new instance of {@code DefaultMDFObjectCreator}}.               */
  /** @param outermostPackage  the package this creator is working for        */
  /** @throws NullPointerException  if {@code outermostPackage} is null       */
  /****************************************************************************/
  public DefaultMDFObjectCreator(MDFOutermostPackageImpl outermostPackage)
  {
    // Adds nothing to the base class, so the optional-services hook stays a no-op. Objects created
    // here receive only their UUID and XMI id.
    super(outermostPackage);
  }
}
