/*
 * Runs every bound structured-sync checker over an outermost package and folds their non-OK
 * results into one Eclipse status. checkConsistency switches off authority management and dynamic
 * loading for the whole run. checkOutermost then forces the "disableAllStructureSyncCheck" system
 * property to false outside test runs and restores it afterwards. checkStructuredSync turns each
 * failing checker result into a ConsistencyCheckStatus. The checker collection is shared with the
 * OSGi bind and unbind methods, and all access to it locks on the collection itself.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;
import vellavex.utilities.tests.TestRunInfo;

import com.elredor.generalStore.model.MDFStructureInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.info.service.IInfoModelFactory;
import vi.info.service.IInfoService;
import vi.status.nodsl.base.IResultStatus;

/**
 * <p>
 * Contains checks which provide feedback concerning the structured sync.
 * </p>
 * <p>
 * <b>Please note:</b>
 * </p>
 * <p>
 * This plugin has a strong OSGi relevance, i.e. it must be deployed to any 
 * OSGi-Container using the MDF as a set of (dynamic) plugins.
 * </p>
 */
@Component
@Keep
@KeepPublicProtectedClassMembers
public class CheckStructuredSync implements IModelConsistencyCheck
{
  /***************************************************************************/
  /** Inits a new instance of {@code CheckStructuredSync}.                   */
  /***************************************************************************/
  public CheckStructuredSync()
  {
  }
  
  /***************************************************************************/
  /** @return              {@inheritDoc}                                     */
  /***************************************************************************/
  @Override
  public ConsistencyCheckTypeEnum getType()
  {
    return ConsistencyCheckTypeEnum.STRUCTURE;
  }
  
  /***************************************************************************/
  /** @param outermostToCheck {@inheritDoc}                                  */
  /** @return              {@inheritDoc}                                     */
  /***************************************************************************/
  @Override
  public IStatus checkConsistency(MDFOutermostPackage outermostToCheck)
  {
    List<ConsistencyCheckStatus> errors = null;

    // The argument must be an MDFOutermostPackageImpl or the cast throws ClassCastException;
    // try-with-resources closes noReload before noAuth, so dynamic loading is restored first.
    try(MDFOutermostPackageImpl.MDFAutoCloseable noAuth = 
        ((MDFOutermostPackageImpl)outermostToCheck)
        .execWithAuthorityManagementDisabled();
        MDFOutermostPackageImpl.MDFAutoCloseable noReload = 
        ((MDFOutermostPackageImpl)outermostToCheck)
        .execWithDynamicLoadDisabled())
    {
      errors = checkOutermost(outermostToCheck);
    }
    
    // With no failing checkers the result is a plain status named after this check.
    if (errors.size() == 0)
    {
      return new ConsistencyCheckStatus(Messages.getString("CheckStructuredSync.name")); //$NON-NLS-1$
    }
    else if (errors.size() == 1)
    {
      // A single failure is returned as is, without a MultiStatus wrapper.
      return errors.get(0);
    }
    else
    {
      // In this MultiStatus constructor the second argument is the status code, and the overall
      // severity comes from the most severe child, so two warnings give a WARNING result.
      MultiStatus result = new MultiStatus(
          "vellavex.mdf", 
          IStatus.ERROR, 
          errors.toArray(new ConsistencyCheckStatus[errors.size()]),
          Messages.getString("CheckStructuredSync.msg.failed"), null); //$NON-NLS-1$
      return result;
    }  
  }
  
  /***************************************************************************/
  /** @param outermost     outermost to test                                 */
  /** @return              errors, never {@code null}                        */
  /***************************************************************************/
  private List<ConsistencyCheckStatus> checkOutermost(MDFOutermostPackage outermost)
  {
    List<ConsistencyCheckStatus> detectedErrors = new ArrayList<ConsistencyCheckStatus>();

    //the structure check is disabled, enable temp
    String disableAllStructureCheckKey = "disableAllStructureSyncCheck";
    // The previous value is kept, possibly null, so the finally block can put the JVM-wide
    // property back exactly as it was.
    String originalFlagDisableStructureCheckException = System.getProperty(disableAllStructureCheckKey);
    // In test runs the property is left untouched, so a test can keep structure checks disabled.
    if (!TestRunInfo.isTestCaseRun())
    {
      // The property is global, so other threads also see "false" until the finally block runs.
      System.setProperty(disableAllStructureCheckKey, Boolean.FALSE.toString());
    }
    
    try
    {
      checkStructuredSync(outermost, detectedErrors);
    }
    finally
    {
      // restore original value
      if (originalFlagDisableStructureCheckException == null)
      {
        // clearProperty is needed because System.setProperty throws NullPointerException for a
        // null value.
        System.clearProperty(disableAllStructureCheckKey);
      }
      else
      {
        System.setProperty(disableAllStructureCheckKey, originalFlagDisableStructureCheckException);        
      }
    }
    
    return detectedErrors;
  }

