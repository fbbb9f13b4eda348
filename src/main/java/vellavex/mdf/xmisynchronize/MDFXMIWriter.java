/*
 * Serialises an in-memory MDF model as XMI XML, either as a plain text stream or inside a zip
 * archive. The zip archive can also hold a serialised model cache, exported files and rich texts,
 * an optional authority model file and a DB info entry. Each public writeModel variant validates
 * the model and then runs the real work through the package's scope handler with scope disabled.
 * buildXML writes the XML prolog, the root tag and the header, then walks the containment tree
 * with an explicit stack. While it walks, visitor callbacks open and close element tags and turn
 * attributes and non-composite references into XML attributes. During that walk the writer also
 * collects rich texts, files and branch UUIDs into instance fields. The later zip steps read those
 * fields and then clear them, so the XML must be built before files, rich texts or the branch map
 * are written.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IModelInfo;
import vellavex.mdf.filesupport.FileActionsInfoViewPrinterRegistry;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.importexport.ExportFilesEnvironment;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.mdf.filesupport.importexport.FileExportResult;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.util.HeaderUtilities;
import vellavex.utilities.Convert;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.io.Zip64Util;
import vellavex.utilities.status.ResultStatus;
import vellavex.utilities.string.AlphabeticalCharacterSequenceGenerator;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.jmi.reflect.RefObject;
import javax.jmi.xmi.XmiReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Generator for MDF-XMI (Produces XMI from in-memory model).
 */
public class MDFXMIWriter implements IGXMIConstants {

    /** DB INFO TXT */
    public static final String DB_INFO_TXT = "dbInfo.txt";

    /** XMI Version that will be set in top line of XMI file, e.g. "1.1" */
    private Object _xmiVersionId = "1.1";

    /** If true, status bar and info messages are logged while writing. */
    private boolean _doStatusOutput;

    /** If true, progress output is logged. */
    private boolean _doOutput;

    /** Support library for writing piped text */
    private XMLSupport _support;

    /** Model information */
    protected IModelInfo _modelInfo = null;

    /**
     * Export can be interrupted. Use interrupt method instead, this is the flag.
     */
    private volatile boolean _interruptExport = false;

    /** all richtexts used in this xml file */
    private Map<String, MDFRichText> _richTexts = new HashMap<String, MDFRichText>();

    /** mapping of richttext UUID -> @{link MDFObject} + AttributeName */
    private Map<String, Set<Pair<String, MDFObject>>> _richTextOwners = new HashMap<String, Set<Pair<String, MDFObject>>>();

    /** all files used in this xml file */
    private Set<MDFFile> _filesToExport = new HashSet<MDFFile>();

    /**
     * Branch UUIDs taken from the UUIDs of written elements in fillAttributeMap; only these
     * branches appear in the extensions' branch map, and the set is cleared at the start of every
     * buildXML.
     */
    private Set<String> _branchesToExport = new HashSet<String>();

    /**
     * Taken from the bridge at the start of buildXML, falling back to VERSIONNAME when the bridge
     * returns null; V_1_1_0 switches on per-namespace prefixes in appendXMLns, getNsURI and
     * getNsPrefix.
     */
    private XMIExporterVersion _exporterVersion;

    /**
     * if true all agile byte objects and File objects are exported, otherwise
     * only managed files. Default = <code>false</code>
     */
    private boolean _exportAllFiles;

    /**
     * <code>true</code> doesn't export files and richtexts,
     * <code>false</code> exports files and richtexts
     */
    private boolean _doNotExportFilesAndRichtexts = false;

    /** whether the checkout and latest flags are written */
    private boolean _writeCheckoutInformation = true;

    /**
     * Recomputed by the File-based main writeModel: true when the database lacks branch support
     * but the package supports reusable containers, in which case checkout and latest flags are
     * read from the element's version root instead of the element.
     */
    private boolean _copyFlagsFromVersionObject;

    /**
     * Cache from a type name or fully qualified role name to its prefixed element name, so
     * namespace lookup and shrinking run once per distinct name; it is cleared in buildXML because
     * prefixes can differ between exports.
     */
    private Map<String, String> _longName2XMI11Name = new HashMap<String, String>();

    /**
     * Namespace URI to prefix; built only by appendXMLns for exporter version V_1_1_0, and
     * getNsPrefix ignores it for every other version.
     */
    private Map<String, String> _nsURI2nsPrefix;

    /** elements to write; <code>null</code> writes all elements */
    private Set<RefObject> _selectedElements = null;

    /**
     * Optional filter consulted for meta classes, attributes and references; while it is set,
     * writeModelCache skips the model cache because that cache would not reflect the filtering.
     */
    private IXMIMDFModelFilter _filter = null;

    /**
     * Passed through to the rich text export helper in writeRichTextAttributes.
     */
    private boolean _createTempDBForRichTextExport = true;

    /**
     * Create new instance
     */
    public MDFXMIWriter() {
        // Every other constructor chains here, so _support is non-null for all instances.
        this._support = new XMLSupport(true);
    }

    /**
     * Create new instance.
     *
     * @param exportAllFiles
     *            if <code>true</code> all agile byte files and files get into
     *            the zipped xml, otherwise only managed files
     */
    public MDFXMIWriter(boolean exportAllFiles) {
        this();

        this._exportAllFiles = exportAllFiles;
    }

    /**
     * Constructor with selection of writer mode
     *
     * @param exportAllFiles
     * @param writerMode
     */
    public MDFXMIWriter(boolean exportAllFiles, MDFXMIWriterMode writerMode) {
        this();

        this._exportAllFiles = exportAllFiles;
        // The writer mode decides which zip sections are produced: onlyXml or all writes the XML,
        // and onlyModelCache or all writes the serialised cache; the field defaults to all.
        this._writerMode = writerMode;
    }

    /**
     * Constructor with selection of writer mode
     *
     * @param exportAllFiles
     * @param writerMode
     * @param doNotExportFilesAndRichtexts
     *            if true files and richtexts are not exported, else they are.
     */
    public MDFXMIWriter(boolean exportAllFiles, boolean doNotExportFilesAndRichtexts, MDFXMIWriterMode writerMode) {
        this();

        this._exportAllFiles = exportAllFiles;
        this._writerMode = writerMode;
        this._doNotExportFilesAndRichtexts = doNotExportFilesAndRichtexts;
    }

    /**
     * Writes the model as zip or text.
     *
     * @param theFile
     * @param theModel
     * @throws MDFXMIWriterException
     * @return status result
     */
    public IStatus writeModel(File theFile, MDFObject theModel) throws MDFXMIWriterException {

        // Defaults: zipped output, indented XML, no authority model file.
        return writeModel(theFile, theModel, false, true, null);
    }

    /**
     * Writes the model as zip or text.
     *
     * @param theFile
     * @param theModel
     * @param noZipfile
     * @param theIndent
     * @throws MDFXMIWriterException
     * @return status result
     */
    public IStatus writeModel(File theFile, MDFObject theModel, boolean noZipfile, boolean theIndent)
            throws MDFXMIWriterException {

        return writeModel(theFile, theModel, noZipfile, theIndent, null);
    }

    /**
     * Writes the model as zip or text.
     *
     * @param theFile
     * @param theModel
     * @param noZipfile
     * @param theIndent
     * @param authorityModelFile
     * @throws MDFXMIWriterException
     * @return status result
     */
    public IStatus writeModel(File theFile, MDFObject theModel, boolean noZipfile, boolean theIndent,
            File authorityModelFile) throws MDFXMIWriterException {

        // A succession number of -1 is below the >= 0 check in writeFiles, so no number is handed
        // to the file export.
        return writeModel(theFile, theModel, noZipfile, theIndent, authorityModelFile, -1, new NullProgressMonitor());
    }

    /**
     * Zipped, unindented variant with no authority file and a no-op progress monitor.
     */
    public IStatus writeModelWithPropagation(File theFile, final Set<MDFObject> theModel,
            Set<MDFObject> modelWithoutchildren) throws MDFXMIWriterException {

        return writeModelWithPropagation(theFile, theModel, modelWithoutchildren, false, false, null,
                new NullProgressMonitor());
    }

