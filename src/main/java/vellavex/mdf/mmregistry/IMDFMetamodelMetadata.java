package vellavex.mdf.mmregistry;

import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.creation.IMDFObjectCreatorFactory;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;

import com.elredor.generalStore.model.IFeatureChangeCallback;

import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Metadata for one MDF metamodel. It says where the metamodel file is, loads classes, looks up
 * properties, and offers optional hooks for working copies, default values and changeability.
 */
public interface IMDFMetamodelMetadata extends IMetamodelMetadata
{

  public enum DomainMetaClassType {
    NONFUNCTIONAL,
    FUNCTIONAL
  };

  /**
   * Value in the meta class type file. The base implementation reads a missing key, or any value
   * other than these two, as NONFUNCTIONAL.
   */
  public final static String DOMAIN_META_CLASS_TYPE_NONFUNCTIONAL = "nonfunctional";

  public final static String DOMAIN_META_CLASS_TYPE_FUNCTIONAL = "functional";

  /**
   * Key in the meta class type file. Its value must equal "<id>:<version>" of the requested
   * identifier, e.g. "M:1.0"; a mismatch is only logged.
   */
  public final static String METAMODEL_NAME_VERSION = "metamodel.nameversion";

  /**
   * Loads a class by its fully qualified name. The base implementation caches each loaded class by
   * name.
   */
  public Class<?> getClass(String classname) throws ClassNotFoundException;

  /**
   * Same as getProperty(key, true): a missing key is reported and null is returned.
   */
  public String getProperty(String key);

  /**
   * @param reportError
   *          <code>true</code> If any error occurs, it is reported
   */
  public String getProperty(String key, boolean reportError);

  /**
   * Read once and reused afterwards. A read failure surfaces as an unchecked
   * LoadingMetamodelFailedRuntimeException.
   */
  public ModelPackage getMetamodel();

  /**
   * check if needed, else return null
   * 
   * @return default model
   */
  public URL getDefaultModel();

  /**
   * check if needed
   * 
   * @return resource bundle
   */
  public ResourceBundle getResourceBundle();

  /**
   * @param locale
   *          Which resource bundle to get
   * 
   * @return The resource bundle to use
   */
  public ResourceBundle getResourceBundle(Locale locale);

  /**
   * @return Default values for all volatile attributes (property name volatile.&lt;Name of class&gt;.&lt;Name of feature&gt;)
   */
  public Map<String, Object> getVolatileAttributesDefaultValues();

  /**
   * @return Initial model
   */
  public URL getInitialModel();
  
  /**
   * Determines the type of a domain meta class specified by its MOF class name. 
   * 
   * @param mofClassName
   *         MOF class name
   * @param metaModelIdentifier
   *         The ID of the meta model for which to get the domain meta class type
   * @return The domain meta class type
   */
  public DomainMetaClassType getDomainMetaClassType(String mofClassName, IMetamodelIdentifier metaModelIdentifier);
  
  /**
   * @return The interface specifying all domain meta classes. If null, no domain
   *         meta classes have been specified
   */
  public Class<? extends RefClass> getDomainMetaClassesClass();
  
  /**
   * @return Names of all classes to create when an outermost package is initialized
   */
  public Collection<String> getMandatoryMetaClasses();

  /**
   * If an artifact with the given login is in the given outermost package, the outermost package should be
   * controlled, i.e. the artifact needs to be checked out
   */
  public Collection<MDFObject> getObjectsToCreateWorkingCopies(MDFOutermostPackage outermostPackage, String login);

  /**
   * @param artifactToCheck
   *         Artifact to check whether it can be an artifact for a working copy
   * @param forOwner
   *         The owner of the working copy
   */
  public boolean supportsArtifactAsWorkingCopyArtifact(MDFObject artifactToCheck, String forOwner);
  
  /**
   * Gate for services found through OSGi: default value handlers and changeability evaluators are
   * used only when their identifier makes this return true.
   */
  public boolean isDependentMetamodel(IMetamodelIdentifier metamodelIdentifier);
  
  /**
   * @return URL to translation table to sync a working copy with the backend version
   */
  public URL getBackendSyncTranslationTable();

  /**
   * @return TRUE if working copy (controlled artifact) has changed and must be updated
   */
  public boolean isWorkingCopyUpdateRequired(
      MDFObject controlAbleObject, Map<String, Object> additionalConstraints);

  /**
   * @return Factory to create objects in this metamodel
   */
  public IMDFObjectCreatorFactory getMDFObjectCreatorFactory();
  
  /**
   * @return <code>true</code>, if this meta model supports authority
   */
  public boolean supportsAuthority();
  
  /**
   * Returns a default value handler for this metamodel
   */
  public IDefaultValueHandler getDefaultValueHandler(MDFOutermostPackage mp);
  
  public String getIdentifier();
  
  public URL getMetaModelURL();
  
  public  String getMetaModelFileName();
  
  public IsChangeableEvaluator getIsChangeableEvaluator();
  
  /**
   * @param callbackID The ID of the strategy
   * @return Callback strategy with given ID, <code>null</code> if callback strategy is not found
   */
  public IFeatureChangeCallback getCallbackForStrategyID(String callbackID);
  
}
