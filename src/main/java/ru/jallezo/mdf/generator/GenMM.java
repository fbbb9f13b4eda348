/*
 * Reads a MOF metamodel from an XMI file and generates Java sources from it: JMI interfaces and
 * implementation classes, written below an output directory. A run starts in a constructor, which
 * calls generate(...). That method loads the configuration file, loads the model into an extent,
 * configures a JMIUtil, collects packages, classes, types, associations, tags and container
 * relations into sorted sets and maps, and links marker tags to attributes. generate() then walks
 * those sets in a fixed order (packages, classes, enumerations, structures, associations, nested
 * types) and constructs one generator object per artifact. Each generator gets this instance and
 * reads the collected data, cached tag lookups and configuration back through the public getters.
 * Errors reported through addError are collected and thrown together after all generation loops
 * finish.
 */
package ru.jallezo.mdf.generator;

import vellavex.log.Log;
import vellavex.utilities.Convert;
import vellavex.utilities.Pair;
import vellavex.utilities.resource.PropertyUtil;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.Assert;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.generator.impl.GenMMBehaviorHook;
import ru.jallezo.mdf.generator.impl.GenMMImplAssociation;
import ru.jallezo.mdf.generator.impl.GenMMImplClassProxy;
import ru.jallezo.mdf.generator.impl.GenMMImplHelper;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;
import ru.jallezo.mdf.generator.impl.GenMMImplPackage;
import ru.jallezo.mdf.generator.impl.GenMMImplStruct;
import ru.jallezo.mdf.generator.impl.GenMMImplXMIReaderSAX2;
import ru.jallezo.mdf.generator.impl.GenMMImplXMIWriterSAX2;
import ru.jallezo.mdf.generator.jmi.GenMMAssociation;
import ru.jallezo.mdf.generator.jmi.GenMMClassProxy;
import ru.jallezo.mdf.generator.jmi.GenMMEnum;
import ru.jallezo.mdf.generator.jmi.GenMMImplEnum;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.GenMMObject;
import ru.jallezo.mdf.generator.jmi.GenMMPackage;
import ru.jallezo.mdf.generator.jmi.GenMMStruct;
import ru.jallezo.mdf.generator.jmi.GenTagInterface;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;
import ru.jallezo.mdf.impl.MDFFileImpl2;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

public class GenMM {
    /**
     * Import elements found directly in package contents during collectInformation, handed out
     * live by getAllImports.
     */
    private final Set<Import> _allImports = new HashSet<Import>();

    private String _modelFile;

    private String _outputDirectory;

    private MDFOutermostPackage _extent;

    private XMI11MOF13ReaderDOM _converter;

    /**
     * Set from the generateBuisinessHook config entry; decides whether class implementations get
     * business hooks and a GenMMBehaviorHook is generated per class.
     */
    private boolean _generateHook = false;

    /**
     * Set from simpleBehaviorHook.generate; when true, generate(...) also forces
     * generate.getter.final to false in the config.
     */
    private boolean _generateSimpleBehaviorHook = false;

    /**
     * When true, needGenerateHelper answers true for every class, ignoring the per-supertype
     * results in _implNeedHelper.
     */
    private boolean _generateAllHelpers = false;

    /**
     * Hook prefix passed to JMIUtil; replaced by the businessHookPrefix config entry only when
     * business hooks are enabled, and reset to "G" if that entry is absent.
     */
    private String _generateHookPrefix = "G";

    /**
     * Block and index pairs per (class, attribute) pair, written and read only through
     * putBooleanAttributeBlockInfo and getBooleanAttributeBlockInfo.
     */
    private Map<Pair<MofClass, Attribute>, Pair<Integer, Integer>> _classToBooleanAttributes = new HashMap<Pair<MofClass, Attribute>, Pair<Integer, Integer>>();

    /**
     * Static, so a value stored by the two-argument doJMILib stays in place for every later
     * instance in the same JVM until it is set again.
     */
    private static boolean _isEclipseMode = false;

    public Set<MDFObject> getRoots() {
        // Needs loadModel to have run; before that _extent is null.
        return this._extent.getRoots();
    }

    /**
     * Properties for Java code generation
     */
    private final Properties _config = new Properties();

    /**
     * True only when jmi_interfaces.generate is exactly "true"; then checkInterfaces lets every
     * element through without checking its Java package.
     */
    private boolean _generateJmiInterfaces;

    /**
     * Read from impl.generate in generate(...), where collectClassInfo sees that value; generate()
     * sets it to true before its loops, so implementations are produced regardless of the file.
     */
    private boolean _generateImpl;

    /**
     * Supertypes that need an impl helper, each mapped to the result of
     * GenMMImplHelper.checkEmptyHelper; needGenerateHelper treats a missing key or any value other
     * than Boolean.TRUE as no helper.
     */
    private final Map<MofClass, Boolean> _implNeedHelper = new HashMap<MofClass, Boolean>();

    /**
     * A TreeSet with ModelElementComparator gives a stable generation order; elements the
     * comparator ranks equal are kept only once.
     */
    protected Set<MofClass> _allClasses = new TreeSet<MofClass>(new ModelElementComparator());

    private JMIUtil _jmi = null;

    private Set _allDataTypes = new HashSet();

    private Set _allPrimitiveTypes = new HashSet();

    /**
     * Sorted like _allClasses, so enumeration interfaces and implementations are generated in
     * comparator order.
     */
    private Set<EnumerationType> _allEnumerationTypes = new TreeSet<EnumerationType>(new ModelElementComparator());

    /**
     * A plain HashSet, so unlike the sorted sets the structure types are generated in no fixed
     * order.
     */
    private Set _allStructureTypes = new HashSet();

    private Set _allCollectionTypes = new HashSet();

    private Set _allAliasTypes = new HashSet();

    /**
     * Cache used by hasTagOld: per tag, the boolean tag value of each
     * model element already looked up (null if the element has no such tag).
     */
    private Map<MDFTag, Map<ModelElement, Boolean>> _tag2ModelElement = new HashMap<MDFTag, Map<ModelElement, Boolean>>();

    /**
     * Filled by collectInformation with roots and all nested packages; generate() walks it first,
     * before any class.
     */
    private Set<MofPackage> _allPackages = new TreeSet<MofPackage>(new ModelElementComparator());

    /**
     * Association elements collected from package contents; generate() only uses them when JMIUtil
     * has association meta access enabled.
     */
    private Set<Association> _allAssociations = new TreeSet<Association>(new ModelElementComparator());

    /**
     * Loaded by reflection in loadModel to create the extent that holds the read model.
     */
    private static final String OUTERMOST_PACKAGE_CLASS = "ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl";

    /**
     * Filled by generators through addGeneratedFile; a File added twice is kept once.
     */
    private Set<File> _generatedFiles = new HashSet<File>();

    /**
     * The global property map; putDefaultNames writes into it, so a map passed to the constructor
     * is modified in place.
     */
    protected Map<String, String> _properties;

    /**
     * Class name to attribute names, from LINKED_WITH tags; a tag value "Order.total" adds "total"
     * under the key "Order".
     */
    private Map<String, Set<String>> _linkedWithAttributeTargets = new HashMap<String, Set<String>>();

    /**
     * Every attribute directly contained in a collected class, scanned later by
     * collectMarkerTagsToModelElement.
     */
    private Set<Attribute> _allAttributes = new TreeSet<Attribute>(new ModelElementComparator());

    /**
     * Sorted by marker string, so two parsed tags with the same marker count as one entry.
     */
    private Set<GenMarkerAttributeTag<Tag>> _markerAttributeTags = new TreeSet<GenMarkerAttributeTag<Tag>>(
            new Comparator<GenMarkerAttributeTag<Tag>>() {
                public int compare(GenMarkerAttributeTag<Tag> o1, GenMarkerAttributeTag<Tag> o2) {
                    return o1.getMarker().compareTo(o2.getMarker());
                }
            });

    /**
     * For each attribute or association end, the marker tags whose marker-suffixed name exists as
     * an attribute; filled by collectMarkerTagsToModelElement.
     */
    private Map<ModelElement, Set<GenMarkerAttributeTag<Tag>>> _modelElement2MarkerTags = new HashMap<ModelElement, Set<GenMarkerAttributeTag<Tag>>>();

    private boolean _genComments = true;

