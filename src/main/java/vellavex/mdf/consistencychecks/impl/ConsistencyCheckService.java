package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IConsistencyCheckService;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * <p>
 * Implementation of {@link vellavex.mdf.consistencychecks.IConsistencyCheckService}.
 * </p>
 * <p>
 * <b>Please note:</b>
 * </p>
 * <p>
 * This plugin has a strong OSGi relevance, i.e. it must be deployed to any
 * OSGi-Container using the MDF as a set of (dynamic) plugins.
 * </p>
 * <p>
 * This is due to the fact that it uses OSGi-DeclarativeServices.
 * </p>
 */
@Keep
@KeepPublicProtectedClassMembers
@Component
public class ConsistencyCheckService implements IConsistencyCheckService
{
  /***************************************************************************/
  /** Inits a new instance of {@code ConsistencyCheckService}.               */
  /***************************************************************************/
  public ConsistencyCheckService()
  {
  }

  /***************************************************************************/
  /** @param outermostToCheck {@inheritDoc}                                  */
  /** @param checksToIgnore   {@inheritDoc}                                  */
  /** @return                 {@inheritDoc}                                  */
  /***************************************************************************/
  @Override
  public IStatus checkConsistency(MDFOutermostPackage outermostToCheck,
      Collection<ConsistencyCheckTypeEnum> checksToIgnore)
  {
    // A copy is taken under the list's lock so bind and unbind calls during long-running checks do
    // not change what this call iterates.
    List<IModelConsistencyCheck> services = new ArrayList<>(10);

    synchronized (_consistencyChecks)
    {
      services.addAll(_consistencyChecks);
    }

    // With no checks bound, an informational status is returned instead of running anything.
    if (services.size() == 0)
    {
      return new ConsistencyCheckStatus(Messages
          .getString("ConsistencyCheckService.info.noChecksDefined")); //$NON-NLS-1$
    }
    else if (services.size() == 1
        && (checksToIgnore == null || !checksToIgnore.contains(services.get(0).getType())))
    {
      return services.get(0).checkConsistency(outermostToCheck);
    }
    else
    {
      boolean error = false;
      List<IStatus> checkStati = new ArrayList<>();
      
      for (IModelConsistencyCheck checkService : services)
      {
        // Prüfe, ob dieser Check Typ übergangen werden soll.
        // Falls ja, dann einfach überspringen.
        if (checksToIgnore != null && checksToIgnore.contains(checkService.getType()))
        {
          // Nichts tun
          continue;
        }
        
        
        IStatus checkConsistency = checkService.checkConsistency(outermostToCheck);
        // Any non-OK child, including a warning, switches to the titled result.
        if (!checkConsistency.isOK())
        {
          error = true;
        }
        checkStati.add(checkConsistency);
      }
      
      MultiStatus result = null;
      
      // The title is set only when something was not OK; otherwise the message stays empty.
      if (error)
      {
        result = new MultiStatus("vellavex.mdf", IStatus.ERROR,
            Messages.getString("ConsistencyCheckService.status.title"), null);
      }
      else
      {
        result = new MultiStatus("vellavex.mdf", IStatus.OK, "", null);
      }
      
      for (IStatus status : checkStati)
      {
        // MultiStatus.add raises the parent's severity to that of its most severe child.
        result.add(status);        
      }
      
      return result;
    }
  }

  /***************************************************************************/
  /** @param outermostToCheck {@inheritDoc}                                  */
  /** @return                 {@inheritDoc}                                  */
  /***************************************************************************/
  @Override
  public IStatus checkConsistency(MDFOutermostPackage outermostToCheck)
  {
    // Null means no check type is ignored.
    return checkConsistency(outermostToCheck, null);
  }

  // ---------------------  OSGi-DeclarativeServices-Glue Logic  --------------//
  //<editor-fold defaultstate="collapsed" desc="OSGi-DeclarativeServices-Glue Logic">
  private List<IModelConsistencyCheck> _consistencyChecks = Collections
      .synchronizedList(new ArrayList<IModelConsistencyCheck>());

  /***************************************************************************/
  /** @param consistencyChecks   new service binding     public defined    */
  /** @category OSGI                                                         */
  /***************************************************************************/
  @Reference(
      cardinality = ReferenceCardinality.MULTIPLE,
      policy = ReferencePolicy.DYNAMIC
  )
  public void bindIModelConsistencyCheck(IModelConsistencyCheck consistencyChecks)
  {
    // Binding can happen on any thread while checks run; the synchronized list makes add and
    // remove atomic.
    this._consistencyChecks.add(consistencyChecks);
  }

  /***************************************************************************/
  /** @param consistencyChecks   old service binding     public defined     */
  /** @category OSGI                                                          */
  /***************************************************************************/
  public void unbindIModelConsistencyCheck(IModelConsistencyCheck consistencyChecks)
  {
    this._consistencyChecks.remove(consistencyChecks);
  }
  //</editor-fold>
}
