/*
 * Generates a metamodel metadata class and its OSGi registration. writeMetamodelMetadata writes
 * <class>.java, a subclass of MDFMetamodelMetadata whose methods locate the metamodel file, the
 * properties file, the resource bundle and the plugin id through the class's own class loader. It
 * then writes OSGI-INF/<class>.xml under the build directory, a Declarative Services component
 * that provides the class as IMetamodelMetadata. The class name comes from
 * GeneratePlugin.getMetamodelMetadataClassName and is reused for the Java file, the XML file and
 * the implementation attribute.
 */
package ru.jallezo.mdf.generator.bundle;

import vellavex.mdf.mmregistry.MDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelMetadata;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMWriter;
import ru.jallezo.mdf.generator.GeneratePlugin;

public class GenerateMetamodelMetadata extends GenMMWriter {
	public GenerateMetamodelMetadata(GenMM genMM, String pkg)
			throws GGenException {
		super(
			genMM, 
			pkg, 
			GeneratePlugin.getMetamodelMetadataClassName(genMM) + ".java"
		);
	}
	
    //----------------------------------------------------------------------------
    public void writeMetamodelMetadata() throws GGenException {
    	// Model name and version are concatenated without a separator to form the base names of
    	// the properties resource and of the nls bundle.
    	String version = GeneratePlugin.getVersion(_generator);
		String modelName = GeneratePlugin.getModelName(_generator);
    	String className = GeneratePlugin.getMetamodelMetadataClassName(_generator);
        try {
            line("package " + this.getFilePackage() + ";");
            line();
            line("public class " + className + " extends " + MDFMetamodelMetadata.class.getCanonicalName()); sblock();
            {
            	line("public " + className + "() throws " + IOException.class.getCanonicalName()); sblock();
        			// The generated constructor loads
        			// "metamodelMetaData/<modelName><version>.properties" (the directory
        			// GenerateMMProperties writes) through the class's own class loader.
        			line("super(" + className + ".class.getClassLoader().getResource(\"" + GeneratePlugin.METAMODEL_METADATA + "/" + modelName + version + ".properties\")," +
        					className + ".class.getClassLoader());");
            	eblock();
            	line();
            	override();
            	// Resolves metamodel/<gen.mm.moffilename> through the generated class's class
            	// loader; the file name is fixed into the source as a string literal at generation
            	// time.
            	line("public " + URL.class.getCanonicalName()+ " getMetamodelXMI_URL()"); sblock();
	            	line("return " + className + ".class.getClassLoader().getResource(\"metamodel/" + 
					  _generator.getProperties().get("gen.mm.moffilename") + "\");");
            	eblock();
            	line();
            	override();
            	line("public String getMetaModelFileName()"); sblock();
	            	// The same file below getMetaModelFileNameParent(), read by getMetamodel().
	            	line("return \"" + _generator.getProperties().get("gen.mm.moffilename") + "\";");
            	eblock();
            	line();
            	override();
            	line("protected String getPluginID()"); sblock();
	            	// PLUGIN_ID is referenced through the activator's simple name without an
	            	// import, so the generated source compiles only when GenerateBundleActivator
	            	// wrote that activator into the same package.
	            	line("return " + GeneratePlugin.getActivatorName(_generator) + ".PLUGIN_ID;");                
            	eblock();
            	line();
            	override();
            	line("public " + ResourceBundle.class.getCanonicalName() + " getResourceBundle()"); sblock();
            		// The bundle base name is nls/<modelName><version>, looked up for the default
            		// locale with the generated class's class loader.
            		line("return " + ResourceBundle.class.getCanonicalName() + ".getBundle(" + "\"" + 
							"nls/" +
            				modelName + version + "\"," + 
            				Locale.class.getCanonicalName() + ".getDefault()," + 
            				className + ".class.getClassLoader());");   
				eblock();
            }
            eblock();
        } finally {
            // close() in finally closes the Java file even on failure; the service XML below is
            // written only if writing the source succeeded.
            close();
        }
        writeMetamodelMetadataServiceXML(className);
    }

	@Override
	protected boolean isMMSource() {
		return false;
	}

