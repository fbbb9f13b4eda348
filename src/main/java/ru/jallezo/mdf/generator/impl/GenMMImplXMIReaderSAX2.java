/*
 * Writes the Java source of a SAX2-based XMI reader class for one MOF package, line by line
 * through the inherited writer helpers; the emitted class extends XMI11ReaderSAX2. The constructor
 * first scans the model to fill shared sets (structure types, XMI namespace prefixes, references
 * chosen for linking, associations without references) and only then emits methods, because
 * several emitters read those sets. Lookups from an element name to its Java class are emitted
 * either as switch statements over a reverse name tree, split into chained methods when large, or
 * as lazily filled maps keyed by namespace URI. The output is closed in a finally block even when
 * generation throws.
 */
package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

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
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.jmi.NameTree;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * Each instance writes one file, entirely inside its constructor. The public generate methods
 * append to the output that the constructor has open, so calling them after construction writes to
 * a closed writer.
 */
public class GenMMImplXMIReaderSAX2 extends GenMMImplWriter
{

    /**
     * The order of calls below matters. The three collect/prepare steps fill _usedStructs,
     * _usedNamespaces, _allowedReferences and _referencelessAssociations. The emitters that follow
     * read those sets, so moving an emitter above them would make it see empty sets.
     */
    public GenMMImplXMIReaderSAX2(GenMM theGenerator, JMIUtil theJMIUtil, MofPackage theMofPackage) throws IOException
    {
        // The file name comes from the same nameOfXMIReader value used for the class declaration
        // below, so the public class name and its file name stay in step.
        super(theGenerator, theGenerator.getProperty("impl.repository.package"), _jmi.nameOfXMIReader(theMofPackage) + ".java", theJMIUtil);

        String nm = _jmi.nameOfXMIReader(theMofPackage);

        try
        {
            prolog();
            line("package " + theGenerator.getProperty("impl.repository.package") + ";");
            line("import " + MDFObjectImpl.class.getPackage().getName() + ".*;");
            line("import " + MDFObject.class.getPackage().getName() + ".*;");
            line("import javax.jmi.xmi.*;");
            line("import java.lang.reflect.*;");
            line("import org.xml.sax.*;");
            line("import org.xml.sax.helpers.*;");
            line("import java.util.*;");
            println();
            // The emitted class is final and derives from XMI11ReaderSAX2, whose canonical name is
            // taken from the class object so it follows any rename of that type.
            line("public final class " + nm + " extends " + XMI11ReaderSAX2.class.getCanonicalName());
            sblock();

            // Fills _usedStructs from the generator's structure types.
            collectUsedStructs();

            // Must come before generateGetAssociationClass and generateUsedNamespaces. Both
            // iterate _usedNamespaces, which is filled only as a side effect of getXMINamespace.
            collectXMINamespaces();

            // Decides, for every non-derived association, which single reference is linked or
            // whether the association has none. generateReferenceSetting,
            // generateGetAssociationClass and generateAssociationGetCollectionKind all depend on
            // this result.
            prepareReferences();

            generateConstructor(nm);

            // Emits a body that throws UnsupportedOperationException at run time. The signature is
            // still written so the generated class keeps this method.
            generateProcessAssociationAttributes();

            generateGetAssociationClass();

            generateProcessElementAttributes();

            generateAttributeSetting();

            generateReferenceSetting();

            /***************************************************
             * SAX RELATED
             ***************************************************/
            generateCreateStateByName();

            generateAssociationGetCollectionKind();

            generateCreateMDFObject();

            generateGetStructObject();

            generateGetEnumValue();

            // Emits one <prefix>_NAMESPACE_URI constant per collected prefix. The ifs emitted by
            // generateGetAssociationClass refer to these names, so each prefix must be usable
            // inside a Java identifier.
            generateUsedNamespaces();

            // The private forName helper emitted here is what the generated getEnumValue and enum
            // setters call.
            generateForName();

            generateInternalGetClass4LocalName();

            generateInternalGetClassClass4LocalName();

            // The generated sub-switches of both name lookups call this method when a short name
            // is too unqualified to pick one class.
            generateThrowAmbiguousClassNameException();

            generateNsURIShortName2QualifiedName();

            generateNsURIShortName2Class();

            generateNsURIShortName2ClassClass();
            /***************************************************
             * SAX RELATED
             ***************************************************/

            eblock();
        } finally
        {
            // Runs even when an emitter throws, for example on a missing namespace property, so
            // the output writer is released.
            close();
        }
    }

    /**
     * The emitted helper forwards an enumeration name and a literal to repository.forName and
     * returns the resulting RefEnum.
     */
    private void generateForName()
    {
        line("private final javax.jmi.reflect.RefEnum forName(String enm, String lnm)");
        sblock();
        line("return repository.forName(enm, lnm);");
        eblock();
    }

    /**
     * Emits getAssociationClass(uri, name). For every used prefix it writes an if comparing uri
     * with that prefix's URI constant. Inside it nests one if per referenceless association in the
     * same namespace, returning the Java type from _jmi.type. An unmatched pair reaches a
     * RuntimeException. Example: prefix X and association A in X give a check of X_NAMESPACE_URI,
     * then "A".equals(name), then a return of A's Java type.
     */
    public void generateGetAssociationClass()
    {
        println();
        line("public Class getAssociationClass(String uri, String name)");
        sblock();

        // Without association meta access the generated method answers null for every uri and
        // name.
        if (_jmi.isAssociationMetaAccess())
        {
            // With no referenceless associations there is nothing to match, so the method body is
            // just return null. It is closed here because the throw below is skipped.
            if (_referencelessAssociations.size() == 0)
            {
                line("return null;");
                eblock();
                return;
            }

            // Every prefix gets its own outer if, even when none of its associations is
            // referenceless; such an if is left empty.
            for (Object o : _usedNamespaces)
            {
                String ns = (String) o;

                String uri = ns + "_NAMESPACE_URI";

                sif(uri + ".equals(uri)");
                for (Object alo : _referencelessAssociations)
                {
                    Association a = (Association) alo;
                    if (getXMINamespace(a).equals(ns))
                    {
                        sif("\"" + getName(a) + "\".equals(name)");
                        line("return " + _jmi.type(a) + ".class;");
                        eif();
                    }
                }
                eif();

            }

            line("throw new RuntimeException(\"<ERROR> : <-- Unrecognized association -->  uri = \" + uri + \";  name = \" + name);");
        } else
        {
            line("return null;");
        }
        eblock();
    }

    /**
     * Only a throwing body is emitted for processAssociationAttributes.
     */
    public void generateProcessAssociationAttributes()
    {
        println();
        line("public boolean processAssociationAttributes(Attributes attrs, Class cl)");
        sblock();

        line("throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIReader is no longer supported\");");

        eblock();

    }

