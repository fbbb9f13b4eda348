package ru.jallezo.mdf.generator;

import vellavex.log.Log;
import vellavex.mdf.xmisynchronize.MDFXMIWriter;
import vellavex.mdf.xmisynchronize.MDFXMIWriterException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Reference;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.bundle.GenerateBundleActivator;
import ru.jallezo.mdf.generator.bundle.GenerateMMProperties;
import ru.jallezo.mdf.generator.bundle.GenerateMetamodelMetadata;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * In this class functionality is implemented, that is necessary for writing of a model
 * plug-in for Eclipse.
 */
public class GeneratePlugin
{

    public static final String RESSOURCE_DIRECTORY = "res/cp/"; //$NON-NLS-1$
    public static final String SRC_DIRECTORY = "src"; //$NON-NLS-1$
    public static final String GEN_SRC_DIRECTORY = "gen-src"; //$NON-NLS-1$
    public static final String METAMODEL_METADATA = "metamodelMetaData"; //$NON-NLS-1$
    public static final String METAMODEL = "metamodel"; //$NON-NLS-1$
    public static final String RM3 = "rm3";
    public static final String NLS = "nls";

    private static String _pluginName;
    private static String _activatorPackageName;
    private static GenMM _generator;
    private Boolean _generateActivator;
    private Boolean _generateMetaModelMetadataClass;

    public GeneratePlugin()
    {
    }

    public GeneratePlugin(GenMM genMM) throws IOException, GGenException
    {
        // These fields are static, so getActivatorName, getMetamodelMetadataClassName,
        // copyMofFileToPlugin, writeRM3ToPlugin and the NLS file helpers all use the generator
        // from the most recent constructor call. Calling them before any constructor has run
        // dereferences a null _generator.
        _generator = genMM;
        _activatorPackageName = _generator.getProperties().get("activator.package.name"); //$NON-NLS-1$
        _pluginName = _generator.getProperties().get("gen.plugin.id"); //$NON-NLS-1$
        // Boolean.valueOf returns false for a missing (null) or non-"true" property and never
        // returns null, so unboxing these flags in the && checks below cannot throw.
        _generateActivator = Boolean.valueOf(_generator.getProperties().get("generate.new.activator.class")); //$NON-NLS-1$
        _generateMetaModelMetadataClass = Boolean.valueOf(_generator.getProperties().get("generate.new.metamodelMetadata.class")); //$NON-NLS-1$
        // Order matters here. The sources and property files are written before the manifest,
        // because writeManifest lists OSGI-INF as it exists at that moment. cleanupFiles runs
        // last, so it sees gen-src only after everything this run produces.
        writeActivator();
        writeClassPathFile();
        writeProjectFile();
        writeMetamodelMetadata();
        writeMetamodelProperties();
        // the metamodel file and the NLS bundle (empty if new) that the metadata class reads
        copyMofFileToPlugin(new File(_generator.getProperties().get("gen.metamodel.file")), _generator.getProperties().get("gen.mm.moffilename"));
        getEN_NLSFile(getModelName(_generator), getVersion(_generator)).createNewFile();
        getDE_NLSFile(getModelName(_generator), getVersion(_generator)).createNewFile();
        writeBuildProperties();
        writeManifest();
        if (_generator.isManageServiceLifeCycle())
        {
            writeTranslationTable(_generator.getBuildDir(), _generator.getAllClasses());
        }

        cleanupFiles();
    }

