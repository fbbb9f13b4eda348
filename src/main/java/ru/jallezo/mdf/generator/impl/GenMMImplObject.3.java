package ru.jallezo.mdf.generator.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.UnresolvedProxyException;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class GenMMImplObject extends GenMMInterfaceWriter {
    protected MofClass thisCls;

    /**
     * Emits cloneChildren. For each composite end of the classes from notImpl(), it clones the
     * children into the target and then recurses into them.
     */
    private void genCloneChildren() throws GGenException {
        line("@Override");
        line("public void cloneChildren(" + CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + MDFObject.class.getCanonicalName() + " target)");
        sblock();
        //clone all the children into the target
        if (_jmi.isImplHierarchieEnabled() && extendedClass(thisCls) != null) {
            // The superclass's children are cloned before this class's own composite ends.
            line("super.cloneChildren(cloneEnvironment, target);");
        }
        line(_jmi.nameOfClass(name(thisCls), "") + " destination = (" + _jmi.nameOfClass(name(thisCls), "") + ") target;");

        for (MofClass c : notImpl()) {
            for (Object element : JMIUtil.elementsByType(c)) {
                TypedElement typedElement = (TypedElement) element;
                if (typedElement instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) typedElement;
                    // Only ends with COMPOSITE aggregation lead to children; the child is the
                    // value on the opposite end.
                    if (thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
                        //now separate last section of the relation
                        AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);

                        //test if there is a compositon (child of this object)
                        sif(vnameInternalValue(otherAssociationEnd) + " != null");

                        if (JMIUtil.isMulti(otherAssociationEnd)) {

                        	// A list holding invisible elements aborts the whole clone with
                        	// InvisibleChildrenException instead of copying only the visible
                        	// children.
                        	sif("((" + MDFListImpl.class.getCanonicalName() + ")" + vnameValue(otherAssociationEnd) + ").containsInvisibleElements()");
                        	line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
                            eif();

                            //Multi-compositon - iterate over all the children
                            // which usually belong to a collectiontype
                            line("for(Object element : " + vnameValue(otherAssociationEnd) + ".toArray())");
                            sblock();
                            line(MDFObjectImpl.class.getCanonicalName() + " mdfObjectToClone = "
                            		+ "(" + MDFObjectImpl.class.getCanonicalName() + ") element;");
                            sif("cloneEnvironment.doClone(mdfObjectToClone)");
                            line(CloneEnvironment.class.getCanonicalName() + " localCloneEnvironment = cloneEnvironment;");
                            // The flag is saved before line 74 may set it to false on the
                            // environment used for this child, and it is put back at line 96 once
                            // that child's own children are cloned.
                            line("boolean preserveElementUUIDs = localCloneEnvironment.isReuse(this);");
                            //we have to make sure that all the children are linked to the right container
                            //within the object environment
                            String type = _jmi.getFullQualifiedInterfaceName((MofClass) otherAssociationEnd.getType());
                            // A clone already in _originalToClone is reused, so an object reached
                            // twice maps to one clone. isCloneExisting then stops its children
                            // from being cloned a second time.
                            line(type + " clone = " + "(" + type + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
                            line("boolean isCloneExisting = true;");
                            sif("clone == null");
                            line("isCloneExisting = false;");
                            // A child held by a different container gets its own environment from
                            // cloneEnvironment.clone(), so the flag change at line 74 is not made
                            // on the caller's environment.
                            sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
                            line("localCloneEnvironment = cloneEnvironment.clone();");
                            eif();
                            sif("mdfObjectToClone.needsContextCopyWhileCloning(localCloneEnvironment)");
                            line("localCloneEnvironment._preserveElementUUIDs = false;");
                            eif();
                            line("clone = (" + type + ")mdfObjectToClone.internalClone(localCloneEnvironment);");

                            //if we clone the whole package or a package
                            //we have to check if the sequence parameter has been set
                            //to support copy and paste of hierarchies we need always to make sure
                            //that the clones keep the same reuse-sequence
                            sif("mdfObjectToClone.mdfIsMDFContainerRoot() && mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence() > -1");
                            // Only a reuse sequence above -1 is copied, and only for a child that
                            // is a container root, so a pasted hierarchy keeps the sequence of its
                            // source container.
                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")clone).mdfChangeLocalReuseSequence(mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence());");
                            eif();
                            eif();
                            //now we have all clones in place...now set the destination
                            line("try (" + MDFOutermostPackageImpl.MDFAutoCloseable.class.getCanonicalName() + " noChangeDoc = ((" + MDFOutermostPackageImpl.class.getCanonicalName() + ")destination.mdfGetOutermostPackage()).execWithChangeDocumentationDisabled())");
                            sblock();
                            // The clone is added to the destination even when it already existed;
                            // only the child cloning below depends on isCloneExisting.
                            line("destination." + JMIUtil.getter(_jmi.genName(otherAssociationEnd)) + ".add(clone);");
                            eblock();
                          //now do the last action on the clone
                            sif("!isCloneExisting"); //check if we detected that there was already one clone
                            //test if we should clone all the children
                            sif("cloneEnvironment._withChildren");
                            // A child's own children are cloned only after the child is linked
                            // into the destination, only for a new clone, and only when
                            // _withChildren is set.
                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
                            line("localCloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;");
                            eif();
                            eif();
                            eif();
                            eblock();
                        } else {
                            //Now deal with Singlerelation (no Multible-Object, no list)

                            //Remember that we have a single-relation!
                            //First check if the child is visible

                            sif(vnameValue(otherAssociationEnd) + " instanceof " + Constants.MDF_NOT_VISIBLE_OBJECT_PROXY + " || "
                            		+ "(" + vnameValue(otherAssociationEnd) + " instanceof " + MDF_OBJECT + " && !(("+MDF_OBJECT+") "+ vnameValue(otherAssociationEnd) + ").hasReadAccess())");
                            line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
                            eif();

                            // test if it is a Proxy and treat it
                            // carefully because this will add a message 
                            // to the unresolved proxies
                            sif(vnameValue(otherAssociationEnd) + " instanceof " + AbstractMDFObjectProxy.class.getCanonicalName());
                            // handleProxy may replace the field. If it is still a proxy
                            // afterwards, the clone stops with UnresolvedProxyException instead of
                            // copying an unresolved proxy.
                            line(vnameValue(otherAssociationEnd) + " = handleProxy("
                                    + vnameValue(otherAssociationEnd) + ","
                                    + NameUtil.getConstantName(JMIUtil.getName(otherAssociationEnd)) + ","
                                    + _jmi.getConstantFullyQualified(otherAssociationEnd, thisAssociationEnd) + " );");
                            //after this container may still be a proxy so we rethrow
                            //(we do not want to clone unresolved proxies YET)...
                            sif(vnameValue(otherAssociationEnd) + " instanceof " + AbstractMDFObjectProxy.class.getCanonicalName());
                            line("throw new " + UnresolvedProxyException.class.getCanonicalName() + "(\"Child-proxy could not be resolved, clone not possible\");");
                            eif();
                            eif();
                            //now we know that we have a child which is of an implemented instance type
                            //cast it the implType
                            String fullQualifiedImplClassName = _jmi.implType(otherAssociationEnd.getType());
                            line(fullQualifiedImplClassName + " mdfObjectToClone = "
                            		+ "(" + fullQualifiedImplClassName + ") " + vnameValue(otherAssociationEnd) + ";");
                            //first check if we need to call the clone of the cloneEnvironment
                            sif("cloneEnvironment.doClone(mdfObjectToClone)");
                            //now create a new clone and set it
                            if(!_jmi.isGenerateContainerSupport()){
	                            // Without container support the child is cloned with the caller's
	                            // environment. The branch below uses a separate environment when
	                            // the containers differ.
	                            String type = _jmi.getFullQualifiedInterfaceName((MofClass) otherAssociationEnd.getType());
	                            line(type + " clone = " + "(" + type + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
	                            line("boolean isCloneExisting = true;");
	                            sif("clone == null");
	                            line("isCloneExisting = false;");
	                            line(" clone = (" + type + ") mdfObjectToClone.internalClone(cloneEnvironment);");
	                            eif();

	                            line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "(clone);");
	                            sif("!isCloneExisting"); //check if we detected that there was already one clone
	                            //Now it makes only sense to do a child cloning if we do not  
	                            //ignore the children
	                            //test if we should clone all the children
	                            sif("cloneEnvironment._withChildren");
	                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(cloneEnvironment,clone);");
	                            eif();
	                            eif();
                            }else{
                            	
	                            String type = _jmi.getFullQualifiedInterfaceName((MofClass) otherAssociationEnd.getType());
	                            line(CloneEnvironment.class.getCanonicalName() + " localCloneEnvironment = cloneEnvironment;");
	                            line(type + " clone = " + "(" + type + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
	                            line("boolean isCloneExisting = true;");
	                            sif("clone == null");
	                            line("isCloneExisting = false;");
	                            sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
	                            line("localCloneEnvironment = cloneEnvironment.clone();");
	                            eif();
	                            line("clone = (" + type + ") mdfObjectToClone.internalClone(localCloneEnvironment);");
	                            eif();

	                            line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "(clone);");
	                            sif("!isCloneExisting"); //check if we detected that there was already one clone
	                            //Now it makes only sense to do a child cloning if we do not  
	                            //ignore the children
	                            //test if we should clone all the children
	                            sif("cloneEnvironment._withChildren");
	                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
	                            eif();
	                            eif();
                            	
                            }
                            eif();
                        }
                        eif();

                    }
                }
            }
        }
        eblock();
    }

    /**
     * Emits internalCloneRelations for the non-composite ends. destination is looked up in
     * _originalToClone by this, so it is only found after this object has been cloned.
     */
    private void genCloneRelations() throws GGenException {
        //intern method for all relations
        line("public void internalCloneRelations(" + CloneEnvironment.class.getCanonicalName() + " cloneEnvironment)");
        sblock();
        // Unlike cloneChildren, the super call here does not depend on isImplHierarchieEnabled.
        if (extendedClass(thisCls) != null) {
            line("super.internalCloneRelations(cloneEnvironment);");
        }
        String thisClsName = _jmi.nameOfClass(name(thisCls), "");
        line(thisClsName + "  destination"
                + " = (" + thisClsName + ") cloneEnvironment._originalToClone.get(this);");

        for (MofClass c : notImpl()) {
            for (Object element : JMIUtil.elementsByType(c)) {
                TypedElement typedElement = (TypedElement) element;
                if (typedElement instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) typedElement;
                    AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);
                    String otherInterfaceName = _jmi.getFullQualifiedInterfaceName((MofClass) otherAssociationEnd.getType());

                    // If either end is composite the end is skipped here, because containment
                    // links are rebuilt by cloneChildren.
                    boolean composite = thisAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE
                            || otherAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE;
                    
                    //we will only treat non-composite relations, as composition is treated
                    //by cloneChildren()...
                    if(composite){
                    	continue;
                    }else{
                    	
	                    boolean thisEndSingle = JMIUtil.isSingle(thisAssociationEnd);
	                    boolean otherEndSingle = JMIUtil.isSingle(otherAssociationEnd);
	                    boolean thisEndOrdered = JMIUtil.isOrdered(thisAssociationEnd);
	                    
	                    // Decides which end's generated method sets a link, so a link seen from
	                    // both classes is set once. If this end is single, this side sets it.
	                    // Otherwise, if the other end is single, the other side sets it. If both
	                    // are multi, an ordered end leaves it to the other side and an unordered
	                    // one sets it here.
	                    boolean setRelationFromThisSide = false;
	                    if (thisEndSingle) {
	                        setRelationFromThisSide = true;
	                    } else if (otherEndSingle) {
	                        setRelationFromThisSide = false;
	                    } else if (thisEndOrdered) {
	                        setRelationFromThisSide = false;
	                    } else {
	                        setRelationFromThisSide = true;
	                    }
	
	                    //for the residual relations only check if
	                    //the relation is not null (that it is a link)
	
	                    if (JMIUtil.isMulti(otherAssociationEnd)) {
	                        //multi relation - always test for null
	                        sif(vnameInternalValue(otherAssociationEnd) + " != null");
	                    } else {
	                        //single-value
	                        sif(vnameValue(otherAssociationEnd) + " != null && isInScopeOrBoundary(" + vnameValue(otherAssociationEnd) + ")");
	                    }
	
	                    //multi relation
	
	                    if (JMIUtil.isMulti(otherAssociationEnd)) {
	
	                    	// The null test above depends on multiplicity. A multi end checks only
	                    	// its list; a single end must also pass isInScopeOrBoundary.
	                    	internalGenCloneRelationMulti(thisAssociationEnd, otherAssociationEnd, otherInterfaceName, setRelationFromThisSide);
	                    	
	                        } else { //this is not a multi relation....
	                                 //so it is still open if it is this or if the other side will do the set opertaion!!!
	                        internalGenCloneRelationSingle(thisAssociationEnd, otherAssociationEnd, otherInterfaceName, setRelationFromThisSide);
	                    }

                    eif();
                    }
                }
            }
        }
        eblock();
    }

    /**
     * The generated method has an empty body and exists only when container support is generated.
     */
    private void genCloneSameContainer() {
        if (_jmi.isGenerateContainerSupport()) {
            //This function is only required in the containermodel to support
            //cloning
            line("protected void cloneSameContainer(" + CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + _jmi.nameOfClass(name(thisCls), "") + " destination)");
            sblock();
            eblock();
        }
    }
    
    /**
     * Emits the single-valued case. A target that was cloned earlier is linked to its clone.
     * Otherwise the relation goes through the external-relation rules.
     */
    protected void internalGenCloneRelationSingle(AssociationEnd thisAssociationEnd,
			AssociationEnd otherAssociationEnd, String otherInterfaceName, boolean setRelationFromThisSide) {
    	
    	
        line("Object element = this."+ JMIUtil.getter(_jmi.genName(otherAssociationEnd)) + ";");
        sif("element != null");

        line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
        sif("clone == null");
        //the environment must decide if a relation would be cloned or not
        //if we are not processing external relations or we processing them
        //with an transient-context environment we never will really clone!!!

        //Check if it is external relation first
        sif("cloneExternalRelation(" + JMIUtil.getRelationInfoConstant(otherAssociationEnd) + ", (" + MDFObject.class.getCanonicalName() + ")element"
                + ",cloneEnvironment)");
        // Nothing is linked when the environment only fills the open-association set or ignores
        // this relation.
        sif("!cloneEnvironment._onlyFillOpenAssociationSet && !cloneEnvironment.ignoreExternalRelation(" + _jmi.getConstantFullyQualified(thisAssociationEnd, otherAssociationEnd) + ")");
        // With a foreign destination package the whole composite tree of the target is cloned.
        // Otherwise the destination is linked to the original target.
        sif("cloneEnvironment._foreignDestinationOutermostPackage");
        
        line("clone = ((" + MDFObjectImpl.class.getCanonicalName() + ") element).internalCloneCompositeTree(cloneEnvironment);");

        line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "((" + otherInterfaceName + ") clone);");

        pelse();

        // Decided while generating. For a single-multiplicity end only a comment is emitted, and
        // the destination is left unlinked.
        if (JMIUtil.isSingle(thisAssociationEnd)) {
            line("//external-relation with a multiplicity of 1: , can not be cloned!");
        } else {
            line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "((" + otherInterfaceName + ") element);");
        }
        eif();
        eif();

        // Targets that are not linked are recorded by end name when _fillOpenAssociationsSet is
        // set.
        selseIf("cloneEnvironment._fillOpenAssociationsSet");
        line("cloneEnvironment.addOpenAssociationEnd(this,\"" + otherAssociationEnd.getName() + "\");");

        eif();

        //this is not a external relation so we will set it within this method
        //only if it didn't succeed
        pelse();

        //Do we have to set the relation now?
        if (setRelationFromThisSide) {
            // The link is set here only when the rule at line 220 gives it to this side; otherwise
            // the other end's method sets it.
            line("destination." + JMIUtil.setterName(_jmi.genName(otherAssociationEnd)) + "((" + otherInterfaceName + ") clone);");
        } else {
            line("//relation will be set from other side to ensure order");
        }
        eif();
        eif();
	}

}