    /**
     * Collects structures and adjoin information in data member {@link #_usedStructs}.
     */
    public void collectUsedStructs()
    {
        // Keeps the structure types that JMIUtil.isStruct accepts. Because _usedStructs is a set,
        // a type returned twice is stored once.
        for (Iterator i = getGenerator().getAllStructureTypes().iterator(); i.hasNext();)
        {
            StructureType dt = (StructureType) i.next();
            if (JMIUtil.isStruct(dt))
            {
                _usedStructs.add(dt);
            }
        }
    }

    /**
     * The emitted createMDFObject ignores uri and resolves the element through getClass4LocalName.
     * A null class becomes a NotFoundException naming the local name; otherwise repository.create
     * builds the instance.
     */
    public void generateCreateMDFObject()
    {
        println();
        line("public MDFObject createMDFObject( String uri, String localName )");
        sblock();

        line("Class clazz = getClass4LocalName(localName);");

        sif("clazz == null");
        line("throw new javax.jmi.reflect.NotFoundException(localName,null,\"element with name:\"+localName+\" not found\");");
        eif();

        line("return repository.create(clazz);");

        eblock();
    }

    /**
     * Emits an empty public no-argument constructor for the generated class.
     */
    public void generateConstructor(String theClassName)
    {
        println();
        line("public " + theClassName + "()");
        sblock();
        eblock();
    }

    /**
     * Emits referenceSetting(e, attrs). For each class it writes one instanceof block holding a
     * deferred-link call for each reference that class declares itself. The blocks are separate
     * ifs, not else-ifs, so an instance of a subclass also enters its superclasses' blocks and
     * gets the inherited references linked there.
     */
    public void generateReferenceSetting()
    {
        println();

        line("public void referenceSetting(MDFObject e, Attributes attrs)");
        sblock();

        for (Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext();)
        {
            MofClass cl = (MofClass) i.next();
            String jt = _jmi.type(cl);

            boolean isEmpty = true;

            for (Iterator j = cl.getContents().iterator(); j.hasNext();)
            {
                Object o = j.next();
                if (!(o instanceof Reference))
                    continue;
                Reference ref = (Reference) o;
                // Inherited references are skipped because the superclass's own instanceof block
                // already covers them.
                if (ref.getContainer() != cl)
                    continue;

                // prepareReferences keeps at most one reference per association, so a link is
                // deferred from one side only rather than from both ends.
                if (!_allowedReferences.contains(ref))
                    continue;

                // References with composite aggregation are not deferred here.
                if (isComposite(ref))
                    continue;

                // The instanceof check is opened lazily on the first qualifying reference, so
                // classes without any get no empty block. isEmpty also decides whether the block
                // is closed further down.
                if (isEmpty)
                {
                    sif("e instanceof " + jt);
                    isEmpty = false;
                }
                {
                    String name = getName(ref);
                    AssociationEnd oe = ref.getReferencedEnd();
                    // next is process of referenced atribute, so it is the opposite in context of reference (ref is one point)
                    MultiplicityType mult = oe.getMultiplicity();
                    // The kind depends on the referenced end's multiplicity. An upper bound of 1
                    // or 0 gives deferLinkingRef. Otherwise an ordered end gives deferLinkingList,
                    // and an unordered unique end gives deferLinkingSet. Example: upper -1, the
                    // JMI value for unbounded, with ordered set to true emits deferLinkingList(e,
                    // attrs, "name").
                    boolean isSingle = mult.getUpper() == 1 || mult.getUpper() == 0;
                    if (isSingle)
                        line("deferLinkingRef(e, attrs, \"" + name + "\");");
                    else if (mult.isOrdered())
                        line("deferLinkingList(e, attrs, \"" + name + "\");");
                    else if (!mult.isOrdered() && mult.isUnique())
                        line("deferLinkingSet(e, attrs, \"" + name + "\");");

                }
            }
            // Closes the block only if one was opened for this class.
            if (!isEmpty)
            {
                // closes the instanceof check
                eif();
            }
        }

        eblock();
    }

    /**
     * Emits a throwing body for processElementAttributes.
     */
    public void generateProcessElementAttributes()
    {
        println();
        line("public void processElementAttributes(MDFObject e, Attributes attrs)");
        sblock();

        line("throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIReader is no longer supported\");");

        eblock();
    }

    /**
     * Emits getCollectionKind(Class, String). For each referenceless association it writes an if
     * on the association's Java class, then name checks for both of its ends, each returning a
     * kind constant. Upper 1 gives REF_KIND, ordered gives LIST_KIND, unique gives SET_KIND, and
     * anything else gives COLLECTION_KIND. A class or name that matches nothing reaches the
     * emitted RuntimeException.
     */
    public void generateAssociationGetCollectionKind()
    {
        println();
        line("public int getCollectionKind(Class e, String name)");
        sblock();

        for (Iterator i = _referencelessAssociations.iterator(); i.hasNext();)
        {
            Association asc = (Association) i.next();
            sif("e == " + _jmi.type(asc) + ".class");

            for (Iterator j = asc.getContents().iterator(); j.hasNext();)
            {
                Object o = j.next();
                if (!(o instanceof AssociationEnd))
                    continue;

                AssociationEnd te = (AssociationEnd) o;
                // The opposite end is found from the first end, so one pass covers both ends of
                // the association.
                AssociationEnd oe = JMIUtil.oppositeEnd(te);
                String oeName = getName(oe);

                sif("\"" + getName(te) + "\".equals(name)");
                MultiplicityType mult1 = te.getMultiplicity();
                if (mult1.getUpper() == 1)
                    line("return REF_KIND;");
                else if (mult1.isOrdered())
                    line("return LIST_KIND;");
                else if (mult1.isUnique())
                    line("return SET_KIND;");
                else
                    line("return COLLECTION_KIND;");
                eif();

                sif("\"" + oeName + "\".equals(name)");
                MultiplicityType mult2 = oe.getMultiplicity();
                if (mult2.getUpper() == 1)
                    line("return REF_KIND;");
                else if (mult2.isOrdered())
                    line("return LIST_KIND;");
                else if (mult2.isUnique())
                    line("return SET_KIND;");
                else
                    line("return COLLECTION_KIND;");
                eif();

                // Stops after the first AssociationEnd, because it and its opposite already
                // produced checks for both ends.
                break;
            }

            eif();
        }

        line("throw new RuntimeException(\"<Error>: <-- Unknown kind -->\");");

        eblock();

    }

    /**
     * Emits a throwing body for createStateByName.
     */
    public void generateCreateStateByName()
    {
        println();
        line("public void createStateByName(String uri, String name, Attributes attrs)");
        sblock();

        line("throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIReader is no longer supported\");");

        eblock();


    }