    public IStatus writeModelWithPropagation(File theFile, final Set<MDFObject> theModel,
            Set<MDFObject> modelWithouChildren, boolean noZipfile, boolean theIndent, File authorityModelFile,
            IProgressMonitor monitor) throws MDFXMIWriterException {

        // An empty set is rejected like a null one because the root is taken from the set's first
        // element below.
        if (theModel == null || theModel.isEmpty()) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.No_model_supplied.text")); //$NON-NLS-1$
        }

        /*
         * Set of all needed MDFObjects in the model
         */
        Set<MDFObject> elements = new HashSet<MDFObject>(theModel);
        // First pass: adds every given object, all of its descendants and all of its parents;
        // passing elements as both result and source works because propagate only adds to
        // resultSet after its loop over sourceSet ends.
        propagate(elements, elements, true);
        // Second pass: objects meant without children contribute only themselves and their
        // parents.
        propagate(elements, modelWithouChildren, false);

        // The result becomes the selection, so writeObject and addNonCompositeRelations drop
        // everything outside it; a non-null selection also makes writeModelCache skip the cache.
        this.setSelectedElements(new HashSet<RefObject>(elements));

        // Writing starts at the root of whichever object the set's iterator yields first, and the
        // selection then prunes the tree down to the propagated elements.
        MDFObject mdfObject = theModel.iterator().next();
        MDFObject root = mdfObject.mdfGetOutermostPackage().getRoot();