    /**
     * Writes one "C:annotation:name" line per concrete class, followed by "A:" and "R:" lines for
     * its annotated attributes and references. Abstract classes and all their contents are
     * skipped. For example, class Foo without an annotation gives "C:Foo:Foo". An existing file is
     * truncated. If res/cp/metamodelMetaData does not exist, the FileNotFoundException is only
     * logged and no table is written.
     */
    public void writeTranslationTable(String buildDirectory, Set<MofClass> allClasses)
    {
        File file = new File(buildDirectory, RESSOURCE_DIRECTORY + METAMODEL_METADATA + "/translationTable"); //$NON-NLS-1$
        try
        {
            try (PrintWriter writer = new PrintWriter(file))
            {
                for (MofClass mofClass : allClasses)
                {
                    String annotation = mofClass.getAnnotation();
                    String name = mofClass.getName();
                    if (annotation == null)
                    {
                        annotation = name;
                    }
                    if (!mofClass.isAbstract())
                    {
                        writer.println(MessageFormat.format("C:{0}:{1}", annotation, name)); //$NON-NLS-1$
                        Collection<?> contents = mofClass.getContents();
                        for (Object object : contents)
                        {
                            if (object instanceof Attribute)
                            {
                                Attribute attribute = (Attribute)object;
                                // Features without an annotation get no line, whereas a class
                                // falls back to its own name.
                                if (attribute.getAnnotation() != null)
                                {
                                    writer.println(MessageFormat.format("A:{0}:{1}", attribute.getAnnotation(), attribute.getName())); //$NON-NLS-1$
                                }
                            }
                            else if (object instanceof Reference)
                            {
                                Reference reference = (Reference)object;
                                if (reference.getAnnotation() != null)
                                {
                                    writer.println(MessageFormat.format("R:{0}:{1}", reference.getAnnotation(), reference.getName())); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            Log.logException("", e); //$NON-NLS-1$
        }
    }

    /**
     * An existing MANIFEST.MF is read, and only missing main attributes are added. Values already
     * present are kept as they are.
     */
    private void writeManifest() throws IOException, GGenException
    {
        // Checks if the directory META-INF exists
        File parentPath = new File(_generator.getBuildDir(), "META-INF"); //$NON-NLS-1$
        if (!parentPath.exists())
        {
            parentPath.mkdirs();
        }
        // Checks if the file MANIFEST.MF in the directory exists.
        // If not exists, the file will be created
        File manifestFile = new File(parentPath, "MANIFEST.MF"); //$NON-NLS-1$
        Manifest manifest = new Manifest();
        boolean manifestHasChanged = false;
        if (manifestFile.exists())
        {
            try (InputStream stream = new FileInputStream(manifestFile))
            {
                manifest.read(stream);
            }
        }
        // init manifest if no manifest version is set
        Attributes manifestAttributes = manifest.getMainAttributes();
        // java.util.jar.Manifest writes main attributes only when Manifest-Version (or
        // Signature-Version) is present. Without this header, every attribute added below would be
        // dropped on write.
        if (!manifestAttributes.containsKey(Attributes.Name.MANIFEST_VERSION))
        {
            manifestAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
            manifestHasChanged = true;
        }

        if (!doAttributesContainValue(manifestAttributes, "Bundle-ManifestVersion")) //$NON-NLS-1$
        {
            manifestAttributes.put(new Attributes.Name("Bundle-ManifestVersion"), "2"); //$NON-NLS-1$ //$NON-NLS-2$
            manifestHasChanged = true;
        }
        if (!doAttributesContainValue(manifestAttributes, "Bundle-Name")) //$NON-NLS-1$
        {
            manifestAttributes.put(new Attributes.Name("Bundle-Name"), ""); //$NON-NLS-1$ //$NON-NLS-2$
            manifestHasChanged = true;
        }
        // Like the other defaults, adding Bundle-SymbolicName or a missing Export-Package sets
        // manifestHasChanged, so the added value reaches disk.
        if (!doAttributesContainValue(manifestAttributes, "Bundle-SymbolicName")) //$NON-NLS-1$
        {
            manifestAttributes.put(new Attributes.Name("Bundle-SymbolicName"), _pluginName); //$NON-NLS-1$
            manifestHasChanged = true;
        }
        if (_generateActivator && !doAttributesContainValue(manifestAttributes, "Bundle-Activator")) //$NON-NLS-1$
        {
            manifestAttributes.put(new Attributes.Name("Bundle-Activator"), //$NON-NLS-1$
                _generator.getProperties().get("activator.package.name") + '.' + getActivatorName(_generator)); //$NON-NLS-1$
            manifestHasChanged = true;
        }
        if (!doAttributesContainValue(manifestAttributes, "Bundle-Version")) //$NON-NLS-1$
        {
            manifestAttributes.put(new Attributes.Name("Bundle-Version"), "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
            manifestHasChanged = true;
        }
        if (!doAttributesContainValue(manifestAttributes, "Bundle-ActivationPolicy")) //$NON-NLS-1$
        {
            manifestAttributes.put(new Attributes.Name("Bundle-ActivationPolicy"), "lazy"); //$NON-NLS-1$ //$NON-NLS-2$
            manifestHasChanged = true;
        }
        if (!doAttributesContainValue(manifestAttributes, "Bundle-ClassPath")) //$NON-NLS-1$
        {
            // The two entries match RESSOURCE_DIRECTORY and the bin.jar library declared in
            // build.properties.
            manifestAttributes.put(new Attributes.Name("Bundle-ClassPath"), "res/cp/, bin.jar"); //$NON-NLS-1$ //$NON-NLS-2$
            manifestHasChanged = true;
        }
        if (!doAttributesContainValue(manifestAttributes, "Require-Bundle")) //$NON-NLS-1$
        {
            manifestAttributes.put(new Attributes.Name("Require-Bundle"), "org.eclipse.core.runtime,vellavex.mdf,vellavex.mmregistry"); //$NON-NLS-1$ //$NON-NLS-2$
            manifestHasChanged = true;
        }
        if (!doAttributesContainValue(manifestAttributes, "Bundle-Vendor")) //$NON-NLS-1$
        {
            // A value starting with "%" is a key looked up in the bundle's localization properties
            // rather than literal text.
            manifestAttributes.put(new Attributes.Name("Bundle-Vendor"), "%Bundle-Vendor"); //$NON-NLS-1$ //$NON-NLS-2$
            manifestHasChanged = true;
        }

        if (!doAttributesContainValue(manifestAttributes, "Service-Component")) //$NON-NLS-1$
        {
            StringBuilder serviceComponents = new StringBuilder();

            // Every file in OSGI-INF is listed, comma separated with no trailing comma, e.g.
            // "OSGI-INF/a.xml,OSGI-INF/b.xml". If the folder is missing, listFiles returns null
            // and the attribute is set to an empty string.
            File osgInfFolder = new File(_generator.getBuildDir() + "/" + "OSGI-INF/"); //$NON-NLS-1$ //$NON-NLS-2$
            File[] listFiles = osgInfFolder.listFiles();
            for (int i = 0; listFiles != null && i < listFiles.length; i++)
            {
                File file = listFiles[i];
                serviceComponents.append("OSGI-INF/").append(file.getName()); //$NON-NLS-1$
                if (i != listFiles.length - 1)
                {
                    serviceComponents.append(","); //$NON-NLS-1$
                }
            }
            manifestAttributes.put(new Attributes.Name("Service-Component"), serviceComponents.toString()); //$NON-NLS-1$
            
            manifestHasChanged = true;
        }

        // Fill the manifest file with the names of the generated packages

        if (!exportedPackagesAreChanged(manifestAttributes))
        {
            // Export-Package is rebuilt when the attribute is absent or already names exactly the
            // current packages; a differing list is left untouched. Package paths are joined with
            // "," in the set's iteration order, e.g. "p.a,p.b".
            StringBuffer exportPackage = new StringBuffer();

            Set<MofPackage> allPackages = _generator.getAllPackages();
            int size = allPackages.size();
            int count = 0;

            for (MofPackage mofPackage : allPackages)
            {
                String packagePath = _generator.getJMIUtil().javaInterfacePackage(mofPackage);
                exportPackage.append(packagePath);
                if (count < size - 1)
                    exportPackage.append(","); //$NON-NLS-1$
                count++;
            }

            String exports = exportPackage.toString();
            manifestHasChanged |= !doAttributesContainValue(manifestAttributes, "Export-Package"); //$NON-NLS-1$
            // set the export-package
            manifestAttributes.put(new Attributes.Name("Export-Package"), exports); //$NON-NLS-1$
        }
        // write manifest data
        if (manifestHasChanged)
        {
            // The whole manifest is rewritten here, including the attributes read from the
            // existing file.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(manifestFile));)
            {
                manifest.write(out);
            }
        }
    }

    private boolean doAttributesContainValue(Attributes attributes, String value)
    {
        return attributes.containsKey(new Attributes.Name(value));
    }

    /**
     * Compares the stored Export-Package with the current package paths after sorting both, so
     * their order does not matter. Returns false when the attribute is missing.
     */
    private boolean exportedPackagesAreChanged(Attributes manifestAttributes)
    {

        if (doAttributesContainValue(manifestAttributes, "Export-Package")) //$NON-NLS-1$
        {
            ArrayList<String> arrayList = getAttributesAsSortedList(manifestAttributes, "Export-Package"); //$NON-NLS-1$
            ArrayList<String> newPackagesNames = new ArrayList<>();
            Set<MofPackage> allPackages = _generator.getAllPackages();
            for (MofPackage mofPackage : allPackages)
            {
                String name = _generator.getJMIUtil().javaInterfacePackage(mofPackage);
                newPackagesNames.add(name);
            }
            Collections.sort(newPackagesNames);
            // A different count of entries counts as changed even if every current package is
            // listed.
            if (arrayList.size() != newPackagesNames.size())
                return true;
            for (int i = 0; i < newPackagesNames.size(); i++)
            {
                String newPackage = newPackagesNames.get(i);
                String oldPackage = arrayList.get(i);
                if (!newPackage.equals(oldPackage))
                    return true;
            }
            // package names are the same, so the packages have not changed
            return false;
        }
        // key doesn't exists, so the packages should be filled.
        return false;

    }

    private ArrayList<String> getAttributesAsSortedList(Attributes manifestAttributes, String attributeName)
    {
        String value = manifestAttributes.getValue(attributeName);
        // Entries are not trimmed: "p.a, p.b" yields "p.a" and " p.b", and the second entry then
        // differs from "p.b". Duplicates are kept. Callers must check that the attribute exists,
        // since getValue returns null otherwise.
        String[] split = value.split(","); //$NON-NLS-1$
        ArrayList<String> arrayList = new ArrayList<String>();
        for (String string : split)
        {
            arrayList.add(string);
        }
        Collections.sort(arrayList);
        return arrayList;
    }

    @SuppressWarnings("unused")
    private void writeManifestToFile(Manifest manifest, File manifestFile) throws IOException
    {
        // Writes the main section, then for each named entry a "Name:" line followed by its
        // attributes. Each section ends with a blank line.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(manifestFile));
                DataOutputStream dos = new DataOutputStream(out);)
        {
            // Write out the main attributes for the manifest
            writeMain(dos, manifest.getMainAttributes());
            // Now write out the pre-entry attributes
            Iterator it = manifest.getEntries().entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry)it.next();
                StringBuffer buffer = new StringBuffer("Name: "); //$NON-NLS-1$
                String value = (String)e.getKey();
                if (value != null)
                {
                    // The String(byte[], hibyte, offset, count) constructor maps each UTF-8 byte
                    // to one char in 0..255. writeBytes then writes only each char's low byte, so
                    // the file receives the raw UTF-8 bytes. Example: "ä" becomes the two bytes
                    // 0xC3 0xA4.
                    byte[] vb = value.getBytes("UTF8"); //$NON-NLS-1$
                    value = new String(vb, 0, 0, vb.length);
                }
                buffer.append(value);
                buffer.append("\r\n"); //$NON-NLS-1$
                dos.writeBytes(buffer.toString());
                write(dos, (Attributes)e.getValue());
            }
            dos.flush();
        }
    }

    /**
     * Writes the manifest's main attributes to the supplied data output stream.
     * 
     * @param attributes
     *            should not be <i>null</i>.
     */
    private void writeMain(DataOutputStream out, Attributes attributes) throws IOException
    {
        // write out the *-Version header first, if it exists
        String vername = Attributes.Name.MANIFEST_VERSION.toString();
        // The version header is written first. Signature-Version is used only when
        // Manifest-Version is absent.
        String version = attributes.getValue(vername);
        if (version == null)
        {
            vername = Attributes.Name.SIGNATURE_VERSION.toString();
            version = attributes.getValue(vername);
        }

        if (version != null)
        {
            out.writeBytes(vername + ": " + version + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // write out all attributes except for the version we've already written
        // out
        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();
            String name = ((Attributes.Name)e.getKey()).toString();
            // When neither version header exists, no attribute is written and the section holds
            // only the terminating blank line.
            if (version != null && !name.equalsIgnoreCase(vername))
            {
                StringBuffer buffer = new StringBuffer(name);
                buffer.append(": "); //$NON-NLS-1$
                String value = (String)e.getValue();
                if (value != null)
                {
                    byte[] vb = value.getBytes("UTF8"); //$NON-NLS-1$
                    value = new String(vb, 0, 0, vb.length);
                }
                buffer.append(value);
                buffer.append("\r\n"); //$NON-NLS-1$
                String insertLineBreaks = insertLineBreaks(buffer);
                out.writeBytes(insertLineBreaks);
            }
        }

        // now write out the terminating newline...
        out.writeBytes("\r\n"); //$NON-NLS-1$
    }

    /**
     * Writes out the attributes.
     */
    private void write(DataOutputStream os, Attributes attributes) throws IOException
    {
        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();
            StringBuffer buffer = new StringBuffer(((Attributes.Name)e.getKey()).toString());
            buffer.append(": "); //$NON-NLS-1$
            String value = (String)e.getValue();
            if (value != null)
            {
                byte[] vb = value.getBytes("UTF8"); //$NON-NLS-1$
                value = new String(vb, 0, 0, vb.length);
            }
            buffer.append(value);
            buffer.append("\r\n"); //$NON-NLS-1$

            String insertLineBreaks = insertLineBreaks(buffer);
            os.writeBytes(insertLineBreaks);

        }
        os.writeBytes("\r\n"); //$NON-NLS-1$
    }

    // Inserts a line break after every "," so that the view is more viewable.
    private static String insertLineBreaks(StringBuffer line)
    {
        // Every comma is followed by a line break, including commas inside a single value.
        // Example: "A: x,y\r\n" becomes "A: x,\r\ny\r\n".
        String[] stringArray = line.toString().split(","); //$NON-NLS-1$
        StringBuffer string = new StringBuffer();
        for (int i = 0; i < stringArray.length; i++)
        {
            string.append(stringArray[i]);
            if (i != stringArray.length - 1)
            {
                string.append(",\r\n"); //$NON-NLS-1$
            }
        }
        return string.toString();
    }

    /**
     * The activator source is generated only when generate.new.activator.class is "true" and the
     * file does not yet exist, so an existing activator is never overwritten. The path is built
     * from activator.package.name and activator.classname.
     */
    private void writeActivator() throws GGenException
    {
        String packageName = _activatorPackageName.replace(".", "/"); //$NON-NLS-1$ //$NON-NLS-2$

        File activatorClass = new File(_generator.getBuildDir() + "/" + SRC_DIRECTORY + "/" + packageName + "/" //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                + _generator.getProperties().get("activator.classname") + ".java"); //$NON-NLS-1$ //$NON-NLS-2$
        if (_generateActivator && !activatorClass.exists())
        {
            GenerateBundleActivator generateBundleActivator = new GenerateBundleActivator(_generator, _activatorPackageName);
            generateBundleActivator.writeActivator();
        }
    }

    private void writeMetamodelMetadata() throws GGenException
    {
        String packageName = _activatorPackageName.replace(".", "/"); //$NON-NLS-1$ //$NON-NLS-2$

        File metaDataClass = new File(_generator.getBuildDir() + "/" + SRC_DIRECTORY + "/" + packageName + "/" //$NON-NLS-1$ //$NON-NLS-2$
                + _generator.getProperties().get("meta.model.meta.data.classname") + ".java"); //$NON-NLS-1$ //$NON-NLS-2$
        // Same rule as the activator: the class is written only when the flag is "true" and the
        // file is absent.
        if (_generateMetaModelMetadataClass && !metaDataClass.exists())
        {
            GenerateMetamodelMetadata generateMetamodelMetadata = new GenerateMetamodelMetadata(_generator, _activatorPackageName);
            generateMetamodelMetadata.writeMetamodelMetadata();
        }
    }

    private void writeProjectFile() throws GGenException
    {
        Document projectfileXML;
        File projectfile = new File(_generator.getBuildDir(), ".project"); //$NON-NLS-1$
        if (!projectfile.exists())
        {
            try
            {
                // The plugin id is inserted without escaping. An id containing XML special
                // characters such as "&" or "<" makes parsing fail, which surfaces as
                // GGenException. An existing .project is never touched.
                InputSource inputSource = new InputSource(
                    new StringReader("<projectDescription><name>" + _pluginName + "</name><comment></comment><projects></projects>" //$NON-NLS-1$ //$NON-NLS-2$
                            + "<buildSpec><buildCommand><name>org.eclipse.jdt.core.javabuilder</name><arguments></arguments></buildCommand><buildCommand><name>org.eclipse.pde.ManifestBuilder</name><arguments></arguments></buildCommand><buildCommand><name>org.eclipse.pde.SchemaBuilder</name><arguments></arguments></buildCommand></buildSpec>" //$NON-NLS-1$
                            + "<natures><nature>org.eclipse.pde.PluginNature</nature><nature>org.eclipse.jdt.core.javanature</nature></natures></projectDescription>")); //$NON-NLS-1$
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setNamespaceAware(false);
                projectfileXML = documentBuilderFactory.newDocumentBuilder().parse(inputSource);
                Source source = new DOMSource(projectfileXML);
                Result result = new StreamResult(projectfile);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
                transformer.transform(source, result);

            }
            catch (SAXException | IOException | ParserConfigurationException | TransformerFactoryConfigurationError | TransformerException e)
            {
                //TODO improve exception handling
                throw new GGenException("Error while writing project file", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * When .classpath is absent, it gets the JRE and required-plugins containers, the src and
     * gen-src source folders and bin as output, in that order.
     */
    private void writeClassPathFile() throws GGenException
    {
        Document classpathFileXML;
        File classpathFile = new File(_generator.getBuildDir(), ".classpath"); //$NON-NLS-1$
        if (!classpathFile.exists())
        {
            // generate a new .classpath file, because it does not exists
            try
            {
                DocumentBuilder newDocumentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                classpathFileXML = newDocumentBuilder.newDocument();
                // default entries
                Element classpath = classpathFileXML.createElement("classpath"); //$NON-NLS-1$
                classpathFileXML.appendChild(classpath);
                classpath.appendChild(createClassPathEntry(classpathFileXML, "con", "org.eclipse.jdt.launching.JRE_CONTAINER")); //$NON-NLS-1$ //$NON-NLS-2$
                classpath.appendChild(createClassPathEntry(classpathFileXML, "con", "org.eclipse.pde.core.requiredPlugins")); //$NON-NLS-1$ //$NON-NLS-2$
                classpath.appendChild(createClassPathEntry(classpathFileXML, "src", SRC_DIRECTORY)); //$NON-NLS-1$
                classpath.appendChild(createClassPathEntry(classpathFileXML, "src", GEN_SRC_DIRECTORY)); //$NON-NLS-1$
                classpath.appendChild(createClassPathEntry(classpathFileXML, "output", "bin")); //$NON-NLS-1$ //$NON-NLS-2$
                Source source = new DOMSource(classpathFileXML);
                Result result = new StreamResult(classpathFile);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
                transformer.transform(source, result);

            }
            catch (ParserConfigurationException | TransformerFactoryConfigurationError | TransformerException e)
            {
                //TODO improve exception handling
                throw new GGenException("Error while writing class path file", e); //$NON-NLS-1$
            }
        }
    }

    private void writeBuildProperties() throws IOException
    {
        // check if the file already exists
        File propertyFile = new File(_generator.getBuildDir(), "build.properties"); //$NON-NLS-1$
        if (!propertyFile.exists())
        {
            try (FileWriter writer = new FileWriter(propertyFile))
            {
                // write build.properties from scratch
                writer.write("bin.includes = bin.jar,\\\n"); //$NON-NLS-1$
                writer.write(RESSOURCE_DIRECTORY + NLS + "/,\\\n"); //$NON-NLS-1$
                writer.write(RESSOURCE_DIRECTORY + METAMODEL_METADATA + "/,\\\n"); //$NON-NLS-1$
                writer.write(RESSOURCE_DIRECTORY + METAMODEL + "/,\\\n"); //$NON-NLS-1$
                writer.write("META-INF/,\\\n"); //$NON-NLS-1$
                writer.write("lib/gen_bin.jar,\\\n");
                writer.write("OSGI-INF/\n"); //$NON-NLS-1$
                writer.write("output.bin.jar = bin/\n"); //$NON-NLS-1$
                writer.write("source.bin.jar = src/\n"); //$NON-NLS-1$
                writer.write("output.lib/gen_bin.jar = bin/\n");
                writer.write("source.lib/gen_bin.jar = gen-src/\n");
            }
        }
    }

    private Element createClassPathEntry(Document doc, String kind, String path)
    {
        Element classpathentry = doc.createElement("classpathentry"); //$NON-NLS-1$
        classpathentry.setAttribute("kind", kind); //$NON-NLS-1$
        classpathentry.setAttribute("path", path); //$NON-NLS-1$
        return classpathentry;
    }

    private void writeMetamodelProperties() throws GGenException, IOException
    {
        GenerateMMProperties generateMMProperties = new GenerateMMProperties(_generator, _generator.getBuildDir());
        generateMMProperties.generateProperties();
    }

    /**
     * cleans all generated files which are unused now
     */
    private void cleanupFiles()
    {
        File destinationDir = new File(_generator.getBuildDir(), "gen-src"); //$NON-NLS-1$
        Set<File> generatedFiles = _generator.getGeneratedFiles();
        cleanupFiles(destinationDir, generatedFiles);
    }

    /**
     * Recursively deletes every file under the directory that is not in generatedFiles. The lookup
     * uses File equality, which compares paths, so the set must hold paths in the same form as
     * those built from getBuildDir. A failed delete is only traced.
     */
    private void cleanupFiles(File currentDirectory, Set<File> generatedFiles)
    {
        File[] listFiles = currentDirectory.listFiles();
        if (listFiles != null)
        {
            for (File file : listFiles)
            {
                if (file.isDirectory())
                {
                    cleanupFiles(file, generatedFiles);
                }
                else if (!generatedFiles.contains(file))
                {
                    File parentFile = file.getParentFile();
                    boolean delete = file.delete();
                    if (!delete)
                    {
                        Log.trace("Could not delete file: {0}", file.getAbsoluteFile()); //$NON-NLS-1$
                    }
                    // delete empty directories
                    if (parentFile.isDirectory() && parentFile.listFiles().length == 0)
                    {
                        boolean deleteDirectory = parentFile.delete();
                        if (!deleteDirectory)
                        {
                            Log.trace("Could not delete directory: {0}", parentFile.getAbsoluteFile()); //$NON-NLS-1$
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the generated activator name, either with (if include.version set to true) or without (if include.version set to false)
     * model version.
     * 
     * @param genMM
     *            generator where name is gained from
     * @return activator class name
     * @throws GGenException
     */
    public static String getActivatorName(GenMM genMM) throws GGenException
    {
        String modelVersion = ""; //$NON-NLS-1$
        // include.version is read from genMM, while activator.classname comes from the static
        // _generator set by the constructor.
        if (Boolean.TRUE.toString().equals(genMM.getProperty("include.version"))) //$NON-NLS-1$
        {
            modelVersion = getVersion(genMM);
        }
        return _generator.getProperties().get("activator.classname") + modelVersion; //$NON-NLS-1$
    }

    /**
     * Returns the generated metamodel metadata class name, either with (if include.version set to true) or without (if
     * include.version set to false) model version.
     * 
     * @param genMM
     *            generator where name is gained from
     * @return metamodel metadata class name
     * @throws GGenException
     */
    public static String getMetamodelMetadataClassName(GenMM genMM) throws GGenException
    {
        String version = ""; //$NON-NLS-1$
        // Same split as getActivatorName: the flag comes from genMM, the base name from the static
        // _generator.
        if (Boolean.TRUE.toString().equals(genMM.getProperty("include.version"))) //$NON-NLS-1$
        {
            version = getVersion(genMM);
        }
        String className = _generator.getProperties().get("meta.model.meta.data.classname") + version; //$NON-NLS-1$
        return className;
    }

    /**
     * Returns the version string suitable for java class names generated from supplied genMM.
     * 
     * @param genMM
     *            should provide model version
     * @return string where version delimiters are removed
     * @throws GGenException
     *             when cannot get model version
     */
    public static String getVersion(GenMM genMM) throws GGenException
    {
        // keep only the chars that are allowed in java identifiers; a mof14 model holds no version
        return removeIllegalJavaIdentifier(genMM.getConverter() == null ? "" : genMM.getConverter().getModelVersion());
    }

    /**
     * Returns the model's name: the MOF 1.3 converter's (XMI.model or first package), for a mof14 model the name of its
     * outermost package.
     */
    public static String getModelName(GenMM genMM)
    {
        return genMM.getConverter() == null ? getOutermostPackage(genMM).getName() : genMM.getConverter().getModelName();
    }

    /**
     * Returns the first outermost package the generator found; like JMIUtil.resolveOutermostPackageName, an imported
     * package and the PrimitiveTypes package never count.
     */
    public static MofPackage getOutermostPackage(GenMM genMM)
    {
        for (MofPackage thePackage : genMM.getAllPackages())
        {
            if (JMIUtil.isOutermostPackage(thePackage) && thePackage.getImporter().isEmpty() && !thePackage.getName().equalsIgnoreCase("PrimitiveTypes")) //$NON-NLS-1$
            {
                return thePackage;
            }
        }
        return null;
    }

    /**
     * Returns the supplied string but all 'illegal' chars for java class name (see java docs) removed.
     * 
     * @param input
     *            a string where illegal chars should be removed
     * @return supplied string with removed 'illegal' java chars
     */
    public static String removeIllegalJavaIdentifier(String input)
    {
        // Drops every char not allowed inside a Java identifier, e.g. "1.2-beta" gives "12beta".
        // An empty input gives "", and null throws NullPointerException.
        String result = ""; //$NON-NLS-1$
        for (int i = 0; i < input.length(); i++)
        {
            char charAt = input.charAt(i);
            if (Character.isJavaIdentifierPart(charAt))
            {
                result += charAt;
            }
        }
        return result;
    }

    /**
     * Copies the given file to the plugin's resources/metamodel directory. If a file with given name already exists it
     * will be overwritten.
     */
    public static void copyMofFileToPlugin(File mofFile, String targetMofFileName) throws IOException
    {
        // Requires a prior constructor run, since _generator is static. An existing target is
        // deleted first.
        File resourceDir = new File(_generator.getBuildDir(), RESSOURCE_DIRECTORY);
        File metamodelDir = new File(resourceDir, METAMODEL);
        if (!metamodelDir.exists())
        {
            metamodelDir.mkdirs();
        }
        File targetMofFile = new File(metamodelDir, targetMofFileName);
        if (targetMofFile.exists())
        {
            targetMofFile.delete();
        }
        Files.copy(mofFile.toPath(), targetMofFile.toPath());
    }

    /**
     * Writes the rm3 model to the plugin's rm3 resource directory.
     * 
     * @param rm3ModelRoot
     * @param fileName
     * @throws MDFXMIWriterException
     */
    public static void writeRM3ToPlugin(MDFObject rm3ModelRoot, String fileName) throws MDFXMIWriterException
    {
        File resourceDir = new File(_generator.getBuildDir(), RESSOURCE_DIRECTORY);
        File rm3dir = new File(resourceDir, RM3);
        if (!rm3dir.exists())
        {
            rm3dir.mkdirs();
        }

        MDFXMIWriter writer = new MDFXMIWriter();
        // ".rm3" is appended to the name, e.g. "model" is written to res/cp/rm3/model.rm3.
        writer.writeModel(new File(rm3dir, fileName + ".rm3"), rm3ModelRoot, false, true);
    }

    private static File getNLSDirectory()
    {
        File resourceDir = new File(_generator.getBuildDir(), RESSOURCE_DIRECTORY);
        File nlsDir = new File(resourceDir, NLS);
        if (!nlsDir.exists())
        {
            nlsDir.mkdirs();
        }
        return nlsDir;
    }

    /**
     * Example: modelName "Model" and version "1.0" give res/cp/nls/Model10.properties, and
     * getDE_NLSFile gives Model10_de.properties. Both create the nls directory if needed.
     */
    public static File getEN_NLSFile(String modelName, String modelVersion)
    {
        File nlsDirectory = getNLSDirectory();
        return new File(nlsDirectory, modelName + removeIllegalJavaIdentifier(modelVersion) + ".properties");
    }

    public static File getDE_NLSFile(String modelName, String modelVersion)
    {
        File nlsDirectory = getNLSDirectory();
        return new File(nlsDirectory, modelName + removeIllegalJavaIdentifier(modelVersion) + "_de.properties");
    }

}
