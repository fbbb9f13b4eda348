package vellavex.mdf.creation;

import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.jmi.model.Classifier;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * This class is uaed to create new MDF instances in a central place.
 * <br>
 * The intension of the object creator is to file all creation logic and formality on objects which
 * must be set on object creation in one place.
 * <br>
 */
public abstract class AbstractMDFObjectCreator implements IMDFObjectCreator
{
  /****************************************************************************/
  /** the outermost package this object creator is using                      */
  /****************************************************************************/
  private MDFOutermostPackageImpl _outermost;

  /****************************************************************************/
  /** Inits a new instance of {@code AbstractMDFObjectCreator}}.              */
  /** @param outermostPackage  the package this creator is working for        */
  /** @throws NullPointerException  if {@code outermostPackage} is null       */
  /****************************************************************************/
  protected AbstractMDFObjectCreator(MDFOutermostPackageImpl outermostPackage)
  {
    // Null is rejected here once, so no other method checks _outermost.
    _outermost = Objects.requireNonNull(outermostPackage, "outermostPackage");
  }
  
  /****************************************************************************/
  /** @param interfaceClass  the MDF interface used to determine the proxy 
   *                         class for creation                              */
  /** @param <T>             the MDF interface to generate a instance for     */
  /** @return                MDF object of requested interface                */
  /** @throws NullPointerException  if {@code interfaceClass} is null         */
  /****************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObject(Class<T> interfaceClass)
  {
    MDFClass mdfClass = MDFObjectUtil.getMDFClass(_outermost, interfaceClass);
    // The cast throws ClassCastException if the created object does not implement interfaceClass.
    return interfaceClass.cast(internalCreateMDFObject(mdfClass));
  }

  /****************************************************************************/
  /** @param interfaceClass      {@inheritDoc}                                 */
  /** @param attributesToExclude attributes which will be excluded .          */
  /** @return                    {@inheritDoc}                                 */
  /** @throws NullPointerException  if {@code interfaceClass} is null         */
  /****************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObject(Class<T> interfaceClass, 
                                                 Set<String> attributesToExclude)
  {
    MDFClass mdfClass = MDFObjectUtil.getMDFClass(_outermost, interfaceClass);
    return interfaceClass
        .cast(internalCreateMDFObject(mdfClass, attributesToExclude));
  }
  
  /** @category IMDFObjectCreator                                  */
  /****************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObjectBasic(Class<T> interfaceClass)
  {
    MDFClass mdfClass = MDFObjectUtil.getMDFClass(_outermost, interfaceClass);
    
    // Only the raw instance is created: no UUID, no XMI id and no optional services.
    return interfaceClass.cast(mdfClass.newInstance());
  }

  /** @category IMDFObjectCreator                                             */
  /****************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObject(Class<T> interfaceClass, 
      boolean disableProcessOptionalServices)
  {
    MDFClass mdfClass = MDFObjectUtil.getMDFClass(_outermost, interfaceClass);
    return interfaceClass.cast(internalCreateMDFObject(mdfClass, disableProcessOptionalServices));
  }

  /***************************************************************************/
  /** @param proxyClassClazz   {@inheritDoc}                                 */
  /** @return                  {@inheritDoc}                                 */
  /***************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObjectByProxyClass(
      Class<? extends MDFClass> proxyClassClazz)
  {
    // The (T) cast is unchecked. A wrong target type only fails where the caller assigns the
    // result.
    MDFClass mdfClass = (MDFClass)_outermost.getMetaObject(proxyClassClazz);
    
    return (T)internalCreateMDFObject(mdfClass);
  }
  
  /***************************************************************************/
  /** {@inheritDoc}                                                          */
  /***************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObjectByProxyClassBasic(Class<? extends MDFClass> proxyClassClazz)
  {
    MDFClass mdfClass = (MDFClass)_outermost.getMetaObject(proxyClassClazz);
    
    // Only the raw instance is created: no UUID, no XMI id and no optional services.
    return (T)mdfClass.newInstance();
  }

  /***************************************************************************/
  /** {@inheritDoc}                                                          */
  /***************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObjectByProxyClass(
      Class<? extends MDFClass> proxyClassClazz, boolean disableProcessOptionalServices)
  {
    MDFClass mdfClass = (MDFClass)_outermost.getMetaObject(proxyClassClazz);
    return (T)internalCreateMDFObject(mdfClass, disableProcessOptionalServices);
  }

  /***************************************************************************/
  /** @param proxyClass      {@inheritDoc}                                   */
  /***************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObjectByProxyInstance(
      MDFClass proxyClass)
  {
    // The given proxy is used as is; no metaobject lookup takes place.
    return (T)internalCreateMDFObject(proxyClass);
  }

  /***************************************************************************/
  /** @param classifier      {@inheritDoc}                                   */
  /***************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObjectByClassifier(Classifier classifier)
  {
    MDFClass mdfClass = (MDFClass)_outermost.getMetaObject(classifier);
    return (T)internalCreateMDFObject(mdfClass);
  }

  /***************************************************************************/
  /** @param qualifiedName      {@inheritDoc}                                 */
  /***************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObjectByQualifiedName(String qualifiedName)
  {
    // The XMI reader resolves the qualified name to the proxy class, and the package then supplies
    // its instance.
    Class<? extends MDFClass> mdfClassClass = 
            _outermost.getXMIReader().getClassClass4LocalName(qualifiedName);
    MDFClass mdfClass = (MDFClass)_outermost.getMetaObject(mdfClassClass);
    
    return (T)internalCreateMDFObject(mdfClass);
  }

  /***************************************************************************/
  /** @param name         {@inheritDoc}                                      */
  /** @param nsURI        {@inheritDoc }                                     */
  /***************************************************************************/
  @Override
  public <T extends MDFObject> T createMDFObjectByName(String name, String nsURI)
  {
    //Substract common name-prefix this name contains
    String shortName = name;
    // Only the part after the last dot is used; for example, "Paketdefinition.QualifiedName"
    // becomes "QualifiedName". A name without a dot is used whole. A null name throws
    // NullPointerException.
    int lastIndexOf = name.lastIndexOf('.');
    if (lastIndexOf != -1)
    {
      shortName = name.substring(lastIndexOf + 1);
    }

    Class<? extends MDFClass> mdfClassClass = 
            _outermost.getXMIReader().getClassClass(nsURI, shortName);
    MDFClass mdfClass = (MDFClass)_outermost.getMetaObject(mdfClassClass);
    
    return (T)internalCreateMDFObject(mdfClass);
  }
  
