package vellavex.mdf.mmregistry;

import vellavex.log.Log;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IDefaultValueHandlerFactory;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.creation.IMDFObjectCreatorFactory;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.PluginClassPathFinder;
import vellavex.utilities.lock.CloseableReentrantLock;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import com.elredor.generalStore.model.IFeatureChangeCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefClass;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.impl.IXMI11MOF13ReaderDOM;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

public abstract class MDFMetamodelMetadata extends Properties implements IMDFMetamodelMetadata
{

  private static final long serialVersionUID = -5736140082209414057L;
  
  /**
   * Stateless singleton factory; each call creates a new DefaultMDFObjectCreator bound to the
   * given outermost package.
   */
  private static enum DefaultMDFObjectCreatorFactory implements IMDFObjectCreatorFactory {
    INSTANCE;
    @Override
    public IMDFObjectCreator newMDFObjectCreator(MDFOutermostPackageImpl outermostPackage) {
      return new DefaultMDFObjectCreator(outermostPackage);
    }
  
  }
  
  /**
   * Properties, which give informations about the types of certain classes (here functional, nonfunctional). The key is the name of the class, the
   * value is a string that encodes the type.
   */
  private Properties _domainMetaClassTypeProperties = null;
  
  /**
   * URL to file which contains meta class type properties
   */
  private URL _metaClassesFileName = null;
    
  /**
   * Volatile so that the unlocked check in getMetamodel sees a model fully published by another
   * thread; stays null until a load succeeds.
   */
  protected volatile ModelPackage _loadedMetaModel = null;
  
  /**
   * Created and opened on the first getDefaultValueHandler call, then reused.
   */
  private ServiceTracker<IDefaultValueHandlerFactory, IDefaultValueHandlerFactory> _defaultValueHandlerFactoryTracker = null;


  /**
   * Serializes metamodel loading so that concurrent first callers read the resource only once.
   */
  private CloseableReentrantLock _loadLock = new CloseableReentrantLock();
  /**
   * Used only by getClass(String); transient, so it is not written when this Properties object is
   * serialized.
   */
  private final transient ClassLoader _classloader;

  /**
   * Remembers each class loaded by getClass(String), so repeated lookups skip the class loader.
   */
  private Map<String, Class<?>> _clazzCache = new HashMap<>();

  /**
   * Reads key/value pairs from the URL into this table; the stream is closed even when load fails,
   * and the IOException reaches the caller.
   */
  public MDFMetamodelMetadata(URL url, ClassLoader classloader) throws IOException
  {
    super();
    _classloader = classloader;
    try (InputStream stream = url.openStream())
    {
      load(stream);
    }
  }
  
  /**
   * Also records the meta class type file, which is read only on the first getDomainMetaClassType
   * call.
   */
  public MDFMetamodelMetadata(URL url, ClassLoader classloader, URL metaClassesFileName) throws IOException {
    this(url, classloader);
    _metaClassesFileName = metaClassesFileName;
  }

  @Override
  public Class<?> getClass(String classname) throws ClassNotFoundException
  {
    // On a cache miss the given class loader is asked; if it throws ClassNotFoundException nothing
    // is cached.
    Class<?> clazz = this._clazzCache.get(classname);
    if (clazz != null)
    {
      return clazz;
    }
    clazz = this._classloader.loadClass(classname);
    this._clazzCache.put(classname, clazz);
    return clazz;
  }

  @Override
  public URL getMetaModelURL()
  {
    // Resolved against the loader of the concrete subclass, not the constructor's class loader;
    // yields null when the resource is absent.
    return getClassLoader().getResource(getMetaModelURLSpecific());
  }

  protected ClassLoader getClassLoader()
  {
    return getClass().getClassLoader();
  }

  protected String getMetaModelURLSpecific()
  {
    // For a file name "mm.xml" this yields "metamodel/mm.xml".
    return new StringBuilder().append(getMetaModelFileNameParent()).append("/").append(getMetaModelFileName()).toString();
  }

  public String getMetaModelFileNameParent()
  {
    return "metamodel";
  }

  /**
   * Hook run by the thread that performed the load, after the lock is released; since later calls
   * return the cached model first, it runs once per successful load.
   */
  protected void postLoadMetamodel()
  {
  }
  