    /**
     * @param theProps a map with the necessary properties for
     * jmilib generation.
     *
     * @param theIsEclipseMode the eclipse mode flag stored before generation
     *
     * @return the GenMM in case of successfully
     * performed generation
     */
    public static GenMM doJMILib(Map<String, String> theProps,
            boolean theIsEclipseMode) throws Exception {
        // Stored before the instance is built, so the whole generation run already sees the new
        // mode.
        _isEclipseMode = theIsEclipseMode;
        return doJMILib(theProps);
    }

    /**
     * Unless plugin generation is requested, an existing build directory is renamed aside first,
     * so generation writes into an empty tree: build.dir "out" becomes "out_" followed by the
     * current milliseconds. If the rename fails a GGenException is thrown and nothing is
     * generated; in plugin mode the directory is left as it is. The instance returned has already
     * finished generating, because the constructor does all the work.
     */
    public static GenMM doJMILib(Map<String, String> theProps) throws Exception {
        String buildDir = Convert.toString(theProps.get("build.dir"));
        File rootDir = new File(buildDir);
        boolean isDirClean = true;
        // Boolean.valueOf yields false for null or any string other than a case-insensitive
        // "true", so a missing gen.plugin means the non-plugin path.
        boolean generatePlugin = Boolean.valueOf(theProps.get("gen.plugin"))
                .booleanValue();

        // an existing build directory is moved aside
        if (!generatePlugin && rootDir.exists()) {
            isDirClean = rootDir
                    .renameTo(new File(buildDir + "_" + System.currentTimeMillis()));
        }

        if (isDirClean) {
            return new GenMM(theProps);
        }
        else {
            throw new GGenException("could not rename the build directory! " + buildDir);
        }
    }

    /**
     * Does the entire run: chooses the output directory, reads every gen.mof flag, fills default
     * names and calls generate(...), then optionally builds the plugin. Each boolean flag is false
     * unless its value is a case-insensitive "true"; gen.enum.interfaces alone defaults to true
     * when absent.
     */
    public GenMM(Map<String, String> theProperties) throws GGenException {
        // Preserve global properties
        this._properties = theProperties;
        Boolean generatePlugin = Boolean.valueOf(theProperties.get("gen.plugin"))
                .booleanValue();
        String outDir = "";
        if (generatePlugin) {
            // In plugin mode gen.plugin.path, not build.dir, becomes _buildDir, which getFileName
            // also uses for files placed outside the generated-sources directory.
            this._buildDir = theProperties.get("gen.plugin.path");
            // The sources go to gen-src below the plugin path in plugin mode and to src below
            // build.dir otherwise.
            outDir = this._buildDir + "/" + "gen-src";
            // Only read in plugin mode; otherwise _isManageServiceLifeCycle keeps its default of
            // false.
            String string = theProperties.get("isManageServiceLifeCycle");
            this._isManageServiceLifeCycle = Boolean.parseBoolean(string);
        }
        else {
            this._buildDir = theProperties.get("build.dir");
            outDir = this._buildDir + "/" + "src";
        }

        String modelFileName = Convert.toString(theProperties.get("gen.metamodel.file"));
        String configFile = Convert.toString(theProperties.get("gen.config.file"));
        String version = Convert.toString(theProperties.get("gen.mof.version"));
        boolean authorityCheck = Boolean.valueOf(
                Convert.toString(theProperties.get("gen.mof.authorityCheck")))
                .booleanValue();
        boolean authorityCheckEnabled = Boolean.valueOf(
                Convert.toString(theProperties.get("gen.mof.authorityCheckEnabled")))
                .booleanValue();
        boolean generateContainerSupport = Boolean.valueOf(
                Convert.toString(theProperties.get("gen.mof.containerSupport"))).booleanValue();
        boolean containerSupportEnabed = Boolean.valueOf(
                Convert.toString(theProperties.get("gen.mof.containerSupportEnabled")))
                .booleanValue();
        boolean implHierachie = Boolean.valueOf(
                Convert.toString(theProperties.get("gen.mof.implHierarchie")))
                .booleanValue();
        boolean associationMetaAccess = Boolean.valueOf(
                Convert.toString(theProperties.get("gen.mof.associationMetaAccess")))
                .booleanValue();
        boolean lazyFeaturesAsDefault = Boolean.valueOf(
                Convert.toString(theProperties.get("gen.mof.lazyFeaturesAsDefault")))
                .booleanValue();
        boolean namespaceSupport = Boolean.valueOf(
                Convert.toString(theProperties.get("gen.mof.namespaceSupport"))).booleanValue();
        // If enum interface support not set, generate by default
        String genEnumInterfacesString = theProperties.get("gen.enum.interfaces");
        // A missing key gives true, while an explicit value other than a case-insensitive "true"
        // turns enum interfaces off.
        boolean generateEnumInterfaces = genEnumInterfacesString == null ? true : (Boolean
                .valueOf(genEnumInterfacesString)).booleanValue();

        // Runs before generate(...) so that the default base class names are in _properties before
        // any generator is built.
        putDefaultNames();
        generate(modelFileName, outDir, configFile, version, generateContainerSupport,
                implHierachie, associationMetaAccess, authorityCheck, authorityCheckEnabled,
                containerSupportEnabed, lazyFeaturesAsDefault, namespaceSupport,
                generateEnumInterfaces);
        // generate the plugin when requested
        if (generatePlugin) {
            try {
                // Runs only after all sources are generated; an IOException is logged and rethrown
                // wrapped in a GGenException.
                new GeneratePlugin(this);
            }
            catch (IOException e) {
                Log.logException("", e);
                throw new GGenException("can't generate the plugin:" + e.toString(), e);
            }
        }
    }

    /**
     * Leaves every field at its default; no model is loaded and _properties stays null.
     */
    public GenMM() {
    }

    /**
     * Puts the default implementation and interface base class names into _properties, for
     * those not given.
     */
    private void putDefaultNames() {
        // Only absent keys are filled, so names given by the caller win; each default is the
        // canonical name of the matching base class or interface.
        if (!this._properties.containsKey("gen.name.impl.outermost")) {
            this._properties.put("gen.name.impl.outermost",
                    MDFOutermostPackageImpl.class.getCanonicalName());
        }
        if (!this._properties.containsKey("gen.name.impl.file")) {
            this._properties.put("gen.name.impl.file", MDFFileImpl2.class.getCanonicalName());
        }
        if (!this._properties.containsKey("gen.name.interface.file")) {
            this._properties.put("gen.name.interface.file", MDFFile2.class.getCanonicalName());
        }
        if (!this._properties.containsKey("gen.name.impl.object")) {
            this._properties.put("gen.name.impl.object", MDFObjectImpl.class.getCanonicalName());
        }
        if (!this._properties.containsKey("gen.name.interface.object")) {
            this._properties.put("gen.name.interface.object", MDFObject.class.getCanonicalName());
        }
    }

    /**
     * Used by main: a fresh empty property map, impl hierarchy and enum interfaces on, all other
     * feature flags off. _buildDir stays null here, so getFileName with genSrc false resolves
     * "src" relative to the working directory, as java.io.File treats a null parent. Time slicing
     * is off because timesliceSupport is absent from the new map.
     */
    public GenMM(String modelFile, String outputDirectory, String configurationFile,
            String version) throws GGenException {
        this._properties = new HashMap<String, String>();
        putDefaultNames();
        generate(modelFile, outputDirectory, configurationFile, version, false, true, false,
                false, false, false, false, false,
                /* generateEnumInterfaces */true);
    }