  /****************************************************************************/
  /** @param mdfClass                     mdf class object                    */
  /** @return                             the newly created object            */
  /****************************************************************************/
  private MDFObject internalCreateMDFObject(MDFClass mdfClass)
  {
    // The default is that optional services run and no attribute is excluded.
    return internalCreateMDFObject(mdfClass, false);
  }

  /****************************************************************************/
  /** @param mdfClass                     mdf class object                    */
  /** @param disableProcessOptionalServices set to {@code TRUE}, any optional */
  /*                                        processing will be switched off   */
  /****************************************************************************/
  private MDFObject internalCreateMDFObject(MDFClass mdfClass, boolean disableProcessOptionalServices)
  {
    // An empty set means no attribute is excluded.
    return internalCreateMDFObject(mdfClass, disableProcessOptionalServices, Collections.emptySet());
  }
  
  /**
   * Interne Funktionalität.
   * <br>
   * <h1>Achtung</h1>
   * <br>
   * Nutzte für alle internen Funktionaliäten!!!
   * <br>
   * Hier werden zusätzlich die festen attribute wie UUID und ELementID gesetzt.
   * <br>
   * @param proxyClass - The Proxy Class.
   * @param attributesToExclude - Not to used atributes for creation.
   */
  private MDFObject internalCreateMDFObject(MDFClass proxyClass, Set<String> attributesToExclude)
  {
    // Optional services stay enabled so the exclusions actually reach them.
    return internalCreateMDFObject(proxyClass, false, attributesToExclude);
  }

  /**
   * Interne Funktionalität.
   * <br>
   * <h1>Achtung</h1>
   * <br>
   * Nutzte für alle internen Funktionaliäten!!!
   * <br>
   * Hier werden zusätzlich die festen attribute wie UUID und ELementID gesetzt.
   * <br>
   * @param mdfClass - The proxy class.
   * @param disableProcessOptionalServices - Set to TRUE, any optional processing will be
   *                                         switched off.
   * @param attributesToExclude            - Not to used atributes for creation.
   */
  private MDFObject internalCreateMDFObject(MDFClass mdfClass, 
                                            boolean disableProcessOptionalServices,
                                            Set<String> attributesToExclude)
  {
    // Basic attributes are set before the optional services, so those services already see the
    // UUID and XMI id.
    MDFObject newInstance = mdfClass.newInstance();
    internalSetBasicAttributes(newInstance);
    // When optional services are disabled, attributesToExclude has no effect and a warning is
    // logged on every creation.
    if (!disableProcessOptionalServices)
    {
    internalProcessOptionalServices(newInstance, attributesToExclude);
  }
    else
    {
      Log.warning("The processing of optional services (e.g. naming conventions) is swiched off!");
    }
    
    return newInstance;
  }
  
  /****************************************************************************/
  /** assigns a UUID if none is set and generates the XMI id                  */
  /** @param mdfObject      the object to initialize, may be {@code null}     */
  /****************************************************************************/
  private void internalSetBasicAttributes(MDFObject mdfObject)
  {
    // A null instance is skipped rather than failing.
    if(mdfObject!=null)
    {
      // A UUID that is already present is kept; only a missing one is generated.
      if (mdfObject.mdfGetUUID() == null)
      {
        mdfObject.mdfSetUUID(UUIDFactory.createUUID());
      }
      // The XMI id is generated every time, whether or not a UUID was already present.
      mdfObject.mdfGenXmiId();
    }    
  }

  /****************************************************************************/
  /** sets Optional Services, e.g. namings, ...                               */
  /** @param mdfObject      new created objects                               */
  /** @param attributesToExclude attributes which will be excluded           */
  /****************************************************************************/
  protected void internalProcessOptionalServices(MDFObject mdfObject, Set<String> attributesToExclude)
  {
    // "No operation" by default.
  }
}
