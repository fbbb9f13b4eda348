/*
 * Creates res/cp/metamodelMetaData/<name><version>.properties under the plugin directory, where
 * name is the generator property metamodel.metadata.properties.name and version comes from
 * GeneratePlugin.getVersion. The file is written only when it does not exist yet. It then records
 * the metamodel name, the interface and implementation class names of the outermost package,
 * DefaultModelFromFile=false and the first class tagged as model root.
 */
package ru.jallezo.mdf.generator.bundle;

import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GeneratePlugin;

public class GenerateMMProperties {
	
	private GenMM _generator;
	private String _pluginDirectory;

	public GenerateMMProperties(GenMM genMM, String pluginDirectory) {
		_generator = genMM;
		_pluginDirectory = pluginDirectory;
	}
    //----------------------------------------------------------------------------
    public void generateProperties() throws IOException, GGenException {
    	String version = GeneratePlugin.getVersion(_generator);
		// Name and version are joined with no separator, and this string is exactly the file's
		// base name.
		String metamodelNameWithVersion = _generator.getProperties().get("metamodel.metadata.properties.name") + version;
		File propertyDir = new File(_pluginDirectory, "res/cp/metamodelMetaData");
		if (! propertyDir.exists()){ 
			propertyDir.mkdirs();
		}
		File propertieFile = new File(propertyDir, metamodelNameWithVersion + ".properties");
		Properties properties = new Properties();
		if (propertieFile.exists()){
			try(FileInputStream input = new FileInputStream(propertieFile)){
				properties.load(input);
			}
		}
		
		{
			// An existing file is left as it is; nothing below runs for it.
			if (!propertieFile.exists())
			{	
                //metaModelName
				properties.put("metaModelName", metamodelNameWithVersion);
				
				//MDFOuterMostPackage
				MofPackage outermost = GeneratePlugin.getOutermostPackage(_generator);

				// Interface name: the interface package, a dot, the outermost package's interface
				// name and "Package"; the implementation name uses the class package instead and
				// adds the impl suffix.
				String outermostInterface = _generator.getJMIUtil().javaInterfacePackage(outermost) + "." 
						+ _generator.getJMIUtil().nameOfInterface(outermost) + "Package";
				String outermostmpl = _generator.getJMIUtil().javaClassPackage(outermost) + "." 
						+ _generator.getJMIUtil().nameOfInterface(outermost) + "Package" 
						+ _generator.getJMIUtil().getImplSuffix();
				properties.put("MDFOuterMostPackage", outermostInterface);
				properties.put("outhermost", outermostmpl);
				
				// for default values
				if(! properties.containsKey("DefaultModelFromFile")) {
					properties.put("DefaultModelFromFile", Boolean.FALSE.toString());
				}
				
                //RootElement
				Set<MofClass> allClasses = _generator.getAllClasses();
				// The first tagged class met in the set's iteration order wins; if no class is
				// tagged, RootElementType is not written.
				for (MofClass theClass : allClasses){
					if (_generator.hasTag(theClass, MDFTag.MODEL_ROOT)){
                        properties.put("RootElementType", _generator.getJMIUtil().getFullyQualifiedName(theClass));
						break;
					}
				}
				// Stored with an empty comment header; try-with-resources closes the stream even
				// if store fails.
				try(FileOutputStream output = new FileOutputStream(propertieFile)){
					properties.store(output,"");
				}
			}
	    }	
    }
}