	/**
	 * Получить путь к сервисному xml для запуска IMetamodelMetadata
	 * 
	 * @param genMM
	 * @return
	 * @throws GGenException 
	 */
	public static String getMetamodelMetadataServiceXML(GenMM genMM) throws GGenException {
    	// The path is relative to the build directory; e.g. class name FooMetadata gives
    	// OSGI-INF/FooMetadata.xml.
    	String className = GeneratePlugin.getMetamodelMetadataClassName(genMM);
		return "OSGI-INF/" + className + ".xml";
	}

	/**
	 * Сгенерировать xml для включения метадаты метамодели в состав OSGi сервисов
	 *
	 * @param className 
	 * @throws GGenException - исключение генератора, передает информацию об ошибке.
	 */
	private void writeMetamodelMetadataServiceXML(String className) throws GGenException {
		try {
			File xml = new File(_generator.getBuildDir(), getMetamodelMetadataServiceXML(_generator));
			// An existing XML file is kept unchanged and is never regenerated.
			if(xml.exists()) return;

			// mkdirs creates the full path, including a directory named like the XML file, and
			// delete removes that last empty directory, which leaves the parent directories in
			// place for the StreamResult to write into.
			xml.mkdirs();
			xml.delete();

			String nsUri = "http://www.osgi.org/xmlns/scr/v1.0.0";

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// корневой элемент
			// <component name="vellavex.mdf.mmregistry.mmmetadata.bundle.SybthecrcMMMetadata">
			Document doc = docBuilder.newDocument();
			// Only the root component element is created in the namespace; the child elements are
			// created with plain names.
			Element component = doc.createElementNS(nsUri, "component");
			doc.appendChild(component);
			// The component name comes from the gen.plugin.id property, not from the class name.
			component.setAttribute("name", _generator.getProperties().get("gen.plugin.id"));

			// <implementation class="vellavex.mdf.mmregistry.mmmetadata.bundle.SybthecrcMMMetadata"/>
			Element implementation = doc.createElement("implementation");
			component.appendChild(implementation);
			// The implementation class is fully qualified: the generated file's package plus the
			// class name.
			implementation.setAttribute("class", getFilePackage() + "." + className);

			// <service>
			Element service = doc.createElement("service");
			component.appendChild(service);
			// <provide interface="vellavex.mmregistry.IMetamodelMetadata"/>
			Element provide = doc.createElement("provide");
			service.appendChild(provide);
			provide.setAttribute("interface", IMetamodelMetadata.class.getCanonicalName());

			// <property name="metamodel"  type="String" value="sybthecrc"/>
			Element property = doc.createElement("property");
			component.appendChild(property);
			property.setAttribute("name", "metamodel");
			property.setAttribute("type", "String");
			// The model name is lowercased, e.g. Foo becomes foo.
			property.setAttribute("value", GeneratePlugin.getModelName(_generator).toLowerCase());

			// <property name="default"  type="Boolean" value="true"/>
			Element propertyDefault = doc.createElement("property");
			component.appendChild(propertyDefault);
			propertyDefault.setAttribute("name", "default");
			propertyDefault.setAttribute("type", "Boolean");
			propertyDefault.setAttribute("value", Boolean.TRUE.toString());
			
			// When the flag is off, the isManageServiceLifeCycle property is left out rather than
			// written as false.
			if (_generator.isManageServiceLifeCycle()){
				property = doc.createElement("property");
				component.appendChild(property);
				property.setAttribute("name", "isManageServiceLifeCycle");
				property.setAttribute("type", "Boolean");
				property.setAttribute("value", Boolean.TRUE.toString());
			}

			Source domSource = new DOMSource(doc);
			Result result = new StreamResult(xml);

			// The default transformer copies the DOM unchanged; INDENT only adds line breaks and
			// indentation to the output.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(domSource, result);
		} catch (ParserConfigurationException | TransformerFactoryConfigurationError | TransformerException e) {
			// Parser and transformer failures end up as a GGenException; other runtime exceptions
			// pass through.
			throw new GGenException("Error while metamodel metadata service", e);
		}
	}

}
