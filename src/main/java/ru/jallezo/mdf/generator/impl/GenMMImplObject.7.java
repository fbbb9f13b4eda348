package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.utilities.Pair;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefListAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefRefAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplSetSetAssociation;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;

/**
 * Generates the implementation class of a MOF class.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

    protected MofClass thisCls;

	protected GenImplRefRefAssociation genRefRef = null;
	protected GenImplSetSetAssociation genSetSet = null;
	protected GenImplRefListAssociation genRefList = null;
	protected GenImplListSetAssociation genListSet = null;
	
    private boolean _file;

    /**
     * The method is emitted only if at least one association end is composite. Its header is
     * opened lazily on the first such end, so it appears once. All four association generators are
     * asked for every composite end.
     */
    private void generateMorphRelatedObjectsToInstance( List<AssociationEnd> thisAssociationEnds ) {
        // generate the method for the morphing to instance:
        boolean generatedMethod = false;
        for( Iterator<AssociationEnd> iterator = thisAssociationEnds.iterator(); iterator.hasNext(); ) {
            AssociationEnd thisAssociationEnd = iterator.next();
            AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd( thisAssociationEnd );

            if( isComposite(thisAssociationEnd) ) {
                // the method must be generated once:
                if( !generatedMethod ) {
                    line( "protected void mdfMorphRelatedObjectToInstance()" );
                    sblock();
                    generatedMethod = true;
                }
                
                genRefList.generateMorphRelated( thisAssociationEnd , otherAssociationEnd );
                genSetSet.generateMorphRelated( thisAssociationEnd , otherAssociationEnd );
                genRefRef.generateMorphRelated( thisAssociationEnd , otherAssociationEnd );
                genListSet.generateMorphRelated( thisAssociationEnd , otherAssociationEnd );
                
            }
        }
        
        // The block is closed only if it was opened. The super call is added only when the
        // implementation hierarchy is enabled and a superclass exists to receive it.
        if( generatedMethod ) {
            // call method of super class:
            if( _jmi.isImplHierarchieEnabled() && extendedClass(thisCls)!=null ) {
                line( "super.mdfMorphRelatedObjectToInstance();" );
            }
            eblock();
        }
    }        

    /**
     * This method is always emitted, even for an empty map. In that case the body only declares
     * thisContainerName.
     */
    private void generateUpdateMDFContainerOfRelatedObjects( Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> thisContainerOwnedAsssociationEnds ) {
        line( "public void updateMDFContainerOfRelatedObjects(" + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)" );
        sblock();
        // The generated code tolerates objects that have no container yet.
        line( "String thisContainerName = this._mdfContainer == null ? null : _mdfContainer.mdfGetName();" );
        for( Map.Entry<AssociationEnd, Pair<List<MofContainer>, MofClass>> entry : thisContainerOwnedAsssociationEnds.entrySet() ) {
            AssociationEnd thisAssociationEnd = entry.getKey();
            AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd( thisAssociationEnd );
            Pair<List<MofContainer>, MofClass> specificOppositeType = entry.getValue();

            genRefList.generateUpdateMDFContainerOfRelatedObjects( thisAssociationEnd , otherAssociationEnd  , specificOppositeType );
            genSetSet.generateUpdateMDFContainerOfRelatedObjects( thisAssociationEnd , otherAssociationEnd , specificOppositeType );
            genRefRef.generateUpdateMDFContainerOfRelatedObjects( thisAssociationEnd , otherAssociationEnd , specificOppositeType );
            genListSet.generateUpdateMDFContainerOfRelatedObjects( thisAssociationEnd , otherAssociationEnd , specificOppositeType );
            
        }
        eblock();
    }

    /**
     * These are the classes whose features this implementation must provide itself, relative to
     * its superclass.
     */
    protected Set<MofClass> notImpl() {
        return utilNotImpl(thisCls, extendedClass(thisCls));
    }


    // output the package and imports and the declaration of the class
    private void classDeclaration() {
        generateImports();
        StringBuffer buf = new StringBuffer();
        buf.append("public ");
        // if the class to generate is abstract also the impl class should be abstract
        if ( thisCls.isAbstract() ) {
        	buf.append("abstract ");
        }             
        buf.append("class ");
        buf.append(_jmi.nameOfClass(getName(thisCls)));
        buf.append(" extends ");
        // Without a MOF superclass, the base class name comes from generator properties: the file
        // variant when _file is set, otherwise the object variant.
        if (extendedClass(thisCls)==null) {
            if (_file) {
                String mdfFileImplName = (String) getGenerator().getProperties().get("gen.name.impl.file");
                buf.append(mdfFileImplName);
            } else {
                String mdfObjectImplName = (String) getGenerator().getProperties().get("gen.name.impl.object");
	            buf.append(mdfObjectImplName);
	        }
	    }
	    else {
            MofClass extc = extendedClass(thisCls);
            // The behavior hook superclass is used only when the property is exactly the string
            // "true".
            if( "true".equals(_generator.getProperty("simpleBehaviorHook.generate")) ) {
                buf.append( _jmi.getPackageOfBehaviorHookClass(extc,/*isImpl*/true) ).append(".").append( _jmi.getNameOfBehaviorHookClass(extc,/*isImpl*/true) );
            }
            else {
    	        buf.append(_jmi.javaClassPackage(extc.getContainer()) + "." + _jmi.nameOfClass(getName(extc)));
            }
	    }
        buf.append( " implements " );
        buf.append(type(thisCls));
        // Only classes for which the generator needs a helper are added to the implements list.
        for(MofClass nic: notImpl()) {
            if (getGenerator().needGenerateHelper(nic)) {
                buf.append(", ");
                buf.append(_jmi.implType(nic));
            }
        }
        
        Set<MDFTag> tags = MDFObjectUtil.getMDFTags( thisCls );
        // The continue inside the switch moves to the next tag. Tags not listed here add no
        // interface.
        for ( MDFTag mdfTag : tags ) {
			switch ( mdfTag ) {
			case REUSE_UNIT_BOUNDARY_INTEGRATION :
				buf.append(", " + MDFReuseUnitBoundaryIntegration.class.getCanonicalName() );
				continue;
				
			case REUSE_UNIT_BOUNDARY_INTEGRATION_OWNER:
				buf.append(", " + MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName() );
				continue;
				
			case REUSE_UNIT_CORE_INTEGRATION_OWNER:
				buf.append(", " + MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName() );
				continue;
				
			case REUSE_UNIT_CORE_INTEGRATION:
				buf.append(", " + MDFReuseUnitCoreIntegration.class.getCanonicalName() );
				continue;
				
			case REUSE_UNIT:
				buf.append(", " + MDFReuseUnit.class.getCanonicalName() );
				continue;

			default :
				//ignore
			}
        }
        
        line(buf);
    }
    
    /**
     * This also writes the package statement, so it must run before the class declaration line.
     */
    private void generateImports() {
        StringBuffer buf = new StringBuffer();
        buf.append("package ");
        buf.append(_jmi.javaClassPackage(container(thisCls)));
        buf.append(";");
        line(buf);
        line("import java.lang.reflect.Method;");
        line("import java.util.*;");
        println();
    }
    
	// Default get method for a association end
    protected void generateGetterOrg(AssociationEnd ae) throws GGenException 
    {
      line( "// colType getter" );
      line( "public final " + colType(ae) + " " + JMIUtil.getter(_jmi.genName(ae)));
      sblock();
      line( "checkExists();" );
      line( "return " + vnameValue( ae ) + ";" );
      eblock();
    } // generateGetterOrg
    
    // "normal" get method for a association end
    protected void generateGetter( AssociationEnd ae ) throws GGenException {
        line( "// colType getter changed by Dev 20030807" );
        line( "// generated in: GenMMImplObject#generateGetter(AssociationEnd)" );
        line( "public final void add" + NameUtil.uname(_jmi.genName(ae)) + "(" + Constants.ABSTRACT_MDFOBJECT_PROXY + " mdfObjectProxy)" );
        sblock();
	line( JMIUtil.getter(_jmi.genName(ae)) + ".add(mdfObjectProxy);"); 
	eblock();
	
	// The add method above delegates to this getter, so both use the same collection.
	line( "public final " + colType(ae) + " " + JMIUtil.getter(_jmi.genName(ae)) );
	sblock();
	
	if  (!isComposite(ae)){
	    // Lazy ends have no instance variable (see generateVariables), so only the value accessor
	    // is used.
	    if( _generator.isLazyFeature(ae) ) {
		    line( "return " + vnameValue( ae ) + ";");
	    }
		else {
	        // The list wrapper is built on each call while the field is null. Once the field is
	        // set, it is returned after the shadow delegate check.
	        sif( vname( ae ) + "== null" );
	        line(MDFObjectImpl.class.getCanonicalName()+" artifactForCheckExist = this;");
	        generateShadowArtifactListAccessor(thisCls, ae);
	        _jmi.genName(ae);
	        AssociationEnd oppositeAe = JMIUtil.oppositeEnd(ae);
	        boolean isOppositeTypeOf = isTypeOf(oppositeAe);
	        line("checkExistOnArtifact(artifactForCheckExist);");
	        // The line is opened here and ended by println in either branch below.
	        sline( "return new " + MDFRestrictedFeatureListWrapper.class.getCanonicalName() + "( " + genGetReferenceObjectForTimeSlice( "this" ) + ", " + isOppositeTypeOf + ", ");
	        // When the opposite end is navigable, the wrapper gets the opposite collection id and
	        // the opposite end's constant as extra arguments. Otherwise those two arguments are
	        // left out.
	        if( oppositeAe.isNavigable() ) {
	            _jmi.genName(oppositeAe);
		        String oppositeCollectionId = _jmi.genCollectionId(oppositeAe);
		        String fullqualifiedOppositeTypeName = _jmi.getPackagePath(ae.getType().getContainer()) + "." + _jmi.nameOfInterface(ae.getType());
		        println( _jmi.genCollectionId(ae) + ", " + 
		                NameUtil.getConstantName(JMIUtil.getName(ae)) + ", " + 
		                oppositeCollectionId + ", " + 
		                fullqualifiedOppositeTypeName + "." + NameUtil.getConstantName(JMIUtil.getName(oppositeAe)) + ", " + isUnique(ae) + ", " + 
		                isComposite(oppositeAe) + ");" );
	        }
	        else {
	            println( _jmi.genCollectionId(ae) + ", " + 
		                NameUtil.getConstantName(JMIUtil.getName(ae)) + ", " + 
		                isUnique(ae) + ", " + 
		                isComposite(oppositeAe) + ");" );
	        }
	        
	        pelse();
	        line("checkExistsShadowDelegate();");
	        line( "return " + vname( ae ) + ";");
	        eif();	            
	    }

	}            
	eblock();         
    }

    protected void generateVariables( AssociationEnd ae1, AssociationEnd ae2 ) {
	    // composite and lazily loaded ends get no instance variable
	    if ( !isComposite( ae2 ) && !_generator.isLazyFeature(ae2) ) {
        		String c = _jmi.genCollectionId(ae2), n = _jmi.genName(ae2);
            line( "// collID=" + c + " name=" + n );
    	    // The field starts as null and is filled in lazily by the generated getter.
    	    line( "protected " + colType( ae2 ) +
    	            " " + vname( ae2 ) + " = null; // will be generated in get" + 
    	            JMIUtil.getter( _jmi.genName(ae2) ) + " (3)");  
	    }
    } // generateVariables

    // generate get method for a single-valued association end
    protected void generateRefGetter( AssociationEnd ae ) throws GGenException {
        
		line("// generated by: GenMMImplObject#generateRefGetter(AssociationEnd)");
	    line( "// scalarOrDualType getter" );
	    line( "public final " + scalarOrDualType(ae) + " " + JMIUtil.getter( _jmi.genName(ae) ));
	    sblock();
	    generateShadowArtifactAccessor(ae, thisCls);
		
	    line( "checkExists();" );
        
		// if a composition relationship do the check
		
		AssociationEnd oppositeAe = JMIUtil.oppositeEnd(ae);
	    String ownConstantName = null;
	    String otherConstantName = null;
	    // otherConstantName stays null when the opposite end is not navigable, so the generated
	    // handleProxy call gets the literal argument null. For example, it produces handleProxy(x,
	    // OWN, null).
	    if(oppositeAe.isNavigable()) {
	        _jmi.genName(oppositeAe);                
	        String fullqualifiedOppositeTypeName = _jmi.getPackagePath(ae.getType().getContainer()) + "." + _jmi.nameOfInterface(ae.getType());                
	        ownConstantName = NameUtil.getConstantName(JMIUtil.getName(ae));
	        otherConstantName =  fullqualifiedOppositeTypeName + "." + NameUtil.getConstantName(JMIUtil.getName(oppositeAe));
	    } else {
	        ownConstantName = NameUtil.getConstantName(JMIUtil.getName(ae));
	    }

	    
		// For a composite end, everything below sits inside an extra if on the parent role. It is
		// closed by the last eif before the final return null.
		if(isComposite(ae)){sif("isCurrentParentRole(" + ownConstantName + ")");}
	    // The scope check is skipped for composite ends and for TYPE_OF tagged ends. For those,
	    // only a non-null value is required.
	    if (!isComposite(ae) && !_generator.hasTag(ae, MDFTag.TYPE_OF)) {
            if (_generator.hasTag(ae, MDFTag.ALWAYS_OUT_OF_SCOPE_NAVIGABLE)) {
                line("//relation is tagged as always out of scope navigable - do not check scope");
                sif(vnameValue(ae) + " != null");
            } else {
                sif(vnameValue(ae) + " != null && isInScopeOrBoundary(" + vnameValue(ae) + ")");                                		    
            } 		    
		} else {
		    sif(vnameValue(ae) + " != null");		    		    
		} 	
		if (_jmi.isGenerateContainerSupport() ) {
		    // The proxy checks nest inside the null/scope check. A foreign outermost proxy is
		    // returned as handleProxy gives it. Any other proxy is replaced in the field by the
		    // handleProxy result, and the getter returns null if that result is still null or
		    // still a proxy. The four eif calls below must match the sif calls opened here.
		    sif(vnameValue(ae) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);		    
			sif(vnameValue(ae) + " instanceof " + Constants.FOREIGN_OUTERMOST_PROXY);
            line("return (" + scalarOrDualType(ae) + ") handleProxy(" + vnameValue(ae) + "," + ownConstantName + "," + otherConstantName + ");");
            
			eif();
			line(vnameValue(ae) + " = handleProxy(" + vnameValue(ae) + "," + ownConstantName + "," + otherConstantName + ");");
			sif(vnameValue(ae) + " == null || " + vnameValue(ae) + " instanceof " +  Constants.ABSTRACT_MDFOBJECT_PROXY);
			line("return null;");
			eif();
			eif();
		}

		// With authority checks on, the value is returned only if both the feature and the
		// referenced object allow read access. Otherwise the code falls through to return null.
		if ( _jmi.isAuthorityCheck() ) {
			sif( "hasReadAccess(" + NameUtil.getConstantName(JMIUtil.getName(ae)) + ")" + " && " +
				 "((" + scalarOrDualType(ae) + ") " + vnameValue(ae) + ").hasReadAccess()" );
			line( "return (" + scalarOrDualType(ae) + ")" + vnameValue(ae) + ";" );           
			eif();
		}
		else {
	    	line( "return (" + scalarOrDualType(ae) + ")" + vnameValue(ae) + ";" );           
		}
	    eif();
	    if(isComposite(ae)){eif();}
	    
	    line( "return null;" );
	    generateRelaseTimeSliceLock();
	    eblock();
    }
    
    //generate get method for a single-valued association end
    //in this method we provide the proxy reference as it is
    protected void generateRefGetterWithProxys( AssociationEnd ae ) throws GGenException {

		line("// generated by: GenMMImplObject#generateRefGetterWithProxys(AssociationEnd)");
	    line( "// scalarOrDualType getter" );
	    line( "public final Object " + JMIUtil.getterInternal( _jmi.genName(ae) ) );
	    sblock();
	    generateShadowArtifactAccessor(ae, JMIUtil.getterInternal(_jmi.genName(ae)), thisCls);
	    line( "checkExists();" );
        
		// if a composition relationship do the check
		if (isComposite(ae)){
		    sif("isCurrentParentRole(" + NameUtil.getConstantName(JMIUtil.getName(ae)) + ")");
		}
        
		// special case for container support
		if ( _jmi.isGenerateContainerSupport() ) {
			sif(vnameValue(ae) + " instanceof " +  Constants.ABSTRACT_MDFOBJECT_PROXY);
			line("return " + vnameValue(ae) + ";");
			eif();
		}

		
		
		// Only the authority branch tests for null. Without authority checks, a null field value
		// is returned directly.
		if ( _jmi.isAuthorityCheck() ) {
	        sif( vnameValue(ae) + " != null && hasReadAccess(" + NameUtil.getConstantName(JMIUtil.getName(ae)) + ")"
	             + " && " + "((" + scalarOrDualType(ae) + ") " + vnameValue(ae) + ").hasReadAccess()" );
			line( "return (" + scalarOrDualType(ae) + ")" + vnameValue(ae) + ";" );           
			eif();
			if (isComposite(ae)){eif();}
		    line( "return null;" );
		    generateRelaseTimeSliceLock();
		}
		else {
	    	   line( "return (" + scalarOrDualType(ae) + ")" + vnameValue(ae) + ";" );           
	        // The composite if must be closed in both branches, and a closing return null is then
	        // needed for the case where the parent role does not match.
	        if (isComposite(ae)){
	        	eif();
	        	line( "return null;" );
	    	}
	    	generateRelaseTimeSliceLock();	    	
		}
		eblock();
    }
    
    // generate the canBeElementAdded methode what works over all elements
    private void canBeElementAdded() {
        line("//generated by GenMMImplObject#canBeElementAdded()");
        line("public void canBeElementAdded( " + MDFListImpl.class.getCanonicalName() + " list, int collectionId, Object newElement, int index, boolean checkUpperBound )");
        sblock();
		// This is declared once before the switch so that the generated case bodies can share it.
		line( MDFOutermostPackage.class.getCanonicalName() + " outermostPackageFromNewElement;" );
        line("switch( collectionId )");
        sblock();
        for (Object element : notImpl()) {
            MofClass notImplCls = (MofClass)element;
            for (Object element2 : JMIUtil.elementsByType(notImplCls)) {
                TypedElement ty = (TypedElement)element2;
                if (ty instanceof AssociationEnd) {
                    AssociationEnd ae1 = (AssociationEnd)ty;
                    AssociationEnd ae2 = JMIUtil.oppositeEnd(ae1);
                    Association asc = (Association)ae1.getContainer();
                    if ( !asc.isDerived() ) { // no code generation for derived associations.
                        // List-set associations have their own case generator. Other ends get a
                        // case only when the opposite end is multi-valued.
                        if (isListSetAssociation(ae1, ae2)) {
                            genListSet.canBeElementAddedCase( ae1, ae2 );
                        } 
                        else if (JMIUtil.isMultiple(ae2)) {
                            canBeElementAddedCase(ae1, ae2);
                        } 
                    }
                }
            }
            for (Iterator i = thisCls.getContents().iterator(); i.hasNext();) {
                Object o = i.next();
                // Only multi-valued attributes can receive added elements, so single-valued ones
                // get no case.
                if (o instanceof Attribute && JMIUtil.isMultiple((Attribute)o)) {
                    canBeElementAddedCase((Attribute)o);
                } 
            }            
        }
        line("default: super.canBeElementAdded( list, collectionId, newElement, index, checkUpperBound );");
        eblock();
        eblock();
    }

}