  @Override
  public final ModelPackage getMetamodel()
  {
    // Double checked locking: fast path without taking the lock
    if (_loadedMetaModel != null)
    {
      return _loadedMetaModel;
    }
    
    ModelPackage result = null;
    // Checked only to log that this caller will block while another thread reads.
    if (_loadLock.isLocked())
    {
      Log.trace("waiting for reading metamodel {0}...", getIdentifier());
    }
    
    // open() acquires the lock and closing the resource releases it, including on the early return
    // and on exceptions.
    try (CloseableReentrantLock localLock = _loadLock.open())
    {
      // Check again
      if (_loadedMetaModel != null)
      {
        return _loadedMetaModel;
      }
      
      // Events are disabled before reading so filling the package raises none.
      result = new MOFModelPackageImpl();
      result.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);
              
      try
      {
        // getting the reader
        IXMI11MOF13ReaderDOM converter = getXmiMofReader();

        // reading the metamodel
        URL resourceURL = getMetaModelURL();
        // This exception is not caught by the catch below, so the cache stays null and a later
        // call tries again.
        if(resourceURL == null){
          throw new LoadingMetamodelFailedRuntimeException("No metamodel resource to read metamodel from. Class: "+getClass().getName());
        }
        // Inside a running plugin the bundle URL is resolved to a file path for the log; an
        // IOException from that resolution is treated as a load failure.
        if (MDFActivator.getDefault() != null)
        {
          Log.printInfoText("Reading metamodel from URL {0}", FileLocator.resolve(resourceURL).getPath());
        }
        else
        {
          Log.printInfoText("Reading metamodel from URL {0}", resourceURL.toExternalForm());
        }
        converter.read(result, resourceURL);
        ((MDFOutermostPackageImpl) result).execWithFullReadOnlyMode();
      }
      catch (GGenException | IOException e)
      {
        // failed
        Log.logException("unable to load metamodel from url {0}", e, getMetaModelURL());
        String message = MessageFormat.format("unable to load metamodel from url {0}", getMetaModelURL());
        throw new LoadingMetamodelFailedRuntimeException(message, e);

      }
      // Published only after a successful read, so a failed load leaves the cache empty.
      _loadedMetaModel = result;
    }
    postLoadMetamodel();
    return result;
  }
  
  /**
   * Override point for another reader; a fresh one is made for each load.
   */
  protected IXMI11MOF13ReaderDOM getXmiMofReader()
  {
    return new XMI11MOF13ReaderDOM();
  }

  @Override
  public String getIdentifier()
  {
    // Defaults to the runtime class name, so each subclass gets its own identifier.
    return getClass().getName();
  }

  /**
   * Simplifies access to properties.
   * 
   * @return Value for key or NULL if not found
   */
  @Override
  public String getProperty(String theKey)
  {
    return getProperty(theKey, true);
  }

  @Override
  public String getProperty(String theKey, boolean reportError)
  {
    // Properties.getProperty also searches its defaults table; a missing key is logged only when
    // reportError is true.
    String property = super.getProperty(theKey);
    if (reportError && property == null)
    {
      Log.errorMessage("missing resource in FIXME for key: {0}, error:", theKey);
    }

    return property;
  }

  @Override
  public URL getDefaultModel()
  {
    return null;
  }

  @Override
  public ResourceBundle getResourceBundle()
  {
    return null;
  }

  @Override
  public ResourceBundle getResourceBundle(Locale locale)
  {
    // The locale is ignored by default; the no-argument variant returns null unless overridden.
    return getResourceBundle();
  }

  /**
   * @return Full class path of plugin
   */
  public String getClassPath()
  {
    return PluginClassPathFinder.getBundleAbsoluteClasspath(getPluginID());
  }

  /**
   * @return ID of plugin, from which to get the class path
   */
  protected abstract String getPluginID();

  @Override
  public Map<String, Object> getVolatileAttributesDefaultValues()
  {
    return null;
  }

  @Override
  public URL getInitialModel()
  {
    return null;
  }
  
  @Override
  public DomainMetaClassType getDomainMetaClassType(String mofClassName, IMetamodelIdentifier metaModelIdentifier)
  {
    // Missing keys and unknown values both end as NONFUNCTIONAL; matching is case sensitive, so
    // "Functional" also gives NONFUNCTIONAL.
    DomainMetaClassType result = DomainMetaClassType.NONFUNCTIONAL;
    // Loaded once; the identifier of the first call drives the version check, and later calls with
    // other identifiers are not checked again.
    if (_domainMetaClassTypeProperties == null)
    {
      initDomainMetaClasses(metaModelIdentifier);
    }
    String value = _domainMetaClassTypeProperties.getProperty(mofClassName, DOMAIN_META_CLASS_TYPE_NONFUNCTIONAL);
    switch (value)
    {
      case DOMAIN_META_CLASS_TYPE_FUNCTIONAL:
        result = DomainMetaClassType.FUNCTIONAL;
        break;
      case DOMAIN_META_CLASS_TYPE_NONFUNCTIONAL:
        result = DomainMetaClassType.NONFUNCTIONAL;
        break;
      default:
    }
    return result;
  }
  
  @Override
  public Class<? extends RefClass> getDomainMetaClassesClass()
  {
    return null;
  }
  
  private void initDomainMetaClasses(IMetamodelIdentifier metaModelIdentifier)
  {
    // Assigned before reading, so without a file or after a read failure the table stays empty and
    // every class is NONFUNCTIONAL.
    _domainMetaClassTypeProperties = new Properties();
    if (_metaClassesFileName != null)
    {
      try
      {          
        try (InputStream stream = _metaClassesFileName.openStream())
        {
          _domainMetaClassTypeProperties.load(stream);
        }
        String nameVersion = _domainMetaClassTypeProperties.getProperty(METAMODEL_NAME_VERSION, "");
        // For id "mm" and version "2" the file must contain metamodel.nameversion=mm:2; a mismatch
        // is only logged and the loaded types are still used.
        String neededNameVersion = new StringBuilder().append(metaModelIdentifier.getId()).append(":").append(metaModelIdentifier.getVersion()).toString();
        if (!nameVersion.equals(neededNameVersion))
        {
          Log.errorMessage(
              Messages.getString("MDFDMetamodelModelMetadata.Error.WrongMetaclassTypeVersion", _metaClassesFileName, nameVersion, neededNameVersion));
        }
      }
      catch (IOException e)
      {
        // After an IOException the table may hold only the entries read so far.
        Log.logException(Messages.getString("MDFDMetamodelModelMetadata.Exception.ReadingMetaclassTypeFile"), e);
      }
    }
  }

  @Override
  public Collection<String> getMandatoryMetaClasses()
  {
    return Collections.emptyList();
  }

  @Override
  public Collection<MDFObject> getObjectsToCreateWorkingCopies(MDFOutermostPackage outermostPackage, String login)
  {
    return Collections.emptyList();
  }

  @Override
  public boolean supportsArtifactAsWorkingCopyArtifact(MDFObject artifactToCheck, String forOwner)
  {
    return false;
  }

  @Override
  public boolean isDependentMetamodel(IMetamodelIdentifier metamodelIdentifier)
  {
    return false;
  }

  @Override
  public URL getBackendSyncTranslationTable()
  {
    return null;
  }

  @Override
  public boolean isWorkingCopyUpdateRequired(MDFObject controlAbleObject, Map<String, Object> additionalConstraints)
  {
    return false;
  }

  @Override
  public IMDFObjectCreatorFactory getMDFObjectCreatorFactory()
  {
    // Every caller shares the singleton factory.
    return DefaultMDFObjectCreatorFactory.INSTANCE;
  }
  
  @Override
  public boolean supportsAuthority()
  {
    return false;
  }
  
  @Override
  public IDefaultValueHandler getDefaultValueHandler(MDFOutermostPackage outermostPackage)
  {
    if (_defaultValueHandlerFactoryTracker == null)
    {
      // Needs the activator to be running, because the bundle context comes from it.
      BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
      _defaultValueHandlerFactoryTracker = new ServiceTracker<IDefaultValueHandlerFactory, IDefaultValueHandlerFactory>(bundleContext, IDefaultValueHandlerFactory.class.getCanonicalName(), null);
      _defaultValueHandlerFactoryTracker.open();
    }
    // Returns one tracked factory or null; it is used only if this metamodel depends on that
    // factory's metamodel, which the default isDependentMetamodel never accepts.
    IDefaultValueHandlerFactory service = _defaultValueHandlerFactoryTracker.getService();
    if (service != null && isDependentMetamodel(new MetamodelIdentifier(service.getMetamodelIdentifier())))
    {
      return service.createDefaultValueHandler(outermostPackage);
    }
    return null;
  }
  
  @Override
  public IsChangeableEvaluator getIsChangeableEvaluator()
  {
    // The service use is closed when the try block ends, also when the evaluator is returned.
    try (IShortTermedServiceUse<IsChangeableEvaluator> serviceUse = new OptionalOSGiServiceUse<>(getClass(), IsChangeableEvaluator.class))
    {
      IsChangeableEvaluator lockEvaluator = serviceUse.getService();
      if (lockEvaluator != null)
      {
        IMetamodelIdentifier metamodelIdentifier = lockEvaluator.getMetamodelIdentifier();
        // An evaluator for a metamodel this one does not depend on is ignored and null is
        // returned.
        if (isDependentMetamodel(metamodelIdentifier))
        {
          return lockEvaluator;
        }
      }
      return null;
    }
  }
  
  @Override
  public IFeatureChangeCallback getCallbackForStrategyID(String callbackID)
  {
    // No callback strategies are known by default, so every ID gives null.
    return null;
  }
}
