package ru.jallezo.mdf.generator.impl;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.mof.MOF;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

public class GenMMImplObject extends GenMMInterfaceWriter
{
    /**
     * Emits a loop that copies the links of one association end during a clone. Each sif, selseIf
     * and pelse must stay paired with its eif, or the emitted Java will not compile.
     */
    protected void internalGenCloneRelationMulti(AssociationEnd thisAssociationEnd, AssociationEnd otherAssociationEnd,
            String otherInterfaceName, boolean setRelationFromThisSide)throws GGenException {
        line("for(Object element : "+ vnameValue(otherAssociationEnd) +")");
        sblock();
        // A null clone means the element has not been cloned in this run, so it is either cloned
        // now, linked as it is, or recorded as an open association.
        line( MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
        sif( "clone == null" );
        line( IMDFMetamodelMetadata.class.getCanonicalName() + ".DomainMetaClassType sourceType = this.getDomainMetaClassType();");
        line( IMDFMetamodelMetadata.class.getCanonicalName() + ".DomainMetaClassType targetType = "
                + "((" + MDFObjectImpl.class.getCanonicalName() + ")element).getDomainMetaClassType();");
        boolean ruCoreRelation = _generator.hasTag( thisAssociationEnd, MDFTag.RU_CORE_AGGREGATION );
        boolean ruBoundaryRelation = _generator.hasTag( thisAssociationEnd, MDFTag.RU_BOUNDARY_AGGREGATION );
        // For ends tagged as core or boundary aggregation, the whole external-relation branch runs
        // only while the repository ignores disabled reuse by branching.
        if( ruCoreRelation || ruBoundaryRelation )
        {
            sif( "repository.isExecWithIgnoreDisabledReuseByBranching()" );
        }
        sif("cloneExternalRelation(" + JMIUtil.getRelationInfoConstant( otherAssociationEnd ) + ", (" + MDFObject.class.getCanonicalName() + ")element,cloneEnvironment)");
        // When only the open-association set is being filled, nothing is cloned or linked here.
        sif( "!cloneEnvironment._onlyFillOpenAssociationSet && !cloneEnvironment.ignoreExternalRelation(" + _jmi.getConstantFullyQualified(thisAssociationEnd, otherAssociationEnd) + ")" );
        sif( "cloneEnvironment._foreignDestinationOutermostPackage" );
        line("clone = ((" + MDFObjectImpl.class.getCanonicalName() +") element).internalCloneCompositeTree(cloneEnvironment);");
        line( "destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".add((" + otherInterfaceName +") clone);" );
        pelse();
        // This side of the link allows one object only, so the element cannot be linked to the
        // copy as well and keeps its link to the original.
        if (JMIUtil.isSingle(thisAssociationEnd))
        {
            line( "//external-relation with a multiplicity of 1: , can not be cloned!" );
        }
        else
        {
            sif( "!destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".contains(element)");
            // An upper bound of -1 means unbounded. Otherwise the link is added only while the
            // element has room on its own end; with an upper of 3, an element that already holds 3
            // links is skipped.
            if( thisAssociationEnd.getMultiplicity().getUpper() != -1 )
            {
                sif( "((" + _jmi.implType( otherAssociationEnd.getType() ) + ") element)." + JMIUtil.getter( _jmi.genName( thisAssociationEnd ) ) + ".size() < " + thisAssociationEnd.getMultiplicity().getUpper());
                line( "destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".add((" + otherInterfaceName +") element);" );
                eif();
            }
            else
            {
                line( "destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".add((" + otherInterfaceName +") element);" );
            }
            eif();
        }
        eif();
        eif();
        // Closes the extra condition opened for the same tags above, keeping the emitted braces
        // balanced.
        if( ruCoreRelation || ruBoundaryRelation  )
        {
            eif();
        }
        selseIf( "cloneEnvironment._fillOpenAssociationsSet" );
        line( "cloneEnvironment.addOpenAssociationEnd(this,\"" + otherAssociationEnd.getName() + "\");" );
        eif();
        pelse();
        // Only one side adds the link, so the order of the relation is kept. The contains check
        // stops a duplicate if the other side already created it.
        if( setRelationFromThisSide )
        {
            line( "// as relations are bi-directional it is possible the relation has been already created" );
            sif( "!destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".contains(clone)" );
            line("destination." + JMIUtil.getter( _jmi.genName( otherAssociationEnd ) ) + ".add((" + otherInterfaceName + ") clone);" );
            eif();
        }
        else
        {
            line("//relation will be set from other side to ensure correct order");
        }
        eif();
        eblock();
    }
	

	protected MofClass thisCls;
	/**
	 * Sorted sets give the same member order on every generation run. Elements the comparator
	 * ranks as equal are kept only once.
	 */
	protected Set<AssociationEnd> instanceOtherEnds = new TreeSet<AssociationEnd>( new ModelElementComparator() );
	protected Set<Attribute>      instanceAttributes = new TreeSet<Attribute>( new ModelElementComparator() );
	
    protected void generateIsPossibleContainerRoot( MofClass cls )
    {
    	if( _jmi.isGenerateContainerSupport() )
    	{
	        line( "public boolean mdfIsPossibleMDFContainerRoot()" );
	        sblock();
	        // The map needs an entry for every class, even an empty one; a missing entry fails at
	        // size().
	        Collection<MofContainer> containers = _generator.getRootClassesToContainers().get(cls);
	        if( containers.size() == 0 ) {
	            line( "return false;" );
	        } else {
	        	// An ambiguous root is reported as an error, but generation goes on and still
	        	// emits true.
	        	if( containers.size() > 1 ) {
                   	List<String> containersNames = new ArrayList<String>(containers.size()); 
        			for( MofContainer c : containers ) {
                   		containersNames.add( c.getName() );
                   	}
    				_generator.addError( "Ambiguity of container for root in MOFClass {0}. This class may be root of the following container: {1}",
                   		cls.getName(), containersNames);
	        	}
	            line( "return true;" );
			}
	        eblock();
	    }
    }

	/**
	 * Emits mdfReplaceData, which moves the attribute values and links of srcarg onto this object.
	 * The super call runs first, and each class in notImpl adds its own guarded block.
	 */
	private void generateReplaceData(Set<MofClass> notImpl) {
		line("public void mdfReplaceData( " + MDFObject.class.getCanonicalName() + " srcarg, Class base)");
		sblock();
		line( "super.mdfReplaceData(srcarg, base);");

		for (MofClass cls : notImpl) {
			sif("srcarg instanceof " + _jmi.type(cls) + " && " + _jmi.type(cls) + ".class.isAssignableFrom(base)");
			line(_jmi.implType(cls) + " src = (" + _jmi.implType(cls) + ")srcarg;");
			for (Object element : MOF.getAttributes(cls, false)) {
				Attribute at = (Attribute) element;
				// Internal, classifier-level and volatile attributes are not moved.
				if (_generator.hasTag(at, MDFTag.INTERNAL) || ScopeKindEnum.CLASSIFIER_LEVEL == at.getScope() ||
						((MOFAttributeImpl)at).isVolatile())
					continue;

				if (at.getType() instanceof DataType) {
					if (JMIUtil.isMultiple(at)) {
						sblock();
						if (JMIUtil.isList(at)) {
							// The values are copied out before the source collection is cleared,
							// so they survive the clear and can be set on this object.
							line("List c = new ArrayList( src." + JMIUtil.accessor(at) + " );");
						} else {
							line("Set c = new HashSet( src." + JMIUtil.accessor(at) + " );");
                    	}
						line("src." + JMIUtil.accessor(at) + ".clear();");
						line("collectionSetting(" + JMIUtil.getter(_jmi.genName(at)) + ", c);");
						eblock();
					}
					else
						line(JMIUtil.mutator(at, "src." + JMIUtil.accessor(at)) + ";");
				}
				
				if (at.getType() instanceof MofClass) {
					if (JMIUtil.isMultiple(at)) {
						sblock();
						if (JMIUtil.isList(at))
							line("List c = new ArrayList( src." + JMIUtil.accessor(at) + " );");
						else
							line("Set c = new HashSet( src." + JMIUtil.accessor(at) + " );");

						line("src." + JMIUtil.accessor(at) + ".clear();");
						line("collectionSetting(" + JMIUtil.getter(_jmi.genName(at)) + ", c); // check if OK");
						eblock();
					} else {
						String type = _jmi.type(at.getType());
						sblock();
						line(type + " c = src." + JMIUtil.accessor(at) + ";");
			    		sif("c != null");
						// The value is detached from src before it is set on this, so at no point
						// do both objects hold it.
						line("src." + JMIUtil.mutator(at, "(" + type + ")null") + ";");
						line("this." + JMIUtil.mutator(at, "c") + ";");
						eif();
						eblock();
					}
				}
			}
			
			for (Object element : MOF.getAttachedEnds(cls, false)) {
				AssociationEnd te = (AssociationEnd)element;
				AssociationEnd oe = JMIUtil.oppositeEnd(te);
				
				_jmi.implType(te.getType());
				String oety = _jmi.implType(oe.getType());
				
				if (JMIUtil.isOrdered(te)) {
					if (JMIUtil.isMultiple(oe)) {
						// Iterates over an array snapshot, because changing the list on c also
						// changes the links seen through src.
						sforeach("src." + JMIUtil.getter(_jmi.genName(oe)) + ".toArray()", oety, "c");
						
						// Swapping src for this at the same index keeps the order on c; if src was
						// at index 2, this ends up at index 2.
						line("int pos = c." + JMIUtil.getter(_jmi.genName(te)) + ".indexOf(src);");
						line("c." + JMIUtil.getter(_jmi.genName(te)) + ".remove(pos);" );
						line("c." + JMIUtil.getter(_jmi.genName(te)) + ".add( pos, this );");
						
						eforeach();
					}
                    else
                    {
						sblock();
						
						line(_jmi.type(oe.getType()) + " c = src."+ JMIUtil.getter(_jmi.genName(oe)) + ";");
			    		sif("c != null");
			    		
						line("src." + JMIUtil.setter(_jmi.genName(oe),"(" + _jmi.type(oe.getType()) + ")null") + ";");
						line("this." + JMIUtil.setter(_jmi.genName(oe),"c") + ";");
			    		
						eif();
						eblock();
                    }
				}
				else
				{
					if( JMIUtil.isMultiple(oe) ) {
						sblock();
						
						if (JMIUtil.isOrdered(oe)) {
							line("List c = new ArrayList( src." + JMIUtil.getter(_jmi.genName(oe)) + " );");
						} else {
							line("Set c = new HashSet( src." + JMIUtil.getter(_jmi.genName(oe)) + " );");
						}

						line("src." + JMIUtil.getter(_jmi.genName(oe)) + ".clear();");
						line("collectionSetting(" + JMIUtil.getter(_jmi.genName(oe)) + ", c);");
						
						eblock();
						
						// Skips the single-valued handling below, which applies only when the
						// other end holds one object.
						continue;
					}

					sblock();
					
					line(_jmi.type(oe.getType()) + " c = src."+ JMIUtil.getter(_jmi.genName(oe)) + ";");
		    		sif("c != null");
		    		
					line("src." + JMIUtil.setter(_jmi.genName(oe),"(" + _jmi.type(oe.getType()) + ")null") + ";");
					line("this." + JMIUtil.setter(_jmi.genName(oe),"c") + ";");
		    		
					eif();
					eblock();
				}
			}

			eif();
		}
		eblock();
	}
	
	private void generateInternalElementEvent() {
        for (Object element : JMIUtil.elementsByType(thisCls)) {
            TypedElement ty = (TypedElement)element;
            if (ty instanceof AssociationEnd) {
                AssociationEnd te = (AssociationEnd)ty;
                AssociationEnd oe = JMIUtil.oppositeEnd(te);
                
                if ( !JMIUtil.isOrdered(oe) ) {
                   	break;
                }
            }
        }

		generateInternalElementAdded();
		generateInternalElementRemoved();
	}

	/**
	 * Emits one switch case per association end of the classes in notImpl. Collection ids must be
	 * distinct, or the duplicate case labels will not compile. Any other id goes to super.
	 */
	protected void generateInternalElementAdded() {
		
		sline("public void internalElementAdded( " + MDFListImpl.class.getCanonicalName() + " list, ");
		println("int collectionId, Object addedElement )");

		sblock();
		line("boolean needEvent = needEvent();");
		line("boolean needChangeLog = mdfNeedChangeLog();");
		// When neither events nor the change log are wanted, the generated method does nothing,
		// not even the super call.
		sif("needEvent || needChangeLog");
		line("switch(collectionId) ");
		sblock();
		
		for (Object candidate : notImpl() ) {
			MofClass c = (MofClass)candidate;
	        for (Object classElement : JMIUtil.elementsByType(c)) {
	            TypedElement ty = (TypedElement)classElement;
	            if (ty instanceof AssociationEnd) {
	                AssociationEnd te = (AssociationEnd)ty;
	                AssociationEnd oe = JMIUtil.oppositeEnd(te);
	
	                _jmi.genName(oe);

                    line("case " + _jmi.genCollectionId(oe) + " :");

					sif("needChangeLog");
					line("mdfChangeLogRelationAdd(this, \"" + getRefName(te) + "\", \"" + getRefName(oe) + "\", getMDFObjectOrCreateProxyMDFObject(addedElement), true);");
					eif();
					
					generateModificationDocumentation(thisCls);

					sif("needEvent");
					line("fireItemAdd( \"" + getName(oe) + "\", addedElement ); //fired rolename changed to other side");
					eif();
					
					line("break;");
	            }
	        }
		}

		line("default: super.internalElementAdded(list, collectionId, addedElement);");

		eblock();
		eif();
		eblock();
	}

	protected boolean isSetSetAssociation(AssociationEnd te, AssociationEnd oe) {
		if (JMIUtil.isSet(te) && JMIUtil.isSet(oe))
			return true;
		
		return false;
	}
	
	protected void generateInternalElementRemoved() {
		
		sline("public void internalElementRemoved(" + MDFListImpl.class.getCanonicalName() + " list, ");
		println("int collectionId, Object removedElement, int position)");

		sblock();
		line("boolean needEvent = needEvent();");
		line("boolean needChangeLog = mdfNeedChangeLog();");
		sif("needEvent || needChangeLog");
		line("switch(collectionId) ");
		sblock();

		for (Object element : notImpl()) {
			MofClass c = (MofClass)element;
			for (Object element2 : JMIUtil.elementsByType(c)) {
				TypedElement ty = (TypedElement)element2;
				if (ty instanceof AssociationEnd) {
					AssociationEnd te = (AssociationEnd)ty;
					AssociationEnd oe = JMIUtil.oppositeEnd(te);
	
					_jmi.genName(oe);
					
					line("case " + _jmi.genCollectionId(oe) + " :");

					sif("needChangeLog");
					if( isOrdered(te) ) {
						line("mdfChangeLogRelationRemove(this, \"" + getRefName(te) + "\", \"" + getRefName(oe) + "\", getMDFObjectOrCreateProxyMDFObject(removedElement), true);");
					} else {
						line("mdfChangeLogRelationRemoveAt(this, \"" + getRefName(te) + "\", \"" + getRefName(oe) + "\", getMDFObjectOrCreateProxyMDFObject(removedElement), position, true);");
					}
					eif();
					
					generateModificationDocumentation(thisCls);
					
					sif("needEvent");
					line("fireItemRemove( \"" + getName(oe) + "\", removedElement ); //fired rolename changed to other side");
					eif();
					
					line("break;");
				}
			}
		}

		line("default: super.internalElementRemoved(list, collectionId, removedElement,position);");

		eblock();
		eif();
		eblock();
	}

	protected boolean isRefRefAssociation(AssociationEnd te, AssociationEnd oe) {
		if (upper(te) == 1 && upper(oe) == 1)
			return true;
		
		return false;
	}

	protected boolean isInstanceLevelAttribute(Object o) {
		if (o instanceof Attribute) {
			Attribute at = (Attribute)o;
			if (ScopeKindEnum.INSTANCE_LEVEL == at.getScope() && !at.isDerived())
				return true;
			
			return false;
		}
		
		return false;
	}

	/**
	 * Emits cleanup(). It resets this class's attributes and links, then calls super.cleanup()
	 * last.
	 */
	private void generateCleanup() throws GGenException {
		line("public void cleanup()");
		sblock();
		generateShadowArtifactDelegator(_jmi.implType(thisCls, "", false, false), "cleanup()");
		for (Attribute attribute : instanceAttributes) {
			getName(attribute);
			// Lazy features are left untouched here.
			if ( _generator.isLazyFeature(attribute) ) {
				//do nothing
			} else if( attribute.getType() instanceof MofClass ) {
				// Single references are nulled, and multi-valued references get a new empty
				// collection.
				if( upper(attribute) == 1 ) {
					line( JMIUtil.setter(getName(attribute), null) + ";" );
				}
				else
				{
					String col = JMIUtil.javaCollectionClass(attribute.getMultiplicity());
					line( JMIUtil.setter(getName(attribute), "new " + col + "()") + ";" );
				}
			}
			else if( attribute.isVolatile() ) {
				// do nothing
			}
			else if ( upper(attribute) == 1 ) {
				// Single-valued data attributes go back to their initial value; multi-valued ones
				// only get a comment.
				genSetAttributeInitValue(attribute);
			} else {
              line("// Attribute (array) won't be cleaned up: " + attribute.getName());
			}
		}
		
		for (AssociationEnd oe : instanceOtherEnds) {
			String nm = _jmi.genName(oe);
			getRefName(oe);
			AssociationEnd thisEnd = JMIUtil.oppositeEnd(oe);
			// For ends tagged type-of, boundary aggregation or core aggregation, the generated
			// code checks the checkout state before dropping the link.
			boolean checkCheckoutState = _generator.hasTag( thisEnd, MDFTag.TYPE_OF ) ||
				_generator.hasTag( thisEnd, MDFTag.RU_BOUNDARY_AGGREGATION ) ||
				_generator.hasTag( thisEnd, MDFTag.RU_CORE_AGGREGATION );
			if ( upper(oe) == 1 )
			{
				if( checkCheckoutState )
				{
					line( _jmi.type(oe.getType()) + " current = " + JMIUtil.getter(nm) + ";" );
					// A referenced object that is not checked out is reported before the link is
					// nulled.
					sif( "current != null && !current.mdfIsCheckedOut()" );
					line( "mdfReportMissingCheckOut(current);" );
					eif();
				}
                line( JMIUtil.setter(nm,"(" + _jmi.type(oe.getType()) + ")null") + ";" );
			}
			else
			{
				// The tag check is passed as a literal true or false, so the list can apply the
				// same checkout check when it is cleared.
				line( "((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe))+ ").internalClear(" + Boolean.toString( checkCheckoutState ) + ");");
			}
		}
		// The lazy and volatile cleanup body is emitted inline here as well as in its own method
		// below.
		generateCleanupLazyAndVolatileAttributesBody();
		
        line( "super.cleanup();" );
		eblock();
	}
	
	private void generateCleanupLazyAndVolatileAttributes() throws GGenException {
		String methodName = "cleanupLazyAndVolatileAttributes()";
		line("protected void " + methodName );
		sblock();
		generateShadowArtifactDelegator(_jmi.implType(thisCls, "", false, false), methodName );
		generateCleanupLazyAndVolatileAttributesBody();
        line("super."+ methodName + ";");
		eblock();
	}
}