    /**
     * Order matters: the config must be loaded before its flags are read, the model before JMIUtil
     * is built, and the JMIUtil setters before collectInformation, because collectClassInfo asks
     * isImplHierarchieEnabled. Marker tags can only be mapped once attributes, association ends
     * and marker tags have been collected, and the outermost package name is resolved only after
     * collectInformation has set that package.
     */
    private void generate(String mf, String outdir, String cf, String version,
            boolean generateContainerSupport, boolean generateImplHierarchie,
            boolean associationMetaAccess, boolean authorityCheck,
            boolean authorityCheckEnabled, boolean containerSupportEnabed,
            boolean lazyFeaturesAsDefault, boolean namespaceSupport,
            boolean generateEnumInterfaces) throws GGenException {
        Log.printInfoText("the output of the java files is at: {0}\n", new Object[] {
            outdir
        });
        this._modelFile = mf;
        this._outputDirectory = outdir;
        loadConfig(cf);
        // Only the exact lowercase string "true" counts here; "TRUE" or "yes" leave the feature
        // off.
        this._generateJmiInterfaces = "true".equals(this._config
                .getProperty("jmi_interfaces.generate"));
        this._generateImpl = "true".equals(this._config.getProperty("impl.generate"));
        this._generateHook = "true".equals(this._config.getProperty("generateBuisinessHook"));
        if (this._generateHook) {
            this._generateHookPrefix = this._config.getProperty("businessHookPrefix");
            if (this._generateHookPrefix == null) {
                this._generateHookPrefix = "G";
            }
        }

        this._generateSimpleBehaviorHook = "true".equals(this._config
                .getProperty("simpleBehaviorHook.generate"));
        if (this._generateSimpleBehaviorHook) {
            // Written into the config itself, so it overrides any value of generate.getter.final
            // from the file for all later reads.
            this._config.put("generate.getter.final", Boolean.FALSE.toString());
        }

        this._generateAllHelpers = "true".equals(this._config.getProperty("generateAllHelpers"));

        loadModel(version);

        this._jmi = new JMIUtil(this._extent, this._config, this);

        this._jmi.setHookPrefix(this._generateHookPrefix);
        this._jmi.setGenerateContainerSupport(generateContainerSupport);
        this._jmi.setContainerSupportInOutermostEnabled(containerSupportEnabed);
        this._jmi.setImplHierarchieEnabled(generateImplHierarchie);
        this._jmi.setAssociationMetaAccess(associationMetaAccess);
        this._jmi.setNamespaceSupport(namespaceSupport);
        this._jmi.setEnumInterfaceSupport(generateEnumInterfaces);
        this._jmi.setAuthorityCheck(authorityCheck);
        this._jmi.setAuthorityCheckEnabled(authorityCheckEnabled);
        this._jmi.setLazyFeaturesAsDefault(lazyFeaturesAsDefault);
        // Comes from the global properties, not from the config file like the other settings.
        this._jmi.setGenerateTimeSlice(Boolean.valueOf(_properties.get("timesliceSupport")));
        collectInformation();
        collectMarkerTagsToModelElement();
        this._jmi.resolveOutermostPackageName();
        // Falls back to a fixed default prefix when the config file has no jmi.packagePrefix.
        String packagePrefix = this._config.getProperty("jmi.packagePrefix");
        if (packagePrefix == null) {
            packagePrefix = "vellavex.mm";
        }
        this._jmi.setPackagePrefix(packagePrefix);
        generate();
        if (this._jmi.isAutoGeneratedPackagesUsed()) {
            Log.warning("some of the packagepaths were autogenerated!", new Object[0]);
        }
        Log.printInfoText("generation of the JAVA files DONE.\n", new Object[0]);
    }

    /**
     * Returns all classes found by collectInformation.
     */
    public Set<MofClass> getAllClasses() {
        // Returns the live sorted set, not a copy; anything a caller adds is seen by later loops
        // in generate().
        return this._allClasses;
    }

    public Set<Tag> getAllTags() {
        // Tags from package contents and from class contents; a HashSet, so the order is
        // unspecified.
        return this._allTags;
    }

    public Set<MofPackage> getAllPackages() {
        return this._allPackages;
    }

    public Set getAllDataTypes() {
        return this._allDataTypes;
    }

    public Set getAllPrimitiveTypes() {
        return this._allPrimitiveTypes;
    }

    public Set getAllStructureTypes() {
        return this._allStructureTypes;
    }

    public Set<EnumerationType> getAllEnumerationTypes() {
        return this._allEnumerationTypes;
    }

    public Set getAllCollectionTypes() {
        return this._allCollectionTypes;
    }

    public Set getAllAliasTypes() {
        return this._allAliasTypes;
    }

    public Set getAllAssociations() {
        return this._allAssociations;
    }

    /**
     * gib alle imports
     */
    public Set<Import> getAllImports() {
        return this._allImports;
    }

    /**
     * Returns the file for the given package below the output directory;
     * the package directories are created.
     *
     * @param pkg the package of the name
     * @param file the actual file name
     * @return the File path for the respective filename
     */
    public File getFileName(String pkg, String file) {
        // Always resolves below the output directory given to generate(...).
        return getFileName(pkg, file, true);
    }

    /**
     * If genSrc is false the file is placed below the src directory
     * of the build directory instead of the output directory.
     */
    public File getFileName(String pkg, String file, boolean genSrc) {
        // Each dot-separated segment of pkg becomes one directory: pkg "a.b" and file "C.java"
        // give <output>/a/b/C.java. StringTokenizer returns no empty tokens, so an empty pkg puts
        // the file straight into the root and "a..b" acts like "a.b".
        StringTokenizer stk = new StringTokenizer(pkg, ".", false);
        File rc = null;
        if (genSrc) {
            rc = new File(getOutputDirectory());
        }
        else {
            // Resolves against the build directory, which is gen.plugin.path in plugin mode and
            // build.dir otherwise.
            rc = new File(this._buildDir, "src");
        }

        while (stk.hasMoreTokens()) {
            String tk = stk.nextToken();
            rc = new File(rc, tk);
        }
        // Creates any missing parent directories and does nothing when they already exist; the
        // file itself is not created.
        rc.mkdirs();
        return new File(rc, file);
    }

    public String getProperty(String k) {
        // Reads the configuration file's properties, not the global _properties map that
        // getProperties returns.
        return this._config.getProperty(k);
    }

    public Map<String, String> getProperties() {
        return this._properties;
    }

