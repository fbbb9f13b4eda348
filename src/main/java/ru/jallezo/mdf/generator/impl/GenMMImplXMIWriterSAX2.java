/*
 * Generates the Java source of a SAX2-based XMI writer class for one MOF package, writing it line
 * by line through the inherited output helpers. The constructor drives everything: it writes the
 * package and imports, opens a final class extending XMI11WriterSAX2, calls each generate method
 * in a fixed order and closes the output in a finally block. Model data comes from the generator's
 * collections of classes, associations and enumeration types, and each generate method walks them
 * to emit one generated method. Three sets are shared between steps: generateAssociations fills
 * the tracked classes that collectAttributes parts test, and the namespace and struct sets are
 * read by the generators that run last, so the call order in the constructor matters.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;
import ru.jallezo.mdf.impl.xmi.writers.XMLWriter;
import ru.jallezo.mdf.mof.MOF;

public class GenMMImplXMIWriterSAX2 extends GenMMImplWriter
{
    /**
     * Namespace prefixes recorded by getXMINamespace. Each becomes a pair of _NAMESPACE_PREFIX and
     * _NAMESPACE_URI constants in generateUsedNamespaces and a row of forceNSInfo, so only entries
     * present when those steps run are emitted.
     */
    private Set          _usedNamespaces = new HashSet();
    /**
     * Structure types for which generateUsedStructs emits a processStruct overload; HashSet
     * iteration means the overloads come out in no fixed order.
     */
    private Set          _usedStructs    = new HashSet();
    /**
     * MOF classes whose instances the generated writer collects into an extent_ Set field. Filled
     * by generateAssociations and read by generateCollectAttributesPart, which therefore depends
     * on associations having been generated first.
     */
    private Set _trackedClasses = new HashSet();

    /**
     * Constructing this object is the generation: the whole class is written before the
     * constructor returns, into the package named by the generator property
     * impl.repository.package.
     */
    public GenMMImplXMIWriterSAX2(GenMM g, MDFOutermostPackage r, JMIUtil jmi, MofPackage p)
            throws IOException, GGenException
    {
        // The output file is named after the JMI writer name for the package plus .java, and the
        // same name is used for the generated class and its constructor.
        super(g, g.getProperty("impl.repository.package"), _jmi.nameOfXMIWriter(p) + ".java", jmi);
        String nm = _jmi.nameOfXMIWriter(p);
        // The try/finally makes close run even when a generate step throws, such as the
        // RuntimeException for an unknown data type or a missing namespace mapping.
        try {
            prolog();
            line("package "     + g.getProperty("impl.repository.package") + ";");
            // Imports are taken from the packages of the runtime classes, so the generated file
            // names the packages those classes actually live in.
            line("import "      + MDFObjectImpl.class.getPackage().getName() + ".*;");
            line("import javax.jmi.xmi.*;");
            line("import "      + MDFObject.class.getPackage().getName() + ".*;");
            line("import "      + XMLWriter.class.getPackage().getName() + ".*;");
            line("import org.xml.sax.*;");
            line("import org.xml.sax.helpers.*;");
            line("import java.util.*;");
            println();

            // The generated class is final and extends XMI11WriterSAX2; the emitted getAttributes
            // calls super.getAttributes, so the base class supplies the starting map.
            line("public final class " + nm + " extends " + XMI11WriterSAX2.class.getCanonicalName());
            sblock();
            line("public " + nm + "()");
            sblock();
            eblock();
            println();

            // The emitted members appear in the generated class in the order of these calls.
            generateProcessContentAsElements();
            println();

            // Must run before any collectAttributes part is generated, because it fills
            // _trackedClasses and emits the extent_ Set fields those parts add instances to.
            generateAssociations();
            println();

            generateGetValueForEnum();
            println();

            generateCollectAttributes();
            println();

            getAttributes();
            println();

            generateGetLinkedWithAttributeValues();
            println();

            generateGetMDFRichTextAttributes();
            println();

            generateGetElementName();
            println();

            // These two steps read the shared sets, so they come after the per-class steps;
            // forceNSInfo, emitted next, refers to the constants that generateUsedNamespaces
            // writes.
            generateUsedStructs();
            println();

            generateUsedNamespaces();
            println();

            generateForceNSInfo();
            // Closes the generated class body opened after the class declaration.
            eblock();
        }
        finally {
            close();
        }
    }

    /**
     * Emits getValueForEnum as a chain of tests mapping each label of every enumeration type known
     * to the generator to its label with the prefix removed by unprefixEnumLabel. Constants are
     * referenced as package.Interface.ID, or package.InterfaceEnum.ID when the JMI mapping has
     * enum interface support; for an unprefixed label lnm the constant name is
     * NameUtil.getId3(lnm) and the returned string is lnm itself.
     */
    public void generateGetValueForEnum() {
        println();
        line("/**");
        line(" * Returns string presentation of enumeration value.");
        line(" * ");
        line(" * @param val     enumeration value");
        line(" * @return        string presentation of enumeration value");
        line(" */");
        line("public String getValueForEnum( Object val )");
        sblock();
        Iterator i = getGenerator().getAllEnumerationTypes().iterator();
        while (i.hasNext()) {
            EnumerationType type = (EnumerationType)i.next();
            Iterator j = type.getLabels().iterator();
            while (j.hasNext()) {
                String l = (String)j.next();
                String lnm = JMIUtil.unprefixEnumLabel(type, l);
                // The generated test uses ==, so it matches only the very constant objects
                // referenced here, not equal-looking values.
                sif("val == " + _jmi.javaInterfacePackage(type.getContainer())
                                + "." + _jmi.nameOfInterface(type)
                                + (_jmi.hasEnumInterfaceSupport() ? "Enum." : ".")
                                + NameUtil.getId3(lnm));
                line("return \"" + lnm + "\";");
                eif();
            }
        }
        // Reached only when no test above matched; with no enumeration types in the model the
        // generated body is just this throw.
        line("throw new RuntimeException(\"Enumeration constant: \" + val);");
        eblock();
    }

    /**
     * Emits collectAttributes as a stub that throws UnsupportedOperationException whenever it is
     * called on the generated writer.
     */
    public void generateCollectAttributes() {
        line("public void collectAttributes( MDFObject me, AttributesImpl xe ) throws SAXException");
        sblock();
        line("throw new "
                        + UnsupportedOperationException.class.getCanonicalName()
                        + "(\"generated XMIWriter is no longer supported\");");
        eblock();
    }

    /**
     * Emits collectAttributesPart_N for the given classes, where N is thePart, e.g. thePart 2
     * gives collectAttributesPart_2. Each class gets at most one if (me instanceof T) block: a
     * tracked class opens it at once to fetch the class proxy and add me to its extent set,
     * otherwise it opens before the first feature that produces output. Non-composite class
     * references become processReference or processReferenceList calls and single-valued data-type
     * features become typed process calls; composite and multi-valued data-type features produce
     * no line.
     */
    private void generateCollectAttributesPart(final List classes, final int thePart)
    {
        println();
        line("protected void collectAttributesPart_"
                        + thePart
                        + "( MDFObject me, AttributesImpl xe ) throws SAXException");
        sblock();
        // proxy is declared once per generated method and assigned only inside tracked-class
        // blocks; classifier-level features read through it cast to the class proxy type.
        line(MDFClass.class.getCanonicalName()
                        + " proxy = null;");
        final Iterator i = classes.iterator();
        while (i.hasNext()) {
            MofClass mofClass = (MofClass)i.next();
            String jt = _jmi.type(mofClass);
            boolean isEmpty = true;
            if (_trackedClasses.contains(mofClass)) {
                isEmpty = false;
                sif("me instanceof " + jt);
                line("proxy = " + "(" + MDFClass.class.getCanonicalName() + ")" + "me.refGetClass();");
                // Adds me to the extent_ set field that generateAssociations declared for this
                // class.
                line(getExtentName(mofClass) + ".add(me);");
            }
            Iterator j = mofClass.getContents().iterator();
            while (j.hasNext()) {
                MDFObject o = (MDFObject)j.next();
                if (o instanceof StructuralFeature) {
                    StructuralFeature sf = (StructuralFeature)o;
                    boolean isClass = sf.getType() instanceof MofClass;
                    boolean composite;
                    boolean isCol;
                    if (o instanceof Reference) {
                        Reference r = (Reference)o;
                        // Composition is judged on both ends: if either end is COMPOSITE the
                        // reference counts as composite and produces nothing. References whose
                        // association is derived are skipped before that.
                        AssociationEnd oe = JMIUtil.oppositeEnd(r.getReferencedEnd());
                        if (((Association)oe.getContainer()).isDerived())
                            continue;
                        composite =
                                AggregationKindEnum.COMPOSITE == oe.getAggregation()
                                        || AggregationKindEnum.COMPOSITE == r.getReferencedEnd()
                                                .getAggregation();
                    } else if (o instanceof Attribute) {
                        Attribute a = (Attribute)o;
                        // Derived attributes and those tagged INTERNAL are never written. An
                        // attribute counts as composite exactly when its type is a MofClass, so
                        // class-typed attributes produce nothing either.
                        if (a.isDerived() || _generator.hasTag(a, MDFTag.INTERNAL))
                            continue;
                        composite = isClass;
                    } else {
                        continue;
                    }
                    // Any upper bound other than 1 counts as a collection, including the unbounded
                    // -1: multiplicity 0..1 is single, while 0..* and 1..3 are collections.
                    isCol = sf.getMultiplicity().getUpper() != 1;
                    if (!composite) {
                        if (isClass) {

                            // Opens the instanceof block only if neither the tracking step nor an
                            // earlier feature opened it for this class.
                            isEmpty = sifIsEmpty(isEmpty, jt);

                            // Collection ends use processReferenceList with the getter result,
                            // single-valued ends use processReference.
                            final String pm = (isCol ? "processReferenceList" : "processReference");
                            sline(pm + "(xe, \"" + getName(sf) + "\", ((" + jt);
                            // Instance-level features are read from me cast to T, classifier-level
                            // ones from the proxy cast to TClass; with jt a.b.Foo the receiver is
                            // ((a.b.Foo)me) or ((a.b.FooClass)proxy).
                            print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                            println(JMIUtil.getter(getName(sf)) + " );");
                            continue;
                        }

                        // The type is passed through JMIUtil.dereference and cast to DataType, so
                        // every non-class feature type reaching here must resolve to a DataType or
                        // the cast fails.
                        DataType dt = (DataType)JMIUtil.dereference(sf.getType());
                        if (!isCol) {
                            isEmpty = sifIsEmpty(isEmpty, jt);
                            // The first matching predicate chooses the helper; each helper
                            // receives the XML name from getName and the value read through
                            // JMIUtil.accessor.
                            if (JMIUtil.isString(dt)) {
                                sline("processString(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            if (JMIUtil.isBoolean(dt)) {
                                sline("processBoolean(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            if (JMIUtil.isInteger(dt)) {
                                sline("processInt(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            if (JMIUtil.isLong(dt)) {
                                sline("processLong(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            if (JMIUtil.isShort(dt)) {
                                sline("processShort(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            if (JMIUtil.isFloat(dt)) {
                                sline("processFloat(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            if (JMIUtil.isDouble(dt)) {
                                sline("processDouble(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            if (JMIUtil.isEnum(dt)) {
                                sline("processEnum(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            if (JMIUtil.isDate(dt)) {
                                sline("processDate(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            if (JMIUtil.isSimpleDate(dt)) {
                                sline("processSimpleDate(xe, \"" + getName(sf) + "\", ((" + jt);
                                print((this.isInstance(sf)) ? ")me)." : "Class)proxy).");
                                println(JMIUtil.accessor(sf) + " );");
                                continue;
                            }
                            // Rich text, BigInteger, BigDecimal, boxed and byte types emit an
                            // unsupportedDataType call naming the type instead of a value;
                            // structures emit nothing at all.
                            if (JMIUtil.isRichText(dt)) {
                                line("unsupportedDataType(\"" + name(dt) + "\");");
                                continue;
                            }
                            if (JMIUtil.isStruct(dt))
                                continue;
                            if (JMIUtil.isBigInteger(dt)) {
                                line("unsupportedDataType(\"" + name(dt) + "\");");
                                continue;
                            }
                            if (JMIUtil.isBigDecimal(dt)) {
                                line("unsupportedDataType(\"" + name(dt) + "\");");
                                continue;
                            }
                            if (JMIUtil.isBoxed(dt)) {
                                line("unsupportedDataType(\"" + name(dt) + "\");");
                                continue;
                            }
                            if (JMIUtil.isByte(dt)) {
                                line("unsupportedDataType(\"" + name(dt) + "\");");
                                continue;
                            }
                            // Any other data type stops generation with a RuntimeException, so a
                            // new kind of data type needs its own branch here.
                            throw new RuntimeException("do not know how to handle " + dt);
                        }

                    }
                }
            }
            // isEmpty false means an instanceof block was opened for this class and must be closed
            // here.
            if (!isEmpty) {
                eif();
            }
        }

        eblock();
    }

    /**
     * Emits getAttributes, which starts from the base class map and, for each class with at least
     * one non-INTERNAL Attribute, adds one entry per written attribute keyed by its fully
     * qualified name, with the value converted by getStringValue. Classes are split into chunks of
     * 200, chained through internalGetAttributes_N calls, so no single generated method holds the
     * whole model.
     */
    public void getAttributes() throws GGenException
    {
        println();
        line("public Map getAttributes( MDFObject me) throws SAXException");
        sblock();

        // True until the first chunk split; it decides whether a return statement still has to be
        // written for getAttributes itself.
        boolean generateReturn = true;
        line("Map result = super.getAttributes(me);");
        int count = 0;
        for (Iterator iterator = getGenerator().getAllClasses().iterator(); iterator.hasNext();) {
            final Object element = iterator.next();
            count ++;
            // Chunk split, traced: classes 1 to 199 go into getAttributes; at class 200 it writes
            // the call internalGetAttributes_1(me,result) and the return, closes getAttributes and
            // opens internalGetAttributes_1, which then receives class 200. At class 400 that
            // method gets the call to internalGetAttributes_2 and is closed without a return,
            // since it is void.
            if(count % 200 == 0) {
                line("internalGetAttributes_"
                        + count / 200
                        + "(me,result);");
                // Only getAttributes returns the map; the internal methods fill the same result
                // object passed to them.
                if (generateReturn) {
                    generateReturn = false;
                    line("return result;");
                }
                eblock();
                line("public void internalGetAttributes_"
                        + count/200
                        + "( MDFObject me, Map result) throws SAXException");
                sblock();
            }
            MofClass cl = (MofClass)element;
            String jt = _jmi.type(cl);
            boolean isEmpty = true;

            // Classes without a non-INTERNAL Attribute are skipped as a whole, even if they have
            // references; derived attributes still count here although they are not written below.
            boolean containsAttributes = false;
            for (Iterator iter2 = cl.getContents().iterator(); iter2.hasNext();) {
                Object element2 = iter2.next();
                if ((element2 instanceof Attribute)
                        && (!_generator.hasTag((ModelElement)element2,
                                MDFTag.INTERNAL))) {
                    containsAttributes = true;
                    break;
                }
            }

            if (containsAttributes) {
                Iterator j = cl.getContents().iterator();
                while (j.hasNext()) {
                    MDFObject o = (MDFObject)j.next();
                    if (o instanceof StructuralFeature) {
                        // The instanceof block opens at the first structural feature, before the
                        // filters below, so a class whose features are all skipped still yields an
                        // empty if block.
                        isEmpty = sifIsEmpty(isEmpty, jt);
                        StructuralFeature sf = (StructuralFeature)o;
                        boolean isClass = sf.getType() instanceof MofClass;
                        boolean composite;
                        boolean isCol;
                        if (o instanceof Reference) {
                            Reference r = (Reference)o;
                            // A reference without a referenced end aborts generation with a
                            // GGenException naming the reference and its class.
                            if (r.getReferencedEnd() == null)
                                throw new GGenException("Reference " + r.getName()
                                        + " for class " + cl.getName()
                                        + " has no referenced end");
                            AssociationEnd oe = JMIUtil.oppositeEnd(r.getReferencedEnd());
                            if (((Association)oe.getContainer()).isDerived())
                                continue;
                            composite =
                                    AggregationKindEnum.COMPOSITE == oe.getAggregation()
                                            || AggregationKindEnum.COMPOSITE == r
                                                    .getReferencedEnd().getAggregation();
                        } else if (o instanceof Attribute) {
                            Attribute a = (Attribute)o;
                            if (a.isDerived() || _generator.hasTag(a, MDFTag.INTERNAL))
                                continue;
                            // Writes a comment into the generated code with the attribute name,
                            // qualified name, type name and multiplicity bounds.
                            line("// attribute JD = " + a.getName() + " fully:"
                                    + _jmi.getFullyQualifiedName(sf) + " type="
                                    + a.getType().getName() + " multi="
                                    + a.getMultiplicity().getLower()
                                    + ":" + a.getMultiplicity().getUpper());
                            // Unbounded attributes (upper -1) get their map entry here, with a
                            // trailing comment; as collections they are skipped by the
                            // single-value branches below, so this is their only entry.
                            if(a.getMultiplicity().getUpper() == -1) {
                                writePutMap(
                                        sf, jt, _jmi.getFullyQualifiedName(sf),
                                        "// todo: check if attribute is correct JD 20030812"
                                );
                            }
                            composite = isClass;
                        } else {
                            continue;
                        }
                        isCol = sf.getMultiplicity().getUpper() != 1;

                        // Composite references and every class-typed feature produce no map entry;
                        // only data-type values go on.
                        if (composite || isClass)
                            continue;

                        // Data type field
                        DataType dt = (DataType)JMIUtil.dereference(sf.getType());

                        // Every single-valued kind, including rich text and the big-number, boxed
                        // and byte kinds that collectAttributesPart reports as unsupported,
                        // becomes the same writePutMap call; structures are skipped and an unknown
                        // kind throws. Bounded collections such as 1..3 get no entry.
                        if (!isCol) {
                            if (JMIUtil.isString(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isBoolean(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isInteger(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isLong(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isShort(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isFloat(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isDouble(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isEnum(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isDate(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isSimpleDate(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isRichText(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isStruct(dt))
                                continue;
                            if (JMIUtil.isBigInteger(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isBigDecimal(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isBoxed(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            if (JMIUtil.isByte(dt)) {
                                writePutMap(sf, jt, _jmi.getFullyQualifiedName(sf), "");
                                continue;
                            }
                            throw new RuntimeException("do not know how to handle " + dt);
                        }

                    }
                }
                if (!isEmpty) {
                    eif();
                }
            }

        }
        // Still true when the model has 199 classes or fewer, so getAttributes was never split and
        // needs its return. The closing eblock ends either getAttributes or the last internal
        // method.
        if(generateReturn) {
            generateReturn = false;
            line("return result;");
        }
        eblock();
    }

    /**
     * Emits getLinkedWithAttributeValues, which maps attribute names to the objects reached
     * through each LINKED_WITH-tagged attribute's accessor, taken from
     * JMIUtil.getLinkedWithMethodName, for every class me is an instance of. Entries whose object
     * is null are added only when includeEmpty is true.
     */
    private void generateGetLinkedWithAttributeValues() {
        line("public Map<String,"
                        + MDFObject.class.getCanonicalName()
                        + "> getLinkedWithAttributeValues( MDFObject me, boolean includeEmpty)");
        sblock();
        line("Map<String,"
                        + MDFObject.class.getCanonicalName()
                        + "> result = new HashMap<String,"
                        + MDFObject.class.getCanonicalName()
                        + ">();");
        for (final Iterator iterator = getGenerator().getAllClasses().iterator(); iterator
                .hasNext();) {

            final MofClass mofClass = (MofClass)iterator.next();
            final String type = _jmi.type(mofClass);
            boolean first = true;

            for (final Iterator iter2 = mofClass.getContents().iterator(); iter2.hasNext();) {
                final Object object = iter2.next();
                if ((object instanceof Attribute)
                        && (_generator.hasTag((ModelElement)object, MDFTag.LINKED_WITH))) {

                    final Attribute attribute = (Attribute)object;

                    // The first tagged attribute of a class opens the instanceof block and
                    // declares the local linkedWith; later ones only reassign it, since a second
                    // declaration in the same block would not compile.
                    if (first) {

                        sif("me instanceof " + type);
                        first = false;

                        line("MDFObject linkedWith = "
                                        + " ("
                                        + "("
                                        + type
                                        + ")me)."
                                        + JMIUtil.getLinkedWithMethodName(attribute)
                                        + ";");

                    } else {
                        line("linkedWith = "
                                        + " ("
                                        + "("
                                        + type
                                        + ")me)."
                                        + JMIUtil.getLinkedWithMethodName(attribute)
                                        + ";");
                    }

                    sif("includeEmpty || linkedWith != null");

                    // Keys are the attribute's simple name, so if me matches two classes with
                    // attributes of the same name, the later test in class order overwrites the
                    // earlier entry.
                    line("result.put(" + "\"" + attribute.getName() + "\", linkedWith);");

                    eif();

                }
            }
            // first false means the instanceof block for this class was opened and must be closed.
            if (!first) {
                eif();
            }
        }
        line("return result;");
        eblock();

    }

    /**
     * Emits getMDFRichTextAttributes, mapping attribute names to their MDFRichText values for
     * every non-derived attribute whose type JMIUtil.isRichText accepts. Unlike getAttributes,
     * attributes tagged INTERNAL are not filtered out, and null values are included only when
     * includeEmptyAttributes is true.
     */
    private void generateGetMDFRichTextAttributes() {
        line("public Map<String,"
                        + MDFRichText.class.getCanonicalName()
                        + "> getMDFRichTextAttributes("
                        + MDFObject.class.getSimpleName() + " me, boolean includeEmptyAttributes) throws SAXException");
        sblock();
        line("Map<String,"
                        + MDFRichText.class.getCanonicalName()
                        + "> result = new HashMap<String,"
                        + MDFRichText.class.getCanonicalName()
                        + ">();");
        for (final Iterator iterator = getGenerator().getAllClasses().iterator(); iterator
                .hasNext();) {
            final Object element = iterator.next();
            MofClass cl = (MofClass)element;
            String jt = _jmi.type(cl);
            boolean isEmpty = true;
            boolean firstRichTextAttribute = true;

            Iterator j = cl.getContents().iterator();
            while (j.hasNext()) {
                MDFObject o = (MDFObject)j.next();
                if (o instanceof StructuralFeature) {
                    if(o instanceof Attribute) {
                        final Attribute a = (Attribute)o;
                        final StructuralFeature sf = (StructuralFeature)o;
                        if(!a.isDerived() && JMIUtil.isRichText(a.getType())) {
                            // Only the first rich-text attribute of a class opens the instanceof
                            // block; isEmpty then stays false so the block is closed after the
                            // loop.
                            if(firstRichTextAttribute) {
                                isEmpty = sifIsEmpty(isEmpty, jt);
                                firstRichTextAttribute = false;
                            }
                            line("// attribute JD = " + a.getName() + " fully:"
                                    + _jmi.getFullyQualifiedName(sf) + " type="
                                    + a.getType().getName() + " multi="
                                    + a.getMultiplicity().getLower()
                                    + ":" + a.getMultiplicity().getUpper());
                            // The generated code evaluates the accessor twice, once for the null
                            // test and once for the put.
                            sif("includeEmptyAttributes || ((" + jt + ")me)." +
                                    JMIUtil.accessor(sf) + " != null");
                            line("result.put(\""
                                    + a.getName()
                                    + "\",((" + jt + ")me)." +
                                    JMIUtil.accessor(sf) + ");");
                            eif();
                        }
                    }
                }
            }
            if (!isEmpty) {
                eif();
            }
        }
        line("return result;");
        eblock();
    }

    /**
     * Writes one getAttributes map entry: the key is theName, the value is getStringValue of the
     * accessor called on me cast to theJt, and theComment follows the statement on the same
     * generated line, empty for the ordinary branches.
     */
    private void writePutMap(final StructuralFeature theSf, final String theJt,
            final String theName, final String theComment)
    {
        line("result.put(\""
                        + theName
                        + "\", getStringValue(("
                        + "(" + theJt + ")me)." + JMIUtil.accessor(theSf) + ") );" + theComment);
    }

    /**
     * Emits forceNSInfo returning one prefix/URI row per recorded namespace, referring to the
     * constants from generateUsedNamespaces rather than to literal strings. The comma is left off
     * after the last row by checking hasNext; with no recorded namespace the emitted array is
     * empty.
     */
    public void generateForceNSInfo()
    {
        line("/**");
        line(" * Returns element_prefix/element_uri string pair array. This values");
        line(" * are given in the config.prp file and read from it as properties.");
        line(" * ");
        line(" * @return     prefix/uri string pair array.");
        line(" * @author     jdoe");
        line(" */");
        line("public String[][] forceNSInfo()");
        sblock();
        line("return new String[][]{");
        for (final Iterator i = _usedNamespaces.iterator(); i.hasNext();) {
            final String pfx = (String)i.next();
            if (i.hasNext()) {
                line("{" + pfx + "_NAMESPACE_PREFIX, " + pfx + "_NAMESPACE_URI}, ");
            } else {
                line("{" + pfx + "_NAMESPACE_PREFIX, " + pfx + "_NAMESPACE_URI}");
            }
        }
        line("};");
        eblock();
    }

    /**
     * Emitted as a stub; calling processContentAsElements on the generated writer throws
     * UnsupportedOperationException.
     */
    public void generateProcessContentAsElements() {
        line("public void processContentAsElements( MDFObject me) throws SAXException");
        sblock();
        line("throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIWriter is no longer supported\");");
        eblock();
    }

    /**
     * The emitted Javadoc describes filling vals, but the emitted body only throws
     * UnsupportedOperationException.
     */
    public void generateGetElementName()
    {
        line("/**");
        line(" * Initialize string array 'vals' by two values: class uri and class name.");
        line(" * ");
        line(" * @param cls      class, information about whose must be contains in 'vals'");
        line(" *                 after method performed.");
        line(" * @param vals     string array that must be initialized.");
        line(" * @author         jdoe");
        line(" */");
        line("public void getElementName(Class cls, String[] vals)");
        sblock();
        line("throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIWriter is no longer supported\");");
        eblock();
    }

    /**
     * Name of the generated Set field holding tracked instances of cls: the Java type name with
     * dots turned into underscores, e.g. a.b.Foo becomes extent_a_b_Foo. The declaration in
     * generateAssociations and the add in generateCollectAttributesPart both rely on this one
     * name.
     */
    String getExtentName(Classifier cls)
    {
        return "extent_" + _jmi.type(cls).replace('.', '_');
    }

    /**
     * Resolves the XMI namespace prefix of a model element: first its org.omg.xmi.namespace tag,
     * then the generator property org.omg.xmi.namespace. followed by its name, else the same
     * search on its container, and UML once an element without container is reached. Each result
     * found is recorded in _usedNamespaces; e.g. a class with no tag or property inside a package
     * tagged X yields X.
     */
    public String getXMINamespace(final ModelElement cl)
    {
        String rc = (String)JMIUtil.tagValue(cl, "org.omg.xmi.namespace");
        if (rc == null) {
            rc = getGenerator().getProperty("org.omg.xmi.namespace." + getName(cl));
        }
        if (rc != null) {
            _usedNamespaces.add(rc);
            return rc;
        } else if (cl.getContainer() != null) {
            return getXMINamespace(cl.getContainer());
        } else if (cl.getContainer() == null) {
            rc = "UML";
            _usedNamespaces.add(rc);
            return rc;
        } else {
            throw new RuntimeException("Model is possibly incomplete, no namespace for package: "
                            + getName(cl.getContainer()));
        }
    }

    /**
     * Scans every non-derived association to decide which classes the writer must track and
     * declares an extent_ Set field for each, then emits processAssociations as a stub that
     * throws. Checking _trackedClasses before each declaration keeps any class from being declared
     * twice.
     */
    public void generateAssociations()
    {
        final Set allAssoc = getGenerator().getAllAssociations();
        HashSet nrAes = new HashSet();
        HashSet ceAes = new HashSet();
        for (Iterator i = allAssoc.iterator(); i.hasNext();) {
            Association a = (Association)i.next();
            if (a.isDerived())
                continue;
            // Reads the two ends at indices 0 and 1 as the association's pair.
            AssociationEnd[] aes = MOF.getAssociationEnds(a);
            AssociationEnd ae1 = aes[0];
            AssociationEnd ae2 = aes[1];
            Reference r1 = JMIUtil.primaryReferenceTo(ae1);
            Reference r2 = JMIUtil.primaryReferenceTo(ae2);
            // With no primary reference on either end, one end pe is chosen: an ordered end first,
            // otherwise the end opposite a composite end, otherwise ae1. The type at the other end
            // of pe is tracked; e.g. ae1 composite and neither end ordered gives pe = ae2, so
            // ae1's type is tracked.
            if (r1 == null && r2 == null) {
                AssociationEnd pe = null;
                if (MOF.isOrdered(ae1))
                    pe = ae1;
                else if (MOF.isOrdered(ae2))
                    pe = ae2;
                else if (isComposite(ae1))
                    pe = ae2;
                else if (isComposite(ae2))
                    pe = ae1;
                else
                    pe = ae1;
                nrAes.add(pe);
                AssociationEnd oe = JMIUtil.oppositeEnd(pe);
                if (!_trackedClasses.contains(oe.getType())) {
                    _trackedClasses.add(oe.getType());
                    line("Set " + getExtentName(oe.getType()) + " = new HashSet();");
                }
                continue;
            }
            // Otherwise, when one end is composite and the other end has no primary reference, the
            // composite end's type is tracked; when both ends are composite, ce is ae1.
            if ((isComposite(ae1) && r2 == null) || (isComposite(ae2) && r1 == null)) {
                AssociationEnd ce = isComposite(ae1) ? ae1 : ae2;
                if (!_trackedClasses.contains(ce.getType())) {
                    _trackedClasses.add(ce.getType());
                    line("Set " + getExtentName(ce.getType()) + " = new HashSet();");
                }
                ceAes.add(ce);
                continue;
            }
        }
        line("/**");
        line(" * Processes associations. It's invoked only after all model elements was processed.");
        line(" * ");
        line(" * @exception     SAXException");
        line(" * @author        asmith & jdoe");
        line(" */");
        line("public void processAssociations() throws SAXException");
        sblock();
        line("throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIWriter is no longer supported\");");
        eblock();
    }

    /**
     * Emits one processStruct overload per recorded structure type, writing each field through
     * processField between createStartFieldElement and createEndFieldElement, in the order
     * getFields returns them.
     */
    void generateUsedStructs()
    {
        for (Iterator i = _usedStructs.iterator(); i.hasNext();) {
            StructureType dt = (StructureType)i.next();
            println();
            line("/**");
            line(" * Processes structs.");
            line(" * ");
            line(" * @param uri           struct owner element uri");
            line(" * @param localName     struct name in form 'class_name.struct_name'");
            line(" * @param qName         full struct name in form 'prefix:local_name'");
            line(" * @param arg           struct value");
            line(" * @exception           SAXException");
            line(" */");
            line("protected void processStruct( String uri, String localName, String qName, "
                            + _jmi.type(dt) + " arg) throws SAXException");
            sblock();
            line("createStartFieldElement(uri, localName, qName);");
            for (Iterator j = getFields(dt).iterator(); j.hasNext();) {
                StructureField f = (StructureField)j.next();
                line("processField( arg." + JMIUtil.accessor(f) + ");");
            }
            line("createEndFieldElement(uri, localName, qName);");
            eblock();
        }
    }

    /**
     * Emits two constants per recorded prefix: prefix P gives P_NAMESPACE_PREFIX set to P and
     * P_NAMESPACE_URI set to the property impl.xmi.namespace.map.P. A missing or empty mapping
     * aborts generation with a RuntimeException showing the prefix.
     */
    void generateUsedNamespaces()
    {
        for (Iterator i = _usedNamespaces.iterator(); i.hasNext();) {
            String prefix = (String)i.next();
            String ns =
                    getGenerator().getProperty(
                            "impl.xmi.namespace.map" + "." + prefix);
            if (ns == null || ns.equals(""))
                throw new RuntimeException("namespace is null or empty : " + prefix
                        + "_NAMESPACE.put( \"uri\", \"" + ns + "\");");
            line("public static final String " + prefix + "_NAMESPACE_PREFIX = " + "\""
                            + prefix + "\"" + ";");
            line("public static final String " + prefix + "_NAMESPACE_URI = " + "\"" + ns
                    + "\"" + ";");
        }
    }

    /**
     * Writes line 'if( me instanceof jt)' when isEmpty is true.
     * @param isEmpty    whether the instanceof block is not opened yet
     * @param jt         type name to test against
     * @return always false
     */
    private boolean sifIsEmpty(boolean isEmpty, final String jt)
    {
        // Callers store the result back into their flag, so the block opens once per class and
        // they close it with eif when the flag is false.
        if (isEmpty) {
            sif("me instanceof " + jt);
            return false;
        } else {
            return false;
        }
    }

    /**
     * @return true, if scope of ScopeKind is equals INSTANCE_LEVEL
     */
    private boolean isInstance(StructuralFeature sf)
    {
        // Decides whether generated code reads a feature from the instance me or from the class
        // proxy; any scope other than INSTANCE_LEVEL goes to the proxy.
        if (ScopeKindEnum.INSTANCE_LEVEL == sf.getScope()) {
            return true;
        } else {
            return false;
        }
    }
}