        return writeModel(theFile, root, noZipfile, theIndent, authorityModelFile, -1, monitor);
    }

    /**
     * Propagate all parents of @param sourceSet to the @param resultSet
     *
     * @param resultSet
     * @param sourceSet
     * @param withChildren
     *            if true, all children of @param sourceSet are added as well
     */
    public void propagate(Set<MDFObject> resultSet, Set<MDFObject> sourceSet, boolean withChildren) {

        // childs
        Set<MDFObject> artifactsWithChildren = new HashSet<MDFObject>();

        // parents
        Set<MDFObject> allParents = new HashSet<MDFObject>();

        /* find MDF-Parents */
        for (MDFObject mdfObject : sourceSet) {

            // getAllChildrenRecursive adds descendants into the collecting set rather than
            // returning them.
            if (withChildren) {
                MDFObjectUtil.getAllChildrenRecursive(mdfObject, artifactsWithChildren);
            }

            // The object itself is added whether or not children are requested.
            artifactsWithChildren.add(mdfObject);

            allParents.addAll(MDFObjectUtil.getAllParents(mdfObject));
        }

        // Results are merged only after the loop, so sourceSet is not modified while it is being
        // iterated, even when it is the same set as resultSet.
        resultSet.addAll(artifactsWithChildren);
        resultSet.addAll(allParents);

        Set<MDFObject> newChildrens = new HashSet<MDFObject>();

        if (!newChildrens.isEmpty()) {
            propagate(resultSet, newChildrens, withChildren);
        }
    }

    /**
     * Main model writing entry point.
     *
     * @param theFile
     * @param theModel
     * @param noZipfile
     * @param theIndent
     *            -
     * @param authorityModelFile
     *            if not null and pointing to a file, that does not equal the
     *            model-file @param theFile, then this authority model file will
     *            be added to the export
     * @param pvSuccessionNumberForFiles
     * @param monitor
     * @throws MDFXMIWriterException
     * @return status result
     */
    public IStatus writeModel(File theFile, final MDFObject theModel, final boolean noZipfile, final boolean theIndent,
            final File authorityModelFile, final long pvSuccessionNumberForFiles, IProgressMonitor monitor)
                    throws MDFXMIWriterException {
        // Only null is rejected here; unlike the propagation entry, there is no further
        // validation.
        if (theModel == null) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.No_model_supplied.text")); //$NON-NLS-1$
        }

        // Stored for writeFiles, which forwards it to the file export only when it is >= 0.
        _pvSuccessNumberForFiles = pvSuccessionNumberForFiles;

        // Example: a database without branch support whose package has reusable container support
        // yields true, so fillAttributeMap copies flags from the version root.
        if (!theModel.mdfGetOutermostPackage().getDB().getDatabaseSupportKnowledge().hasBranchSupport()
                && (theModel.mdfGetOutermostPackage().hasReusableContainerSupport())) {
            _copyFlagsFromVersionObject = true;
        } else {
            _copyFlagsFromVersionObject = false;
        }

        // The whole write runs as a callable with the package scope disabled; the callable's
        // status or MDFXMIWriterException is passed back to the caller.
        return theModel.mdfGetOutermostPackage().getMdfScopeHandler()
                .runScopeDisabled(new ICallable<IStatus, MDFXMIWriterException>() {

                    @Override
                    public IStatus call() throws MDFXMIWriterException {
                        // Default value services stay disabled for the whole write and are
                        // restored when the auto-closeable closes; the cast requires the package
                        // to be an MDFOutermostPackageImpl.
                        try (MDFOutermostPackageImpl.MDFAutoCloseable disabledDefaultValue = ((MDFOutermostPackageImpl) theModel
                                .mdfGetOutermostPackage()).execWithDisabledDefaultValueServices()) {

                            if (_doStatusOutput) {
                                Log.printStatusBar(Messages.getString("MDFXMIWriter.Writing_XMI-file.text"), //$NON-NLS-1$
                                        new Object[0]);
                            }

                            // Missing parent directories are created before the FileOutputStream
                            // opens the file; a path without a parent is left as is.
                            File dir = theFile.getParentFile();
                            if (dir != null && !dir.isDirectory()) {
                                dir.mkdirs();
                            }

                            IStatus success;
                            // noZipfile selects plain XML written straight to the file; otherwise
                            // a zip archive with model, cache and attachments is written.
                            if (noZipfile) {
                                success = writeModelText(theFile, theModel, theIndent, monitor);

                            } else {
                                success = writeExtendedZipFile(theFile, theModel, theIndent, authorityModelFile,
                                        monitor);
                            }

                            if (_doStatusOutput) {
                                Log.printInfoText(Messages.getString("MDFXMIWriter.Writing_XMI-file-DONE.text"), //$NON-NLS-1$
                                        new Object[0]);
                            }
                            if (_doStatusOutput) {
                                Log.printStatusBar("MDFXMIWriter.ready", new Object[0]); //$NON-NLS-1$
                            }

                            return success;
                        }
                    }
                });
    }

    /**
     * Adds a separate authority model file to the archive, unless it is null, is not a regular
     * file, or is the model file being written itself.
     */
    private void writeAuthorityModelFile(File authorityModelFile, String pathOfModelFile,
            ZipOutputArchive zipOutputArchive) throws IOException {
        // A null model path, which is what the OutputStream variant passes, also skips the
        // authority file.
        if ((authorityModelFile == null) || !authorityModelFile.isFile() || (pathOfModelFile == null)
                || pathOfModelFile.equals(authorityModelFile.getAbsolutePath())) {
            return;
        }

        // Length of the parent path plus its separator, used to strip the parent from entry names;
        // for parent "/a/b" and file "/a/b/m.x" it is 5, leaving "m.x".
        final int lengthOfPathToParent = authorityModelFile.getParent().length() + 1;
        try {
            // add the file recursively
            List<Pair<File, Throwable>> errorFiles = new ArrayList<Pair<File, Throwable>>();
            Zip64Util.addFileRecursively(zipOutputArchive, null, authorityModelFile, lengthOfPathToParent, null,
                    "modelfile_V2",
                    errorFiles, null);
        } catch (IOException e) {
            // On failure the entry name is rebuilt with forward slashes and queued, so the finally
            // block in writeExtendedZipFile can delete the partial entry once the archive is
            // closed.
            final String entryName = authorityModelFile.getAbsolutePath().substring(lengthOfPathToParent)
                    .replace('\\', '/');
            _entriesToRemove.add(entryName);
            throw e;
        }
    }

    /**
     * Opens the target file, then delegates to the OutputStream variant, which wraps the stream in
     * a UTF-8 writer and closes it.
     */
    private IStatus writeModelText(File theFile, MDFObject theModel, boolean theIndent, IProgressMonitor monitor)
            throws MDFXMIWriterException {
        try (BufferedOutputStream fs = new BufferedOutputStream(new FileOutputStream(theFile))) {
            if (_doOutput) {
                Log.printInfoText(Messages.getString("MDFXMIWriter.open_xmi_theFile_({0}).text"), //$NON-NLS-1$
                        new Object[] { theFile.getPath() });
            }

            return writeModelText(fs, theModel, theIndent, monitor);
        } catch (IOException ex) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), //$NON-NLS-1$
                    ex);
        }
    }

    /**
     * File-based zip writer; any entries queued in _entriesToRemove are deleted from the finished
     * file afterwards.
     */
    private IStatus writeExtendedZipFile(File modelFile, MDFObject theModel, boolean theIndent,
            File authorityModelFile, IProgressMonitor monitor) throws MDFXMIWriterException {
        IStatus status = Status.OK_STATUS;

        // The archive writes UTF-8 entry names through a 64 KiB buffer over the file stream.
        try (ZipOutputArchive zipOutputArchive = new ZipOutputArchive(
                new BufferedOutputStream(new FileOutputStream(modelFile), 64 * 1024), "UTF-8", 1, null) //$NON-NLS-1$
        ) {
            status = writeExtendedZip(zipOutputArchive, theModel, theIndent, authorityModelFile,
                    modelFile.getAbsolutePath(), monitor);
        } catch (IOException ex) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), //$NON-NLS-1$
                    ex);
        } catch (NullPointerException ex) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.UnknownError"), ex); //$NON-NLS-1$
        } finally {
            // The finally block runs after try-with-resources has closed the archive, so Zip64Util
            // edits a complete file when it drops entries whose writing failed.
            if (!_entriesToRemove.isEmpty()) {
                Zip64Util.deleteEntry(modelFile, _entriesToRemove);
            }
        }

        return status;
    }

    /**
     * Exports the files collected by fillAttributeMap during the XML walk, so it only has content
     * after buildXML has run.
     */
    private FileExportResult writeFiles(ZipOutputArchive zipOutputArchive, IProgressMonitor monitor) {
        try {
            // Managed files only, unless the writer was built with exportAllFiles.
            ExportFilesEnvironment exportFilesEnvironment = ExportFilesEnvironment.create().setFiles(_filesToExport)
                    .setOnlyManagedFiles(!_exportAllFiles).setExportForBackup(false);

            if (_pvSuccessNumberForFiles >= 0) {
                exportFilesEnvironment.setPvSuccNumberForFiles(_pvSuccessNumberForFiles);
            }
            return FileExportImportHelper.exportFiles(zipOutputArchive, exportFilesEnvironment,
                    monitor);
        } finally {
            // The collected files are cleared even when the export throws, so the next export
            // starts empty.
            this._filesToExport.clear();
        }
    }

    /**
     * Exports the rich texts and their owners collected by handleAttribute; it returns null when
     * none were found, and that null is handed on to the result printer.
     */
    private RichTextExportResult writeRichTextAttributes(ZipOutputArchive zipOutputStream,
            MDFOutermostPackage outermostPackage, IProgressMonitor monitor) {
        try {
            if (this._richTexts.isEmpty()) {
                return null;
            }

            return FileExportImportHelper.exportRichTextFiles(zipOutputStream, this._richTexts,
                    _richTextOwners, outermostPackage, this._createTempDBForRichTextExport, false, false, monitor);
        } finally {
            this._richTexts.clear();
            this._richTextOwners.clear();
        }

    }

    /**
     * Writes the complete XMI document to writer: the prolog, the root tag with namespaces, the
     * header, the content tree, the extensions and the closing root tag.
     */
    @SuppressWarnings("boxing")
    private void buildXML(Writer writer, MDFObject theModel, boolean theIndent, IProgressMonitor monitor)
            throws IOException, MDFXMIInterruptException {
        StringBuffer b;

        // The bridge and XMI reader are kept in fields because getXMI11Name(String) needs them to
        // resolve relation owner classes.
        _bridge = theModel.mdfGetOutermostPackage().getBridge();
        _xmiReader = _bridge.getXMIReader();
        // determine desired exporter version
        _exporterVersion = _bridge.getExporterVersion();
        if (_exporterVersion == null) {
            _exporterVersion = VERSIONNAME;
        }

        // Per-export state is reset here because the traversal below refills it, and stale
        // branches, names or rich texts from an earlier export would otherwise leak into this one.
        _support.resetIndent();
        _branchesToExport.clear();
        _longName2XMI11Name.clear();
        _richTexts.clear();
        _richTextOwners.clear();

        // StringBuffer is started with the XML declaration and the opening "<"; the root tag name,
        // namespace declarations and xmi.version attribute follow before ">".
        b = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<"); //$NON-NLS-1$
        b.append(XMI_TAG);
        appendXMLns(theModel, b);
        b.append(" xmi.version=\"" + _xmiVersionId + "\" >"); //$NON-NLS-1$ //$NON-NLS-2$
        writer.write(b.toString());
        // Everything inside the root element is indented one level, and the level is reduced again
        // before the closing root tag.
        _support.increaseIndent();

        // The header is written with indentation off, whatever theIndent says.
        appendXMIHeader(writer, false, theModel);
        monitor.worked(1);
        appendXMIContent(writer, theModel, theIndent, monitor);
        _support.decreaseIndent();
        writer.write("\n</"); //$NON-NLS-1$
        writer.write(XMI_TAG);
        writer.write(">"); //$NON-NLS-1$
    }

    /**
     * Always declares the UML namespace; for V_1_1_0 it also declares the vendor namespace and one
     * generated prefix per namespace URI, recording each pair in _nsURI2nsPrefix.
     */
    private void appendXMLns(MDFObject model, StringBuffer b) {
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) model.mdfGetOutermostPackage();
        Set<String> nsURIs = outermostPackage.getNsURIs();
        b.append(" xmlns:UML=\"omg.org/UML/1.4\"");
        // For any other exporter version, _nsURI2nsPrefix is not rebuilt, and getNsPrefix returns
        // "UML" without consulting it.
        if (_exporterVersion.equals(XMIExporterVersion.V_1_1_0)) {
            _nsURI2nsPrefix = new HashMap<String, String>();
            b.append(" xmlns:vendor=\"http://vendor.example/\"");
            _nsURI2nsPrefix.put("http://vendor.example/", "vendor");
            // Prefixes come from the generator in the set's iteration order, so each URI gets the
            // next sequence from the same generator.
            AlphabeticalCharacterSequenceGenerator generator = new AlphabeticalCharacterSequenceGenerator();
            for (String nsURI : nsURIs) {
                String nsPrefix = generator.getNextSequence();
                b.append(" xmlns:" + nsPrefix + "=\"" + nsURI + "\"");
                _nsURI2nsPrefix.put(nsURI, nsPrefix);
            }
        }

    }

    /**
     * Writes XMI.content with the object tree, then XMI.extensions with the branch map and the
     * context UUID replacement pairs.
     */
    private void appendXMIContent(Writer writer, MDFObject theModel, boolean theIndent, IProgressMonitor monitor)
            throws IOException, MDFXMIInterruptException {
        _support.appendOpenElement(writer, XMI_CONTENT, null, theIndent);
        writer.write("\n"); //$NON-NLS-1$
        // The tree is written first because that walk fills _branchesToExport, which the branch
        // map below reads.
        appendObjectAsXML(writer, theModel, theIndent, monitor);
        _support.appendCloseElement(writer, XMI_CONTENT, theIndent);
        writer.write("\n"); //$NON-NLS-1$

        // The extensions element carries the extender attribute set to the vendor name constant.
        HashMap<String, String> attrMap = new HashMap<String, String>();
        attrMap.put(EXTENDER, VENDOR_NAME);

        _support.appendOpenElement(writer, XMI_EXTENSIONS, attrMap, theIndent);

        appendBranchMapAsXML(writer, theModel.mdfGetOutermostPackage().getBranchesUuid2NameMap(), theIndent);
        appendReplacementUUIDMapAsXML(writer, theModel.mdfGetOutermostPackage(),
                theModel.mdfGetOutermostPackage().getOriginalContextUUIDsHavingReplacements(), theIndent);

        _support.appendCloseElement(writer, XMI_EXTENSIONS, theIndent);
    }

    /**
     * Writes one empty element per pair of an original context UUID and one of its replacements;
     * an original with two replacements yields two elements.
     */
    private void appendReplacementUUIDMapAsXML(Writer writer, MDFOutermostPackage outermostPackage,
            Collection<String> originalContextUUIDsHavingReplacements, boolean theIndent) throws IOException {

        for (String originalContextUUID : originalContextUUIDsHavingReplacements) {
            Collection<String> replacementUUIDs = outermostPackage.getContextUUIDReplacements(originalContextUUID);

            for (String replacementUUID : replacementUUIDs) {
                Map<String, String> originalUUID2Replacement = new HashMap<String, String>();

                originalUUID2Replacement.put("originaluuid", originalContextUUID);
                originalUUID2Replacement.put("replacementuuid", replacementUUID);

                // The element name is prefixed through getNsPrefix with the vendor namespace
                // constant, which gives the vendor prefix for V_1_1_0 and "UML" otherwise.
                _support.appendEmptyElement(writer,
                        getNsPrefix(VENDOR_NS) + ":" + REPLACED_CONTEXT_UUID_PAIR,
                        originalUUID2Replacement, theIndent);
            }

        }
    }

    /**
     * Writes a uuid/branch-name element only for branches whose UUID was recorded while writing
     * elements, so branches that no written element belongs to are left out.
     */
    private void appendBranchMapAsXML(Writer writer, Map<String, String> branchesUuid2NameMap, boolean theIndent)
            throws IOException {

        for (Map.Entry<String, String> branch2UUIDEntry : branchesUuid2NameMap.entrySet()) {
            if (_branchesToExport.contains(branch2UUIDEntry.getKey())) {
                Map<String, String> branch2UUID = new HashMap<String, String>();
                branch2UUID.put("uuid", branch2UUIDEntry.getKey());
                branch2UUID.put(BRANCH, branch2UUIDEntry.getValue());
                _support.appendEmptyElement(writer,
                        getNsPrefix(VENDOR_NS) + ":" + BRANCH_2_UUID_PAIR, true, branch2UUID,
                        theIndent);
            }
        }
    }

    /**
     * Connects the tree walk to XML output: each callback of the visitor turns a traversal event
     * into open tags, close tags, relation wrappers or progress steps.
     */
    private void appendObjectAsXML(final Writer theXml, final MDFObject theModel, final boolean theIndent,
            final IProgressMonitor monitor) throws MDFXMIInterruptException, MDFXMIWriterRuntimeException {

        iterateIterative(theModel, new IMDFObjectModelTraverseVisitor() {

            @Override
            public boolean visitRelation(MDFReference reference) {

                // Returning false for a filtered reference tells the traversal state to leave out
                // that relation's children.
                if (_filter != null) {
                    String roleNameFullyQualified = reference.getRoleNameFullyQualified();
                    if (_filter.isMetaReferenceFiltered(roleNameFullyQualified, reference.getSource())) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public boolean visitArtifact(MDFObject mdfObject) {
                // The interrupt flag is checked each time an artifact is visited, so a
                // setInterruptExport call from another thread stops the walk at the next step;
                // writeModelText turns the exception into an error status.
                if (_interruptExport) {
                    Log.warning("Export interrupted", new Object[0]); //$NON-NLS-1$
                    throw new MDFXMIInterruptException("Export interrupted");
                }
                // Elements that are not selected, are removed or are filtered are skipped together
                // with their subtree.
                return writeObject(mdfObject);
            }

            @Override
            public void artifactStarted(MDFObject mdfObject) {
                // Each started artifact counts one unit of monitor progress.
                writeOpenObjectXMLTag(theXml, theIndent, mdfObject);
                monitor.worked(1);
            }

            @Override
            public void artifactFinished(MDFObject mdfObject) {
                writeClosingObjectXMLTag(theXml, theIndent, mdfObject);
            }

            @Override
            public void compositeRelationStarted(MDFReference reference) {
                // Composite relations become wrapper elements named after the shrunk, prefixed
                // role name, and the children are nested inside them.
                openRelation(theXml, theIndent, reference.getRoleNameFullyQualified());

            }

            @Override
            public void compositeRelationFinished(MDFReference reference) {
                closeRelation(theXml, theIndent, reference.getRoleNameFullyQualified());
            }
        });

    }

    /**
     * Depth-first walk using an explicit stack, so the depth of the model tree does not use up the
     * Java call stack; each state object keeps its own child cursor.
     */
    private void iterateIterative(MDFObject root, final IMDFObjectModelTraverseVisitor visitor) {
        final Stack<MDFIterativeTreeTraversalState> toProcess = new Stack<>();

        toProcess.push(new MDFIterativeTreeTraversalState(root, visitor));

        while (!toProcess.isEmpty()) {

            // peek rather than pop: an element stays on the stack until all of its children are
            // processed, and is revisited after each child finishes.
            MDFIterativeTreeTraversalState currentWriterWrapper = toProcess.peek();
            MDFObject artifact = currentWriterWrapper.getMDFObject();

            // ALWAYS CHECK: Determine if we should stop at a particular
            // element
            if (!visitor.visitArtifact(artifact)) {
                toProcess.pop();
                continue;
            }

            // INITIALLY: mark as openend and add open tag
            if (!currentWriterWrapper.isOpenend()) {
                currentWriterWrapper.markOpenend();
                visitor.artifactStarted(artifact);
            }

            // PROCESS: Process the next child element or mark as finished
            final MDFObject nextChild = currentWriterWrapper.getNextChild();
            if (nextChild == null) {
                visitor.artifactFinished(artifact);
                toProcess.pop();
            } else {
                // Otherwise process child before visiting self again
                toProcess.push(new MDFIterativeTreeTraversalState(nextChild, visitor));
            }
        }
    }

    /**
     * The closing tag uses the same cached name lookup as the opening tag, so both tags match.
     */
    private void writeClosingObjectXMLTag(final Writer theXml, final boolean theIndent, final MDFObject toWrite) {
        try {
            _support.appendCloseElement(theXml, getXMI11Name(toWrite), theIndent);
            theXml.write("\n"); //$NON-NLS-1$
        } catch (IOException e) {
            // The visitor callbacks cannot throw the checked IOException, so it is wrapped in
            // MDFXMIWriterRuntimeException.
            throw new MDFXMIWriterRuntimeException(e);
        }
    }

    private void writeOpenObjectXMLTag(final Writer theXml, final boolean theIndent, final MDFObject toWrite) {
        // Attribute values are added first and reference lists second into the same sorted map;
        // addToAttributeMap detects a name used by both.
        Map<String, CharSequence> attrMap = fillAttributeMap(toWrite);

        addNonCompositeRelations(toWrite, attrMap);

        try {
            _support.appendOpenElement(theXml, getXMI11Name(toWrite), attrMap, theIndent);
            theXml.write("\n"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new MDFXMIWriterRuntimeException(e);
        }
    }

    /**
     * Depending on corresponding flags, decides whether one object is written to XML.
     *
     * @param mdfobject
     * @return true if the object is written
     */
    private boolean writeObject(MDFObject mdfobject) {
        // A null selection means every element is written.
        if ((this._selectedElements != null) && (!this._selectedElements.contains(mdfobject))) {
            return false;
        }

        // Removed objects are logged and skipped instead of being written.
        if (mdfobject.refIsRemoved()) {
            Log.errorMessage("skipping object that has already been removed", //$NON-NLS-1$
                    new Object[0]);
            return false;
        }

        if ((this._filter != null) && (this._filter.isMetaClassFiltered(mdfobject))) {
            return false;
        }

        return true;
    }

    /**
     * Closes a composite relation wrapper; the name comes from the same cache as openRelation, so
     * both tags match.
     */
    private void closeRelation(Writer theXml, boolean theIndent, final String roleNameFullyQualified) {
        final String nameRel = getXMI11Name(roleNameFullyQualified);

        try {
            _support.appendCloseElement(theXml, nameRel, theIndent);
            theXml.write("\n"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new MDFXMIWriterRuntimeException(e);
        }
    }

    /**
     * The relation wrapper is an open element without attributes; its children follow on later
     * lines.
     */
    private void openRelation(Writer theXml, boolean theIndent, final String roleNameFullyQualified) {
        final String nameRel = getXMI11Name(roleNameFullyQualified);

        try {
            _support.appendOpenElement(theXml, nameRel, null, theIndent);
            theXml.write("\n"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new MDFXMIWriterRuntimeException(e);
        }
    }

    /**
     * Builds the sorted XML attribute map for one element: model attributes, a prefixed xmi.id,
     * the uuid, and the checkout and latest flags; it also records MDFFile elements for export.
     */
    private Map<String, CharSequence> fillAttributeMap(MDFObject theElement) {
        // TreeMap makes the attributes come out in alphabetical order of their names.
        Map<String, CharSequence> attrMap = new TreeMap<String, CharSequence>();

        @SuppressWarnings("unchecked")
        IModelBridge<MDFObject, Object, Object, Object> bridge = theElement.mdfGetOutermostPackage().getBridge();

        boolean supportsFeatureInfo = theElement.mdfGetOutermostPackage().supportsFeatureInfo();

        // With feature info, only the class's declared attribute infos are used; without it, names
        // come from MDFObjectUtil so that no missing feature info gets created.
        if (supportsFeatureInfo) {
            for (MDFAttributeInfo mdfAttributeInfo : theElement.mdfGetClass().mdfGetAttributeInfos()) {
                handleAttribute(theElement, attrMap, bridge, mdfAttributeInfo.getName());
            }
        } else {
            // ignore MDF Feature Infos even if they are present
            // accessing the MDF Feature creates Feature if not present

            for (String attrName : MDFObjectUtil.getAllAttributesNames(theElement)) {
                handleAttribute(theElement, attrMap, bridge, attrName);
            }
        }

        String value;
        // Makes sure the id carries exactly one "gsid:" prefix: "abc" becomes "gsid:abc", while
        // "gsid:abc" is kept unchanged.
        if (!theElement.getXMIID().startsWith("gsid:")) {
            value = "gsid:" + theElement.getXMIID();
        } else {
            value = theElement.getXMIID();
        }
        attrMap.put("xmi.id", value);

        // When UUIDs are disabled on the package, neither the uuid attribute nor branch tracking
        // happens.
        if (!((MDFOutermostPackageImpl) theElement.mdfGetOutermostPackage()).areUUIDsDisabled()) {
            String uuid = theElement.getUUID();
            // The branch part of a composed UUID is recorded so the extensions section can map it
            // to its branch name.
            String branchUUID = ComposedUUIDParser.extractBranchUUID(uuid);

            if (branchUUID != null) {
                _branchesToExport.add(branchUUID);
            }

            if (uuid != null) {
                attrMap.put(XML_UID, uuid);
            }
        }
        if (isWriteCheckoutInformation()) {
            if (_copyFlagsFromVersionObject) {
                // The version root is the element itself when it is a container root, otherwise
                // the root of its container.
                MDFObject root = getVersionRoot(theElement);

                // Without a version root, a warning is logged and the element's own flags are
                // written instead.
                if (root == null) {
                    Log.warning("Could not find version object for element {0} with UUID: {1}", //$NON-NLS-1$
                            new Object[] { theElement, theElement.getUUID() });

                    // as a fallback, we use the flags of the element itself...
                    attrMap.put("gmd.checkout",
                            String.valueOf(((GMDObject) theElement).isCheckedout()));
                    attrMap.put("gmd.latest",
                            String.valueOf(((GMDObject) theElement).isNewestRevision()));
                } else {
                    attrMap.put("gmd.checkout",
                            String.valueOf(((GMDObject) root).isCheckedout()));
                    attrMap.put("gmd.latest",
                            String.valueOf(((GMDObject) root).isNewestRevision()));
                }
            } else {
                attrMap.put("gmd.checkout",
                        String.valueOf(((GMDObject) theElement).isCheckedout()));
                attrMap.put("gmd.latest",
                        String.valueOf(((GMDObject) theElement).isNewestRevision()));
            }
        }

        // MDFFile elements become zip attachments: all of them with exportAllFiles, otherwise only
        // those the package's file manager reports as managed; with no file manager, none are
        // attached.
        if (theElement instanceof MDFFile) {
            if (this._exportAllFiles) {
                this._filesToExport.add((MDFFile) theElement);
            } else {
                IMDFFileManager fileManager = theElement.mdfGetOutermostPackage().getFileManager();

                if ((fileManager != null) && (fileManager.isManagedFile((MDFFile) theElement))) {
                    this._filesToExport.add((MDFFile) theElement);
                }
            }
        }

        return attrMap;
    }

    /**
     * Adds one attribute to the map unless it is volatile, filtered, empty with no initial value,
     * or equal to its initial value; rich texts are also recorded for zip export.
     */
    @SuppressWarnings("boxing")
    protected void handleAttribute(MDFObject theElement, Map<String, CharSequence> attrMap,
            IModelBridge<MDFObject, Object, Object, Object> bridge, String attrName) {

        if (bridge.isVolatileAttribute(attrName)) {
            return;
        }

        if ((this._filter != null) && (this._filter.isMetaAttributeFiltered(attrName, theElement))) {
            return;
        }

        try {
            // A null value is treated as the empty string for the checks that follow.
            Object attributeValue = theElement.refGetAttributeValue(attrName);
            if (attributeValue == null) {
                attributeValue = ""; //$NON-NLS-1$
            }

            final Object initialValue = theElement.mdfGetInitialValue(attrName);

            // Example: a null value with a null initial value becomes "" and is skipped here, so
            // unset attributes write nothing.
            if ("".equals(attributeValue) && initialValue == null) {
                return;
            }

            // A null value with initial value "" also ends up here as "" and is skipped as
            // unchanged.
            if (Objects.equals(attributeValue, initialValue)) {
                // we should not export values which are the initial value!
                return;
            }

            String value = null;

            // A rich text writes its escaped text inline and registers itself by UUID together
            // with an (attribute name, element) owner pair for the rich text export.
            if (attributeValue instanceof MDFRichText) {
                value = XMLSupport.xmlEscape(attributeValue.toString());

                MDFRichText richText = (MDFRichText) attributeValue;
                this._richTexts.put(richText.getUUID(), richText);

                // The owner set is created on first use, so one rich text shared by several
                // attributes or elements collects all of its owners.
                if (_richTextOwners.get(richText.getUUID()) == null) {
                    Set<Pair<String, MDFObject>> owners = new HashSet<Pair<String, MDFObject>>();
                    _richTextOwners.put(richText.getUUID(), owners);
                }
                _richTextOwners.get(richText.getUUID()).add(new Pair<String, MDFObject>(attrName, theElement));
            } else {
                // Dates use ISO 8601 or MDFObjectUtil's default string form, depending on
                // setConvertDateToISO8601String.
                if (attributeValue instanceof Date) {
                    if (_isConvertDateToISO8601) {
                        value = MDFObjectUtil.convertToISO8601String((Date) attributeValue);
                    } else {
                        value = MDFObjectUtil.convertToString((Date) attributeValue);
                    }
                } else {
                    value = XMLSupport.xmlEscape(attributeValue.toString());
                }
            }

            attrMap.put(attrName, value);
        } catch (IllegalArgumentException e) {
            Log.logException("error on refGetAttributeValue", e, new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Returns the element itself when it is a container root; otherwise returns the root of its
     * container, which can be null.
     */
    private MDFObject getVersionRoot(MDFObject obj) {
        if (obj.mdfIsMDFContainerRoot()) {
            return obj;
        }

        return obj.mdfGetMDFContainer().mdfGetRoot();
    }

    @SuppressWarnings("boxing")
    private void addNonCompositeRelations(MDFObject theElement, Map<String, CharSequence> theAttrMap) {

        // Covers all associations plus the composite parent, so the link back to the parent also
        // appears as an attribute.
        Iterator<MDFReference> referenceIterator = theElement
                .mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL_ASSOCIATIONS,
                        MDFReferenceIteratorKind.COMPOSITE_PARENT));
        while (referenceIterator.hasNext()) {
            MDFReference reference = referenceIterator.next();

            // The short role name becomes the XML attribute name, while the filter is checked with
            // the fully qualified name.
            String roleName = reference.getRoleName();
            String roleNameFully = reference.getRoleNameFullyQualified();

            if ((this._filter != null)
                    && (this._filter.isMetaReferenceFiltered(roleNameFully, theElement))) {
                continue;
            }
            Iterator<MDFObject> iterator = reference.iterator();
            while (iterator.hasNext()) {
                MDFObject relationObject = iterator.next();

                // Targets outside the selection or of a filtered class are left out, so no
                // reference points at an element missing from the output.
                if (((this._selectedElements != null) && (!this._selectedElements.contains(relationObject)))
                        || ((this._filter != null)
                                && (this._filter.isMetaClassFiltered(relationObject)))) {
                    continue;
                }
                addToAttributeMap(theAttrMap, roleName, relationObject);
            }
        }
    }

    /**
     * Appends the target's id to the attribute entry for relName; a StringBuilder value marks a
     * relation list, and a String value marks a model attribute.
     */
    private void addToAttributeMap(Map<String, CharSequence> theAttrMap, final String relName,
            final RefObject relationObject) {

        if (relationObject.refIsRemoved()) {
            Log.errorMessage("skipping object that has already been removed", //$NON-NLS-1$
                    new Object[0]);
            return;
        }

        // When a model attribute already uses this name, the clash is logged and the relation
        // target is dropped.
        CharSequence charSequence = theAttrMap.get(relName);
        if ((charSequence != null)
                && (!(charSequence instanceof StringBuilder))) {
            Log.errorMessage("{0} is an attribute and also a relation", //$NON-NLS-1$
                    new Object[] { relName });
            return;
        }

        StringBuilder stringBuilder = (StringBuilder) charSequence;

        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
            theAttrMap.put(relName, stringBuilder);
        } else {
            // Several targets end up space-separated, for example "gsid:a gsid:b".
            stringBuilder.append(" ");
        }

        // like the xmi.id, a reference carries exactly one "gsid:" prefix
        stringBuilder.append(relationObject.getXMIID().startsWith("gsid:") ? "" : "gsid:").append(relationObject.getXMIID());
    }

    /**
     * Element name for an object, cached by type name; for type "a.b.C" with prefix "UML" it
     * yields "UML:b.C".
     */
    private String getXMI11Name(MDFObject element) {

        final String longName = element.refGetType();

        String result = _longName2XMI11Name.get(longName);
        if (result == null) {
            String nsURI = getNsURI(element);
            String nsPrefix = getNsPrefix(nsURI);

            result = nsPrefix + ":" + shrinkName(longName);
            _longName2XMI11Name.put(longName, result);
        }

        return result;
    }

    /**
     * With V_1_1_0 the URI comes from the element's metaclass; otherwise every element uses the
     * UML 1.4 URI.
     */
    private String getNsURI(MDFObject element) {
        if (_exporterVersion.equals(XMIExporterVersion.V_1_1_0)) {
            return MDFObjectUtil.getNsURI(element);
        } else {
            return UML_VERSION_1_4;
        }
    }

    /**
     * Returns "UML" whenever the version is not V_1_1_0 or the prefix map has not been built.
     */
    private String getNsPrefix(String nsURI) {
        if (_exporterVersion.equals(XMIExporterVersion.V_1_1_0) && _nsURI2nsPrefix != null) {
            return _nsURI2nsPrefix.get(nsURI);
        } else {
            return "UML";
        }
    }

    /**
     * Element name for a fully qualified role name such as "p.Cls.role": the owner "p.Cls" is
     * looked up as a class, with a fallback to the bare "Cls", to find the namespace.
     */
    private String getXMI11Name(String longName) {
        String result = _longName2XMI11Name.get(longName);
        if (result == null) {
            String relationOwner = longName.substring(0, longName.lastIndexOf('.'));

            Class<? extends MDFObject> class4LocalName = (Class<? extends MDFObject>) _xmiReader
                    .getClass4LocalName(relationOwner);
            if (class4LocalName == null) {
                class4LocalName = (Class<? extends MDFObject>) _xmiReader
                        .getClass4LocalName(relationOwner.substring(relationOwner.lastIndexOf('.') + 1));
            }
            // The owner class and the bridge's generic extend give the namespace URI, and that URI
            // then gives the prefix.
            String nsURI = MDFObjectUtil.getNsURI(class4LocalName, _bridge.getGenericExtend());
            String nsPrefix = getNsPrefix(nsURI);

            result = nsPrefix + ":" + shrinkName(longName);
            _longName2XMI11Name.put(longName, result);
        }

        return result;
    }

    /**
     * Keeps only the last two dot-separated segments: "a.b.C.role" becomes "C.role", while
     * "C.role" and "X" stay unchanged.
     */
    private String shrinkName(String longName) {
        String returnName = longName;
        if (longName.indexOf('.') > -1) {
            final String prefix = longName.substring(0, longName.lastIndexOf('.'));
            if (prefix.indexOf('.') > -1) {
                returnName = longName.substring(prefix.lastIndexOf('.') + 1);
            }
        }

        return returnName;
    }

    /**
     * Writes XMI.header: the metamodel with model name and version, and a documentation block
     * holding the optional DB model info, the exporter and exporter version (bridges of type
     * IMDFModelBridge only) and a notice.
     */
    private void appendXMIHeader(Writer theXml, boolean theIndent, MDFObject theModel) throws IOException {
        _support.appendOpenElement(theXml, XMI_HEADER, null, theIndent);
        theXml.write("\n"); //$NON-NLS-1$
        Map<String, String> attrMap = new HashMap<String, String>();
        MDFOutermostPackage outermostPackage = theModel.mdfGetOutermostPackage();

        attrMap.put(XMI_MODEL_NAME, Convert.toString(outermostPackage.mdfGetModelName()));
        attrMap.put(XMI_MODEL_VERSION, Convert.toString(outermostPackage.mdfGetModelVersion()));
        _support.appendEmptyElement(theXml, XMI_METAMODEL, attrMap, theIndent);
        theXml.write("\n"); //$NON-NLS-1$
        _support.appendOpenElement(theXml, XMI_DOCUMENTATION, null, theIndent);

        theXml.write("\n");

        appendModelInfoIfNecessary(theXml, theIndent);

        IModelBridge<MDFObject, Object, Object, Object> bridge = outermostPackage.getBridge();

        if (bridge instanceof IMDFModelBridge) {
            IMDFModelBridge<?, ?, ?> mdfBridge = (IMDFModelBridge<?, ?, ?>) bridge;
            String exporter = mdfBridge.getExporter();

            // When the bridge names no exporter, the application name constant is written instead.
            if (exporter == null) {
                exporter = APPLICATIONNAME;
            }

            _support.appendValueElement(theXml, XMI_EXPORTER, null, exporter, theIndent);
            theXml.write("\n"); //$NON-NLS-1$
            _support.appendValueElement(theXml, XMI_EXPORTER_VERSION, null,
                    _exporterVersion.toString(), theIndent);
            theXml.write("\n"); //$NON-NLS-1$
        }

        _support.appendValueElement(theXml, XMI_NOTICE, null, HeaderUtilities.createNotice(),
                theIndent);
        theXml.write("\n"); //$NON-NLS-1$
        _support.appendCloseElement(theXml, XMI_DOCUMENTATION, theIndent);
        theXml.write("\n"); //$NON-NLS-1$
        _support.appendCloseElement(theXml, XMI_HEADER, theIndent);
        theXml.write("\n"); //$NON-NLS-1$
    }

    /**
     * Writes the DB model element only when model info has been set; the uuid attribute is added
     * only when the model info has a UUID.
     */
    protected void appendModelInfoIfNecessary(Writer theXml, boolean theIndent) throws IOException {
        if (_modelInfo != null) {
            HashMap<String, String> attrMap = new HashMap<String, String>();
            attrMap.clear();

            if (_modelInfo.getModelUUID() != null) {
                attrMap.put(XML_UID, _modelInfo.getModelUUID());
            }

            attrMap.put(XMI_DBMODEL_MAJOR_VERSION, Convert.toString(_modelInfo.getMajorVersion()));
            attrMap.put(XMI_DBMODEL_MINOR_VERSION, Convert.toString(_modelInfo.getMinorVersion()));
            _support.appendEmptyElement(theXml, XMI_DBMODEL, attrMap, theIndent);
            theXml.write("\n"); //$NON-NLS-1$
        }
    }

    /**
     * Set the elements that should be written. The default behavior is to write
     * all elements.
     *
     * @param selectedElements
     *            container of MDFObject-representatives of RefObjects
     */
    public void setSelectedElements(Collection<RefObject> selectedElements) {
        // A null argument leaves any earlier selection in place; otherwise the given elements are
        // copied into a new set.
        if (selectedElements != null) {
            this._selectedElements = new HashSet<RefObject>();
            this._selectedElements.addAll(selectedElements);
        }
    }

    /**
     * A null filter turns filtering off; a non-null filter also turns off writing the model cache.
     */
    public void setFilter(IXMIMDFModelFilter theFilter) {
        this._filter = theFilter;
    }

    /**
     * Set to true if you want that during the export of all rich texts a temp
     * db is created.
     *
     * @param createTempDB
     */
    public void setCreateTempDbForRichTextExport(boolean createTempDB) {
        this._createTempDBForRichTextExport = createTempDB;
    }

    public boolean isCreateTempDbForRichTextExport() {
        return this._createTempDBForRichTextExport;
    }

    /**
     * @return whether the checkout and latest flags are written
     **/
    public boolean isWriteCheckoutInformation() {
        return _writeCheckoutInformation;
    }

    /**
     * @param writeCheckoutInformation
     **/
    public void setWriteCheckoutInformation(boolean writeCheckoutInformation) {
        _writeCheckoutInformation = writeCheckoutInformation;
    }

    /**
     * Interrupt the current export.
     *
     * @param interruptExport
     */
    public void setInterruptExport(boolean interruptExport) {
        // The flag is volatile, so a call from another thread is seen at the next artifact visit
        // during the walk.
        this._interruptExport = interruptExport;
    }


    /**
     * Stream-based entry point; unlike the File variant it does not reset
     * _copyFlagsFromVersionObject or the succession number, creates no directories, and does not
     * disable default value services.
     */
    public IStatus writeModel(OutputStream os, MDFObject theModel, boolean noZipfile, boolean theIndent,
            IProgressMonitor monitor) throws MDFXMIWriterException {
        if (theModel == null) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.No_model_supplied.text")); //$NON-NLS-1$
        }

        return theModel.mdfGetOutermostPackage().getMdfScopeHandler()
                .runScopeDisabled(new ICallable<IStatus, MDFXMIWriterException>() {

                    @Override
                    public IStatus call() throws MDFXMIWriterException {
                        IStatus success;

                        if (_doStatusOutput) {
                            Log.printStatusBar(Messages.getString("MDFXMIWriter.Writing_XMI-file.text"), //$NON-NLS-1$
                                    new Object[0]);
                        }

                        if (noZipfile) {
                            success = writeModelText(os, theModel, theIndent, monitor);

                        } else {
                            // No authority model file and no model path are passed, so
                            // writeAuthorityModelFile does nothing for stream output.
                            success = writeExtendedZipFile(os, theModel, theIndent, null, null, monitor);
                        }

                        if (_doStatusOutput) {
                            Log.printInfoText(Messages.getString("MDFXMIWriter.Writing_XMI-file-DONE.text"), //$NON-NLS-1$
                                    new Object[0]);
                        }
                        if (_doStatusOutput) {
                            Log.printStatusBar("MDFXMIWriter.ready", new Object[0]); //$NON-NLS-1$
                        }

                        return success;
                    }
                });
    }

    /**
     * Wraps os in a UTF-8 writer and builds the XML; closing the writer also closes the caller's
     * stream.
     */
    private IStatus writeModelText(OutputStream os, MDFObject theModel, boolean theIndent, IProgressMonitor monitor)
            throws MDFXMIWriterException {

        try (Writer w = new OutputStreamWriter(os, "UTF-8")) { //$NON-NLS-1$
            if (_doOutput) {
                Log.printInfoText(Messages.getString("MDFXMIWriter.build_xml.text"), new Object[0]); //$NON-NLS-1$
            }
            buildXML(w, theModel, theIndent, monitor);
            if (_doOutput) {
                Log.printInfoText(Messages.getString("MDFXMIWriter.build_done.text"), new Object[0]); //$NON-NLS-1$
            }
        } catch (MDFXMIInterruptException e) {
            return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFXMIWriter.UnknownError")); //$NON-NLS-1$
        } catch (IOException ex) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), //$NON-NLS-1$
                    ex);
        }

        return Status.OK_STATUS;
    }

    private IStatus writeExtendedZipFile(OutputStream os, MDFObject theModel, boolean theIndent,
            File authorityModelFile, String pathOfModelFile, IProgressMonitor monitor) throws MDFXMIWriterException {
        IStatus status;

        // Same 64 KiB buffered UTF-8 archive as the File variant, but over the caller's stream;
        // queued entries are not deleted afterwards.
        try (ZipOutputArchive zipOutputArchive = new ZipOutputArchive(
                new BufferedOutputStream(os, 64 * 1024), "UTF-8", 1, null) //$NON-NLS-1$
        ) {
            status = writeExtendedZip(zipOutputArchive, theModel, theIndent, authorityModelFile, pathOfModelFile,
                    monitor);
        } catch (IOException ex) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), //$NON-NLS-1$
                    ex);
        }  catch (NullPointerException ex) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.UnknownError"), ex); //$NON-NLS-1$
        }

        return status;
    }

    /**
     * Fills the archive in order: model cache, XML model with files and rich texts, authority
     * model file, DB info; it returns the first error status it sees.
     */
    private IStatus writeExtendedZip(ZipOutputArchive zipOutputArchive, MDFObject theModel, boolean theIndent,
            File authorityModelFile, String pathOfModelFile, IProgressMonitor monitor) throws MDFXMIWriterException {
        IStatus status = Status.OK_STATUS;
        IStatus writeStatus = Status.OK_STATUS;
        // Cleared per export so that only failures from this run are deleted afterwards.
        _entriesToRemove.clear();

        try {
            writeStatus = writeModelCache(theModel, zipOutputArchive);

            // A failed cache is remembered, but writing continues so the XML can still be
            // produced.
            if (writeStatus.getSeverity() == IStatus.ERROR) {
                status = writeStatus;
            }

            writeStatus = writeModel(theModel, theIndent, zipOutputArchive, monitor);

            if (IStatus.ERROR == writeStatus.getSeverity()) {
                // I/O failures from the XML step are raised as exceptions; other errors return
                // early and skip the authority file and DB info.
                if (writeStatus.getException() instanceof IOException) {
                    // do not hide this exception
                    throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), //$NON-NLS-1$
                            (Exception) writeStatus.getException());
                } else {
                    // A cache error recorded earlier takes precedence over the XML error.
                    if (status.isOK()) {
                        status = writeStatus;
                    }
                    return status;
                }
            }

            writeAuthorityModelFile(authorityModelFile, pathOfModelFile, zipOutputArchive);

            writeDbInfos(zipOutputArchive);
        } catch (IOException ex) {
            throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), //$NON-NLS-1$
                    ex);
        }
        return status;
    }

    /**
     * Rich texts are exported before files, and the two results are merged for one report; both
     * rely on collections filled during buildXML.
     */
    private void writeFilesAndRichTexts(MDFObject model, ZipOutputArchive zipOutputArchive,
            IProgressMonitor monitor) {
        if (this._doNotExportFilesAndRichtexts) {
            return;
        }
        final RichTextExportResult richTextExportResult = writeRichTextAttributes(zipOutputArchive,
                model.mdfGetOutermostPackage(), monitor);
        final FileExportResult fileExportResult = writeFiles(zipOutputArchive, monitor);

        FileActionsInfoViewPrinterRegistry.getResultPriniter().mergeAndPrintExportResults(richTextExportResult,
                fileExportResult);
    }

    private IStatus writeModel(final MDFObject model, final boolean indent, final ZipOutputArchive zipOutputArchive,
            IProgressMonitor monitor) {

        // Example: in onlyModelCache mode, an empty model.xmi entry is written and CANCEL is
        // returned; CANCEL is not ERROR, so files and rich texts are still exported.
        final ZipEntry entry = new ZipEntry(MODEL_SECTION);
        // CANCEL is the status used when the XML is not built.
        IStatus status = Status.CANCEL_STATUS;

        try {
            if (this._writerMode != MDFXMIWriterMode.onlyXml && this._writerMode != MDFXMIWriterMode.all) {
                try {
                    zipOutputArchive.putNextEntry(entry);
                    zipOutputArchive.closeEntry();
                } catch (IOException e) {
                    status = ResultStatus.createError(MODEL_SECTION,
                            Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), e); //$NON-NLS-1$

                }
                return status;
            } else {
                // The XML goes through a 64 KiB UTF-8 writer over the entry's stream, and closing
                // the writer ends the entry.
                try (Writer writer = new BufferedWriter(new OutputStreamWriter(zipOutputArchive.getOutputStream(entry, null), "UTF-8"), 64 * 1024)) //$NON-NLS-1$
                {
                    if (this._doOutput) {
                        Log.printInfoText(Messages.getString("MDFXMIWriter.build_xml.text"), new Object[0]); //$NON-NLS-1$
                    }
                    buildXML(writer, model, indent, monitor);

                    status = ResultStatus.createOK(MODEL_SECTION);
                } catch (Exception e) {
                    Log.logException("", e, new Object[0]); //$NON-NLS-1$
                    status = ResultStatus.createError(MODEL_SECTION, e.getLocalizedMessage(), e);
                }
            }
        } finally {
            // Files and rich texts are exported only when the model step has not failed, in both
            // the XML branch and the empty-entry branch.
            if (status.getSeverity() != IStatus.ERROR) {
                writeFilesAndRichTexts(model, zipOutputArchive, monitor);
            }
        }

        return status;
    }

    /**
     * Serialises the whole package into model.cache; returns CANCEL without writing when
     * serialisation is unsupported, a selection or filter is set, or the mode excludes the cache.
     */
    private IStatus writeModelCache(MDFObject model, ZipOutputArchive zipOutputArchive) {
        IStatus status = Status.CANCEL_STATUS;

        MDFOutermostPackageImpl outermostPackageImpl = (MDFOutermostPackageImpl) model.mdfGetOutermostPackage();
        if (!outermostPackageImpl.supportsSerialization()) {
            return status;
        }

        if ((this._selectedElements != null) || (this._filter != null)) {
            return status;
        }

        if (this._writerMode != MDFXMIWriterMode.onlyModelCache && this._writerMode != MDFXMIWriterMode.all) {
            return status;
        }

        final ZipEntry modelCache = new ZipEntry(MODELCACHE_SECTION);
        try (ObjectOutputStream cacheOutputStream = new ObjectOutputStream(
                new BufferedOutputStream(zipOutputArchive.getOutputStream(modelCache, null)));) {

            // The third serialisation flag is the negation of isWriteCheckoutInformation, so
            // turning off checkout output also affects the cache.
            outermostPackageImpl.writeModel(cacheOutputStream, new MDFOutermostPackageImpl.SerializationEnvironment(
                    null,
                    false,
                    !this.isWriteCheckoutInformation(),
                    false, 2));

        } catch (Exception ex) {
            // A failed cache is logged, reported with code 9999, and queued for removal so no
            // partial cache stays in the file.
            Log.logException("Cache file could not be written. So we throw cache away.", ex, new Object[0]); //$NON-NLS-1$
            status = ResultStatus.createError(Messages.getString("MDFXMIWriter.writingCacheFailed"), "vellavex.mdf", //$NON-NLS-1$ //$NON-NLS-2$
                    9999, ex, MODELCACHE_SECTION);
            this._entriesToRemove.add(MODELCACHE_SECTION);
        }

        return status;
    }

    private void writeDbInfos(ZipOutputArchive zipOutputArchive) {
        // Writes no DB info entry while _dbInfos is null.
        if (_dbInfos == null) {
            return;
        }

        ZipEntry entry = new ZipEntry(DB_INFO_TXT);

        try (BufferedWriter bwriter = new BufferedWriter(
                new OutputStreamWriter(zipOutputArchive.getOutputStream(entry, null)), 64 * 1024)) {
            bwriter.write(_dbInfos);
        } catch (IOException e) {
            Log.logException("Problem writing DB Infos in File", e, new Object[0]);
            // A failed entry is queued for deletion, and the export carries on.
            this._entriesToRemove.add(DB_INFO_TXT);
        }
    }

    /**
     * Read by handleAttribute to choose the Date format.
     */
    private boolean _isConvertDateToISO8601;
    /**
     * Set in buildXML from the bridge; used to resolve relation owner classes by local name.
     */
    private XmiReader _xmiReader;

    /**
     * Hand over true, if you want Date values to be exported as ISO 8601
     * strings.
     * 
     * @param convert
     */
    public void setConvertDateToISO8601String(boolean convert) {
        this._isConvertDateToISO8601 = convert;
    }

    /**
     * Set at the start of buildXML from the model's outermost package.
     */
    private IMDFModelBridge<Object, Object, Object> _bridge;

    private String _dbInfos = null;

    /**
     * Values below zero mean no succession number is passed to the file export.
     */
    private long _pvSuccessNumberForFiles = -1;

    /**
     * Default mode all writes both the XML and the model cache.
     */
    private MDFXMIWriterMode _writerMode = MDFXMIWriterMode.all;

    /**
     * Names of zip entries whose writing failed; the File-based zip writer deletes them after the
     * archive closes.
     */
    private List<String> _entriesToRemove = new ArrayList<String>();

    private static final String XML_UID = "xmi.uuid";

    /**
     * Zip entry name of the XML model.
     */
    private static final String MODEL_SECTION = "model.xmi";
    private static final String MODELCACHE_SECTION = "model.cache";

    private static final String XMI_TAG = "XMI";

    private static final String XMI_CONTENT = XMI_TAG + ".content";

    /** UML 1.4 namespace URI */
    private static final String UML_VERSION_1_4 = "omg.org/UML/1.4";

    /** default exporter version */
    public static final XMIExporterVersion VERSIONNAME = XMIExporterVersion.V_1_0_0;

    private static final String BRANCH_2_UUID_PAIR = "Branch2UUID";

    private static final String REPLACED_CONTEXT_UUID_PAIR = "ContextUUIDReplacements";

    /** XMI Header */
    private static final String XMI_HEADER = XMI_TAG + ".header";

    /** meta model */
    private static final String XMI_METAMODEL = XMI_TAG + ".metamodel";

    /** model name */
    private static final String XMI_MODEL_NAME = "xmi.name";

    /** model version */
    private static final String XMI_MODEL_VERSION = "xmi.version";

    /** XMI documentation */
    private static final String XMI_DOCUMENTATION = XMI_TAG + ".documentation";

    /** XMI DBModel */
    private static final String XMI_DBMODEL = XMI_TAG + ".dbmodel";

    /** MajorVersion attribute */
    private static final String XMI_DBMODEL_MAJOR_VERSION = "xmi.majorVersion";

    /** MinorVersion attribute */
    private static final String XMI_DBMODEL_MINOR_VERSION = "xmi.minorVersion";

    /**
     * the application name written as exporter if the bridge provides none
     */
    public static final String APPLICATIONNAME = "PREEvision";

    /** the default value for the extender */
    private static final String VENDOR_NAME = "Example Vendor";

    /**
     * Key used to look up the vendor prefix in _nsURI2nsPrefix when writing extension elements.
     */
    private static final String VENDOR_NS = "http://vendor.example/";

    /** XMI Exporter */
    private static final String XMI_EXPORTER = XMI_TAG + ".exporter";
    /** XMI Exporter Version */
    private static final String XMI_EXPORTER_VERSION = XMI_TAG + ".exporterVersion";

    /** XMI Notice */
    private static final String XMI_NOTICE = XMI_TAG + ".notice";

    /** extender attrName */
    private static final String EXTENDER = "xmi.extender";

    /** branch name attribute */
    private static final String BRANCH = "branch";

    /** XMI Extensions */
    private static final String XMI_EXTENSIONS = XMI_TAG + ".extensions";

}
/* MDFXMIWriter */