    /**
     * Splits the classes of each namespace prefix into part methods. A chunk is flushed as soon as
     * it holds 51 classes, and whatever remains is flushed after the loop, even an empty list. The
     * map returned holds prefix to part count. Example: 120 classes in prefix X give parts 0 (51),
     * 1 (51) and 2 (18), and X maps to 3.
     */
    private HashMap generateCreateStateByNameParts()
    {
        HashMap nameSpaces = new HashMap();
        for (Object O : _usedNamespaces)
        {
            String pfx = (String) O;
            int parts = 0;
            List clsParts = new ArrayList();
            for (final Object O1 : getGenerator().getAllClasses())
            {
                MofClass cl = (MofClass) O1;
                if (getXMINamespace(cl).equals(pfx))
                {
                    clsParts.add(cl);
                    if (clsParts.size() > 50)
                    {
                        generateCreateStateByNamePart(clsParts, parts++, pfx);
                        clsParts.clear();
                    }
                }
            }

            generateCreateStateByNamePart(clsParts, parts++, pfx);
            nameSpaces.put(pfx, parts);
        }
        return nameSpaces;
    }

    /**
     * Each emitted part method checks clsName against the simple model names of its classes. For a
     * match it emits the reference cases first, then the attribute cases, each of which returns
     * true on a property-name match. Anything unmatched ends in return false.
     */
    private void generateCreateStateByNamePart(List theClasses, int thePart, String theNameSpace)
    {
        println();
        line("public boolean createStateByName_" + theNameSpace + "_" + thePart + "(String clsName, Attributes attrs, String propName)");
        sblock();

        for (final Object theClass : theClasses)
        {
            MofClass cl = (MofClass) theClass;

            sif("\"" + cl.getName() + "\".equals(clsName)");

            gen4References(cl);

            gen4Attributes(cl);

            eif();
        }

        line("return false;");
        eblock();
    }

    /**
     * Emits getStructObject(cl, fields) by walking every class's structural features. Alias types
     * are dereferenced first and only struct types are kept. The returned constructor call
     * converts the string at each position to that field's type. Example: fields (String name,
     * Integer size) produce a call with (String)fields.get(0) and
     * Integer.parseInt((String)fields.get(1)). Unknown classes reach the emitted RuntimeException.
     */
    public void generateGetStructObject()
    {
        println();
        line("public MDFStruct getStructObject(Class cl, List fields)");
        sblock();

        HashSet classes = new HashSet();

        for (Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext();)
        {
            MofClass cl = (MofClass) i.next();
            for (Iterator j = cl.getContents().iterator(); j.hasNext();)
            {
                Object o = j.next();
                if (!(o instanceof StructuralFeature))
                    continue;
                StructuralFeature sf = (StructuralFeature) o;
                Classifier type = sf.getType();
                if (!(type instanceof DataType))
                    // TODO it may be not only DataType
                    continue;

                DataType dt = (DataType) JMIUtil.dereference(type);
                if (!JMIUtil.isStruct(dt))
                    continue;
                StructureType struct = (StructureType) dt;

                String jt = _jmi.type(dt);

                // Set.add returns false for a Java type already seen, so a struct used by several
                // features gets a single if.
                if (!classes.add(jt))
                    continue;
                sif("cl == " + jt + ".class");
                {
                    // The constructor call is assembled on one output line. It is started here,
                    // then field expressions are appended, and it is finished by println.
                    sline("return new " + _jmi.implType(dt) + "(");
                    List fields = getFields(struct);
                    for (int k = 0; k < fields.size(); ++k)
                    {
                        StructureField field = (StructureField) fields.get(k);

                        if (JMIUtil.isBoolean(field.getType()))
                            print("Boolean.valueOf( (String)fields.get(" + k + ") ).booleanValue()");
                        else
                            if (JMIUtil.isString(field.getType()))
                                print("(String)fields.get(" + k + ")");
                            else
                                if (JMIUtil.isInteger(field.getType()))
                                    print("Integer.parseInt( (String)fields.get(" + k + "))");
                                else
                                    if (JMIUtil.isLong(field.getType()))
                                        print("Long.parseLong((String)fields.get(" + k + "))");
                                    else
                                        if (JMIUtil.isShort(field.getType()))
                                            print("Short.parseShort((String)fields.get(" + k + "))");
                                        else
                                            if (JMIUtil.isFloat(field.getType()))
                                                print("Float.parseFloat((String)fields.get( " + k + " ))");
                                            else
                                                if (JMIUtil.isDouble(field.getType()))
                                                    print("Double.parseDouble((String)fields.get( " + k + " ))");

                        // Separators go between arguments, never after the last one.
                        if (k != fields.size() - 1)
                            print(", ");
                    }
                    println(");");
                }
                eif();
            }
        }

        line("throw new RuntimeException(\"XMIReaderSAX2:getStructObject(); Unknown struct.\");");

        eblock();
    }

    /**
     * Emits a throwing body for attributeSetting.
     */
    public void generateAttributeSetting()
    {
        println();
        line("public void attributeSetting(MDFObject e, Attributes attrs)");
        sblock();

        line("throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIReader is no longer supported\");");

        eblock();
    }

    /**
     * The emitted getIsTypeCodeWrapper returns false for every object and name.
     */
    public void generateGetIsTypeCodeWrapper()
    {
        println();
        line("public boolean getIsTypeCodeWrapper(MDFObject e, String name)");
        sblock();

        for (Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext();)
        {
            MofClass cl = (MofClass) i.next();
            for (Iterator j = cl.getContents().iterator(); j.hasNext();)
            {
                Object o = j.next();
                if (!(o instanceof Attribute))
                    continue;
                Attribute at = (Attribute) o;
                Classifier type = at.getType();
                boolean isDataType = type instanceof DataType;
            }
        }

        line("return false;");

        eblock();
    }

    /**
     * Emits getEnumValue(cl, enumValue) with one if per enumeration type comparing cl to its Java
     * class. A match calls the emitted forName with the enumeration's model name and the literal;
     * any other class gets null.
     */
    public void generateGetEnumValue()
    {
        println();
        line("public final Object getEnumValue(Class cl, String enumValue)");
        sblock();

        for (Iterator i = getGenerator().getAllEnumerationTypes().iterator(); i.hasNext();)
        {
            EnumerationType dt = (EnumerationType) i.next();
            String jt = _jmi.type(dt);

            sif("cl == " + jt + ".class");
            {
                line("return forName(\"" + getName(dt) + "\", enumValue);");
            }
            eif();
        }

        line("return null;");

        eblock();
    }

