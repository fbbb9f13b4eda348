/*
 * Emits the reflective mdf* methods (get, set, remove, type lookup, references, markers, units and
 * so on) into the Java source of a generated MOF class or of a proxy for it. It writes that source
 * through the inherited writer helpers such as line, sblock, sswitch and eblock. The constructor
 * stores the class, its attribute and association-end sets and a proxy flag. generate() first
 * fills _allAttributes and _allOtherEnds, from the whole supertype hierarchy for a non-proxy and
 * from the given sets for a proxy, and then calls each generateXxx method in a fixed order, each
 * appending one or more methods. In most methods that name features, emitted code for an unknown
 * feature falls through to super in a proxy and throws IllegalArgumentException in a non-proxy.
 */
package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.model.MDFIllegalDuplicateListAttachmentException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.DataType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.impl.MDFFileImpl2;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public class GenMdfAPI extends GenMMInterfaceWriter {

    /**
     * Only stores its arguments after handing the shared writer state to the superclass; nothing
     * is generated until generate() is called.
     */
    public GenMdfAPI(CommonState state, MofClass c, Set<Attribute> attributes, Set<AssociationEnd> otherEnds, final boolean isClassProxy )
            throws IOException {
        super(state);
        this.attributes = attributes;
        this.otherEnds = otherEnds;
        this.thisCls = c;
        this.isClassProxy = isClassProxy;
    }

    /**
     * The attributes and other ends passed in, meaning the features declared for this class alone;
     * the remove, unit, auto-value, references and internal get/set generators read only these and
     * let the emitted code delegate the rest to super.
     */
    protected Set<Attribute> attributes = null;
    /**
     * Filled by generate(); any generator reading these fields must run after it, or it will hit
     * null.
     */
    protected Set<Attribute> _allAttributes = null;
    protected Set<AssociationEnd> otherEnds = null;
    protected Set<AssociationEnd> _allOtherEnds = null;
    private MofClass thisCls; // the class for which the mdfXXX API methods are being generated
    /**
     * Selects the proxy variant of the output: proxies get namespace-URI lookup and fall back to
     * super for unknown features; non-proxies get unit, attribute-kind, marker and internal
     * get/set methods.
     */
    private boolean isClassProxy = false;

    /**
     * Fixes the order of the emitted methods; changing the call order below changes only the
     * layout of the generated source, not which methods appear.
     */
    public void generate() throws GGenException {
        if (!isClassProxy) {
            // if this implements MDFObject not a Proxy to the MDFObject, we need to collect all the attributes and 'other ends' from the entire
            // inheritance hierarchy
            _allAttributes = new TreeSet<Attribute>(new ModelElementComparator());
            // ModelElementComparator orders the features, so the switch cases come out in its
            // order, and collapses any feature seen twice through different supertypes into one
            // entry.
            _allOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());

            // Seeded with thisCls because getAllSupertypes adds the supertypes to the set it is
            // given; the class's own contents must be scanned too.
            Set<MofClass> allTypes = new HashSet<MofClass>();
            allTypes.add(thisCls);
            GenMM.getAllSupertypes(thisCls, allTypes);
            for (MofClass type : allTypes) {
                for (Object content : type.getContents()) {
                    if (content instanceof Attribute) {
                        _allAttributes.add((Attribute) content);
                    } else if (content instanceof Reference) {
                        // A Reference contributes the association end it points to, so every
                        // association reachable through a reference anywhere in the hierarchy
                        // becomes an other end.
                        _allOtherEnds.add(((Reference) content).getReferencedEnd());
                    }
                }
            }
        } else {
            // A proxy reuses the caller's sets as they are, so its all-feature view equals its
            // declared-feature view.
            _allAttributes = attributes;
            _allOtherEnds = otherEnds;
        }

        generateMDFSetValue();
        generateMDFSetValueByID();
        generateMDFGetFeatureElementType();
        generateMDFGetFeatureType();
        // Unit, attribute-kind and marker methods are emitted only for non-proxy classes, and the
        // marker ones only when the class is concrete.
        if (!isClassProxy) {
            generateMDFGetUnit();
            generateMDFHasUnit();
            generateMDFGetAttributeKind();
            if (!thisCls.isAbstract()) {
                generateMDFSetMarkerAttributeValue();
                generateMDFGetMarkerAttributeValue();
            }
        }

        generateMDFGetValue();

        generateMDFGetLinkedValue();

        generateMDFGetReferences();
        generateMDFGetReferencesInternal();

        generateMDFRemoveValue();
        generateMDFIsAutoValue();
        // A proxy gets the namespace-URI lookup instead of the internal get/set pair.
        if (isClassProxy) {
            generateGetNamespaceURIOfFeature();
        } else {
            generateMDFinternalSetValue();
            generateMDFinternalGetValue();
        }
    }

    /**
     * Emits mdfGetAttributeKind only when at least one attribute in the hierarchy is not a version
     * attribute; otherwise nothing is emitted for this method.
     */
    protected void generateMDFGetAttributeKind() throws GGenException {
        List<Attribute> nonStandardVersionAttributes = new ArrayList<Attribute>();
        for (Object element : _allAttributes) {
            Attribute attribute = (Attribute) element;
            // A null kind also counts as non-version, which is why the case loop below has a null
            // branch.
            Enum<?> attributeKind = (Enum<?>) attribute.getAttributeKind();
            if (attributeKind != AttributeKindEnum.VERSION_ATTRIBUTE) {
                nonStandardVersionAttributes.add(attribute);
            }
        }

        // Records every case label already written, so an internal attribute whose name matches a
        // model attribute does not yield a second identical case, which would not compile.
        Set<String> alreadyGenerated = new HashSet<String>();

        if (nonStandardVersionAttributes.size() > 0) {
            line("public " + AttributeKind.class.getCanonicalName() + " mdfGetAttributeKind(String attributeName)");
            sblock();
            sswitch("attributeName");
            for (Attribute attribute : nonStandardVersionAttributes) {
                alreadyGenerated.add(attribute.getName());
                scase(NameUtil.getConstantName(getName(attribute)));
                Enum<?> attributeKind = (Enum<?>) attribute.getAttributeKind();
                // Otherwise the returned expression is the kind's class canonical name plus "."
                // plus its enum constant name.
                if (attributeKind == null)
                    ecaseReturn("null");
                else
                    ecaseReturn(attributeKind.getClass().getCanonicalName() + "." + attributeKind.name());
            }
            // Internal attributes are added after the model attributes; Set.add returns false for
            // names already emitted, which skips them.
            for (String attName : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
                if (alreadyGenerated.add(attName)) {
                    AttributeKind attributeKind = MDFObjectImpl.getInternalAttributeKind(attName);
                    scase("\"" + attName + "\"");
                    ecaseReturn(attributeKind.getClass().getCanonicalName() + "." + ((AttributeKindEnum) attributeKind).name());
                }
            }
            // File-level internal attributes exist only for MofFile classes, and their case labels
            // use the constant on MDFFile2 rather than a string literal.
            if (thisCls instanceof MofFile) {
                for (Map.Entry<String, Class<?>> entry: MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet()) {
                    String attName = entry.getKey();
                    if (alreadyGenerated.add(attName)) {
                        AttributeKind attributeKind = MDFFileImpl2.getFileAttributeKind(attName);
                        if (attributeKind != null) {
                            scase(MDFFile2.class.getCanonicalName() + "." + NameUtil.getConstantName(attName));
                            ecaseReturn(attributeKind.getClass().getCanonicalName() + "." + ((AttributeKindEnum) attributeKind).name());
                        } else {
                            // A file attribute without a known kind aborts the whole generation
                            // rather than emitting a case without a return value.
                            throw new GGenException("AttributeKind for internal file attribute " + attName + " not found.");
                        }
                    }
                }
            }
            // Version attributes have no case of their own; the default branch answers
            // VERSION_ATTRIBUTE for them and for any unknown name.
            sDefaultCase();
            line("return " + AttributeKindEnum.class.getCanonicalName() + ".VERSION_ATTRIBUTE;");
            eDefaultCase();
            eswitch();
            eblock();
        }
    }

    /**
     * Emits mdfRemoveValue as a chain of if blocks for the multi-valued declared features; each
     * block removes the cast value from the feature's collection and returns.
     */
    protected void generateMDFRemoveValue() {
        line("public void mdfRemoveValue(String feature, Object existingValue)");
        sblock();
        // Single-valued attributes get no branch, so a call for them reaches the super call at the
        // end.
        for (Object element : attributes) {
            Attribute at = (Attribute) element;
            if (JMIUtil.isMultiple(at)) {
                sif("\"" + name(at) + "\".equals(feature)");
                line(JMIUtil.getter(_jmi.genName(at)) + ".remove( " + cast(at.getType(), "existingValue") + " );");
                line("return;");
                eif();
            }
        }
        // Association ends are matched by reference name, not by end name, the same label the
        // other generated methods use.
        for (Object element : otherEnds) {
            AssociationEnd oe = (AssociationEnd) element;
            if (JMIUtil.isMultiple(oe)) {
                sif("\"" + getRefName(oe) + "\".equals(feature)");
                line(JMIUtil.getter(_jmi.genName(oe)) + ".remove(" + cast(oe.getType(), "existingValue") + ");");
                line("return;");
                eif();
            }
        }
        // Any feature not matched above, including inherited ones, is handled by the superclass
        // implementation.
        line("super.mdfRemoveValue(feature, existingValue);");
        eblock();
    }

    /**
     * Returns the classes whose features this generated class must handle itself, as computed by
     * utilNotImpl from thisCls and the class it extends.
     */
    private Set notImpl() {
        return utilNotImpl(thisCls, extendedClass(thisCls));
    }

    /**
     * Emits mdfSetValueByID, which attaches a collection or value by numeric collection id, with
     * cases for instance-level attributes of the notImpl classes and for the declared other ends.
     */
    protected void generateMDFSetValueByID() {
        // Identity comparison: only when the caller passed the shared Collections.EMPTY_SET
        // instance is an empty method body emitted; any other set, even an empty one, takes the
        // full path below.
        if (otherEnds == Collections.EMPTY_SET) {
            line("public void mdfSetValueByID(int collectionId, Object value)");
            sblock();
            line("// proxy class so don't generate the mdfSetValueByID API");
            eblock();
        } else {
            // Copying into a TreeSet orders the notImpl classes by ModelElementComparator so their
            // cases appear in that order.
            Set<MofClass> supertypes = new TreeSet<MofClass>(new ModelElementComparator());
            supertypes.addAll(notImpl());

            line("// add by Ed 20030807 ");
            line("public void mdfSetValueByID(int collectionId, Object value)");
            sblock();

            // The delegator call is emitted before the switch, so it runs ahead of every case in
            // the generated method.
            generateShadowArtifactDelegator(MDFObjectImpl.class.getCanonicalName(), "mdfSetValueByID(collectionId,value)");

            line("switch(collectionId)");
            sblock();
            for (MofClass cl : supertypes) {
                for (Iterator iterator = cl.getContents().iterator(); iterator.hasNext();) {
                    Object member = iterator.next();
                    if (member instanceof Attribute) {
                        // Classifier-level attributes get no case and fall to the default branch.
                        if (ScopeKindEnum.INSTANCE_LEVEL == ((Attribute) member).getScope()) {
                            Attribute oe = (Attribute) member;
                            _jmi.genName(oe);
                            line("case " + _jmi.genCollectionId(oe) + ": ");
                            sblock();
                            // A single-valued attribute gets only a commented-out setter call, so
                            // its case just returns; a multi-valued one gets the
                            // duplicate-attachment guard and a field assignment.
                            if (upper(oe) == 1) {
                                line("// Ed 20030807: " + JMIUtil.setter(_jmi.genName(oe), convertObjectToExpression(oe.getType(), "value")) + ";");
                            } else if (JMIUtil.isMultiple(oe)) {
                                sif(vname(oe) + " != null");
                                line(
                                    "throw new " + MDFIllegalDuplicateListAttachmentException.class.getCanonicalName() +
                                    "(\"prevented duplicate attachment of relation-collection for association-end " + _jmi.genName(oe) + "\");");
                                eif();
                                line(vname(oe) + " = ((" + colType(oe) + ")value);");
                            }
                            line("return;");
                            eblock();
                        }
                    }
                }
            }

            for (Object element : otherEnds) {
                AssociationEnd oe = (AssociationEnd) element;
                _jmi.genName(oe);
                line("case " + _jmi.genCollectionId(oe) + ": ");
                sblock();

                if (upper(oe) == 1) {
                    line("// Ed 20030807: " + JMIUtil.setter(_jmi.genName(oe), convertObjectToExpression(oe.getType(), "value")) + ";");
                } else if (JMIUtil.isMultiple(oe)) {
                    // A lazy feature hands the collection to repository.attachLazyFeature, keyed
                    // by the feature's constant name and the time-slice reference object, instead
                    // of assigning the field.
                    if (_generator.isLazyFeature(oe)) {
                        sline();
                        print("repository.attachLazyFeature(");
                        print(NameUtil.getConstantName(oe.getName()));
                        print(", " + genGetReferenceObjectForTimeSlice("this") + ", ");
                        print("((");
                        print(colType(oe));
                        println(")value));");
                    } else {
                        // Non-lazy multi-valued ends use the same guard-then-assign pattern as
                        // multi-valued attributes.
                        sif(vname(oe) + " != null");
                        line(
                            "throw new " + MDFIllegalDuplicateListAttachmentException.class.getCanonicalName() +
                                             "(\"prevented duplicate attachment of relation-collection for association-end " + _jmi.genName(oe) + "\");");
                        eif();
                        line(vname(oe) + " = ((" + colType(oe) + ")value);");
                    }
                }
                line("return;");
                eblock();
            }
            // Ids not listed here are passed to the superclass, so ids of inherited features still
            // resolve.
            line("default: super.mdfSetValueByID(collectionId, value);");
            eblock();
            eblock();
        }
    }

    /**
     * Emits mdfSetValue as a string switch over every feature in the hierarchy; no switch is
     * written when the class has no attributes and no other ends.
     */
    protected void generateMDFSetValue() {
        line("public void mdfSetValue(String feature, Object value)");
        sblock();

        if (!_allAttributes.isEmpty() || !_allOtherEnds.isEmpty()) {
            line("switch(feature)");
            sblock();

            // Copied into a HashSet for fast lookups; these names get their own cases further
            // down.
            Set<String> internalAttributes = new HashSet<String>(MDFObjectImpl.INTERNAL_ATTRIBUTES);

            for (Object element : _allAttributes) {
                Attribute attribute = (Attribute) element;

                String nm = getName(attribute);

                // Internal names, and file-internal names on MofFile classes, are skipped here
                // because the dedicated loops below emit cases for them, and a repeated string
                // label would not compile.
                if (!internalAttributes.contains(nm)
                        && !(  thisCls instanceof MofFile
                            && MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.containsKey(nm)
                            )) {
                    line("case \"" + nm + "\": ");
                    indent();

                    // Single-valued attributes go through the mutator, with inner data types cast
                    // directly and other types converted from Object by convertObjectToExpression.
                    if (upper(attribute) == 1) {

                        if (isInnerDataType(attribute)) {
                            String rc = "(" + _jmi.typeInnerDataType((DataType) attribute.getType()) + ")value";
                            line(JMIUtil.mutator(attribute, rc) + ";");
                        } else {
                            line(JMIUtil.mutator(attribute, convertObjectToExpression(attribute.getType(), "value")) + ";");
                        }
                    } else if (JMIUtil.isMultiple(attribute)) {
                        // Multi-valued attributes hand the incoming collection to
                        // collectionSetting together with the current collection from the getter.
                        line("collectionSetting(" + JMIUtil.getter(_jmi.genName(attribute)) + ", (java.util.Collection)value);");
                    }
                    line("break;");
                    unindent();
                }
            }

            // Each internal attribute gets a setter call built by upper-casing its first letter,
            // so a name such as foo yields setFoo((String)value).
            for (String attName : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
                String attNameFirstUpper = Character.toUpperCase(attName.charAt(0)) + attName.substring(1);

                line("case \"" + attName + "\": ");
                indent();
                line("set" + attNameFirstUpper + "((String)value);");
                line("break;");
                unindent();
            }
            // File-internal attributes are cast to the class given as the map value, rather than
            // String.
            if (thisCls instanceof MofFile) {
                for (Map.Entry<String, Class<?>> entry: MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet()) {
                    String attName = entry.getKey();
                    String attNameFirstUpper = Character.toUpperCase(attName.charAt(0)) + attName.substring(1);

                    line("case \"" + attName + "\": ");
                    indent();
                    line("set" + attNameFirstUpper + "((" + entry.getValue().getCanonicalName() + ")value);");
                    line("break;");
                    unindent();
                }
            }

            // Association ends are labelled by reference name, and single ends accept either a
            // proxy object or a value converted to the end's type.
            for (AssociationEnd otherEnd : _allOtherEnds) {
                line("case \"" + getRefName(otherEnd) + "\":");
                indent();

                // The emitted instanceof check passes a proxy through unchanged, cast to the
                // abstract proxy type; any other value is converted to the end type.
                if (upper(otherEnd) == 1) {
                    sif("value instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
                    line(JMIUtil.setter(_jmi.genName(otherEnd), "(" + Constants.ABSTRACT_MDFOBJECT_PROXY + ") value") + ";");
                    pelse();

                    line(JMIUtil.setter(_jmi.genName(otherEnd), convertObjectToExpression(otherEnd.getType(), "value")) + ";");
                    eif();
                } else if (JMIUtil.isMultiple(otherEnd)) {
                    line("collectionSetting(" + JMIUtil.getter(_jmi.genName(otherEnd)) + ", (java.util.Collection)value);");
                }
                line("break;");
                unindent();
            }

            // Only a non-proxy rejects unknown features here; a proxy emits no default branch.
            if (!isClassProxy) {
                line("default:");
                indent();
                line("throw new IllegalArgumentException(feature);");
                unindent();
            }

            eblock();
        }

        // In a proxy the super call is emitted after the switch, so it also runs when no case
        // matched.
        if (isClassProxy) {
            line("super.mdfSetValue(feature, value);");
        }

        eblock();
    }

    /**
     * Emits one private helper per marker tag used by this class, plus the public
     * mdfSetMarkerAttributeValue that dispatches on the marker string.
     */
    private void generateMDFSetMarkerAttributeValue() {
        // With no marker tags configured, neither the helpers nor the override are emitted.
        if (_generator.getMarkerAttributeTags().isEmpty()) {
            return;
        }

        List<GenMarkerAttributeTag<Tag>> tagsForClass = new ArrayList<GenMarkerAttributeTag<Tag>>();

        // A helper is opened lazily on the first feature that has a marker attribute for this tag;
        // for example, with tags M1 and M2 where only M1 applies to some feature, only
        // internalMDFSetMarkerForM1 is written and M2 never appears.
        for (GenMarkerAttributeTag<Tag> markerAttributeTag: _generator.getMarkerAttributeTags()) {
            boolean methodDeclared = false;
            for (Attribute attribute: _allAttributes) {
                // Internal attributes and the marker attributes themselves get no marker case.
                if (_generator.hasTag(attribute, MDFTag.INTERNAL)
                        || _generator.hasTag(attribute, MDFTag.MARKER_ATTRIBUTE)) {
                    continue;
                }
                Attribute markerAttribute = getMarkerAttribute(attribute, markerAttributeTag);
                if (markerAttribute != null) {
                    if (!methodDeclared) {
                        methodDeclared = true;
                        tagsForClass.add(markerAttributeTag);
                        line("private void internalMDFSetMarkerFor" + markerAttributeTag.getMarker() + "(String feature, boolean value)");
                        sblock();
                        sswitch("feature");
                    }

                    scase(_jmi.getConstantFullyQualified(attribute));
                    line(JMIUtil.mutator(markerAttribute, "value") + ";");
                    ecase();
                }
            }
            for (AssociationEnd otherEnd: _allOtherEnds) {
                // Association-end case labels are built from both the local end and the opposite
                // end.
                AssociationEnd thisEnd = JMIUtil.oppositeEnd(otherEnd);
                Attribute markerAttribute = getMarkerAttribute(otherEnd, markerAttributeTag);
                if (markerAttribute != null) {
                    if (!methodDeclared) {
                        methodDeclared = true;
                        tagsForClass.add(markerAttributeTag);
                        line("private void internalMDFSetMarkerFor" + markerAttributeTag.getMarker() + "(String feature, boolean value)");
                        sblock();
                        sswitch("feature");
                    }
                    scase(_jmi.getConstantFullyQualified(thisEnd, otherEnd));
                    line(JMIUtil.mutator(markerAttribute, "value") + ";");
                    ecase();
                }
            }
            // Closes a helper only if one was opened for this tag, with a default that throws for
            // unknown features.
            if (methodDeclared) {
                sDefaultCase();
                line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(feature);");
                eDefaultCase();
                eswitch();
                eblock();
            }
        }

        // The override is emitted even when no tag applied; its body is then empty and ignores
        // every call.
        override();
        line("public void mdfSetMarkerAttributeValue(String marker, String feature, boolean value)");
        sblock();

        // Builds an if/else-if chain over the tags that produced a helper; an unmatched marker
        // does nothing because no else branch is written.
        boolean first = true;
        for (GenMarkerAttributeTag<Tag> markerAttributeTag: tagsForClass) {
            String expression = "\"" + markerAttributeTag.getMarker() + "\".equals(marker)";
            if (first) {
                first = false;
                sif(expression);
            } else {
                selseIf(expression);
            }
            line("internalMDFSetMarkerFor" + markerAttributeTag.getMarker() + "(feature, value);");
        }

        // Closes the if chain only if at least one branch was opened.
        if (!first) {
            eif();
        }
        eblock();
    }

    /**
     * Mirrors the setter generator but returns the marker attribute's value; the helpers and the
     * tag selection work the same way.
     */
    protected void generateMDFGetMarkerAttributeValue() {
        if (_generator.getMarkerAttributeTags().isEmpty()) {
            return;
        }

        List<GenMarkerAttributeTag<Tag>> tagsForClass = new ArrayList<GenMarkerAttributeTag<Tag>>();

        for (GenMarkerAttributeTag<Tag> markerAttributeTag: _generator.getMarkerAttributeTags()) {
            boolean methodDeclared = false;
            for (Attribute attribute: _allAttributes) {
                if (_generator.hasTag(attribute, MDFTag.INTERNAL)
                        || _generator.hasTag(attribute, MDFTag.MARKER_ATTRIBUTE)) {
                    continue;
                }
                Attribute markerAttribute = getMarkerAttribute(attribute, markerAttributeTag);
                if (markerAttribute != null) {
                    if (!methodDeclared) {
                        methodDeclared = true;
                        tagsForClass.add(markerAttributeTag);
                        line("private boolean internalMDFGetMarkerFor" + markerAttributeTag.getMarker() + "(String feature)");
                        sblock();
                        sswitch("feature");
                    }

                    // Each case returns the accessor of the marker attribute for that feature.
                    scase(_jmi.getConstantFullyQualified(attribute));
                    ecaseReturn(JMIUtil.accessor(markerAttribute));
                }
            }
            for (AssociationEnd otherEnd: _allOtherEnds) {
                AssociationEnd thisEnd = JMIUtil.oppositeEnd(otherEnd);
                Attribute markerAttribute = getMarkerAttribute(otherEnd, markerAttributeTag);
                if (markerAttribute != null) {
                    if (!methodDeclared) {
                        methodDeclared = true;
                        tagsForClass.add(markerAttributeTag);
                        line("private boolean internalMDFGetMarkerFor" + markerAttributeTag.getMarker() + "(String feature)");
                        sblock();
                        sswitch("feature");
                    }
                    scase(_jmi.getConstantFullyQualified(thisEnd, otherEnd));
                    ecaseReturn(JMIUtil.accessor(markerAttribute));
                }
            }
            if (methodDeclared) {
                sDefaultCase();
                line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(feature);");
                eDefaultCase();
                eswitch();
                eblock();
            }
        }

        override();
        line("public boolean mdfGetMarkerAttributeValue(String marker, String feature)");
        sblock();

        boolean first = true;
        // Each matching marker returns at once, so the trailing throw is reached only for a marker
        // that produced no helper.
        for (GenMarkerAttributeTag<Tag> markerAttributeTag: tagsForClass) {
            String expression = "\"" + markerAttributeTag.getMarker() + "\".equals(marker)";
            if (first) {
                first = false;
                sif(expression);
            } else {
                selseIf(expression);
            }
            line("return internalMDFGetMarkerFor" + markerAttributeTag.getMarker() + "(feature);");
        }

        if (!first) {
            eif();
        }
        // The message carries both the marker and the feature; with no applicable tags this throw
        // is the whole body.
        line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(marker + \" \" + feature);");
        eblock();
    }

    /**
     * Emits mdfIsAutoValueFeature only when a declared attribute has a creation, last-modification
     * or id auto-value tag; other features are answered by super.
     */
    protected void generateMDFIsAutoValue() {
        Set<Attribute> autoValues = new TreeSet<Attribute>(new ModelElementComparator());
        for (Object element : attributes) {
            Attribute at = (Attribute) element;
            if (_generator.hasTag(at, MDFTag.AUTO_VALUE_CREATION) || _generator.hasTag(at, MDFTag.AUTO_VALUE_LAST_MODIFICATION)
                    || _generator.hasTag(at, MDFTag.AUTO_VALUE_ID)) {
                autoValues.add(at);
            }
        }
        // The TreeSet sorts and deduplicates the tagged attributes, so each gets exactly one if
        // block.
        if (!autoValues.isEmpty()) {
            override();
            line("public boolean mdfIsAutoValueFeature(String feature)");
            sblock();
            for (Attribute attribute: autoValues) {
                sif("\"" + name(attribute) + "\".equals(feature)");
                line("return true;");
                eif();
            }

            line("return super.mdfIsAutoValueFeature(feature);");
            eblock();
        }
    }

    /**
     * Emits mdfGetUnit with an if block for each declared attribute carrying a unit tag, returning
     * the result of that attribute's unitOf accessor; any other name goes to super.
     */
    protected void generateMDFGetUnit() {
        line("public String mdfGetUnit(String attributeName)");
        sblock();

        for (Object element : attributes) {
            Attribute attribute = (Attribute) element;
            Tag unitTag = null;
            // Only the first tag with id unit is used; further unit tags on the same attribute are
            // ignored.
            for (Object tag : attribute.getTag()) {
                Tag mofTag = (Tag) tag;
                if ("unit".equals(mofTag.getTagId())) {
                    unitTag = mofTag;
                    break;
                }
            }
            if (unitTag != null) {
                String nm = getName(attribute);
                sif("\"" + nm + "\".equals(attributeName)");
                // The comparison uses getName(attribute), while the accessor name is built from
                // NameUtil.uname of the raw attribute name.
                line("return " + "unitOf" + NameUtil.uname(attribute.getName()) + "();");
                eif();
            }
        }
        line("return super.mdfGetUnit(attributeName);");
        eblock();
    }

    /**
     * Emits mdfHasUnit, answering true for the same unit-tagged attributes mdfGetUnit handles, so
     * the two methods agree on which names have units.
     */
    protected void generateMDFHasUnit() {
        line("public boolean mdfHasUnit(String attributeName)");
        sblock();

        for (Object element : attributes) {
            Attribute attribute = (Attribute) element;
            Tag unitTag = null;
            for (Object tag : attribute.getTag()) {
                Tag mofTag = (Tag) tag;
                if ("unit".equals(mofTag.getTagId())) {
                    unitTag = mofTag;
                    break;
                }
            }
            if (unitTag != null) {
                String nm = getName(attribute);
                sif("\"" + nm + "\".equals(attributeName)");
                line("return true;");
                eif();
            }
        }
        line("return super.mdfHasUnit(attributeName);");
        eblock();
    }

    /**
     * Emits mdfGetValue as a switch with one returning case per feature of the hierarchy, using
     * the same skip rules for internal names as mdfSetValue.
     */
    protected void generateMDFGetValue() {
        line("public Object mdfGetValue(String feature)");
        sblock();

        if (!_allAttributes.isEmpty()  || !_allOtherEnds.isEmpty()) {
            line("switch(feature)");
            sblock();

            Set<String> internalAttributes = new HashSet<String>(MDFObjectImpl.INTERNAL_ATTRIBUTES);

            for (Object element : _allAttributes) {
                Attribute attribute = (Attribute) element;
                String nm = getName(attribute);

                if (!internalAttributes.contains(nm)
                        && !(  thisCls instanceof MofFile
                            && MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.containsKey(nm)
                            )) {
                    line("case \"" + nm + "\":");
                    indent();

                    // A single value is boxed for return as Object; multi-valued attributes return
                    // their collection accessor unchanged.
                    if (attribute.getMultiplicity().getUpper() == 1) {
                        line("return " + convertExpressionToAutoBoxedObject(attribute.getType(), JMIUtil.accessor(attribute)) + ";");
                    } else {
                        line("return " + JMIUtil.accessor(attribute) + ";");
                    }
                    unindent();
                }
            }

            for (String attName : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
                String attNameFirstUpper = Character.toUpperCase(attName.charAt(0)) + attName.substring(1);

                line("case \"" + attName + "\": ");
                indent();
                line("return get" + attNameFirstUpper + "();");
                unindent();
            }
            // File-internal attributes appear only on MofFile classes and are read through get
            // plus the capitalised name.
            if (thisCls instanceof MofFile) {
                for (Map.Entry<String, Class<?>> entry: MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet()) {
                    String attName = entry.getKey();
                    String attNameFirstUpper = Character.toUpperCase(attName.charAt(0)) + attName.substring(1);

                    line("case \"" + attName + "\": ");
                    indent();
                    line("return get" + attNameFirstUpper + "();");
                    unindent();
                }
            }

            // Ends are read through the getter of the generated end name but labelled with the
            // reference name, matching mdfSetValue.
            for (Object element : _allOtherEnds) {
                AssociationEnd otherEnd = (AssociationEnd) element;
                String nm = _jmi.genName(otherEnd);
                String rnm = getRefName(otherEnd);
                line("case \"" + rnm + "\":");
                indent();
                line("return " + JMIUtil.getter(nm) + ";");
                unindent();
            }

            eblock();
        }

        // Cases return, so control reaches this point only for a feature with no case: a proxy
        // asks super, a non-proxy throws.
        if(isClassProxy){
            line("return super.mdfGetValue( feature );");
        }else{
            line("throw new IllegalArgumentException(feature);");
        }

        eblock();
    }

    /**
     * Emits mdfGetLinkedValue for concrete classes that have attributes tagged LINKED_WITH,
     * mapping each such attribute to the object it is linked with.
     */
    private void generateMDFGetLinkedValue() {
        List<Attribute> linkedWithAttributes = this._allAttributes.stream().filter(a -> _generator.hasTag(a, MDFTag.LINKED_WITH)).collect(
            Collectors.toList());
        // An abstract class, or one with no tagged attribute, gets no method at all.
        if (linkedWithAttributes.isEmpty() || thisCls.isAbstract()) {
            return;
        }

        line("public " + MDFObject.class.getCanonicalName() + " mdfGetLinkedValue(String attribute)");
        sblock();

        line("switch(attribute)");
        sblock();
        	for (Attribute linkedWithAttribute : linkedWithAttributes) {
            line("case \"" + linkedWithAttribute.getName()  + "\":");
            // The first value of the LINKED_WITH tag is the linked name, so the tag must carry at
            // least one value; the emitted case passes that name and the attribute's current value
            // to the two-argument mdfGetLinkedValue.
            String tagName = (String) _generator.getTag(linkedWithAttribute, MDFTag.LINKED_WITH).getValues().get(0);
            line(String.format("  return mdfGetLinkedValue(\"%s\", %s);",  tagName, JMIUtil.accessor(linkedWithAttribute)));
        }
        line("default:");
        line("  throw new IllegalArgumentException(\"attribute '\" + attribute + \"' is not tagged with LINKED_WITH\");");
        eblock();
        eblock();
    }

    /**
     * Emits mdfGetReferences, which fills the caller's map with the declared ends and class-typed
     * attributes, then lets super add inherited ones.
     */
    public void generateMDFGetReferences() {
        line("/**");
        line(" * collect all the references in the map. <BR>");
        line(" * nameOfReference to {Collection, MDFObject} <BR>");
        line(" * Collection = {String, MDFObject} <BR>");
        line(" * e.g. Foundation.Core.Namespace.ownedElement - List{MDFObject@123, MDFObject@124}");
        line("*/");
        line("public void mdfGetReferences(Map theElements)");
        sblock();

        // A non-proxy instance that has been removed leaves the map untouched.
        if(!isClassProxy){
            sif("mdfIsRemoved()");
            line("return;");
            eif();
        }

        for (Object element : otherEnds) {
            AssociationEnd oe = (AssociationEnd) element;
            String nm = _jmi.genName(oe);
            String rnm = getRefNameFullyQualified(oe);
            // An end without a fully qualified reference name is emitted only as a commented-out
            // put, so it never appears in the map.
            if (rnm == null) {
                String info = _jmi.type((Association) oe.getContainer()) + "." + getName(oe);
                line("// theElements.put(\"" + info + "\" , " + JMIUtil.getter(nm) + ");");
            } else {
                _jmi.genName(oe);

                line("// (collection) ID: " + _jmi.genCollectionId(oe));
                line("theElements.put(\"" + rnm + "\" , " + JMIUtil.getter(nm) + ");");
            }
        }

        for (Object element : attributes) {
            Attribute attribute = (Attribute) element;

            // Only attributes whose type is a MofClass count as references; data-typed attributes
            // are left out.
            if (attribute.getType() instanceof MofClass) {
                _jmi.genName(attribute);

                String rnm = _jmi.getFullyQualifiedName(attribute);
                line("theElements.put(\"" + rnm + "\" , "+ JMIUtil.accessor(attribute) +"); // todo: check if this Attribute is correct here");
            }
        }
        line("super.mdfGetReferences(theElements);");
        eblock();
    }

    /**
     * Emits mdfInternalSetValue with cases for single-valued declared ends only, assigning the
     * backing field through vnameAssignment; multi-valued ends have no case.
     */
    protected void generateMDFinternalSetValue() throws GGenException {
        line("public void mdfInternalSetValue(String feature, Object value)");
        sblock();

        if (!otherEnds.isEmpty()) {
            line("switch(feature)");
            sblock();

            // Every emitted case breaks out of the switch, and the emitted method always ends with
            // the super call.
            for (AssociationEnd otherEnd : otherEnds) {
                if (upper(otherEnd) == 1) {
                    line("case \"" + getRefName(otherEnd) + "\":");
                    indent();
                    line(vnameAssignment(otherEnd, "value", true) + ";");
                    line("break;");
                    unindent();
                }
            }
            eblock();
        }
        line("super.mdfInternalSetValue(feature, value);");
        eblock();
    }

    /**
     * Emits mdfInternalGetValue returning the raw backing value of each declared end, single- or
     * multi-valued; other names go to super.
     */
    protected void generateMDFinternalGetValue() throws GGenException {
        line("public Object mdfInternalGetValue(String feature)");
        sblock();

        if (!otherEnds.isEmpty()) {
            line("switch(feature)");
            sblock();

            for (AssociationEnd otherEnd : otherEnds) {
                line("case \"" + getRefName(otherEnd) + "\":");
                indent();
                line("return " + vnameValue(otherEnd) + ";");
                unindent();
            }
            eblock();
        }
        line("return super.mdfInternalGetValue(feature);");
        eblock();
    }

    /**
     * Like mdfGetReferences, but multi-valued ends contribute the list from internalGetList and
     * single ends use the internal getter instead of the normal one.
     */
    public void generateMDFGetReferencesInternal() {
        line("/**");
        line(" * DO NOT USE!!! returns internal map without loading proxys used for dynamic load");
        line(" * collect all the references in the map. <BR>");
        line(" * nameOfReference to {Collection, MDFObject} <BR>");
        line(" * Collection = {String, MDFObject} <BR>");
        line(" * e.g. Foundation.Core.Namespace.ownedElement - List{MDFObject@123, MDFObject@124}");
        line("*/");
        line("public void mdfGetReferencesInternal(java.util.Map<String, Object> theElements)");
        sblock();

        if(!isClassProxy){
            sif("mdfIsRemoved()");
            line("return;");
            eif();
        }

        for (AssociationEnd oe : otherEnds) {
            String nm = _jmi.genName(oe);
            String rnm = getRefNameFullyQualified(oe);

            if (rnm == null) {
                String info = _jmi.type((Association) oe.getContainer()) + "." + getName(oe);
                // The multi-valued branch casts the getter's result to MDFListImpl to reach
                // internalGetList.
                if (JMIUtil.isMulti(oe)) {
                    line("// theElements.put(\"" + info + "\" , ((" + MDFListImpl.class.getCanonicalName() + ") " + JMIUtil.getter(nm) + ").internalGetList());");
                } else {
                    line("// theElements.put(\"" + info + "\" , " + JMIUtil.getterInternal(nm) + ");");
                }
            } else {
                _jmi.genName(oe);
                line("// (collection) ID: " + _jmi.genCollectionId(oe));
                if (JMIUtil.isMulti(oe)) {
                    line("theElements.put(\"" + rnm + "\" , ((" + MDFListImpl.class.getCanonicalName() + ") " + JMIUtil.getter(nm) + ").internalGetList());");
                } else {
                    line("theElements.put(\"" + rnm + "\" , " + JMIUtil.getterInternal(nm) + ");");
                }
            }
        }

        for (Object element : attributes) {
            Attribute attribute = (Attribute) element;

            if (attribute.getType() instanceof MofClass) {
                _jmi.genName(attribute);

                String rnm = _jmi.getFullyQualifiedName(attribute);
                line("theElements.put(\"" + rnm + "\" , "+ JMIUtil.accessor(attribute) +"); // todo: check if this Attribute is correct here");
            }
        }
        line("super.mdfGetReferencesInternal(theElements);");
        eblock();
    }

    /**
     * Emits mdfGetFeatureElementType, which returns the element class of multi-valued features
     * only.
     */
    public void generateMDFGetFeatureElementType() {
        line("public Class mdfGetFeatureElementType(String k)");
        sblock();

        if (!_allAttributes.isEmpty() || !_allOtherEnds.isEmpty()) {
            line("switch(k)");
            sblock();

            for (Object element : _allAttributes) {
                Attribute attribute = (Attribute) element;
                String nm = getName(attribute);

                // Single-valued features get no case, so asking for them falls to the throw in a
                // non-proxy or to super in a proxy.
                if (JMIUtil.isMultiple(attribute)) {
                    line("case \"" + nm + "\":");
                    indent();
                    line("return "+ _jmi.type(attribute.getType()) +".class;");
                    unindent();
                }
            }
            for (AssociationEnd otherEnd : _allOtherEnds) {
                _jmi.genName(otherEnd);
                String rnm = getRefName(otherEnd);

                if (JMIUtil.isMultiple(otherEnd)) {
                    line("case \"" + rnm + "\":");
                    indent();
                    line("return "+ _jmi.type(otherEnd.getType()) +".class;");
                    unindent();
                }
            }
            eblock();
        }

        // A proxy defers unmatched names to its superclass; a non-proxy rejects them.
        if(isClassProxy){
            line("return super.mdfGetFeatureElementType(k);");
        }else{
            line("throw new IllegalArgumentException(k);");
        }
        eblock();
    }

    /**
     * Emits mdfGetFeatureType, returning the declared Java type of a single-valued feature or the
     * collection interface of a multi-valued one.
     */
    public void generateMDFGetFeatureType() {
        line("public Class mdfGetFeatureType(String k)");
        sblock();

        if (!_allAttributes.isEmpty() || !_allOtherEnds.isEmpty()) {
            line("switch(k)");
            sblock();

            Set<String> internalAttributes = new HashSet<String>(MDFObjectImpl.INTERNAL_ATTRIBUTES);

            for (Object element : _allAttributes) {
                Attribute attribute = (Attribute) element;
                String nm = getName(attribute);

                if (!internalAttributes.contains(nm)
                        && !(  thisCls instanceof MofFile
                            && MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.containsKey(nm)
                            )) {
                    line("case \"" + nm + "\":");
                    indent();

                    // For single values, an inner data type uses its inner type name and any other
                    // type uses the mapped JMI type.
                    if (upper(attribute) == 1) {
                        sline("return ");
                        print(isInnerDataType(attribute) ? "" + _jmi.typeInnerDataType((DataType) attribute.getType()) : "" + _jmi.type(attribute.getType()));
                        println(".class;");
                    } else {
                        // The ordered check comes first, so an attribute that is both ordered and
                        // unique yields java.util.List; unordered but unique gives Set, and
                        // neither gives Collection.
                        String col = attribute.getMultiplicity().isOrdered() ?
                                "java.util.List" :
                                    attribute.getMultiplicity().isUnique() ?
                                            "java.util.Set" :
                                                "java.util.Collection";
                                line("return " + col + ".class;");
                    }
                    unindent();
                }
            }

            // Internal attributes report String, matching the String cast the generated setter
            // uses for them.
            for (String attName : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
                line("case \"" + attName + "\": ");
                indent();
                line("return String.class;");
                unindent();
            }

            // File-internal attributes report the class stored as the map value, the same class
            // mdfSetValue casts to.
            if (thisCls instanceof MofFile) {
                for (Map.Entry<String, Class<?>> entry: MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet()) {
                    line("case \"" + entry.getKey() + "\": ");
                    indent();
                    line("return " + entry.getValue().getCanonicalName() + ".class;");
                    unindent();
                }
            }

            for (Object element : _allOtherEnds) {
                AssociationEnd otherEnd = (AssociationEnd) element;

                _jmi.genName(otherEnd);
                String rnm = getRefName(otherEnd);
                line("case \"" + rnm + "\":");
                indent();
                if (upper(otherEnd) == 1) {
                    line("return "+ _jmi.type(otherEnd.getType()) +".class;");
                } else {
                    // Ends follow the same List, then Set, then Collection precedence as
                    // multi-valued attributes.
                    String col = isOrdered(otherEnd) ?
                            "java.util.List" :
                                isUnique(otherEnd) ?
                                        "java.util.Set" :
                                            "java.util.Collection";
                            line("return " + col + ".class;");
                }
                unindent();
            }

            eblock();
        }

        if(isClassProxy){
            line("return super.mdfGetFeatureType(k);");
        }else{
            line("throw new IllegalArgumentException(k);");
        }

        eblock();
    }


    /**
     * Emits mdfGetNSUriOfFeature for proxies, mapping each feature of the hierarchy to a namespace
     * URI string or null.
     */
    private void generateGetNamespaceURIOfFeature() {
        // Built here rather than taken from _allAttributes, because for a proxy that field holds
        // only the declared features.
        Set<ModelElement> allAttributesAndRelations = new TreeSet<>(new ModelElementComparator());

        Set<MofClass> allTypes = new HashSet<MofClass>();
        allTypes.add(thisCls);
        GenMM.getAllSupertypes(thisCls, allTypes);
        for (MofClass type : allTypes) {
            for (Object content : type.getContents()) {
                if (content instanceof Attribute) {
                    allAttributesAndRelations.add((Attribute) content);
                } else if (content instanceof Reference) {
                    allAttributesAndRelations.add(((Reference) content).getReferencedEnd());
                }
            }
        }

        override();
        line("public String mdfGetNSUriOfFeature(String feature)");
        sblock();

        line("switch(feature)");
        sblock();

        for (ModelElement feature : allAttributesAndRelations) {
            String nm = getName(feature);
            // Features tagged INTERNAL get no case and so reach the default throw.
            if (!_generator.hasTag(feature, MDFTag.INTERNAL)) {
                line("case \"" + nm + "\":");
                indent();
                sline("return ");
                String nsURI = null;
                // An attribute takes the namespace of its owning class; an association end takes
                // the namespace of the class at that end.
                if (feature instanceof Attribute) {
                    nsURI = MDFObjectUtil.getNsURI((MofClass) feature.getContainer());
                } else {
                    nsURI = MDFObjectUtil.getNsURI(((AssociationEnd) feature).getType());
                }
                // A missing namespace is emitted as the literal null, not as a string.
                if (nsURI != null) {
                    print("\"" + nsURI + "\"");
                } else {
                    print("null");
                }
                println(";");
                unindent();
            }
        }
        // Every proxy rejects unknown features here instead of deferring to super.
        line("default:");
        indent();
        line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(feature);");
        unindent();
        eblock();
        eblock();
    }
}