    public void generate() throws GGenException {
        // Both flags are forced on here, whatever the config or earlier calls set.
        this._generateImpl = true;
        this._genComments = true;

        try {
            // Filled first so that the linked-with map is complete before any generator is
            // constructed; an illegal tag value aborts the run here.
            populateLinkedWithCache();

            for (Object element : this._allPackages) {
                MofPackage p = (MofPackage) element;
                // Evaluated once per package and reused, so a package excluded by config or tag
                // gets neither an interface nor an implementation.
                boolean preventGen = preventGeneration(p);
                if (!preventGen && checkInterfaces(p)) {
                    // Generate the interface
                    new GenMMPackage(this, p, this._jmi);
                }

                if (!preventGen && this._generateImpl) {
                    // generate the implmentation
                    new GenMMImplPackage(this, p, this._jmi);
                }

                // the outermost package gets the tag interface and the xmi reader/writer
                if (JMIUtil.isOutermostPackage(p)) {
                    // The tag interface is written only when the Java name from JMIUtil differs
                    // from the model name of the outermost package.
                    if (!JMIUtil.getName(p).equals(p.getName())) {
                        new GenTagInterface(this, this._allTags, p, this._jmi);
                    }

                    // The XMI writer and reader for the outermost package are produced only
                    // together with the implementations.
                    if (this._generateImpl && !preventGeneration(p)) {
                        new GenMMImplXMIWriterSAX2(this, this._extent, this._jmi, p);
                        new GenMMImplXMIReaderSAX2(this, this._jmi, p);
                    }
                }
            }

            // generate OBJECTS (...)
            for (MofClass c : this._allClasses) {
                // A class follows its containing package: if that package is excluded, nothing is
                // generated for the class.
                boolean preventGen = preventGeneration(c.getContainer());
                if (!preventGen && checkInterfaces(c)) {
                    new GenMMObject(this, c, this._jmi);
                    // Class proxies, both interface and implementation, exist only for classes
                    // with public visibility.
                    if (VisibilityKindEnum.PUBLIC_VIS == c.getVisibility()) {
                        new GenMMClassProxy(this, c, this._jmi);
                    }
                }

                if (this._generateImpl && (!preventGen)) {
                    // with the business hook activated the business hooks are generated as well
                    if (this._generateHook) {
                        new GenMMImplObject(this, c, this._jmi, true, false);
                    }
                    else if (this._generateSimpleBehaviorHook) {
                        // simple behavior hook
                        new GenMMImplObject(this, c, this._jmi, true, true);
                    }
                    else {
                        new GenMMImplObject(this, c, this._jmi, false, false);
                    }
                    if (this._generateHook) {
                        new GenMMBehaviorHook(this, c, this._jmi, false);
                    }
                    if (this._generateSimpleBehaviorHook) {
                        new GenMMBehaviorHook(this, c, this._jmi, true);
                    }

                    // True either for every class under generateAllHelpers or for a supertype that
                    // collectClassInfo marked with Boolean.TRUE.
                    if (needGenerateHelper(c)) {
                        new GenMMImplHelper(this, c, this._jmi);
                    }

                    if (VisibilityKindEnum.PUBLIC_VIS == c.getVisibility()) {
                        new GenMMImplClassProxy(this, c, this._jmi);
                    }
                }
            }

            // generate ENUMERATIONTYPES
            for (Object element : this._allEnumerationTypes) {
                EnumerationType et = (EnumerationType) element;
                boolean preventGen = preventGeneration(et.getContainer());
                // With enum interface support off, only the implementation of an enumeration is
                // generated.
                if (this._jmi.hasEnumInterfaceSupport()) {
                    if (!preventGen && checkInterfaces(et)) {
                        new GenMMEnum(this, et, this._jmi);
                    }
                }
                if (!preventGen && this._generateImpl) {
                    new GenMMImplEnum(this, et, this._jmi);
                }
            }

            // generate STRUCTURETYPES
            Iterator i = this._allStructureTypes.iterator();
            while (i.hasNext()) {
                StructureType st = (StructureType) i.next();
                boolean preventGen = preventGeneration(st.getContainer());
                if (!preventGen && checkInterfaces(st)) {
                    new GenMMStruct(this, st, this._jmi);
                }
                if (!preventGen && this._generateImpl) {
                    new GenMMImplStruct(this, st, this._jmi);
                }
            }

            // ASSOCIATION
            for (Object element : this._allAssociations) {
                Association a = (Association) element;
                boolean preventGen = preventGeneration(a.getContainer());
                // die Generierung von Associations wird mit "associationMetaAccess" gesteuert.
                if (this._jmi.isAssociationMetaAccess()) {
                    if (!preventGen && checkInterfaces(a)) {
                        new GenMMAssociation(this, a, this._jmi);
                    }
                    if (!preventGen && this._generateImpl) {
                        new GenMMImplAssociation(this, a, this._jmi);
                    }
                }
            }

            // inner enum types and struct types
            for (MofClass c : this._allClasses) {
                // Nested types are only reached through class contents; the top-level loops above
                // cover only types directly in packages.
                Iterator j = c.getContents().iterator();
                while (j.hasNext()) {
                    Object m = j.next();
                    if (m instanceof EnumerationType) {
                        EnumerationType et = (EnumerationType) m;
                        // The nested type's container is a class, so the exclusion check climbs
                        // one more level to that class's package.
                        boolean preventGen = preventGeneration(et.getContainer().getContainer());
                        if (!preventGen && checkInterfaces(et)) {
                            new GenMMEnum(this, et, this._jmi, true);
                        }
                        if (!preventGen && this._generateImpl) {
                            new GenMMImplEnum(this, et, this._jmi, true);
                        }
                    }
                    else {
                        if (m instanceof StructureType) {
                            StructureType st = (StructureType) m;
                            boolean preventGen = preventGeneration(st.getContainer()
                                    .getContainer());
                            if (!preventGen && this._generateImpl) {
                                new GenMMImplStruct(this, st, this._jmi, true);
                            }
                            if (!preventGen && checkInterfaces(st)) {
                                new GenMMStruct(this, st, this._jmi, true);
                            }
                        }
                    }
                }
            }

        } catch (GGenException e) {
            // Generator exceptions are logged and rethrown unchanged; any other exception is
            // printed and wrapped below.
            Log.logException("Error while generating MM", e);
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new GGenException("can't generate:" + ex.toString(), ex);
        }

        // Checked only when the loops finish without an exception, so one run reports every error
        // passed to addError instead of stopping at the first.
        if (this._errors.size() > 0) {
            throw new GGenException("Multiples errors occured while generating MM:", this._errors);
        }
    }

    private void populateLinkedWithCache() throws GGenException {
        MDFClass metaObject = (MDFClass) this._extent.getMetaObject(AttributeClass.class);
        // Covers every Attribute instance in the extent, not just those collected from packages.
        for (Object object : metaObject.refAllOfType()) {
            Attribute attribute = (Attribute) object;
            Tag linkedWith = getTag(attribute, MDFTag.LINKED_WITH);
            if (linkedWith != null) {
                List<String> values = linkedWith.getValues();
                // Only the first tag value is used; an empty value list ends in an exception that
                // generate() wraps.
                String linkedWithValue = values.get(0);
                int indexOf = linkedWithValue.indexOf(".");
                if (indexOf == -1) {
                    throw new GGenException("Illegal linked with value found " + linkedWithValue);
                }

                // Split at the first dot: "A.b.c" gives class "A" and attribute "b.c"; a value
                // without a dot is rejected above.
                String classname = linkedWithValue.substring(0, indexOf);
                String attributeName = linkedWithValue.substring(indexOf + 1);
                Set<String> linkedWithAttributeNames = this._linkedWithAttributeTargets
                        .get(classname);
                if (linkedWithAttributeNames == null) {
                    linkedWithAttributeNames = new HashSet<String>();
                    this._linkedWithAttributeTargets.put(classname, linkedWithAttributeNames);
                }
                linkedWithAttributeNames.add(attributeName);
            }
        }
    }

    public Map<String, Set<String>> getLinkedWithAttributeTargets() {
        return this._linkedWithAttributeTargets;
    }

    /**
     * Test for a given package. If the configuration for a package "foo.bar"
     * contains
     *
     * <code>
     * generate.foo.bar=false
     * </code>
     *
     * or the package has a tag "preventGeneration" with value true,
     * TRUE will be returned. A package imported by exactly one importer
     * follows the importer's container.
     */
    public boolean preventGeneration(Namespace container) {
        // The key is "generate." plus the container's Java interface package, e.g.
        // generate.a.b=false excludes a container mapped to "a.b". Needs _jmi, so it works only
        // once generate(...) has created it.
        boolean preventGen = ("false".equals(this._config
                .getProperty("generate." + this._jmi.javaInterfacePackage(container))));

        // found in the property file the preventGeneration of the package
        if (preventGen) {
            return true;
        }

        // found in the tag list the props of the package
        String value = (String) JMIUtil.tagValue(container, "preventGeneration");
        // Boolean.valueOf is case-insensitive, so a preventGeneration tag of "TRUE" excludes the
        // container too.
        if ((value != null) && Boolean.valueOf(value).booleanValue()) {
            return true;
        }

        if (container.getImporter().size() != 0) {
            // With exactly one importer, the answer is the one for the importer's container; with
            // two or more importers the container is generated.
            if (container.getImporter().size() == 1) {
                Import imp = (Import) container.getImporter().iterator().next();
                return (preventGeneration(imp.getContainer()));
            }
            else {
                return false;
            }
        }
        return false;
    }

    private boolean checkInterfaces(ModelElement m) {
        // With JMI interface generation switched on, every element gets an interface.
        if (this._generateJmiInterfaces) {
            return true;
        }
        String str = null;

        if (m instanceof MofClass) {
            str = this._jmi.javaInterfacePackage(m.getContainer());
        }
        else if (m instanceof MofPackage) {
            str = this._jmi.javaInterfacePackage((MofPackage) m);
        }
        else if (m instanceof DataType) {
            str = this._jmi.typeDataType((DataType) m);
        }
        else if (m instanceof Association) {
            str = this._jmi.javaInterfacePackage(m.getContainer());
        }
        if (str != null) {
            // Elements whose Java package or type starts with "javax.jmi." get no interface, e.g.
            // a package mapped to "javax.jmi.model"; everything else does.
            return !str.startsWith("javax.jmi.");
        }
        // Reached for element kinds other than class, package, data type and association, or when
        // JMIUtil returned null for the name.
        throw new RuntimeException("Unknown model element " + m);
    }

    public boolean needGenerateHelper(MofClass e) {
        if (this._generateAllHelpers) {
            return true;
        }
        // Boolean.TRUE.equals also covers a missing key, which counts as no helper needed.
        return Boolean.TRUE.equals(this._implNeedHelper.get(e));
    }

    public void collectInformation() {
        // Each root is expected to be a package; for other roots the cast fails and only an error
        // with the root's XMI id is logged.
        for (Object obj : this._extent.getRoots()) {
            try {
                MofPackage p = (MofPackage) obj;
                // Collects nested contents first; the outermost package is registered with JMIUtil
                // only if it is not excluded from generation.
                collectInformation(p);

                if (JMIUtil.isOutermostPackage(p) && !preventGeneration(p)) {
                    this._jmi.setOutermostPackage(p);
                }
                this._allPackages.add(p);
            } catch (ClassCastException e) {
                Log.errorMessage("ClassCastException for object with the XMI-Id "
                        + ((MDFObject) obj).getXMIID(), new Object[0]);
            }
        }
    }