    /**
     * Resolves an element's XMI namespace prefix in this order: the org.omg.xmi.namespace tag on
     * the element, then the generator property org.omg.xmi.namespace.<name>, then the same lookup
     * on the container, and for a top-level element the prefix UML. Each prefix found is added to
     * _usedNamespaces, and other steps rely on that side effect. Example: an untagged class inside
     * package P tagged X yields X.
     */
    public String getXMINamespace(ModelElement cl)
    {
        String rc = (String) JMIUtil.tagValue(cl, "org.omg.xmi.namespace");

        if (rc == null)
            rc = getGenerator().getProperty("org.omg.xmi.namespace." + getName(cl));

        if (rc != null)
        {
            _usedNamespaces.add(rc);
            return rc;
        } else
            if (cl.getContainer() != null)
                return getXMINamespace(cl.getContainer());
            else
                if (cl.getContainer() == null)
                {
                    rc = "UML";
                    _usedNamespaces.add(rc);
                    return rc;
                }

        throw new RuntimeException("Model is possibly incomplete, no namespace for package: " + getName(cl.getContainer()));
    }

    /**
     * For each non-derived association, this picks which of its two ends' primary references gets
     * deferred linking. With no reference, the association is recorded as referenceless; with one
     * reference, that one is kept. With two, the reference opposite a composite end is kept, so if
     * the first end is composite r2 is kept. Otherwise r1 is kept when its multiplicity is
     * ordered, else r2.
     */
    void prepareReferences()
    {

        for (Iterator i = getGenerator().getAllAssociations().iterator(); i.hasNext();)
        {
            Association a = (Association) i.next();
            if (a.isDerived())
                continue;

            AssociationEnd ae1 = null;
            AssociationEnd ae2 = null;
            // Only AssociationEnd contents count, and the scan stops once two ends are found, so
            // any further ends are not looked at.
            for (Iterator j = a.getContents().iterator(); j.hasNext();)
            {
                MDFObject e = (MDFObject) j.next();
                if (!(e instanceof AssociationEnd))
                    continue;

                if (ae1 == null)
                    ae1 = (AssociationEnd) e;
                else
                    if (ae2 == null)
                    {
                        ae2 = (AssociationEnd) e;
                        break;
                    }
            }

            // r1 and r2 are the primary references to the first and second end as reported by
            // JMIUtil.primaryReferenceTo; null means that end has none.
            Reference r1 = JMIUtil.primaryReferenceTo(ae1);
            Reference r2 = JMIUtil.primaryReferenceTo(ae2);

            if ((r1 == null) && (r2 == null))
            {
                _referencelessAssociations.add(a);
            } else
                if ((r1 != null) && (r2 == null))
                    _allowedReferences.add(r1);
                else
                    if ((r2 != null) && (r1 == null))
                        _allowedReferences.add(r2);
                    else
                        if (AggregationKindEnum.COMPOSITE == ae1.getAggregation())
                            _allowedReferences.add(r2);
                        else
                            if (AggregationKindEnum.COMPOSITE == ae2.getAggregation())
                                _allowedReferences.add(r1);
                            else
                            {
                                MultiplicityType m1 = r1.getMultiplicity();
                                MultiplicityType m2 = r2.getMultiplicity();

                                if (m1.isOrdered())
                                    _allowedReferences.add(r1);
                                else
                                    if (m2.isOrdered())
                                        _allowedReferences.add(r2);
                                    else
                                        _allowedReferences.add(r2);
                            }
        }
    }

    /**
     * Each collected prefix must have a non-empty generator property
     * impl.xmi.namespace.map.<prefix>, or generation aborts. Example: prefix UML reads
     * impl.xmi.namespace.map.UML and emits a public static final UML_NAMESPACE_URI holding that
     * value.
     */
    void generateUsedNamespaces()
    {
        println();
        for (Object O1 : _usedNamespaces)
        {
            String pfx = (String) O1;
            String ns = getGenerator().getProperty("impl.xmi.namespace.map." + pfx);
            if ((ns == null) || "".equals(ns))
                throw new RuntimeException(
                        "namespace is null or empty: ns = " + ns + ";\n property = impl.xmi.namespace.map." + pfx);
            line("public static final String " + pfx + "_NAMESPACE_URI = \"" + ns
                    + "\";");
        }
    }

    /**
     * Maps a multiplicity to the name of a kind constant in the generated code. Upper 1 gives
     * REF_KIND, ordered gives LIST_KIND, unique and unordered gives SET_KIND, and neither unique
     * nor ordered gives COLLECTION_KIND. Example: upper -1, unordered and unique returns
     * "SET_KIND".
     */
    private String getCollectionKind(MultiplicityType mult)
    {
        int upper = mult.getUpper();
        boolean isUnique = mult.isUnique();
        boolean isOrdered = mult.isOrdered();

        if (upper == 1)
        {
            return "REF_KIND";
        } else
            if (isOrdered)
            {
                return "LIST_KIND";
            } else
                if (isUnique || isOrdered)
                {
                    if (isUnique && !isOrdered)
                    {
                        return "SET_KIND";
                    } else
                    {
                        throw new RuntimeException("Unknown collectionKind. ReaderGen:getCollectionKind().");
                    }
                } else
                {
                    return "COLLECTION_KIND";
                }
    }

    /**
     * Calls getXMINamespace on every class only for its side effect of filling _usedNamespaces;
     * the returned prefix is discarded.
     */
    private void collectXMINamespaces()
    {
        for (Iterator it = getGenerator().getAllClasses().iterator(); it.hasNext();)
        {
            MofClass cl = (MofClass) it.next();
            getXMINamespace(cl);
        }
    }

