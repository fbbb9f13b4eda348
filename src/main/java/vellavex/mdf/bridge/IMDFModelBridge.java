package vellavex.mdf.bridge;

import vellavex.mdf.xmisynchronize.XMIExporterVersion;

import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.xmi.XmiReader;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Specialises the generic model bridge to MDFObject as its model element type. The type parameters
 * are passed on unchanged to IModelBridge.
 */
public interface IMDFModelBridge <T_Object, T_Attribute, T_Relation > extends IModelBridge<MDFObject, T_Object, T_Attribute, T_Relation>
{
	/**
	 * Narrows the inherited return type to the MDF outermost package.
	 */
	@Override
	MDFOutermostPackage getGenericExtend();
	
	public String extractMethodName(String attributeName);

	/**
	 * @return true if the attribute is volatile and distributed with the model (its value is taken
	 *         over when a delta model is applied)
	 */
	public boolean isDistributedVolatileAttribute(String attributeName);

	/**
	 * @param qualifiedRoleName
	 *            the name of the meta class and the role, separated by a dot
	 * @return true if the opposite end of the role is composite, i.e. the role leads to the parent
	 */
	public boolean isOppositeComposite(String qualifiedRoleName);

	/**
     * Creates a relation.
     * @return the detailed transformation result
     */
    IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND createMDFRelation( String legacyId, String packageName, String internAttrName );

	/**
     *  Creates the explicit relation, without checking whether another possible relation exist or not.
     *      
     *  @param source
     *      The object from which the relation goes.
     *  @param target
     *      The object to which the relation goes.
     *  @param relationID
     *      The relation ID to be created.\n
     * 
     *  This method is necessary to distinguish the detection of absence of relation from an
     *      empty relation declaration.\n
     */
	IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND makeNonCompositeRelation (
			MDFObject source, MDFObject target, String relationID );
	
	@Override
	public MDFObject createMDFObjectByName(String className) throws GModelBridgeException;
	
	/**
	 * Overload that also takes the UUID for the new object.
	 */
	MDFObject createMDFObjectByName(String className, String uuid) throws GModelBridgeException;

	XMIWriter getXMIWriter();
	
	XmiReader getXMIReader();

	
	/**
	 * Saves the model below modelRoot to targetFile. The returned boolean reports success, and
	 * reloadModelAfterSave asks for the model to be reloaded afterwards.
	 */
	boolean saveModel(File targetFile, MDFObject modelRoot, boolean reloadModelAfterSave);
	
	/**
	 * Same as above, restricted to the given set of MDF files.
	 */
	boolean saveModel(File targetFile, MDFObject modelRoot, Set<MDFFile> filesToSave, boolean reloadModelAfterSave);
	
    /**
     * Same as above, with a flag that also allows the model file to be renamed.
     */
    boolean saveModel(File targetFile, MDFObject modelRoot, Set<MDFFile> filesToSave, boolean reloadModelAfterSave, boolean renameModelFile );
    
	/**
     *  Creates the default model.\n
     * 
     *  @return
     *      The model (root) object.\n
     * 
     *  @throws GModelBridgeException
     *      In case where the model creation was not possible.\n
     */
    T_Object createDefaultModel() throws GModelBridgeException;
	
	Class<? extends RefClass> getClassClassFromInterface(Class<? extends RefObject> interfaceClass) throws ClassNotFoundException;
	
	Class<?> getClassForName(String className) throws ClassNotFoundException;
	
	/**
	 * Overload that takes a rich-text value in addition to the plain string value.
	 */
	void writeAttributeOnObject(String attributeName, String attributeValue, MDFRichText richTextValue, MDFObject target) throws GModelBridgeException;

	void writeAttributeOnObject(String attributeName, String attributeValue, MDFObject target) throws GModelBridgeException;
	
	 /**
     * Writes the attribute with applying the authority information.
     *
     * @param featureName
     * 		the internal name of the attribute
     * @param displayName
     * 		the name to be shown to the customer (may be {@value null}
     * @param valueObject
     * 		the concrete object to be set to the attribute
     * @param principal
     * 		principal with write access otherwise authority exception is thrown 
     */
	void writeAttributeOnObject(String featureName, String displayName, MDFObject valueObject, MDFAttributeInfo principal);
	
	 /**
     * Writes the attribute with applying the authority information.
     *
     * @param featureName
     * 		the internal name of the attribute
     * @param displayName
     * 		the name to be shown to the customer (may be {@value null}
     * @param valueObject
     * 		the concrete object to be set to the attribute
     * @param principal
     * 		principal with write access otherwise authority exception is thrown
     * @param checkPermission
     * 		parameter used to enable or disable the write permission
     */
	void writeAttributeOnObject(String featureName, String displayName, MDFObject valueObject, MDFAttributeInfo principal, boolean checkPermission);
	
	String getUMLFullyQualifiedName(MDFObject object);
	
	String getExporter();
	
	XMIExporterVersion getExporterVersion();
	
	/**
	 * Kept only for existing callers and marked deprecated.
	 */
	@Deprecated
	IMDFMetaModelInfo getMetamodelDependantStorage();
	
	/**
	 * Returns a new bridge instance with the same type parameters.
	 */
	IMDFModelBridge<T_Object, T_Attribute, T_Relation> createNewInstance();
	
	RefClass getProxyClass(String className);
	
	List<RefBaseObject> getAllUMLClasses();
	
	Collection<MofClass> getAllMofClasses();
	
	/**
	 * Returns the size of the currently loaded model as an int.
	 */
	int getSizeOfCurrentModel();
	
	/**
	 * Removes every root object from the repository, not just one model.
	 */
	void removeAllRootObjectFromRepository ();
}