  /***************************************************************************/
  /** @param outermost        outdermost to test.                            */
  /** @param detectedErrors   - errors detected by this method.              */
  /***************************************************************************/
  private void checkStructuredSync(MDFOutermostPackage outermost, List<ConsistencyCheckStatus> detectedErrors)
  {
    List<IMDFStructuredSyncChecker> checkers;
    // Copying under the lock lets checkers be bound or unbound during a run without a
    // ConcurrentModificationException, and the checkers run without holding the lock.
    synchronized (_checkers)
    {
      checkers = new ArrayList<>(_checkers);
    }
    for (IMDFStructuredSyncChecker checker : checkers)
    {
      IResultStatus<MDFStructureInfo> checkOutermostPackageWitResult = checker.checkOutermostPackageWitResult(outermost);
      // Only OK results are skipped; every other severity produces an entry.
      if (!checkOutermostPackageWitResult.isOK())
      {
        // Only ERROR severity gets the error prefix; any other non-OK severity, such as WARNING or
        // INFO, gets the warning prefix.
        String message = checkOutermostPackageWitResult.getSeverity() == IStatus.ERROR ? Messages.getString("CheckStructuredSync.msg.error") : 
          Messages.getString("CheckStructuredSync.msg.warning");     
        // The prefix and the checker's message are joined by one space.
        message += " " + checkOutermostPackageWitResult.getMessage();
        ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckStructuredSync.name")); //$NON-NLS-1$
        error.setSeverity(checkOutermostPackageWitResult.getSeverity());
        error.setDescription(message);
        // The package must have at least one root, otherwise next() throws NoSuchElementException.
        error.setUuidOfAffectedArtifact(outermost.getRoots().iterator().next().getUUID());
        // Wrapping keeps the checker's full result, including any children, reachable from the
        // reported status.
        error.setWrappedStatus(checkOutermostPackageWitResult);
        detectedErrors.add(error);
      }
    }
  }
  
  /**
   * Every read and write of this field locks on the field itself; being a list, it accepts the
   * same checker twice, and remove drops only the first occurrence.
   */
  private Collection<IMDFStructuredSyncChecker> _checkers = new ArrayList<>();

  /**
   * OSGI-DS bind method.
   * @param coreChecker
   * New service binding.
   */
  @Reference(
      cardinality=ReferenceCardinality.MULTIPLE,
      policy=ReferencePolicy.DYNAMIC
  )
  public void bindCoreCheckers(IMDFStructuredSyncChecker coreChecker)
  {
    synchronized (_checkers)
    {
      _checkers.add(coreChecker);
    }

  }

  /**
   * OSGI-DS unbind method.
   * @param coreChecker
   * Old service binding.
   */
  public void unbindCoreCheckers(IMDFStructuredSyncChecker coreChecker)
  {
    synchronized (_checkers)
    {
      _checkers.remove(coreChecker);
    }
  }

  //Fields for OSGI-DeclarativeService
  //<editor-fold defaultstate="collapsed" desc="Injection">

  /**
   * OSGi-DeclarativeServices injection
   */
  private AtomicReference<IInfoModelFactory> _infoFactory = new AtomicReference<>();
  @Reference(
      cardinality = ReferenceCardinality.OPTIONAL,
      policy = ReferencePolicy.DYNAMIC
  )
  public void bindIInfoModelFactory(IInfoModelFactory infoFactory)
  {
    // A newly bound factory replaces any previous one.
    this._infoFactory.set(infoFactory);
  }
  public void unbindIInfoModelFactory(IInfoModelFactory infoFactory)
  {
    // compareAndSet clears the field only if it still holds this service, so unbinding an old
    // service after a replacement was bound keeps the replacement.
    this._infoFactory.compareAndSet(infoFactory, null);
  }

  /**
   * OSGi-DeclarativeServices injection
   */
  private AtomicReference<IInfoService> _infoService = new AtomicReference<>();
  @Reference(
      cardinality = ReferenceCardinality.OPTIONAL,
      policy = ReferencePolicy.DYNAMIC
  )
  public void bindIInfoService(IInfoService infoService)
  {
    this._infoService.set(infoService);
  }
  public void unbindIInfoService(IInfoService infoService)
  {
    // As with the factory, a newer bound service survives the late unbind of an older one.
    this._infoService.compareAndSet(infoService, null);
  }
  //</editor-fold>  

}