    /**
     * Emits the setter line for one attribute. Derived and multi-valued attributes produce
     * nothing, and enum and struct types are handed to their own emitters. Primitive types emit a
     * mutator fed by the matching process* call on attrs. An attribute typed by a class emits a
     * deferred reference link, and any other type aborts generation.
     */
    private void genAttrSetting(Attribute at, String elemJavaType)
    {
        if (at.isDerived())
            return;

        String name = getName(at);
        Classifier atType = at.getType();
        if (atType instanceof DataType)
        {
            DataType dt = (DataType) JMIUtil.dereference(atType);
            MultiplicityType mult = at.getMultiplicity();

            if (mult.getUpper() != 1)
                return;

            if (JMIUtil.isEnum(dt))
            {
                genEnumAttrSetting(at, elemJavaType);
                return;
            } else
                if (JMIUtil.isStruct(dt))
                {
                    genStructAttrSetting(at, elemJavaType);
                    return;
                }

            // Instance-level attributes are set on e cast to the element type. Classifier-level
            // ones are set on proxy cast to the element type with Class appended.
            String str =
                    (ScopeKindEnum.INSTANCE_LEVEL == at.getScope()) ?
                            new StringBuilder().append("((").append(elemJavaType).append(")e).").toString()
                            :
                            new StringBuilder().append("((").append(elemJavaType).append("Class)proxy).").toString();

            if (JMIUtil.isBoolean(dt))
            {
                line(str
                        + JMIUtil.mutator(at, "processBoolean(attrs, \"" + name + "\")")
                        + ";");
            } else
                if (JMIUtil.isString(dt))
                {
                    // For strings the current getter value is passed to processString alongside
                    // the attribute name, so the previous value is available when the XML
                    // attribute is absent.
                    line(str
                            + JMIUtil.mutator(
                            at,
                            "processString(attrs, \"" + name + "\", "
                                    + "((" + elemJavaType + ")e)." + JMIUtil.getter(name))
                            + ");");
                } else
                    if (JMIUtil.isInteger(dt))
                    {
                        line(str
                                + JMIUtil.mutator(at, "processInt(attrs, \"" + name + "\")")
                                + ";");
                    } else
                        if (JMIUtil.isFloat(dt))
                        {
                            line(str
                                    + JMIUtil.mutator(at, "processFloat(attrs, \"" + name + "\")")
                                    + ";");
                        } else
                            if (JMIUtil.isDouble(dt))
                            {
                                line(str
                                        + JMIUtil.mutator(at, "processDouble(attrs, \"" + name + "\")")
                                        + ";");
                            } else
                                if (JMIUtil.isLong(dt))
                                {
                                    line(str
                                            + JMIUtil.mutator(at, "processLong(attrs, \"" + name + "\")")
                                            + ";");
                                } else
                                    if (JMIUtil.isShort(dt))
                                    {
                                        line(str
                                                + JMIUtil.mutator(at, "processLong(attrs, \"" + name + "\")")
                                                + ";");
                                    }
        } else
            if (atType instanceof MofClass)
            {
                MofClass cl = (MofClass) atType;
                line("deferLinkingRef(e, attrs, \"" + getName(cl) + "\");");
            } else
            {
                throw new RuntimeException("GenMMImplXMIReaderSAX2::genAttrSetting(); atType = " + atType + ";  atTypeName = " + atType.getName() + "; atName = " + getName(at));
            }
    }

    /**
     * Emits a setter whose value is the processEnum result resolved through forName and cast. When
     * the enumeration is declared in the same container as the attribute, the inner data type name
     * is used for the cast; otherwise _jmi.type is.
     */
    private void genEnumAttrSetting(Attribute at, String elemJavaType)
    {
        String name = getName(at);
        String type = (at.getType().getContainer() != at.getContainer()) ? _jmi.type(at.getType()) : _jmi.typeInnerDataType((DataType) at.getType());

        sline((ScopeKindEnum.INSTANCE_LEVEL == at.getScope()) ?
                "((" + elemJavaType + ")e)."
                :
                "((" + elemJavaType + "Class)proxy)."
        );

        println(
                JMIUtil.setter(name, "(" + type + ")forName(\"" + getName(at.getType()) + "\", processEnum(attrs, \"" + name + "\"))")
                        + ";");
    }

    /**
     * For struct attributes the emitted setter is passed the literal null.
     */
    private void genStructAttrSetting(Attribute at, String elemJavaType)
    {
        String name = getName(at);

        sline((ScopeKindEnum.INSTANCE_LEVEL == at.getScope()) ?
                "((" + elemJavaType + ")e)."
                :
                "((" + elemJavaType + "Class)proxy)."
        );
        println(
                JMIUtil.setter(name, "null")
                        + ";");
    }

    /**
     * Emits one propName case per attribute listed by isClassAttributeNotEmpty; null means there
     * is nothing to emit. Primitive types call a createSimpleAttr*State with a single-valued flag.
     * Enums call createEnumState, structs call createStructAttrState, and every other type calls
     * createAttrAsElemState with its collection kind. Example: an Integer attribute count with
     * upper 1 emits createSimpleAttrLongState( true, "count", attrs); followed by return true.
     */
    private void gen4Attributes(MofClass cl)
    {

        List<Attribute> allAttrs = isClassAttributeNotEmpty(cl);
        if (allAttrs == null)
        {
            return;
        }

        for (final Attribute at : allAttrs)
        {
            MultiplicityType mult = at.getMultiplicity();
            Classifier type = at.getType();

            if (type instanceof DataType)
            {
                DataType dt = (DataType) JMIUtil.dereference(type);
                boolean isStr = JMIUtil.isString(dt);
                boolean isBool = JMIUtil.isBoolean(dt);
                boolean isInt = JMIUtil.isInteger(dt);
                boolean isLng = JMIUtil.isLong(dt);
                boolean isFlt = JMIUtil.isFloat(dt);
                boolean isDbl = JMIUtil.isDouble(dt);
                boolean isSht = JMIUtil.isShort(dt);

                boolean isPrimitive = isStr || isBool || isInt || isLng || isFlt || isDbl || isSht;

                if (isPrimitive)
                {
                    sif("\"" + getName(at) + "\".equals(propName)");

                    // The flag is written as the literal text true or false into the generated
                    // call.
                    String isSingle = (mult.getUpper() == 1) ? "true" : "false";

                    if (JMIUtil.isString(dt))
                    {
                        line("createSimpleAttrStringState( " + isSingle + ", \"" + getName(at) + "\", attrs);");
                    } else if (JMIUtil.isBoolean(dt))
                    {
                        line("createSimpleAttrBooleanState( " + isSingle + ", \"" + getName(at) + "\", attrs);");
                    } else if (JMIUtil.isInteger(dt))
                    {
                        line("createSimpleAttrLongState( " + isSingle + ", \"" + getName(at) + "\", attrs);");
                    } else if (JMIUtil.isLong(dt))
                    {
                        line("createSimpleAttrULongState( " + isSingle + ", \"" + getName(at) + "\", attrs);");
                    } else if (JMIUtil.isFloat(dt))
                    {
                        line("createSimpleAttrFloatState( " + isSingle + ", \"" + getName(at) + "\", attrs);");
                    } else if (JMIUtil.isDouble(dt))
                    {
                        line("createSimpleAttrDoubleState( " + isSingle + ", \"" + getName(at) + "\", attrs);");
                    } else if (JMIUtil.isShort(dt))
                    {
                        line("createSimpleAttrULongState( " + isSingle + ", \"" + getName(at) + "\", attrs);");
                    } else
                    {
                        throw new RuntimeException("Unsupported CorbaTcObjRef type code." + dt);
                    }

                    line("return true;");
                    eif();
                    continue;
                } else if (JMIUtil.isEnum(dt))
                {

                    sif("\"" + getName(at) + "\".equals(propName)");

                    line("createEnumState(\"" + getName(at) + "\", attrs, " + _jmi.type(at) + ".class);");
                    line("return true;");
                    eif();
                } else if (JMIUtil.isStruct(dt))
                {
                    sif("\"" + getName(at) + "\".equals(propName)");

                    line("createStructAttrState(\"" + getName(at) + "\", " + _jmi.type(dt) + ".class);");
                    line("return true;");
                    eif();
                } else
                {
                    sif("\"" + getName(at) + "\".equals(propName)");

                    line("createAttrAsElemState(\"" + getName(at) + "\", " + getCollectionKind(mult) + ");");
                    line("return true;");
                    eif();
                }
            } else
            {
                sif("\"" + getName(at) + "\".equals(propName)");

                line("createAttrAsElemState(\"" + getName(at) + "\", " + getCollectionKind(mult) + ");");
                line("return true;");
                eif();
            }
        }
    }

