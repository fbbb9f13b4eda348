package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.utilities.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.impl.object.GenImplInterface;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefListAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefRefAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplSetSetAssociation;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Generates the implementation class body for thisCls by writing Java source text through line,
 * sblock/eblock and sif/eif, which must stay balanced so the emitted braces match.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

    protected MofClass thisCls;
    
    /**
     * To features of notImpl classes
     */
    protected Set<AssociationEnd> instanceOtherEnds  = new TreeSet<AssociationEnd>(new ModelElementComparator());;
    protected Set<Attribute> instanceAttributes = new TreeSet<Attribute>(new ModelElementComparator());

    protected GenImplRefRefAssociation genRefRef = null;
    protected GenImplSetSetAssociation genSetSet = null;
    protected GenImplRefListAssociation genRefList = null;
    protected GenImplListSetAssociation genListSet = null;
    protected GenImplInterface genImplInterface = null;

    private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> _thisContainerOwnedAsssociationEnds;
    private List<AssociationEnd> _thisAssociationEnds;
    /** composite association-ends */
    protected List<AssociationEnd> _thisReuseAsssociationEnds;

    private boolean _isModelRootGenerated = false;

    /**
     * Accepts a type unless it is the root of a container nested directly in the parent container.
     * A type with no root mapping, or an empty one, is accepted.
     */
    class SubTypeIsRootOfChildContainerFilter implements ITypesFilter {

        private MofContainer _parentContainer;

        /**
         * @param parentContainer
         */
        SubTypeIsRootOfChildContainerFilter(MofContainer parentContainer) {
            _parentContainer = parentContainer;
        }

        @Override
        public boolean shouldAddType(MofClass mofClass) {
            Collection<MofContainer> containerOfRoot = (Collection) _generator.getRootClassesToContainers()
                    .get(mofClass);
            if (containerOfRoot != null) {
                // Only the first container mapped to the root is consulted; any further ones are
                // ignored.
                if (containerOfRoot.size() > 0) {
                    return !_parentContainer.getContainedMofContainers().contains(
                            containerOfRoot.iterator().next());
                }
            }
            return true;
        }
    }

    /**
     * True only when both ends are multiple and exactly one of them is ordered. Example:
     * ordered-many to unordered-many gives true; ordered on both sides gives false.
     */
    protected boolean isListSetAssociation(AssociationEnd te, AssociationEnd oe) {
        boolean mults = JMIUtil.isMultiple(te) && JMIUtil.isMultiple(oe);
        final boolean isListSet = !isOrdered(oe) && isOrdered(te) && mults;
        final boolean isSetList = !isOrdered(te) && isOrdered(oe) && mults;
        if (!(isListSet || isSetList)) return false;
        return true;
    }
    

    /**
     * Must run at most once per instance: afterwards both sets are unmodifiable, and a second call
     * would throw UnsupportedOperationException on the first add in initInstanceAttributes or
     * initInstanceEnds.
     */
    private void collectInstanceFeatures() {
        for (MofClass nic : notImpl()) {
            initInstanceAttributes(nic);
            initInstanceEnds(nic);
        }

        instanceAttributes = Collections.unmodifiableSet(instanceAttributes);
        instanceOtherEnds = Collections.unmodifiableSet(instanceOtherEnds);
    }

    private void initInstanceAttributes(MofClass notImplCls) {
        for (Iterator i = notImplCls.getContents().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Attribute) {
                Attribute at = (Attribute) o;
                // Derived attributes, classifier-level attributes and attributes tagged INTERNAL
                // are left out. Attributes the comparator ranks equal are kept once.
                if (!at.isDerived() && ScopeKindEnum.INSTANCE_LEVEL == at.getScope()) {
                    if (!_generator.hasTag(at, MDFTag.INTERNAL)) {
                        instanceAttributes.add(at);
                    }
                }
            }
        }
    }

    private void initInstanceEnds(MofClass notImplCls) {
        Collection tes = JMIUtil.elementsByType(notImplCls);
        for (Iterator i = tes.iterator(); i.hasNext();) {
            TypedElement ty = (TypedElement) i.next();
            if (ty instanceof AssociationEnd) {
                // The set holds the opposite end of each end typed by the notImpl class, not the
                // end itself.
                AssociationEnd oe = JMIUtil.oppositeEnd((AssociationEnd) ty);
                instanceOtherEnds.add(oe);
            }
        }
    }
    
    /**
     * True when one end is a list and the other has an upper bound of 1.
     */
    protected boolean isRefListAssociation(AssociationEnd te, AssociationEnd oe) {
        final boolean isRefList = JMIUtil.isList(te) && upper(oe) == 1;
        final boolean isListRef = JMIUtil.isList(oe) && upper(te) == 1;
        if (!(isRefList || isListRef)) return false;
        return true;
    }
    

    /**
     * composite attributes of this classes
     */
    private void buildReuseAssocationEndsCache() {
        List<AssociationEnd> thisAssociationEnds = collectThisAssociationEnds();

        _thisReuseAsssociationEnds = new ArrayList<AssociationEnd>();
        for (AssociationEnd thisAssociationEnd : thisAssociationEnds) {
            // Only composite ends are kept. The order follows collectThisAssociationEnds, which
            // includes ends of all supertypes.
            if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
                _thisReuseAsssociationEnds.add(thisAssociationEnd);
            }
        }
    }

    /**
     * For every notImpl class this emits the model-root and template operations before the
     * interface implementation and the per-end code.
     */
    private void generateNotImplStructure() throws IOException, GGenException {
        List<AssociationEnd> thisAssociationEnds = new ArrayList<AssociationEnd>();

        for (Iterator i = notImpl().iterator(); i.hasNext();) {
            MofClass c = (MofClass) i.next();

            generateIsModelRoot(c);
            generateTemplateOperation(c);

            line("// implementing: " + _jmi.type(c) + " (generated by " + this.getClass().getSimpleName() + "#generateNotImplStructure)");

            genImplInterface.generate(c);

            for (Iterator j = JMIUtil.elementsByType(c).iterator(); j.hasNext();) {
                TypedElement ty = (TypedElement) j.next();
                if (ty instanceof AssociationEnd) {
                    AssociationEnd te = (AssociationEnd) ty;
                    // Ends from all notImpl classes accumulate here, and the morph method is
                    // generated once after the loop.
                    thisAssociationEnds.add(te);
                    Association association = (Association) te.getContainer();
                    association.getMofContainerOfExcluded();
                    
                    AssociationEnd oe = JMIUtil.oppositeEnd(te);
                    genRefList.generateAssociationEnd(te, oe);
                    genSetSet.generateAssociationEnd(te, oe);
                    genRefRef.generateAssociationEnd(te, oe);
                    genListSet.generateAssociationEnd(te, oe);

                    if (_jmi.isGenerateContainerSupport()) {
                        // The boundary and core tags each emit an override returning the opposite
                        // end's getter.
                        if (_generator.hasTag(te, MDFTag.RU_BOUNDARY_AGGREGATION)) {
                            override();
                            line("public Collection<" + MDFReuseUnit.class.getCanonicalName()
                                    + "> mdfGetBoundaryOfReuseUnits()");
                            sblock();
                            line("return " + JMIUtil.getter(_jmi.genName(oe)) + ";");
                            eblock();
                        }

                        if (_generator.hasTag(te, MDFTag.RU_CORE_AGGREGATION)) {
                            override();
                            line("public Collection<" + MDFReuseUnit.class.getCanonicalName()
                                    + "> mdfGetCoreOfReuseUnits()");
                            sblock();
                            line("return " + JMIUtil.getter(_jmi.genName(oe)) + ";");
                            eblock();
                        }
                    }
                }
            }
        }
        
        if ( _jmi.isGenerateContainerSupport() ) {
            generateMorphRelatedObjectsToInstance(thisAssociationEnds);
        }
    }

    /**
     * The flag makes sure mdfIsModelRoot is emitted at most once per instance, even when several
     * notImpl classes carry the MODEL_ROOT tag.
     */
    private void generateIsModelRoot(MofClass c) {
        if ( !_isModelRootGenerated && _generator.hasTag(c, MDFTag.MODEL_ROOT, true)) {
            _isModelRootGenerated = true;
            line("@Override");
            line("public boolean mdfIsModelRoot()");
            sblock();
            line("return true;");
            eblock();
        }
        
    }

    /**
     * Requires _thisContainerOwnedAsssociationEnds and _thisReuseAsssociationEnds to be set
     * beforehand; if either is null, a NullPointerException is thrown when container support is
     * enabled.
     */
    private void generateUpdateMDFContainer() {
        if (!_jmi.isGenerateContainerSupport()) {
            return;
        }
        
        generateUpdateMDFContainerOfRelatedObjects(_thisContainerOwnedAsssociationEnds);
        generateMdfUpdateMDFContainerFor(_thisContainerOwnedAsssociationEnds);
        generateMdfPrepareElementBeforeLink();
        genMorphToRevisionBranchMethod();
    }

    /**
     * Collects the composite association ends of this class together with the
     * containers that may be updated over them and the specific opposite type.
     */
    private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> filterContainerOwnedAssocationEnds() {
        // getClassToPossibleContainers must hold an entry for thisCls and for every type the
        // search reaches (line 281); a missing entry fails with a NullPointerException once a
        // composite end is processed.
        Collection<MofContainer> possibleContainers = (Collection) _generator.getClassToPossibleContainers()
                .get(thisCls);
        Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> thisContainerOwnedAsssociationEnds = new TreeMap<AssociationEnd, Pair<List<MofContainer>, MofClass>>(
                new ModelElementComparator());
        // Requires _thisAssociationEnds to be filled before this runs.
        for (AssociationEnd thisAssociationEnd : _thisAssociationEnds) {
            // we only care for COMPOSIT relations
            if (thisAssociationEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
                continue;
            }

            AssociationEnd oppositeEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
            Association association = (Association) thisAssociationEnd.getContainer();
            
            // An association excluded from a container that thisCls may live in is skipped
            // entirely, with no fallback entry, so mdfUpdateMDFContainerFor gets no case for this
            // end.
            if (association.getMofContainerOfExcluded() != null && possibleContainers.contains(association.getMofContainerOfExcluded())) {
                Log.trace("Avoiding updates on association from {0} over {1} - {2} to {3}", 
                        new Object[]{thisAssociationEnd.getType().getName(), 
                        thisAssociationEnd.getName(),
                        oppositeEnd.getName(),
                        oppositeEnd.getType().getName()});
                continue;
            }
            

            // we must check if the oppositeType along this relation or a
            // subtype of this opposite type may be contained in one of our
            // available/possibleContainers
            // for this we perform a breadth first search
            MofClass oppositeType = (MofClass) oppositeEnd.getType();
            // Breadth-first search over the opposite type and its subtypes. subTypes doubles as
            // the visited set, so a class reached through several supertypes is examined once. The
            // search stops at the first type, in breadth order, that shares a possible container
            // with thisCls, and that type's own subtypes are not searched. Example: opposite A has
            // subtypes B and C; A shares nothing, B shares X, so the entry is ([X], B).
            Set<MofClass> subTypes = new HashSet<MofClass>();
            LinkedList<MofClass> traverseList = new LinkedList<MofClass>();
            traverseList.add(oppositeType);
            while (traverseList.size() > 0) {
                MofClass current = traverseList.removeFirst();
                if (!subTypes.add(current)) {
                    continue;
                }
                // now we found some opposite type
                // we must check which possible containers of this
                // subType/oppositeType are also possible containers of this type
                Collection<MofContainer> possibleContainerOfOpposite = (Collection) _generator
                        .getClassToPossibleContainers().get(current);
                // Legal containers keep the iteration order of the opposite type's container
                // collection.
                List<MofContainer> legalMofContainerForUpdate = new ArrayList<MofContainer>(
                        possibleContainerOfOpposite.size());
                for (MofContainer oppositeContainer : possibleContainerOfOpposite) {
                    if (possibleContainers.contains(oppositeContainer)) {
                        legalMofContainerForUpdate.add(oppositeContainer);
                    }
                }
                if (legalMofContainerForUpdate.size() > 0) {
                    thisContainerOwnedAsssociationEnds.put(thisAssociationEnd, new Pair<List<MofContainer>, MofClass>(
                            legalMofContainerForUpdate, current));
                    break;
                } else {
                    traverseList.addAll(current.getSubtypes());
                }
            }
            // The aggregation test always holds here because non-composite ends were skipped
            // above. A composite end whose search found no shared container still gets an entry
            // with an empty container list, so the update switch covers it.
            if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE
                    && !thisContainerOwnedAsssociationEnds.containsKey(thisAssociationEnd)) {
                // treat this as a non-container AssociationEnd
                thisContainerOwnedAsssociationEnds.put(thisAssociationEnd, new Pair<List<MofContainer>, MofClass>(
                        Collections.<MofContainer> emptyList(), (MofClass) thisAssociationEnd.getType()));
            }
        }
        // The map is sorted by ModelElementComparator, so the generated cases come out in a stable
        // order.
        return Collections.unmodifiableMap(thisContainerOwnedAsssociationEnds);
    }

    
    
    /**
     * collects all AssociationEnds that contains thisCls in the path. Including
     * association ends with thisCls in the path in all super classes
     */
    private List<AssociationEnd> collectThisAssociationEnds() {
        List<AssociationEnd> thisAssociationEnds = new ArrayList<AssociationEnd>();
        // The TreeSet keeps a supertype reached along several inheritance paths once and fixes the
        // class order in which ends are collected.
        Set<MofClass> allClasses = new TreeSet<MofClass>(new ModelElementComparator());
        GenMM.getAllSupertypes(thisCls, allClasses);
        allClasses.add(thisCls);
        for (MofClass mofClass : allClasses) {
            for (Object typeElement : mofClass.getTypedElements()) {
                if (typeElement instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) typeElement;
                    // now we add the thisAssociationEnd of the generating class
                    // and the generating super class
                    thisAssociationEnds.add(thisAssociationEnd);
                }
            }
        }
        thisAssociationEnds = Collections.unmodifiableList(thisAssociationEnds);
        return thisAssociationEnds;
    }

    /**
     * Generates mdfPrepareElementBeforeLink operation
     */
    private void generateMdfPrepareElementBeforeLink() {
        // The generated method returns the element unchanged when it is not an MDFObject, when
        // this class has no composite ends, or when no case sets a result.
        line("public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName)");
        sblock();
        sif("!(element instanceof " + MDFObject.class.getCanonicalName() + ")");
        line("return element;");
        eif();
        if (_thisReuseAsssociationEnds.size() > 0) {
            line("Object result = null;");
            line("switch(roleId)");
            sblock();// switch
            Collection<MofContainer> possibleContainerForThisClass = (Collection) _generator
                    .getClassToPossibleContainers().get(thisCls);
            for (AssociationEnd thisAssociationEnd : _thisReuseAsssociationEnds) {
                AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
                line("// relation from " + thisAssociationEnd.getType().getName()
                        + " over " + thisAssociationEnd.getName() + " - "
                        + otherAssociationEnd.getName() + " to "
                        + otherAssociationEnd.getType().getName());
                // The case label is the collection id of the opposite end, not of this end.
                line("case " + _jmi.genCollectionId(otherAssociationEnd) + ":");
                sblock();// assoc-roll
                // now we must check, if the element has to be treated as
                // attribute
                // this is when:
                // - it is not abstract & isAttribute
                MofClass oppositeType = (MofClass) otherAssociationEnd.getType();
                Set<MofClass> subTypes = getAllSubTypes(oppositeType, null);
                // we only have to consider mofClasses where isAttribute = true
                line(MDFObjectImpl.class.getCanonicalName() + " mdfObject = ("
                        + MDFObjectImpl.class.getCanonicalName() + ") element;");
                // Attribute types are removed from subTypes so the container checks below emit no
                // second test for them. A concrete attribute type gets an exact interface-class
                // match that keeps the element unchanged.
                for (Iterator<MofClass> t = subTypes.iterator(); t.hasNext();) {
                    MofClass mofClass = t.next();
                    if (mofClass.isAttribute()) {
                        t.remove();
                        if (!mofClass.isAbstract()) {
                            line("// skip types with flag " + '"' + "isAttribute" + '"');
                            sif("mdfObject != null && "
                                    + _jmi.getFullQualifiedInterfaceName(mofClass)
                                    + ".class.equals(mdfObject.mdfGetInterfaceClass())");
                            line("result = mdfObject;");
                            line("break;");
                            eif();
                        }
                    }
                }

                // now we have to check containment of subTypes
                // if there is some possible container type of the this Class
                // that isContainerForcingNonVersionObjects and some content of one
                // such container
                // is an element root for us we are not allowed to create a
                // mofVersionable element!
                sif("mdfGetMDFContainer() != null && mdfGetMDFContainer().mdfGetContainerType() != null");
                for (MofContainer possibleContainer : possibleContainerForThisClass) {
                    if (!isContainerForcingNonVersionObjects(possibleContainer)) {
                        continue;
                    }
                    List<MofContainerElement> containedElement = possibleContainer
                            .getMofContainedElement();
                    MofClass root = possibleContainer.getMofContainerRoot();
                    Set<MofClass> subTypesOfRoot = getAllSubTypes(root, null);
                    // The container-name if is opened only before the first matching subtype and
                    // closed at line 433 only if it was opened.
                    boolean first = true;

                    // This set spans all containers within one case, so a subtype matched under an
                    // earlier container is not tested again under a later one.
                    Set<MofClass> handledSubTypes = new vellavex.utilities.collections.HashSet();
                    for (MofContainerElement element : containedElement) {
                        // we need not to treat the root of the container
                        if (element instanceof MofClass && !subTypesOfRoot.contains(element)) {
                            MofClass mofClass = (MofClass) element;
                            // due to model illegalities we go through the
                            // contents of this MofContainer and search for
                            // containers!!
                            SubTypeIsRootOfChildContainerFilter filter = new SubTypeIsRootOfChildContainerFilter(
                                    possibleContainer);
                            Set<MofClass> relevantSubTypesOfElement = getAllSubTypes(mofClass, filter);
                            relevantSubTypesOfElement.removeAll(subTypesOfRoot);
                            for (MofClass subType : relevantSubTypesOfElement) {
                                if (subTypes.contains(subType) && handledSubTypes.add(subType)) {
                                    if (!subType.isAbstract()) {
                                        if (first) {
                                            line("// skip types contained as non-version-object in "
                                                    + possibleContainer.getName());
                                            sif("\""
                                                    + possibleContainer.getName()
                                                    + "\".equals(mdfGetMDFContainer().mdfGetContainerType().mdfGetName())");
                                            first = false;
                                        }
                                        sif("mdfObject != null && "
                                                + _jmi.getFullQualifiedInterfaceName(subType)
                                                + ".class.equals(mdfObject.mdfGetInterfaceClass())");
                                        line("result = mdfObject;");
                                        line("break;");
                                        eif();

                                    }
                                }
                            }
                        }
                    }
                    if (!first) {
                        eif();
                    }
                }// for possible containers
                // Runs only when the element's container and container type are known and no exact
                // type test matched. Otherwise the case breaks with result null and the element is
                // returned unchanged.
                line("result = internalPrepareElementBeforeLink(mdfObject);");
                line("break;");
                eif();// container check
                // now we have collected the information, if the element has to be
                // an attribute

                line("break;");
                eblock(); // case

            }// foreach
            eblock(); // switch
            // A null result means no case applied, so the original element is returned.
            sif("result != null");
            line("return result;");
            eif();

        }
        line("return element;");
        eblock(); // methodBlock
    }

    protected boolean isContainerForcingNonVersionObjects(MofContainer container) {
        return _generator.hasTag(container, MDFTag.FORCE_CONTAINED_TO_NON_VERSION_OBJECT);
    }

    private void genMorphToRevisionBranchMethod() {
        line("protected void internalMorphReusedToRevisionBranch(IRevisionIncrementor revisionIncrementor, String destinationBranch)");
        sblock();

        if (_thisReuseAsssociationEnds.size() > 0) {
            for (AssociationEnd thisAssociationEnd : _thisReuseAsssociationEnds) {
                AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
                line("// relation from " + thisAssociationEnd.getType().getName()
                        + " over " + thisAssociationEnd.getName() + " - "
                        + otherAssociationEnd.getName() + " to "
                        + otherAssociationEnd.getType().getName());
                // A multi-valued opposite end is morphed as a collection; any other end is morphed
                // as a single element.
                if (JMIUtil.isMulti(otherAssociationEnd)) {
                    line("internalMorphCollectionToRevisionBranch("
                            + vnameInternalValue(otherAssociationEnd)
                            + ", revisionIncrementor, destinationBranch);");
                } else {
                    line("internalMorphSingleElementToRevisionBranch("
                            + vnameInternalValue(otherAssociationEnd)
                            + ", revisionIncrementor, destinationBranch);");

                }
            }
        }

        eblock(); // method-block
    }

    /**
     * Generates a mdfUpdateMDFContainerFor operation
     * 
     * @param thisContainerOwnedAsssociationEnds -
     *            a Map that holds which AssociationEnd we have to handle, the
     *            corresponding possible container, and the correct specific
     *            type for updating
     */
    private void generateMdfUpdateMDFContainerFor(
            Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> thisContainerOwnedAsssociationEnds) {

        // With an empty map the generated body only computes the container name.
        line("public void mdfUpdateMDFContainerFor(int roleId, " + MDFObject.class.getCanonicalName()
                + " mdfObject, " + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)");
        sblock(); // methodBlock
        // The generated code tolerates a missing container by yielding a null name.
        line("String thisContainerName = this._mdfContainer == null ? null : _mdfContainer.mdfGetName();");
        if (thisContainerOwnedAsssociationEnds.size() > 0) {
            line("switch(roleId)");
            sblock();// roleId switch
            for (Map.Entry<AssociationEnd, Pair<List<MofContainer>, MofClass>> entry : thisContainerOwnedAsssociationEnds
                    .entrySet()) {
                AssociationEnd thisAssociationEnd = entry.getKey();
                AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
                Pair<List<MofContainer>, MofClass> specificOppositeType = entry.getValue();

                // Each entry is handed to all four association generators together with its
                // container list and specific opposite type.
                genRefList.generateCaseUpdateMDFContainerFor(thisAssociationEnd,
                        otherAssociationEnd, specificOppositeType);
                genSetSet.generateCaseUpdateMDFContainerFor(thisAssociationEnd,
                        otherAssociationEnd, specificOppositeType);
                genRefRef.generateCaseUpdateMDFContainerFor(thisAssociationEnd,
                        otherAssociationEnd, specificOppositeType);
                genListSet.generateCaseUpdateMDFContainerFor(thisAssociationEnd,
                        otherAssociationEnd, specificOppositeType);

            }
            eblock(); // roleId switch
        }
        eblock(); // methodBlock
    }

}
