package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorEnvironment;

/**
 * Generator that writes Java implementation code for MOF objects.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

	/** Class of this instance. */
    protected MofClass thisCls;

    /** Other ends of the associations of this object. */
    protected Set<AssociationEnd> instanceOtherEnds          = new TreeSet<AssociationEnd>(new ModelElementComparator());


    protected void morphToInstanceIfNecessary(String varName) {
        // varName is inserted verbatim into the generated call, so it must be a valid expression
        // in the generated code.
        line("morphToInstanceIfNecessary(" + varName + ");");
    }





    private void genInternalCollectedTaggedRelations() {
        boolean methodGenerated = false;
        // methodGenerated is threaded through every call so that the method header and switch are
        // opened only once, at the first tag that has names. The tag order here is the order of
        // the generated case labels.
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.TYPE_OF, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.REQUIRES_CHECKIN, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.SYNC_CONTEXT_ONLY, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.REQUIRES_SHARED_LOCK, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.IS_ORDER_RELEVANT, true, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.CONTEXT_SENSITIVE, true, methodGenerated);
        // This closes the default label, the switch and the method, but only if a header was
        // opened. If no tag has names, no override is generated at all.
        genInternalCollectTaggedRelationsMethodEnd(methodGenerated, true);
        
        methodGenerated = false;
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.TYPE_OF, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.REQUIRES_CHECKIN, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.SYNC_CONTEXT_ONLY, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.REQUIRES_SHARED_LOCK, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.IS_ORDER_RELEVANT, false, methodGenerated);
        methodGenerated = genInternalCollectTaggedRelationsNames(MDFTag.CONTEXT_SENSITIVE, false, methodGenerated);
        genInternalCollectTaggedRelationsMethodEnd(methodGenerated, false);
    }

    private void genInternalCollectTaggedRelationsMethodEnd(boolean methodGenerated, boolean mdfThisTag) {
        if (methodGenerated) {
            line("default:");
            line("break;");
            eblock();
            
            String methodName = mdfThisTag ? "internalCollectTaggedRelationNames" : "internalCollectTaggedRelationOtherSideNames";
            
            // The super call runs after the switch, so the parent's names are added for every tag,
            // including tags handled here.
            if (_jmi.isImplHierarchieEnabled() && extendedClass(thisCls) != null) {
                line("super." + methodName + "(mdfTag,relationNames);");
            }

            eblock();
        }
    }

    private boolean genInternalCollectTaggedRelationsNames(MDFTag mdfTag, boolean mdfThisTag, boolean methodGenerated) {

        Collection<String> names = getTaggedRelations(mdfTag, mdfThisTag);
        
        if (!names.isEmpty() && !methodGenerated) {
            String methodName = mdfThisTag ? "internalCollectTaggedRelationNames" : "internalCollectTaggedRelationOtherSideNames";
            
            line("@Override");
            // The generated file must import java.util.Collection, because only MDFTag is written
            // fully qualified. The same holds for Set and HashSet at the reuse-unit check.
            line("protected void " + methodName + "("+MDFTag.class.getCanonicalName() + " mdfTag,Collection<String> relationNames)");
            sblock();
            
            line("switch(mdfTag)");
            sblock();
            methodGenerated = true;
        }
        // This is called even when names is empty, in which case it emits nothing, not even a case
        // label.
        genTaggedRelationCase(mdfTag, names);
        return methodGenerated;
    }

    private void genTaggedRelationCase(MDFTag mdfTag, Collection<String> names) {
        boolean firstCase = true;

        for (String name : names) {
            if(firstCase) {
                line("case " + mdfTag.name() + ":");
                firstCase = false;
            }
            line("relationNames.add(\"" + name + "\");");
        }

        if(!firstCase) {
            line("break;");
        }
    }

    private Collection<String> getTaggedRelations(MDFTag mdfTag, boolean mdfThisTag) {
        
        // A HashSet merges names repeated across classes, so the emitted add lines follow hash
        // order rather than model order.
        Set<String> names = new HashSet<String>();
        
        for (MofClass mofClass : notImpl()) {
            
            for (Object mofElement : JMIUtil.elementsByType(mofClass)) {
                if(mofElement instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) mofElement;
                    AssociationEnd otherAssociationEnd =  JMIUtil.oppositeEnd(thisAssociationEnd);
                    // In both modes the collected name is the other end's name. Only the end whose
                    // tag is tested differs: the other end when mdfThisTag is true, and this end
                    // otherwise.
                    if(mdfThisTag) {
                        if(_generator.hasTag(otherAssociationEnd, mdfTag)) {
                            names.add(otherAssociationEnd.getName());                            
                        }
                    } else {
                            if(_generator.hasTag(thisAssociationEnd, mdfTag)) {
                                names.add(otherAssociationEnd.getName());                            
                            }
                    }
                }
            }
        }
        
        return names;
        
    }

    protected void generateSpecialChecksForTaggedAssociations(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd, boolean addCheck) {
        for (Iterator<MDFTag> iterator = MDFObjectUtil.getMDFTags(otherAssociationEnd).iterator(); iterator.hasNext();) {
            MDFTag mdfTag = iterator.next();
            switch (mdfTag) {
            // Both reuse-unit tags fall through to the same generated checks. The missing-checkout
            // report is emitted even when addCheck is false.
            case RU_BOUNDARY_AGGREGATION:
            case RU_CORE_AGGREGATION:
                line("//Generated by GenMMImplObject#generateSpecialChecksForTaggedAssociations");
                // The generated code casts a variable named newElement, which must be in scope in
                // the surrounding generated method.
                line(MDFObject.class.getCanonicalName()+" mdfObject = (" + MDFObject.class.getCanonicalName()+")newElement;");
                sif("!mdfIsCheckedOut()");
                line("mdfReportMissingCheckOut(this);");
                eif();

                if(addCheck) {
                    
                    // All reuse-unit checks are wrapped in a runtime test, so they cost nothing
                    // when the repository has constraint checking turned off.
                    sif("repository.isCheckingReuseUnitConstraints()");
                        
                    sif("!mdfObject.mdfIsMDFContainerRoot()");
                    line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,mdfObject,\"Non-Version-Objects are not allowed in reuse unit core\");");
                    eif();

                    // The name is inverted relative to the checks. For RU_CORE_AGGREGATION the
                    // generated code rejects objects already in the boundary. For
                    // RU_BOUNDARY_AGGREGATION it rejects objects already in the core.
                    boolean isBoundary = MDFTag.RU_CORE_AGGREGATION.equals(mdfTag);
                    if(isBoundary) {
                        sif("this.mdfGetReuseUnitBoundary().contains(mdfObject)");
                    } else {
                        sif("this.mdfGetReuseUnitCore().contains(mdfObject)");
                    }
                    line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,mdfObject,\"Artifact with uuid \" +  mdfObject.getUUID() +\" is already in reuse unit\");");
                    eif();
    
                    // The generated code walks up the composite chain and rejects mdfObject if any
                    // container of it is already in the core or the boundary.
                    line(MDFObject.class.getCanonicalName()+" parent = mdfObject.refImmediateComposite();");
                    line("while(parent != null)");
                    sblock();
                    sif("this.mdfGetReuseUnitCore().contains(parent) || this.mdfGetReuseUnitBoundary().contains(parent)");
                    line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,mdfObject,\"Parent artifact with uuid \"+ parent.getUUID()+\" is already part of reuse unit\");");
                    eif();
                    line("parent = parent.refImmediateComposite();");
                    eblock();
                    
                    // This is the reverse of the upward walk. The generated code rejects mdfObject
                    // if it is an ancestor of any object already in the core or the boundary.
                    line("Set<"+MDFObject.class.getCanonicalName()+"> allreadyCheckedParents = new HashSet<"+MDFObject.class.getCanonicalName()+">();");
                    
                    line("for("+MDFObject.class.getCanonicalName()+" object : this.mdfGetReuseUnitCore())");
                    sblock();
                    genCheckParent();
                    eblock();
                    
                    line("for("+MDFObject.class.getCanonicalName()+" object : this.mdfGetReuseUnitBoundary())");
                    sblock();
                    genCheckParent();
                    eblock();
                    
                    eif();
                }
                
                break;
                
            // For this tag only the mdfObject declaration is emitted; no check is generated.
            case IS_ORDER_RELEVANT:
                line(MDFObject.class.getCanonicalName()+" mdfObject = (" + MDFObject.class.getCanonicalName()+")newElement;");
                break;
            default:
            }
        }
        
    }

    /**
     * This emits code that reuses the generated variables parent and mdfObject and the set
     * allreadyCheckedParents. It must be called only after those have been emitted in the same
     * generated scope.
     */
    private void genCheckParent() {
        line("parent = object.refImmediateComposite();");
        // allreadyCheckedParents is shared by the core loop and the boundary loop, so each
        // ancestor is walked at most once. A walk stops at the first parent already seen, because
        // everything above it was checked on an earlier walk.
        line("while(parent != null && allreadyCheckedParents.add(parent))");
        sblock();
        sif("parent.equals(mdfObject)");
        line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,mdfObject,\"Child artifact with uuid \"+ object.getUUID()+\" is already part of reuse unit\");");
        eif();
        line("parent = parent.refImmediateComposite();");
        eblock();
    }

    private void generateInternalCollectMDFReferences() throws GGenException {

        override();
        line("protected void internalCollectMDFReferences("+Collection.class.getCanonicalName()+"<"+MDFReference.class.getCanonicalName()+"> mdfRelations,"+MDFReferenceIteratorEnvironment.class.getCanonicalName()+" environment)");
        sblock();
        for (Iterator<AssociationEnd> it = instanceOtherEnds.iterator(); it.hasNext();) {

            AssociationEnd otherEnd = it.next();
            AssociationEnd thisEnd = JMIUtil.oppositeEnd(otherEnd);

            String relationInfo = JMIUtil.getRelationInfoConstant(JMIUtil.getName(otherEnd));
            String thisName = NameUtil.getConstantName(getName(otherEnd));
            String thisRoleName = "\"" + getName(thisEnd) + "\"";
            String otherRoleNameFullyQualified = "\"" + getRefNameFullyQualified(otherEnd) + "\"";
            String thisRoleNameFullyQualified = "\"" + getRefNameFullyQualified(thisEnd) + "\"";
            String getter = JMIUtil.getter(JMIUtil.getName(otherEnd));

            // Empty relations are included only when the environment asks for them. Otherwise a
            // composite end counts only while it is the current parent role, and any other end
            // counts only if its value is non-null.
            String condition = "environment.isIncludeEmptyRelations() || ";

            if (isComposite(otherEnd)) {
                condition +=  "isCurrentParentRole("+ NameUtil.getConstantName(getName(otherEnd)) +")";
            } else {
                condition +=  vnameValue(otherEnd)+" != null";
            }
            // The argument order must match the seven-argument MDFReference constructor: owner,
            // getter, constant name, role name, then the two fully qualified role names, then the
            // relation info.
            String methodParameter = createMethodParameterString(new String[]{"this",getter,thisName,thisRoleName,otherRoleNameFullyQualified,thisRoleNameFullyQualified,relationInfo});
            sif("environment.acceptRelation("+ relationInfo +") && (" + condition + ")");
            
            line("mdfRelations.add(new "+MDFReference.class.getCanonicalName()+"("+methodParameter+"));");
            eif();
        }

        // Inherited references are appended after this class's own. Unlike the tagged-names
        // method, this does not depend on isImplHierarchieEnabled.
        if (extendedClass(thisCls) != null)
            line("super.internalCollectMDFReferences(mdfRelations,environment);");
        
        eblock();
        
        override();
        line("protected void internalCollectInternalMDFReferences("+Collection.class.getCanonicalName()+"<"+MDFInternalReference.class.getCanonicalName()+"> mdfRelations,"+MDFReferenceIteratorEnvironment.class.getCanonicalName()+" environment)");
        sblock();
        for (Iterator<AssociationEnd> it = instanceOtherEnds.iterator(); it.hasNext();) {

            AssociationEnd otherEnd = it.next();

            String relationInfo = JMIUtil.getRelationInfoConstant(JMIUtil.getName(otherEnd));
            String getter;
            String condition = "environment.isIncludeEmptyRelations() || ";
            
            // Composite ends use the public getter. Multi-valued ends read the raw list through
            // internalGetList, which requires the getter to return an MDFListImpl. Single ends use
            // the internal getter.
            if (isComposite(otherEnd)) {
                getter = JMIUtil.getter(getName(otherEnd));
                condition +=  "isCurrentParentRole("+ NameUtil.getConstantName(getName(otherEnd)) +")";
            } else {
                if(JMIUtil.isMulti(otherEnd)) {
                    getter = "((" + MDFListImpl.class.getCanonicalName() + ") " + JMIUtil.getter(getName(otherEnd))+ ").internalGetList()";
                } else {
                    getter = JMIUtil.getterInternal(_jmi.genName(otherEnd));
                }
                condition += vnameValue(otherEnd)+" != null";
            }
            
            String methodParameter = createMethodParameterString(new String[]{"this",getter,relationInfo});
            sif("environment.acceptRelation("+ relationInfo +") && (" + condition + ")");
            
            line("mdfRelations.add(new "+MDFInternalReference.class.getCanonicalName()+"("+methodParameter+"));");
            eif();
        }

        if (extendedClass(thisCls) != null)
            line("super.internalCollectInternalMDFReferences(mdfRelations,environment);");
        
        eblock();

    }
    
    /**
     * Joins the parameters with commas.
     */
    private String createMethodParameterString(String[] parameter) {
        // This joins with commas and no spaces. For example, {"this","x","y"} gives "this,x,y",
        // and an empty array gives "".
        StringBuffer methodParameter = new StringBuffer();
        for (int i = 0; i < parameter.length; i++) {
            String string = parameter[i];
            methodParameter.append(string);
            if(i < parameter.length -1) {
                methodParameter.append(",");
            }
        }
        
        
        return methodParameter.toString();
    }

    private void generateAutoValueCreation() {
        boolean block = false;
        for (Iterator<MofClass> i = notImpl().iterator(); i.hasNext();) {
            MofClass cl = i.next();
            for (Iterator<?> i2 = cl.getContents().iterator(); i2.hasNext();) {
                Object m = i2.next();
                if (m instanceof Attribute) {
                    Map<MDFTag, Tag> tags = _generator.getTags((ModelElement)m);
                    String name = ((Attribute)m).getName();
                    Tag t1 = tags.get(MDFTag.AUTO_VALUE_CREATION);
                    Tag t2 = tags.get(MDFTag.AUTO_VALUE_ID);
                    if ((t1 != null) || (t2 != null)) {
                        // A single mdfNeedChangeDocumentation guard is opened lazily for the first
                        // tagged attribute and closed only if it was opened.
                        if (!block) {
                            sif("mdfNeedChangeDocumentation()");
                            block = true;
                        }
                        List<?> values;
                        if (t1 != null) {
                            values = t1.getValues();
                            // Each tag must carry at least one value. Only the first value is
                            // used.
                            line("mdfSetAutoValueCreation(\"" + name + "\", \"" + (String)values.get(0) + "\");");
                        }
                        if (t2 != null) {
                            values = t2.getValues();
                            line("mdfSetAutoValueID(\"" + name + "\", \"" + (String)values.get(0) + "\");");
                        }
                    }
                }
            }
        }
        if (block)
            eif();
    }


    private void generateLinkedWithMethods() {
        // The TreeSet orders thisCls and its supertypes by ModelElementComparator and holds each
        // class once, even if it is reachable through several paths.
        Set<MofClass> allSupertypes = new TreeSet<MofClass>(new ModelElementComparator());
        GenMM.getAllSupertypes(thisCls, allSupertypes);
        allSupertypes.add(thisCls);
        
        for (Iterator<MofClass> i = allSupertypes.iterator(); i.hasNext();) {
            MofClass cl = i.next();
            for (Iterator<?> i2 = cl.getContents().iterator(); i2.hasNext();) {
                Object m = i2.next();
                if (m instanceof Attribute) {
                    if (_generator.hasTag((ModelElement)m, MDFTag.LINKED_WITH)) {
                        line("public ru.jallezo.mdf.ext.MDFObject " + JMIUtil.getLinkedWithMethodName((Attribute)m));
                        sblock();
                        Collection<?> tags = ((ModelElement)m).getTag();
                        String target = null;
                        // If several LINKED_WITH tags are present, the first value of the last one
                        // wins.
                        for (Iterator<?> iter = tags.iterator(); iter.hasNext();) {
                            Tag tag = (Tag) iter.next();
                            if (MDFTag.LINKED_WITH.getTagName().equals(tag.getTagId())) {
                                List<String> values = tag.getValues();
                                target = (String)values.get(0);
                            }
                        }
                        
                        line("java.lang.Object value = mdfGetValue(\"" + ((Attribute)m).getName() + "\");");
                        line("return mdfGetLinkedValue(\"" + target + "\", value);");
                        
                        eblock();
                    }
                }
            }
        }
    }

    /**
     * Generate MDFObject#mdfHasChildren methods. Class can contain one-to-many and one-to-one composite relations.
     */
    private void generateMDFHasChildren() {
        Set<AssociationEnd> allCompositeRelations = new TreeSet<AssociationEnd>(new ModelElementComparator());
        for (Iterator<AssociationEnd> it= instanceOtherEnds.iterator();it.hasNext();) {
            AssociationEnd oe = it.next();
            AssociationEnd te = JMIUtil.oppositeEnd(oe);
            // The relation counts when this end is the composite one, which makes this object the
            // container and the other end its children.
            if(AggregationKindEnum.COMPOSITE == te.getAggregation()) {
                allCompositeRelations.add(oe);
            }            
        }
        
        // Both mdfHasChildren overrides are generated only if at least one composite relation
        // exists.
        if(!allCompositeRelations.isEmpty()) {
            override();
            line("public boolean mdfHasChildren(String feature)");
            sblock();
            for (Iterator<AssociationEnd> it = allCompositeRelations.iterator(); it.hasNext();) {
                AssociationEnd otherEnd = it.next();
                sif("\""+getName(otherEnd)+"\".equals(feature)");
                // An upper bound of 1 means a single reference is tested against null. Any other
                // bound is treated as a list that must be non-empty.
                if(upper(otherEnd) == 1){
                    line("return "+JMIUtil.getterInternal(_jmi.genName(otherEnd))+" != null;");
                } else {
                    line("return !(("+MDFListImpl.class.getCanonicalName()+")"+JMIUtil.getter(_jmi.genName(otherEnd))+").internalGetList().isEmpty();");
                }
                eif();
            }
            
            // Features not matched here are delegated to the superclass implementation.
            line("return super.mdfHasChildren(feature);");
            eblock();
            
            override();
            line("public boolean mdfHasChildren()");
            sblock();
            for (Iterator<AssociationEnd> it = allCompositeRelations.iterator(); it.hasNext();) {
                AssociationEnd otherEnd = it.next();
                if(upper(otherEnd) == 1){
                    sif(JMIUtil.getterInternal(_jmi.genName(otherEnd))+" != null");
                } else {
                    sif("!(("+MDFListImpl.class.getCanonicalName()+")"+JMIUtil.getter(_jmi.genName(otherEnd))+").internalGetList().isEmpty()");
                }
                line("return true;");
                eif();
            }
            
            line("return super.mdfHasChildren();");
            eblock();
        }

    }

}