    /**
     * Emits one propName case per reference from isClassReferenceNotEmpty, skipping references
     * whose association is derived. Non-composite references create a ref-as-element state.
     * Composite ones create a composition state whose kind comes from the reference's own
     * multiplicity.
     */
    private void gen4References(MofClass cl)
    {

        List<Reference> allRef = isClassReferenceNotEmpty(cl);
        if (allRef == null)
        {
            return;
        }

        for (final Reference ref : allRef)
        {
            // The association is taken as the container of the referenced end.
            Association asc = (Association) ref.getReferencedEnd().getContainer();

            if (asc.isDerived())
                continue;

            if (!isComposite(ref))
            {
                sif("\"" + getName(ref) + "\".equals(propName)");

                line("createRefAsElemState(\"" + getName(ref) + "\");");
                line("return true;");

                eif();
            } else
            {
                sif("\"" + getName(ref) + "\".equals(propName)");

                line("createCompositionState(\"" + getName(ref) + "\", " + getCollectionKind(ref.getMultiplicity()) + ");");
                line("return true;");

                eif();

            }

        }
    }

    /**
     * Collects all classes and generates the class method internalGetClass4LocalName with nested switch statements.<br/>
     */
    private void generateInternalGetClass4LocalName()
    {
        //Build name tree
        NameTree<MofClass> nameTree = new NameTree<MofClass>();
        for (MofClass mofClass : getGenerator().getAllClasses())
        {
            // The qualified name is taken reversed, simple name first. For example P.Q.C becomes
            // C, Q, P, so the tree's first level is keyed by simple name and deeper levels by
            // enclosing packages.
            String[] names = JMIUtil.getQualifiedNameAsRevertedArray(mofClass);
            nameTree.add(mofClass, names, 0);
        }
        // Generation starts with method number 0 and an iterator over the tree's first level. The
        // recursive call keeps consuming the same iterator.
        generateInternalGetClass4LocalName(0, nameTree.getChildren().entrySet().iterator());
    }

    /**
     * Begrenzt die Anzahl der Klassen in einer Methode die von {@link #generateInternalGetClass4LocalName(int, Iterator)} generiert wird.
     */
    private int _generatedClassesGetClass4LocalName = 0;

    /**
     * Method 0 is the public entry point. It splits the dotted name and switches on its last
     * segment. A name shared by several classes gets a nested switch on earlier segments, and an
     * unambiguous one returns its class directly. Once more than 800 cases are counted, including
     * nested ones, the switch is closed, a tail call to the next numbered method is emitted, and
     * that method is generated from the remaining iterator entries.
     */
    private void generateInternalGetClass4LocalName(int numberOfMethods, Iterator<Entry<String, NameTree<MofClass>>> iterator)
    {
        if (numberOfMethods == 0)
        {
            line("public Class<? extends " + MDFObject.class.getCanonicalName() + "> internalGetClass4LocalName (String className)");
            sblock();
            line("String[] classNameSplit = className.split(\"\\\\.\");");
        } else
        {
            line("public Class<? extends " + MDFObject.class.getCanonicalName() + "> internalGetClass4LocalName_" + numberOfMethods + "(String[] classNameSplit)");
            sblock();
        }
        line("int classNameSplitLength = classNameSplit.length;");

        // The counter restarts for each emitted method, so the 800 limit applies per method, not
        // to the whole lookup.
        _generatedClassesGetClass4LocalName = 0;

        sswitch("classNameSplit[classNameSplitLength - 1]");
        while (iterator.hasNext())
        {
            Entry<String, NameTree<MofClass>> entry = iterator.next();
            String name = entry.getKey();
            NameTree<MofClass> tree = entry.getValue();

            // Case Anweisung
            scase("\"" + name + "\"");
            if (tree.isAmbiguous())
            {
                generateSubSwitch(tree, 2);
            } else
            {
                ecaseReturn(_jmi.type(tree.getObject()) + ".class");
            }
            _generatedClassesGetClass4LocalName++;

            // The limit is checked only after a complete top-level case, so a method can go past
            // 801 counted cases when its last name has many nested cases.
            if (_generatedClassesGetClass4LocalName > 800)
            {
                // Switch abschliessen
                eswitch();

                //Prozedur abschliessen
                int numberOfNextMethod = numberOfMethods + 1;
                String methodName = "internalGetClass4LocalName_" + numberOfNextMethod;
                // Names not matched by this method's switch continue into the next method instead
                // of returning null.
                line("return " + methodName + "(classNameSplit);");
                eblock();

                // Code für nächste Prozedur generieren.
                line("");
                generateInternalGetClass4LocalName(numberOfNextMethod, iterator);

                // After recursion the shared iterator is exhausted or handed on, so this loop must
                // stop here.
                break;
            }
        }
        // Only the outermost call writes this closing switch, return null and block end. After a
        // split they close the last method that was opened, because each earlier method was
        // already closed when it handed over. Without a split they close method 0.
        if (numberOfMethods == 0)
        {
            eswitch();
            line("return null;");
            eblock();
        }
    }

    private void generateSubSwitch(NameTree<MofClass> tree, int index)
    {
        // Reading classNameSplit[length - index] needs more than index - 1 segments. Example:
        // index 2 requires length > 1 and then reads the second-to-last segment. A name that is
        // too short falls to the else branch and the ambiguity exception.
        sif("classNameSplitLength > " + (index - 1));
        sswitch("classNameSplit[classNameSplitLength - " + index + "]");
        Map<String, NameTree<MofClass>> children = tree.getChildren();
        for (Entry<String, NameTree<MofClass>> entry : children.entrySet())
        {
            String name = entry.getKey();
            NameTree<MofClass> subTree = entry.getValue();

            // Case Anweisung
            scase("\"" + name + "\"");
            if (subTree.isAmbiguous())
            {
                // Deeper ambiguity adds a further nested switch one segment earlier, so each level
                // inspects the next enclosing package name.
                generateSubSwitch(subTree, index + 1);
            } else
            {
                ecaseReturn(_jmi.type(subTree.getObject()) + ".class");
            }
            // Nested cases count toward the same per-method total checked in the caller.
            _generatedClassesGetClass4LocalName++;

        }
        eswitch();
        pelse();
        line("throwAmbiguousClassNameException(classNameSplit);");
        eif();
        unindent();
        unindent();
    }