    private void collectInformation(MofPackage p) {
        // The try encloses the whole loop, so one failing element skips the rest of this package's
        // contents; nested packages are collected in their own recursive call with their own try.
        try {
            for (Iterator i = p.getContents().iterator(); i.hasNext();) {
                Object e = i.next();

                if (e instanceof Import) {
                    this._allImports.add((Import) e);
                }
                else {
                    if (e instanceof EnumerationType) {
                        collectEnumerationTypeInfo((EnumerationType) e);
                        this._allEnumerationTypes.add((EnumerationType) e);
                    }
                    else {
                        if (e instanceof StructureType) {
                            collectStructureTypeInfo((StructureType) e);
                            this._allStructureTypes.add(e);
                        }
                        else {
                            if (e instanceof MofClass) {
                                MofClass cls = (MofClass) e;
                                // Container relations are indexed for every class before its
                                // supertypes are checked for impl helpers.
                                collectMofContainerInfo(cls);
                                collectClassInfo(cls);
                                this._allClasses.add(cls);
                                for (Object content : cls.getContents()) {
                                    if (content instanceof Attribute) {
                                        this._allAttributes.add((Attribute) content);
                                    }
                                }
                                // Association ends typed by this class are kept for the marker-tag
                                // scan in collectMarkerTagsToModelElement.
                                for (Object typeElement : cls.getTypedElements()) {
                                    if (typeElement instanceof AssociationEnd) {
                                        this._thisAssociationEnds
                                                .add((AssociationEnd) typeElement);
                                    }
                                }

                            }
                            else {
                                if (e instanceof Association) {
                                    collectAssociationInfo((Association) e);
                                    this._allAssociations.add((Association) e);
                                }
                                else {
                                    if (e instanceof MofPackage) {
                                        collectPackageInfo((MofPackage) e);
                                        // Sub-packages are walked recursively, so the sets end up
                                        // covering the whole package tree below each root.
                                        collectInformation((MofPackage) e);
                                        this._allPackages.add((MofPackage) e);
                                    }
                                    else {
                                        if (e instanceof Tag) {
                                            this._allTags.add((Tag) e);
                                            // The parser returns null for ordinary tags, so only
                                            // marker tags reach _markerAttributeTags.
                                            GenMarkerAttributeTag<Tag> markerAttributeTag = MofMarkerAttributeTagParser
                                                    .parseTag((Tag) e);
                                            if (markerAttributeTag != null) {
                                                this._markerAttributeTags
                                                        .add(markerAttributeTag);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("2 " + p.getName());
            ex.printStackTrace(System.out);
        }
    }

    private void collectMofContainerInfo(MofClass cls) {
        // Classes flagged as attributes get no root containers; all others get the result of
        // findAllContainersForRoot, and each container is indexed back to the class.
        Collection<MofContainer> containersForRoot = cls.isAttribute() ? Collections
                .<MofContainer> emptySet() : findAllContainersForRoot(cls);
        this._rootClassesToContainers.put(cls, containersForRoot);
        for (MofContainer mofContainer : containersForRoot) {
            Collection<MofClass> rootClasses = this._containerToPossibleRootClasses
                    .get(mofContainer);
            if (rootClasses == null) {
                rootClasses = new HashSet<MofClass>();
                this._containerToPossibleRootClasses.put(mofContainer, rootClasses);
            }
            rootClasses.add(cls);
        }

        // Possible containers are also indexed in both directions, class to containers and
        // container to classes.
        Collection<MofContainer> possibleMofContainer = findPossibleMofContainer(cls);
        this._classToPossibleContainers.put(cls, possibleMofContainer);
        for (MofContainer mofContainer : possibleMofContainer) {
            Collection<MofClass> classes = this._containerToPossibleClasses.get(mofContainer);
            if (classes == null) {
                classes = new HashSet<MofClass>();
                this._containerToPossibleClasses.put(mofContainer, classes);
            }
            classes.add(cls);
        }
    }

    /**
     * Uses the class's own root container if it has one; otherwise it unions the results of all
     * supertypes, recursively. Example: C has none, supertype A has R1, supertype B has none but
     * its supertype D has R2, giving {R1, R2}. Each branch stops at the first class that defines a
     * root container.
     */
    public static final Collection<MofContainer> findAllContainersForRoot(MofClass mofClass) {
        Collection<MofContainer> result = new HashSet<MofContainer>();

        MofContainer mofContainerOfRoot = mofClass.getMofContainerOfRoot();
        if (mofContainerOfRoot == null) {
            for (Object superType : mofClass.getSupertypes()) {
                result.addAll(findAllContainersForRoot((MofClass) superType));
            }
        }
        else {
            result.add(mofContainerOfRoot);
        }

        return Collections.unmodifiableCollection(result);
    }

    /**
     * Unlike the root search, this always descends into supertypes: own containers, own root
     * container and every supertype's result are unioned, sorted by ModelElementComparator and
     * returned read-only. A null container list is skipped.
     */
    public static final Collection<MofContainer> findPossibleMofContainer(MofClass mofClass) {
        Collection<MofContainer> result = new TreeSet<MofContainer>(
                new ModelElementComparator());

        List<MofContainer> mofContainer = mofClass.getMofContainer();
        if (mofContainer != null) {
            result.addAll(mofContainer);
        }

        MofContainer mofContainerOfRoot = mofClass.getMofContainerOfRoot();
        if (mofContainerOfRoot != null) {
            result.add(mofContainerOfRoot);
        }

        for (Object superType : mofClass.getSupertypes()) {
            result.addAll(findPossibleMofContainer((MofClass) superType));
        }

        return Collections.unmodifiableCollection(result);
    }

    private void collectDataTypeInfo(DataType e) {
    }

    private void collectEnumerationTypeInfo(EnumerationType e) {
    }

    private void collectStructureTypeInfo(StructureType e) {
    }

    /**
     * For a class with more than one supertype, determines which supertypes
     * beyond the first supertype's hierarchy need an impl helper; without an impl
     * hierarchy, all of its supertypes need one.
     * Also collects the tags contained in the class.
     */
    private void collectClassInfo(MofClass c) {
        // Helper needs are computed only when implementation generation is configured.
        if (this._generateImpl) {
            List<MofClass> scs = c.getSupertypes();
            // With an impl hierarchy a class needs at least two supertypes to reach this; without
            // one, a single supertype suffices.
            if (scs.size() > (this._jmi.isImplHierarchieEnabled() ? 1 : 0)) {

                // calculate the hierarchie
                Set<MofClass> s = new HashSet<MofClass>();
                Set<MofClass> s2 = new HashSet<MofClass>();
                Iterator<MofClass> i = scs.iterator();
                // only with an impl hierarchy does the impl class extend the first supertype's
                if (this._jmi.isImplHierarchieEnabled()) {
                    // Only the ancestors of the first supertype go into s; that supertype itself
                    // is consumed here and is not added to s2. Example: C extends A and B, A
                    // extends X, B extends X and Y: s becomes {X}, s2 becomes {B, X, Y}, and after
                    // removal {B, Y}.
                    getAllSupertypes(i.next(), s);
                }
                while (i.hasNext()) {
                    MofClass sc = i.next();
                    s2.add(sc);
                    getAllSupertypes(sc, s2);
                }
                s2.removeAll(s);
                // die schon gemappten werden entfernt
                s2.removeAll(this._implNeedHelper.keySet());
                for (MofClass sc : s2) {
                    // The stored value decides needGenerateHelper, which answers true only when it
                    // is Boolean.TRUE.
                    Boolean value = GenMMImplHelper.checkEmptyHelper(this, sc);

                    this._implNeedHelper.put(sc, value);
                }
            }
        }

        // Tags inside a class are collected here; tags directly in packages are collected by
        // collectInformation.
        for (Object content : c.getContents()) {
            if (content instanceof Tag) {
                this._allTags.add((Tag) content);
            }
        }

    }

    private void collectAssociationInfo(Association e) {
    }

    private void collectPackageInfo(MofPackage e) {
    }

    // ----------------------------------------------------------------
    // loading the model
    // ----------------------------------------------------------------

    private void loadConfig(String cf) throws GGenException {
        try {
            // Runtime exceptions pass through unchanged; any checked exception is wrapped with the
            // file name.
            PropertyUtil.loadPropertiesFromFileAndCloseStream(this._config, cf);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new GGenException(
                    "Map file for the names; config file not there. file:" + cf, ex);
        }
    }

    private void loadModel(String version) throws GGenException {
        try {
            Class<?> cls = Class.forName(OUTERMOST_PACKAGE_CLASS);
            // Reflective creation needs an accessible no-argument constructor on the extent class.
            this._extent = (MDFOutermostPackage) cls.newInstance();

            // MOF 1.4 models are read with the extent's XMI 1.1 reader into the ModelPackage meta
            // object; the stream is closed in the finally block even when reading fails.
            if ("mof14".equals(version) || "1.4".equals(version)) {
                FileInputStream fis = null;

                try {

                    fis = new FileInputStream(new File(this._modelFile));
                    this._extent.getXMIReader("1.1").read(fis,
                            (RefPackage) this._extent.getMetaObject(ModelPackage.class));
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }

            else {
                // MOF 1.3 models go through the DOM converter, kept in _converter for
                // getConverter.
                if ("mof13".equals(version) || "1.3".equals(version)) {
                    this._converter = new XMI11MOF13ReaderDOM();
                    System.out.println("modelFile is " + this._modelFile);
                    this._converter.read((MOFModelPackageImpl) this._extent, this._modelFile);
                    System.out.println("model \"" + this._modelFile + "\" is converted");
                }

                else {
                    // Any other version, including null, stops the run before anything is
                    // generated.
                    throw new GGenException(
                            "the XMI model version is not supported (should be: mof14, mof13). Version is:"
                                    + version);
                }
            }
        } catch (GGenException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new GGenException("can't read the MOF model", ex);
        }
    }

    // ----------------------------------------------------------------
    // Utils
    // ----------------------------------------------------------------

    /**
     * finds all super types. all direct and indirect supertypes
     * of the class c are put into the set s.
     */
    public static void getAllSupertypes(MofClass c, Set<MofClass> s) {
        // Adds each supertype and then its ancestors; an ancestor reached along two paths is
        // visited twice, but the set keeps it once.
        for (Object element : c.getSupertypes()) {
            MofClass sc = (MofClass) element;
            s.add(sc);
            getAllSupertypes(sc, s);
        }
    }

    // ----------------------------------------------------------------
    // MAIN
    // ----------------------------------------------------------------

    public static void main(String[] args) {
        try {
            String mf = null;
            String d = null;
            String cf = null;
            String version = null;
            int n = args.length;
            // Options come in pairs; unknown arguments are skipped, and options never given stay
            // null and are passed on as null.
            for (int i = 0; i < n; i++) {
                if ("-model".equals(args[i])) {
                    // A repeated option or one without a following value calls usage, which
                    // throws.
                    if ((mf != null) || (i + 1 >= n)) {
                        usage();
                    }
                    mf = args[(i + 1)];
                    i++;
                }
                if ("-d".equals(args[i])) {
                    if ((d != null) || (i + 1 >= n)) {
                        usage();
                    }
                    d = args[(i + 1)];
                    i++;
                }
                if ("-config".equals(args[i])) {
                    if ((cf != null) || (i + 1 >= n)) {
                        usage();
                    }
                    cf = args[(i + 1)];
                    i++;
                }
                if ("-version".equals(args[i])) {
                    if ((version != null) || (i + 1 >= n)) {
                        usage();
                    }
                    version = args[(i + 1)];
                    i++;
                }
            }

            // All generation happens inside the constructor; the instance is not used further.
            new GenMM(mf, d, cf, version);
        } catch (RuntimeException ex) {
            // Runtime exceptions, including the one from usage, are printed and rethrown, while a
            // GGenException is only printed.
            ex.printStackTrace(System.out);
            throw ex;

        } catch (GGenException e) {
            e.printStackTrace();
        }

    }

    public static void usage() {
        System.out.println("GenMM: Jallezo Metadata Framework generator");
        System.out.println("usage:");
        System.out.println("GenMM -model <model file> -d <output directory> -config <config file>");
        System.out.println(" <model file> - file that contain metamodel which will be used for generation");
        System.out.println(" <output directory> - directory where files will be put");
        System.out.println(" <config file> - configuration file that tailorgeneration process");

        // Always throws, so main never continues after printing the usage text.
        throw new RuntimeException("command line is incorrect");
    }

    private HashSet<Tag> _allTags = new HashSet<Tag>();

    /**
     * Class to root containers, from findAllContainersForRoot; attribute classes map to an empty
     * set.
     */
    private Map<MofClass, Collection<MofContainer>> _rootClassesToContainers = new HashMap<MofClass, Collection<MofContainer>>();

    /**
     * Inverse of _rootClassesToContainers: each root container to the classes that may be roots in
     * it.
     */
    private Map<MofContainer, Collection<MofClass>> _containerToPossibleRootClasses = new HashMap<MofContainer, Collection<MofClass>>();

    /**
     * Class to the result of findPossibleMofContainer.
     */
    private Map<MofClass, Collection<MofContainer>> _classToPossibleContainers = new HashMap<MofClass, Collection<MofContainer>>();

    /**
     * Inverse of _classToPossibleContainers.
     */
    private Map<MofContainer, Collection<MofClass>> _containerToPossibleClasses = new HashMap<MofContainer, Collection<MofClass>>();

    public XMI11MOF13ReaderDOM getConverter() {
        return this._converter;
    }

    public Map<MofClass, Collection<MofContainer>> getRootClassesToContainers() {
        return this._rootClassesToContainers;
    }

    public Map<MofContainer, Collection<MofClass>> getContainerToPossibleRootClasses() {
        return this._containerToPossibleRootClasses;
    }

    public Map<MofClass, Collection<MofContainer>> getClassToPossibleContainers() {
        return this._classToPossibleContainers;
    }

    public Map<MofContainer, Collection<MofClass>> getContainerToPossibleClasses() {
        return this._containerToPossibleClasses;
    }

    /**
     * Returns any MofFile base class.
     */
    public static MofFile getAnyFileSuperType(MofFile c) {
        // Looks only at direct supertypes and returns the first one in list order that is a
        // MofFile, or null if there is none.
        List<MofClass> supertypes = c.getSupertypes();
        for (MofClass superType : supertypes) {
            if (superType instanceof MofFile) {
                return (MofFile) superType;
            }
        }
        return null;
    }

    /**
     * Checks whether the model element directly carries the given tag and,
     * if an expected boolean value is passed, whether the tag has this value.
     * The results are cached per tag.
     */
    public boolean hasTagOld(ModelElement modelElement, MDFTag mdfTag,
            boolean... expectedTagValue) {
        // At most one expected value may be given; with none, only the tag's presence is tested.
        Assert.isTrue(expectedTagValue.length < 2,
                "There can be a maximum of one value, currently only boolean values are supported");

        // A cached null means the element was already searched and does not carry the tag, which
        // containsKey tells apart from an element not searched yet.
        Map<ModelElement, Boolean> modelElementsWithTag = this._tag2ModelElement.get(mdfTag);
        if (modelElementsWithTag == null) {
            modelElementsWithTag = new HashMap<ModelElement, Boolean>();
            this._tag2ModelElement.put(mdfTag, modelElementsWithTag);
        }

        if (modelElementsWithTag.containsKey(modelElement)) {
            Boolean tagValue = modelElementsWithTag.get(modelElement);
            if (tagValue != null) {
                if (expectedTagValue.length > 0) {
                    // we found the model element and it has the tag, is its value the expeced value
                    if (expectedTagValue[0] == tagValue) {
                        return true;
                    }
                    return false;
                }
                else {
                    // we found the model element and it has the tag
                    return true;
                }
            }
            else {
                // we found the model element and it does not have the tag
                return false;
            }
        }
        else {
            // we have not found the model element right now

            for (Object o : modelElement.getTag()) {
                // Only tags directly on the element are searched, unlike hasTag, which also sees
                // tags inherited from supertypes.
                Tag tag = (Tag) o;
                if (mdfTag.getTagName().equals(tag.getTagId())) {
                    // we put the existence of the model element in the cache
                    List<?> values = tag.getValues();
                    Assert.isTrue(values.size() == 1);// to our knowledge we never have more than one boolean value
                    // Boolean.valueOf is case-insensitive, so a tag value "TRUE" is cached as
                    // true.
                    boolean valueFromTag = Boolean.valueOf((String) values.get(0));
                    modelElementsWithTag.put(modelElement, valueFromTag);
                    // return true only if we have the expedted value
                    if (expectedTagValue.length > 0) {
                        if (expectedTagValue[0] == valueFromTag) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                    return true;
                }
            }
            // we could not found the tag
            modelElementsWithTag.put(modelElement, null);

            return false;
        }
    }

    /**
     * Cache for getTags, filled once per element; tags added to the model after the first lookup
     * are not seen.
     */
    Map<ModelElement, Map<MDFTag, Tag>> _tagsOfModelElements = new HashMap<ModelElement, Map<MDFTag, Tag>>();

    public boolean hasTag(ModelElement modelElement, MDFTag mdfTag, boolean expectedTagValue) {
        // The boolean becomes "true" or "false", so the tag must have exactly that one value;
        // "True", or an extra value, makes the result false.
        return hasTag(modelElement, mdfTag, Boolean.toString(expectedTagValue));
    }

    /**
     * Compares all tag values, in order, with the expected strings via Arrays.equals: expected
     * ("a", "b") matches only a tag with exactly the values a and b. A null or empty expected
     * array only tests presence, and the tag may be inherited.
     */
    public boolean hasTag(ModelElement modelElement, MDFTag mdfTag, String... expectedTagValue) {
        // association ends named diRepresentation always ignore the lock state for remove
        if (MDFTag.IGNORE_LOCK_STATE_FOR_REMOVE.equals(mdfTag)
                && modelElement instanceof AssociationEnd
                && modelElement.getName().equals("diRepresentation")) {
            return true;
        }

        // Goes through getTags, so a class also finds tags defined on its supertypes.
        Tag tag = getTag(modelElement, mdfTag);
        if (tag != null) {
            // We do not check for the tag value
            if (expectedTagValue == null || expectedTagValue.length == 0) {
                return true;
            }
            List<?> values = tag.getValues();
            if (values != null) {
                // Reached only with expected values given; if the tag's value list is null, the
                // result is false.
                return Arrays.equals(expectedTagValue, values.toArray());
            }
        }

        return false;
    }

    public Tag getTag(ModelElement modelElement, MDFTag mdfTag) {
        // Returns null when neither the element nor, for a class, any supertype has a tag of this
        // kind.
        return getTags(modelElement).get(mdfTag);
    }

    /**
     * @return a map containing all tags, including inherited tags (overriden tags occure only once)
     */
    public Map<MDFTag, Tag> getTags(ModelElement modelElement) {
        // The map is cached before it is filled, so a recursive lookup that comes back to this
        // element gets the partly filled map instead of starting over.
        Map<MDFTag, Tag> tagsOfModelElement = this._tagsOfModelElements.get(modelElement);
        if (tagsOfModelElement == null) {
            tagsOfModelElement = new HashMap<MDFTag, Tag>();
            this._tagsOfModelElements.put(modelElement, tagsOfModelElement);

            for (Object object : modelElement.getTag()) {
                if (object instanceof Tag) {
                    Tag tag = (Tag) object;
                    try {
                        // Tag ids unknown to MDFTag are logged as warnings and left out; for a
                        // repeated tag id the first tag is kept.
                        MDFTag mdfTag = MDFTag.valueOfTagId(tag.getTagId());
                        if (!tagsOfModelElement.containsKey(mdfTag)) {
                            // put the first tag of this kind to the map
                            tagsOfModelElement.put(mdfTag, tag);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.warning("MDFTag has no entry for this tag id: {0}",
                                new Object[] { tag.getTagId() });
                    }
                }
            }

            // Only classes inherit tags. Own tags take precedence over inherited ones, and among
            // supertypes the first one in list order wins: if C has LAZY_FEATURE and its first
            // supertype has LAZY_FEATURE and X, C keeps its own LAZY_FEATURE and gains X.
            if (modelElement instanceof MofClass) {
                for (MofClass superClass : ((MofClass) modelElement).getSupertypes()) {
                    Map<MDFTag, Tag> tags = getTags(superClass);
                    for (Map.Entry<MDFTag, Tag> entry : tags.entrySet()) {
                        if (!tagsOfModelElement.containsKey(entry.getKey())) {
                            // put any tag from super classes
                            tagsOfModelElement.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }
        return tagsOfModelElement;
    }

    /**
     * Message patterns and arguments from addError; generate() throws them together once
     * generation ends.
     */
    private List<Pair<String, Object[]>> _errors = new ArrayList<Pair<String, Object[]>>();

    /**
     * gen.plugin.path in plugin mode, build.dir otherwise; null when built through the
     * command-line constructor.
     */
    private String _buildDir;

    private boolean _isManageServiceLifeCycle = false;

	/**
	 * Association ends typed by collected classes, scanned by collectMarkerTagsToModelElement.
	 */
	private List<AssociationEnd> _thisAssociationEnds = new ArrayList<AssociationEnd>();

    public String getBuildDir() {
        return this._buildDir;
    }

    public boolean isManageServiceLifeCycle() {
        return this._isManageServiceLifeCycle;
    }

    public void addError(String textPattern, Object... objects) {
        // Logged at once and also queued, so the run fails at the end of generate() rather than
        // here.
        Log.errorMessage(textPattern, objects);
        this._errors.add(new Pair<String, Object[]>(textPattern, objects));
    }

    public String getOutputDirectory() {
        return this._outputDirectory;
    }

    public JMIUtil getJMIUtil() {
        return this._jmi;
    }

    public Set<File> getGeneratedFiles() {
        return this._generatedFiles;
    }

    public void addGeneratedFile(File file) {
        this._generatedFiles.add(file);
    }

    public void putBooleanAttributeBlockInfo(MofClass clazz, Attribute attribute,
            Pair<Integer, Integer> blockWithIndex) {
        // Keyed by a (class, attribute) pair; a second put for the same pair replaces the earlier
        // block info.
        this._classToBooleanAttributes.put(new Pair<MofClass, Attribute>(clazz, attribute),
                blockWithIndex);
    }

    public Pair<Integer, Integer> getBooleanAttributeBlockInfo(MofClass clazz,
            Attribute attribute) {
        return this._classToBooleanAttributes.get(new Pair<MofClass, Attribute>(clazz, attribute));
    }

    /**
     * Returns true if the element has a LazyFeature tag with a value of true,
     * false if the first non-true value is "false", and otherwise the
     * lazyFeaturesAsDefault configuration.
     */
    public boolean isLazyFeature(TypedElement element) {

        // Values are read in order: the first case-insensitive "true" makes the feature lazy, a
        // "false" returns false, and other values are skipped. Example: ["x", "false", "true"]
        // gives false; with no tag or no deciding value, the configured default applies.
        Tag tag = getTag(element, MDFTag.LAZY_FEATURE);
        if (tag != null) {
            List<?> values = tag.getValues();
            for (Object value : values) {
                if (value != null) {
                    // check any of the known values
                    if (Boolean.valueOf(value.toString())) {
                        // If the feature is Attribute and not String, but only when timeslicing is enabled!
                        if (this._jmi.isGenerateTimeSlice() && element instanceof Attribute
                                && !JMIUtil.isString(element.getType())) {
                            throw new RuntimeException(
                                    "TimeSlice for primitive lazy attributes is currently not supported");
                        }
                        return true;
                    }
                    else {
                        // We need to break if we have the false, used for overriding lazy features
                        if ("false".equalsIgnoreCase(value.toString())) {
                            return false;
                        }
                    }

                }
            }
        }

        return this._jmi.isLazyFeaturesAsDefault();
    }

    /**
     * Returns Java source text for the right-hand side of a field initializer. A given value gets
     * the literal form of its type: double "1.5" becomes 1.5d, float "2" becomes 2f, long "7"
     * becomes 7l, a String value is wrapped in quotes. With no value, each numeric type gets 0,
     * boolean gets false and every other type gets null. A value for a type not handled here
     * raises GGenException.
     */
    public static CharSequence getInitialValueAsAssignmentRHS(Attribute theAtt,
            String theInitValue, JMIUtil jmi, GenMMInterfaceWriter interfaceWriter)
            throws GGenException {
        // if the initial value is not set, then use the
        // default value of the type, or null
        if ((theInitValue != null) && !theInitValue.equals("")) {
            // Checks run in a fixed order, and the first matching type check decides the literal
            // form.
            if (JMIUtil.isBoolean(theAtt.getType())) {
                return theInitValue;
            }
            else {
                if (JMIUtil.isDouble(theAtt.getType())) {
                    return theInitValue + "d";
                }
                else {
                    // Enum is identified through the type
                    // The value is used as-is
                    if (JMIUtil.isEnum(theAtt.getType())) {
                        // The result is a cast to the enum's Java type followed by a
                        // repository.forName call with the type's model name and the literal as
                        // string arguments, so the value is resolved when the generated code runs.
                        StringBuilder builder = new StringBuilder();
                        builder.append("(");
                        // Data types nested in a class use jmi.type; all others use the writer's
                        // scalar-or-dual type name.
                        builder.append(interfaceWriter.isInnerDataType(theAtt)
                                ? jmi.type(theAtt)
                                : interfaceWriter.scalarOrDualType(theAtt));
                        builder.append(")");

                        // the literal is requested from the repository
                        builder.append("repository.forName /* fix: forNameOld( */ (");
                        builder.append("\"");
                        builder.append(theAtt.getType().getName());
                        builder.append("\"");
                        builder.append(", ");
                        builder.append("\"");
                        builder.append(theInitValue);// <-- in here we expect this type
                        builder.append("\"");
                        builder.append(")");
                        return builder;
                    }
                    else {
                        // float needs the f suffix
                        if (JMIUtil.isFloat(theAtt.getType())) {
                            return theInitValue + "f";
                        }
                        else {
                            if (JMIUtil.isInteger(theAtt.getType())) {
                                return theInitValue;
                            }
                            else {
                                // long needs the l suffix
                                if (JMIUtil.isLong(theAtt.getType())) {
                                    return theInitValue + "l";
                                }
                                else {
                                    if (JMIUtil.isShort(theAtt.getType())) {
                                        return theInitValue;
                                    }
                                    else {
                                        if (JMIUtil.isString(theAtt.getType())) {
                                            return "\"" + theInitValue + "\"";
                                        }
                                        else {
                                            if (JMIUtil.isStruct(theAtt.getType())) {
                                                // Struct values are emitted as plain string
                                                // literals, the same as String values.
                                                return "\"" + theInitValue + "\"";
                                            }
                                            else {
                                                if (JMIUtil.isDate(theAtt.getType())) {
                                                    // The date is parsed now, while generating, and
                                                    // emitted as a constructor call with its millisecond
                                                    // value; a value that does not convert gives the
                                                    // literal null.
                                                    Date date = MDFObjectUtil
                                                            .convertToDate(theInitValue);
                                                    if (date == null) {
                                                        return "null";
                                                    }
                                                    else {
                                                        return "new "
                                                                + Date.class.getCanonicalName()
                                                                + "("
                                                                + date.getTime() + "l)";
                                                    }
                                                }
                                                else {
                                                    if (JMIUtil.isSimpleDate(theAtt.getType())) {
                                                        Date date = MDFObjectUtil
                                                                .convertToDate(theInitValue);
                                                        if (date == null) {
                                                            return "null";
                                                        }
                                                        else {
                                                            return "new "
                                                                    + SimpleDate.class
                                                                            .getCanonicalName()
                                                                    + "("
                                                                    + date.getTime()
                                                                    + "l)";
                                                        }
                                                    }
                                                    else {
                                                        if (JMIUtil.isBigInteger(theAtt.getType())) {

                                                            // A BigInteger is built from the value as a string,
                                                            // so numbers beyond the long range survive
                                                            // unchanged.
                                                            return "new "
                                                                    + BigInteger.class
                                                                            .getCanonicalName()
                                                                    + "(" + "\"" + theInitValue
                                                                    + "\"" + ")";
                                                        }
                                                        else {
                                                            throw new GGenException(
                                                                    "the default value coulnd not be assigned cause the type is not implemented here! attributeName="
                                                                            + theAtt.getName()
                                                                            + " type="
                                                                            + theAtt.getType()
                                                                                    .getName());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            // Byte is checked only here, for the empty case.
            if (JMIUtil.isBoolean(theAtt.getType())) {
                return "false";
            }
            else {
                if (JMIUtil.isFloat(theAtt.getType())) {
                    return "0";
                }
                else {
                    if (JMIUtil.isDouble(theAtt.getType())) {
                        return "0";
                    }
                    else {
                        if (JMIUtil.isLong(theAtt.getType())) {
                            return "0";
                        }
                        else {
                            if (JMIUtil.isShort(theAtt.getType())) {
                                return "0";
                            }
                            else {
                                if (JMIUtil.isInteger(theAtt.getType())) {
                                    return "0";
                                }
                                else {
                                    if (JMIUtil.isByte(theAtt.getType())) {
                                        return "0";
                                    }
                                    else {
                                        return "null";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void collectMarkerTagsToModelElement() {

        // First, we scan all attributes for marker attributes

        for (Attribute at : this._allAttributes) {
            // Elements that carry the MARKER_ATTRIBUTE tag themselves are skipped; for each other
            // attribute, every marker is tried as a name suffix. With marker "Set", an attribute
            // "price" is linked to that marker tag if its class also has an attribute named
            // "priceSet".
            if (!hasTag(at, MDFTag.MARKER_ATTRIBUTE)) {
                String name = JMIUtil.getName(at);

                for (GenMarkerAttributeTag<Tag> markerAttributeTag : this._markerAttributeTags) {
                    String markerAttributeName = name + markerAttributeTag.getMarker();

                    if (isModelElementInClass(at, markerAttributeName)) {
                        Set<GenMarkerAttributeTag<Tag>> set = this._modelElement2MarkerTags
                                .get(at);
                        if (set == null) {
                            set = new HashSet<GenMarkerAttributeTag<Tag>>();
                            this._modelElement2MarkerTags.put(at, set);
                        }

                        set.add(markerAttributeTag);
                    }
                }
            }
        }

        // now we iterate over the association ends typed by the collected classes
        for (AssociationEnd end : this._thisAssociationEnds) {
            // Association ends use the same suffix test, but the name is looked up among the
            // attributes of the class that types the opposite end.
            if (!hasTag(end, MDFTag.MARKER_ATTRIBUTE)) {
                String name = JMIUtil.getName(end);

                for (GenMarkerAttributeTag<Tag> markerAttributeTag : this._markerAttributeTags) {
                    String markerAttributeName = name + markerAttributeTag.getMarker();

                    if (isModelElementInClass(end, markerAttributeName)) {
                        Set<GenMarkerAttributeTag<Tag>> set = this._modelElement2MarkerTags
                                .get(end);
                        if (set == null) {
                            set = new HashSet<GenMarkerAttributeTag<Tag>>();
                            this._modelElement2MarkerTags.put(end, set);
                        }

                        set.add(markerAttributeTag);
                    }
                }
            }
        }
    }

    /**
     * Answers false for element kinds other than Attribute and AssociationEnd; names are compared
     * through JMIUtil.getName on both sides.
     */
    private boolean isModelElementInClass(ModelElement element, String elementName) {
        if (element instanceof Attribute) {
            // look in the owning class
            for (Object content : element.getContainer().getContents()) {
                if (content instanceof Attribute) {
                    if (JMIUtil.getName((ModelElement) content).equals(elementName)) {
                        return true;
                    }
                }
            }
        }

        else {
            if (element instanceof AssociationEnd) {
                AssociationEnd otherEnd = JMIUtil.oppositeEnd((AssociationEnd) element);
                // The opposite end's type is searched, not the container of this end.
                for (Object content : otherEnd.getType().getContents()) {
                    if (content instanceof Attribute) {
                        if (JMIUtil.getName((ModelElement) content).equals(elementName)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public Set<GenMarkerAttributeTag<Tag>> getMarkerAttributeTagsForModelElement(
            ModelElement modelElement) {
        // Returns null for elements with no matching marker tags, not an empty set.
        return this._modelElement2MarkerTags.get(modelElement);
    }

    public Set<GenMarkerAttributeTag<Tag>> getMarkerAttributeTags() {
        return this._markerAttributeTags;
    }

    public boolean isGenComments() {
        // generate() sets this to true, so after a run it is always true.
        return this._genComments;
    }

    public Set<Attribute> getAllAttributes() {
        // Live sorted set of attributes directly contained in collected classes.
        return this._allAttributes;
    }

}