    private void generateThrowAmbiguousClassNameException()
    {
        println();
        line("public void throwAmbiguousClassNameException (String[] classNameSplit)");
        sblock();
        // Arrays resolves because the generated file imports java.util.*, and the message lists
        // every segment that was given.
        line("throw new com.elredor.generalStore.model.MDFAmbiguousClassNameException(\"The class name is ambiguous. It has to be more qualified. \" + Arrays.deepToString(classNameSplit));");
        eblock();
    }


    // Start of InternalGetClassClass implementation
    private void generateInternalGetClassClass4LocalName()
    {
        //Build name tree
        NameTree<MofClass> nameTree = new NameTree<MofClass>();
        // Same reversed-name tree as for the object lookup, built again here so this lookup has
        // its own iteration.
        for (MofClass mofClass : getGenerator().getAllClasses())
        {
            String[] names = JMIUtil.getQualifiedNameAsRevertedArray(mofClass);
            nameTree.add(mofClass, names, 0);
        }
        generateInternalGetClassClass4LocalName(0, nameTree.getChildren().entrySet().iterator());
    }

    /**
     * Begrenzt die Anzahl der Klassen in einer Methode die von {@link #generateInternalGetClassClass4LocalName(int, Iterator)} generiert wird.
     */
    private int _generatedClassesGetClassClass4LocalName = 0;

    /**
     * Mirrors the object-class lookup but returns the proxy type, the Java type with Class
     * appended. It has its own counter and method names, so both lookups can split independently.
     */
    private void generateInternalGetClassClass4LocalName(int numberOfMethods, Iterator<Entry<String, NameTree<MofClass>>> iterator)
    {
        if (numberOfMethods == 0)
        {
            line("public Class<? extends " + MDFClass.class.getCanonicalName() + "> internalGetClassClass4LocalName (String className)");
            sblock();
            line("String[] classNameSplit = className.split(\"\\\\.\");");
        } else
        {
            line("public Class<? extends " + MDFClass.class.getCanonicalName() + "> internalGetClassClass4LocalName_" + numberOfMethods + "(String[] classNameSplit)");
            sblock();
        }
        line("int classNameSplitLength = classNameSplit.length;");

        // Resets this lookup's own per-method case counter.
        _generatedClassesGetClassClass4LocalName = 0;

        sswitch("classNameSplit[classNameSplitLength - 1]");
        while (iterator.hasNext())
        {
            Entry<String, NameTree<MofClass>> entry = iterator.next();
            String name = entry.getKey();
            NameTree<MofClass> tree = entry.getValue();

            // Case Anweisung
            scase("\"" + name + "\"");
            if (tree.isAmbiguous())
            {
                generateSubSwitchClassClass(tree, 2);
            } else
            {
                ecaseReturn(_jmi.type(tree.getObject()) + "Class.class");
            }
            _generatedClassesGetClassClass4LocalName++;

            // Same 800-case split rule as the object lookup, with the check made after each
            // complete top-level case.
            if (_generatedClassesGetClassClass4LocalName > 800)
            {
                // Switch abschliessen
                eswitch();

                //Prozedur abschliessen
                int numberOfNextMethod = numberOfMethods + 1;
                String methodName = "internalGetClassClass4LocalName_" + numberOfNextMethod;
                line("return " + methodName + "(classNameSplit);");
                eblock();

                // Code für nächste Prozedur generieren.
                line("");
                generateInternalGetClassClass4LocalName(numberOfNextMethod, iterator);

                break;
            }
        }
        // As in the object lookup, this closing belongs to whichever method was opened last.
        if (numberOfMethods == 0)
        {
            eswitch();
            line("return null;");
            eblock();
        }

    }

    private void generateSubSwitchClassClass(NameTree<MofClass> tree, int index)
    {
        // Same length guard as generateSubSwitch, with proxy types returned in the nested cases.
        sif("classNameSplitLength > " + (index - 1));
        sswitch("classNameSplit[classNameSplitLength - " + index + "]");
        Map<String, NameTree<MofClass>> children = tree.getChildren();
        for (Entry<String, NameTree<MofClass>> entry : children.entrySet())
        {
            String name = entry.getKey();
            NameTree<MofClass> subTree = entry.getValue();

            // Case Anweisung
            scase("\"" + name + "\"");
            if (subTree.isAmbiguous())
            {
                generateSubSwitchClassClass(subTree, index + 1);
            } else
            {
                ecaseReturn(_jmi.type(subTree.getObject()) + "Class.class");
            }
            _generatedClassesGetClassClass4LocalName++;

        }
        eswitch();
        pelse();
        line("throwAmbiguousClassNameException(classNameSplit);");
        eif();
        unindent();
        unindent();
    }

    // End of InternalGetClassClass implementation

    private void generateNsURIShortName2QualifiedName()
    {
        // With namespace support the emitted internalGetQualifiedName is keyed by URI and short
        // name; without it the URI is ignored.
        if (_jmi.isNamespaceSupport())
        {
            generateNsURIShortName2Qualified();
        } else
        {
            generateShortName2Qualified();
        }
    }

    /**
     * Emits a static short-name to package-path table, filled by the first
     * internalGetQualifiedName call and then reused by every instance. When two classes share a
     * short name, the later put replaces the earlier one in the emitted code, so the class listed
     * last wins.
     */
    private void generateShortName2Qualified()
    {
        println();
        line("private static Map<String, String> _short2QualifiedName;");

        println();
        line("private void initShort2QualifiedName()");
        sblock();
        line("_short2QualifiedName = new HashMap<>();");
        for (MofClass mofClass : getGenerator().getAllClasses())
        {
            line("_short2QualifiedName.put(\"" + mofClass.getName() + "\",\"" + MDFObjectUtil.getMofPackagePath(mofClass) + "\");");
        }
        eblock();

        println();
        line("public String internalGetQualifiedName(String nsURI, String shortName)");
        sblock();
        sif("_short2QualifiedName == null");
        line("initShort2QualifiedName();");
        eif();
        line("return _short2QualifiedName.get(shortName);");
        eblock();
    }

    /**
     * Groups classes by namespace URI in a TreeMap so the emitted puts follow sorted URI order and
     * repeat identically across runs. The generated lookup builds its nested maps on first use,
     * and returns null when either the URI or the short name is unknown.
     */
    private void generateNsURIShortName2Qualified()
    {
        //Build namespace map
        Map<String, List<MofClass>> nsURI2ClassNames = new TreeMap<String, List<MofClass>>();
        for (MofClass mofClass : getGenerator().getAllClasses())
        {
            String nsURI = MDFObjectUtil.getNsURI(mofClass);
            List<MofClass> classes = nsURI2ClassNames.get(nsURI);
            if (classes == null)
            {
                classes = new ArrayList<MofClass>();
                nsURI2ClassNames.put(nsURI, classes);
            }
            classes.add(mofClass);
        }

        println();
        line("private static Map<String, Map<String,String>> _nsURI2nsMap;");

        println();
        line("private void initURI2nsMap()");
        sblock();
        line("_nsURI2nsMap = new HashMap<>();");
        int i = 0;
        for (Entry<String, List<MofClass>> entry : nsURI2ClassNames.entrySet())
        {
            String nsURI = entry.getKey();
            // Each URI gets its own local map variable, nsURI0, nsURI1 and so on, numbered in
            // sorted URI order, to avoid name clashes within initURI2nsMap.
            String nsURIVar = "nsURI" + i++;
            line("Map<String,String> " + nsURIVar + " = new HashMap<>();");
            line("_nsURI2nsMap.put(\"" + nsURI + "\"," + nsURIVar + ");");
            for (MofClass mofClass : entry.getValue())
            {
                line(nsURIVar + ".put(\"" + mofClass.getName() + "\",\"" + MDFObjectUtil.getMofPackagePath(mofClass) + "\");");
            }
        }
        eblock();

        println();
        line("public String internalGetQualifiedName(String nsURI, String shortName)");
        sblock();
        sif("_nsURI2nsMap == null");
        line("initURI2nsMap();");
        eif();
        line("Map<String,String> shortName2Qualified = _nsURI2nsMap.get(nsURI);");
        sif("shortName2Qualified != null");
        line("return shortName2Qualified.get(shortName);");
        eif();
        line("return null;");
        eblock();
    }

    /**
     * Builds the same URI grouping as the qualified-name map, but stores proxy classes. Without
     * namespace support the emitted internalGetClassClass ignores nsURI and goes through the
     * switch lookup, which can throw the ambiguity exception for a short name used by several
     * classes.
     */
    private void generateNsURIShortName2ClassClass()
    {
        if (_jmi.isNamespaceSupport())
        {
            //Build namespace map
            Map<String, List<MofClass>> nsURI2ClassNames = new TreeMap<String, List<MofClass>>();
            for (MofClass mofClass : getGenerator().getAllClasses())
            {
                String nsURI = MDFObjectUtil.getNsURI(mofClass);
                List<MofClass> classes = nsURI2ClassNames.get(nsURI);
                if (classes == null)
                {
                    classes = new ArrayList<MofClass>();
                    nsURI2ClassNames.put(nsURI, classes);
                }
                classes.add(mofClass);
            }

            println();
            line("private static Map<String, Map<String,Class<? extends MDFClass>>> _nsURI2ClassClass;");

            println();
            line("private void initNsURI2ClassClass()");
            sblock();
            line("_nsURI2ClassClass = new HashMap<>();");
            int i = 0;
            for (Entry<String, List<MofClass>> entry : nsURI2ClassNames.entrySet())
            {
                String nsURI = entry.getKey();
                String nsURIVar = "nsURI" + i++;
                line("Map<String,Class<? extends MDFClass>> " + nsURIVar + " = new HashMap<>();");
                line("_nsURI2ClassClass.put(\"" + nsURI + "\"," + nsURIVar + ");");
                for (MofClass mofClass : entry.getValue())
                {
                    line(nsURIVar + ".put(\"" + mofClass.getName() + "\"," + _jmi.type(mofClass) + "Class.class" + ");");
                }
            }
            eblock();
        }

        println();
        line("public Class<? extends MDFClass> internalGetClassClass(String nsURI, String shortName)");
        sblock();
        // The field and init method are emitted only under namespace support, so the body must
        // branch the same way or it would refer to members that do not exist.
        if (_jmi.isNamespaceSupport())
        {
            sif("_nsURI2ClassClass == null");
            line("initNsURI2ClassClass();");
            eif();
            line("Map<String,Class<? extends MDFClass>> shortName2ClassClass = _nsURI2ClassClass.get(nsURI);");
            sif("shortName2ClassClass != null");
            line("return shortName2ClassClass.get(shortName);");
            eif();
            line("return null;");
        } else
        {
            line("return internalGetClassClass4LocalName(shortName);");
        }
        eblock();
    }

    /**
     * Counterpart of generateNsURIShortName2ClassClass that maps to object classes. Without
     * namespace support it delegates to internalGetClass4LocalName with the bare short name.
     */
    private void generateNsURIShortName2Class()
    {
        if (_jmi.isNamespaceSupport())
        {
            //Build namespace map
            Map<String, List<MofClass>> nsURI2ClassNames = new TreeMap<String, List<MofClass>>();
            for (MofClass mofClass : getGenerator().getAllClasses())
            {
                String nsURI = MDFObjectUtil.getNsURI(mofClass);
                List<MofClass> classes = nsURI2ClassNames.get(nsURI);
                if (classes == null)
                {
                    classes = new ArrayList<MofClass>();
                    nsURI2ClassNames.put(nsURI, classes);
                }
                classes.add(mofClass);
            }

            println();
            line("private static Map<String, Map<String,Class<? extends MDFObject>>> _nsURI2Class;");

            println();
            line("private void initNsURI2Class()");
            sblock();
            line("_nsURI2Class = new HashMap<>();");
            int i = 0;
            for (Entry<String, List<MofClass>> entry : nsURI2ClassNames.entrySet())
            {
                String nsURI = entry.getKey();
                String nsURIVar = "nsURI" + i++;
                line("Map<String,Class<? extends MDFObject>> " + nsURIVar + " = new HashMap<>();");
                line("_nsURI2Class.put(\"" + nsURI + "\"," + nsURIVar + ");");
                for (MofClass mofClass : entry.getValue())
                {
                    line(nsURIVar + ".put(\"" + mofClass.getName() + "\"," + _jmi.type(mofClass) + ".class" + ");");
                }
            }
            eblock();
        }

        println();
        line("public Class<? extends MDFObject> internalGetClass(String nsURI, String shortName)");
        sblock();
        if (_jmi.isNamespaceSupport())
        {
            sif("_nsURI2Class == null");
            line("initNsURI2Class();");
            eif();
            line("Map<String,Class<? extends MDFObject>> shortName2Class = _nsURI2Class.get(nsURI);");
            sif("shortName2Class != null");
            line("return shortName2Class.get(shortName);");
            eif();
            line("return null;");
        } else
        {
            line("return internalGetClass4LocalName(shortName);");
        }
        eblock();
    }

    /**
     * Holds the XMI prefixes recorded by getXMINamespace. As a HashSet its iteration order is not
     * fixed, and that order sets the emitted order of URI constants and namespace ifs.
     */
    Set<String> _usedNamespaces = new HashSet<String>();

    /**
     * Contains the structure types of the model
     */
    Set<StructureType> _usedStructs = new HashSet<StructureType>();

    /**
     * References picked by prepareReferences for deferred linking, at most one per association.
     */
    Set<Reference> _allowedReferences = new HashSet<Reference>();
    /**
     * Non-derived associations where neither end has a primary reference; they are looked up by
     * association name instead.
     */
    Set<Association> _referencelessAssociations = new HashSet<Association>();

}
