/*
 * Generates the Java source of the class proxy for one MOF class: a class that extends
 * MDFClassImpl and implements the model's "<Type>Class" interface. The constructor drives the
 * whole run. It reads two generator properties and collects the class's classifier-level
 * attributes. It then writes the package, imports and declaration, and hands a shared CommonState
 * to GenMdfAPI, GenAttributeAPI and GenImplOperation, which write into the same open class body.
 * After that it emits factory methods, create methods for nested structs and enums, the reflective
 * ref* methods, feature-info tables and tag-driven overrides. instanceAttrs is cleared and
 * refilled for each class visited, and classReferences keeps a reference from being emitted twice.
 */
package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Operation;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Writer that emits exactly one proxy file per instance; all output happens inside the
 * constructor, so each generate* method depends on the writer's current indent and block state.
 */
public class GenMMImplClassProxy extends GenMMInterfaceWriter {
	/**
	 * Non-derived attributes that are not classifier-scoped, for one class and its supertypes,
	 * supertypes first. fillInstanceAttributesBuffer refills it, so it always holds the attributes
	 * of the class processed last.
	 */
	private List<Attribute> instanceAttrs = new ArrayList<Attribute>();
	
	/**
	 * References already emitted by generateReferenceTemplate, so a reference reachable through
	 * several supertype paths is written once.
	 */
	private Set	classReferences  = new HashSet();
	/**
	 * Non-derived classifier-level attributes. collectClassifierFeatures swaps this for an
	 * unmodifiable view, so nothing may add to it afterwards.
	 */
	private Set	classAttributes  = new HashSet();
	private final MofClass thisCls;
    
    /**
     * Only the exact property value "true" enables either hook; a missing property gives null, and
     * "true".equals(null) is false.
     */
    private boolean _generateHook = false;
    private boolean _generateSimpleBehaviorHook = false;

	public GenMMImplClassProxy(GenMM g, MofClass c, JMIUtil jmi) throws IOException, GGenException {
		super(g, classPackage(c), proxyName(jmi, c) + ".java", jmi);
		thisCls = c;
        
    	// The property key is read exactly as spelled here and must match the configuration key.
    	_generateHook = "true".equals(g.getProperty("generateBuisinessHook"));
        _generateSimpleBehaviorHook = "true".equals( g.getProperty("simpleBehaviorHook.generate"));
		try {
			// Runs first so that classAttributes is already filled and frozen when it is passed to
			// GenMdfAPI below.
			collectClassifierFeatures();
			prolog();
			line("package " + proxyPackage() + ";");
			line("import java.util.*;");
			line("import java.lang.reflect.*;");

			proxyDeclaration();
			sblock();

			// Passes this writer's char buffer, iteration counter and indent level to the helper
			// generators, so their output uses the same buffers and indent inside the class block
			// opened by sblock.
			CommonState state = new CommonState(g, jmi, _charArray, _iterNum, _indentLevel);

			GenMdfAPI genMdfApi = new GenMdfAPI(state, c, classAttributes, Collections.EMPTY_SET, true);
			// Restricts the attribute API generator to classifier-level (static-like) attributes;
			// instance attributes belong to the instance implementation, not the proxy.
			GenAttributeAPI genAttrApi = new GenAttributeAPI(state, c, ScopeKindEnum.CLASSIFIER_LEVEL);

			genMdfApi.generate();
			genAttrApi.generate();

			generateConstructors(thisCls, "Class");
			generateGetInstanceImplClassMethod();
			generateCreateNewInstanceMethod();
			// Besides create methods, generateStructure ends with generateAbstractMethods, which
			// emits the refGetValue/refSetValue and refCreate* families.
			generateStructure();
    		generateTemplateOperation(c);
    		mdfGetInterfaceClass(c);
			generateFeatureInfoMethods();
			generatePropagateToParent();
			generateReadObject();
			generateIsProhibitFiles();
            generateClassifier(c);

			eblock();
		}
		finally {
			close();
		}
	}
    
    /**
     * Emits mdfGetSerializationClassifier, returning the short constant expression that
     * _jmi.genClassifier produces for the class.
     */
    private void generateClassifier(MofClass c){
        override();
        line( "public short mdfGetSerializationClassifier()");
        sblock();
        line( "return " +  _jmi.genClassifier( c) + ";");
        eblock();
    }
    
	/**
	 * Only operations declared directly in c's contents are considered; of those, only public
	 * classifier-scoped ones are passed on. A new CommonState captures the current indent so
	 * GenImplOperation writes at the right nesting.
	 */
	private void generateTemplateOperation(MofClass c) throws IOException {
		Collection col = new ArrayList();
		Iterator   it  = c.getContents().iterator();

        while(it.hasNext()){
			Object obj = it.next();

			if( obj instanceof Operation ){
				Operation op = (Operation)obj;

				if( op.getVisibility() == VisibilityKindEnum.PUBLIC_VIS && op.getScope() == ScopeKindEnum.CLASSIFIER_LEVEL ){
					col.add(op);
				}
			}
		}

		CommonState state = new CommonState( getGenerator(), _jmi, _charArray, _iterNum, _indentLevel);
		new GenImplOperation( state, col).generate();
	}
    
	/**
	 * Emits refAllOfType with a lazily filled cache: the generated code builds the collection on
	 * the first call and returns the same object afterwards. The set starts with thisCls, then
	 * gains every element in the model roots whose supertype chain reaches a member. Each member
	 * becomes one repository.getMetaObject line, in HashSet iteration order.
	 */
	public void generateRefAllOfType() {
		line("private java.util.Collection allOfType__ = null;");
		line("public java.util.Collection refAllOfType()");
		sblock();
		sif("allOfType__ == null");
		line("java.util.List proxies = new java.util.ArrayList();");
		Set proxies = new HashSet();
        MofClass metaObject = thisCls;  

            proxies.add(metaObject);

				// Add all metaobjects with this type as supertype
				
				Collection nsColl = getGenerator().getRoots(); 
				
				Iterator	iter = nsColl.iterator();
				// Only roots that are Namespaces are walked; any other root object is ignored.
				while(iter.hasNext()){
				Object obj = iter.next();
					if(obj instanceof Namespace){
						Namespace ns = (Namespace)obj;
						processAllMetaObjects(ns, proxies);
					}
            }

		Iterator it = proxies.iterator();
		String objectName;
		while(it.hasNext()) {
			Object obj = it.next();
			// Entries added by collectSubtypes are GeneralizableElements, so the cast for the name
			// is valid. Anything that is not a MofClass stops generation with a RuntimeException.
			if(!(obj instanceof MofClass)) {
				objectName = ((GeneralizableElement)obj).getName();
				throw new RuntimeException(
					"Object " + objectName + " is not instance of MofClass and not defined as primitive type or enumeration."
				);
			}

			MofClass m = (MofClass)obj;
			line("proxies.add( repository.getMetaObject( " + _jmi.type(m) + "Class.class) );");
		}

		line("allOfType__ = new " + MDFAllTypeCollection.class.getCanonicalName() + "( proxies );");
		eif();
		line("return allOfType__;");
        eblock();
	}
	
	/**
	 * Depth-first walk that visits nested namespaces before the namespace itself. The result does
	 * not depend on this order, because collectSubtypes settles every ancestor before deciding an
	 * element.
	 */
	private void processAllMetaObjects(Namespace ns, Set proxies){

		Iterator iterNsColl = ns.getContents().iterator();

		while(iterNsColl.hasNext()){
			Object obj = iterNsColl.next();
            
			if(obj instanceof Namespace){
				Namespace iterNs  = (Namespace)obj;

				processAllMetaObjects(iterNs, proxies);
			}
		}
		if(ns instanceof GeneralizableElement){
			GeneralizableElement ge = (GeneralizableElement)ns;
			collectSubtypes(ge, proxies);
		}
	}
	
	/**
	 * Adds e when any direct supertype is already in the set, after first recursing into all
	 * supertypes. Example: thisCls A, B extends A, C extends B: collectSubtypes(C) recurses to B,
	 * then to A; B joins because A is present, and C joins because B now is.
	 */
	private void collectSubtypes(GeneralizableElement e, Set proxies){
		Collection supertypes = e.getSupertypes();
		Iterator iterSuper = supertypes.iterator();
		while(iterSuper.hasNext()){
            GeneralizableElement ge = (GeneralizableElement)iterSuper.next();
			collectSubtypes(ge, proxies);
		}
		// A fresh iterator is needed because the first loop consumed the previous one.
		iterSuper = supertypes.iterator();
		while(iterSuper.hasNext()){
            GeneralizableElement ge = (GeneralizableElement)iterSuper.next();
			if(proxies.contains(ge)){
				proxies.add(e);
				// One qualifying direct supertype is enough; further checks would only re-add e.
				break;
			}
		}
	}
    
	/**
	 * Gathers classifier-level attributes from every class returned by utilNotImpl for thisCls and
	 * extendedClass(thisCls), then freezes the set.
	 */
	private void collectClassifierFeatures() {
		Iterator iterator = utilNotImpl( thisCls, extendedClass( thisCls)).iterator();
		while( iterator.hasNext()){
            MofClass nic = (MofClass)iterator.next();
			initStaticAttributes( nic);
		}
		// After this line any add on classAttributes throws UnsupportedOperationException, so
		// initStaticAttributes must not run again.
		classAttributes = Collections.unmodifiableSet(classAttributes);
	}
	
	/**
	 * Looks only at the direct contents of notImplCls; derived attributes are skipped because they
	 * have no stored value.
	 */
	private void initStaticAttributes( MofClass notImplCls) {
		Iterator iterator = notImplCls.getContents().iterator();
		while( iterator.hasNext()){
            Object o = iterator.next();
            if( o instanceof Attribute ){
                Attribute at = (Attribute)o;
                if( !at.isDerived() 
                    && ScopeKindEnum.CLASSIFIER_LEVEL == at.getScope()) {
                    classAttributes.add( at);    
                }
            }
        }
	}

	/**
	 * Generate structure-specific stuff: struct's and enum's create methods.
	 * 
	 * @throws GGenException
	 */
	public void generateStructure() throws GGenException {
        // For each class from utilNotImpl, instanceAttrs is refilled before anything else for that
        // class, and then its create methods and reference templates are written.
        Iterator iterator = utilNotImpl().iterator();
		while( iterator.hasNext()){
            MofClass nic = (MofClass)iterator.next();
			fillInstanceAttributesBuffer(nic);
            // A no-arg create is written only when this class is concrete, and
            // generateNoArgsCreateMethod also requires thisCls to be concrete.
            if(!nic.isAbstract()){
                generateNoArgsCreateMethod( nic);    
            }
			generateOtherCreateMethods( nic);
			generateTemplates( nic);
		}
		generateAbstractMethods();
	}

	public void generateAbstractMethods() throws GGenException {
		// leafAbstractMethods delegates to rootAbstractMethods, so both branches emit the same
		// members.
		if( superTypes( thisCls).size() == 0) {
			rootAbstractMethods();
		}
		else {
			leafAbstractMethods();
		}
	}

	/**
	 * Recurses into supertypes before pushing c's own attributes, giving an ancestor-first order.
	 * Example: D extends B and C, both of which extend A: A's, then B's, then C's, then D's
	 * attributes. A's attributes are not repeated, because pushAdditionAttributes skips
	 * duplicates.
	 */
	public void collectInstanceAttributes( MofClass c) {
		Iterator iterator = c.getSupertypes().iterator();
		while( iterator.hasNext()){
            MofClass nic = (MofClass)iterator.next();
			collectInstanceAttributes(nic);
		}
		pushAdditionAttributes(c);
	}

	/**
	 * Supertypes first, then c. Because generateReferenceTemplate records what it emits, a shared
	 * ancestor's references are written only on the first visit.
	 */
	public void generateTemplates( MofClass c) {
		Iterator iterator = superTypes( c).iterator();
		while( iterator.hasNext()){
            MofClass nic = (MofClass)iterator.next();
			generateTemplates( nic);
		}
		generateReferenceTemplate( c);
	}
    
	/**
	 * Emits three mdf* method signatures, each closed by block() with no statements written into
	 * the body.
	 */
	public void mdfFeaturedMethods(){
		line("public void mdfAddValueBefore(String s, Object obj, Object obj1)");
		block();
		line("public void mdfModifyValue(String s, Object obj, Object obj1)");
		block();
		line("public Object mdfInvokeOperation(String s, java.util.List args)");
		block();
	}
    
    /**
     * Builds a declaration of the form "public class <proxy> extends <MDFClassImpl FQN> implements
     * <Type>Class"; the constructor's sblock opens the body afterwards.
     */
    public void proxyDeclaration(){
        StringBuffer buf = new StringBuffer( /* scope */ "public ");
        buf.append( "class ");
        buf.append( proxyName( _jmi, thisCls));
        buf.append( " extends ");
        buf.append( MDFClassImpl.class.getCanonicalName() + " implements ");
        buf.append( type( thisCls));
        buf.append( "Class");
        line( buf.toString());
    }

	/**
	 * Only structure and enumeration types among the class's direct contents get create methods;
	 * all other contents are ignored.
	 */
	public void generateOtherCreateMethods(MofClass notImplCls) {

        Iterator iterator = notImplCls.getContents().iterator();
		while( iterator.hasNext()){
            Object dt = iterator.next();
            if( JMIUtil.isStruct( dt)) {
                generateCreateStructMethod( (StructureType)dt);
            }
            else if( JMIUtil.isEnum( dt)) {
                generateCreateEnumMethod( (EnumerationType)dt);
            }
        }
	}

	/**
	 * Emits a create method that constructs the struct's generated class with the struct fields as
	 * arguments. For a data type nested inside another element, the package comes from the outer
	 * container's container; otherwise it comes from the direct container.
	 */
	public void generateCreateStructMethod( DataType dt) {
		declareCreateStructMethod( dt);
		sblock();
		StringBuffer buf = new StringBuffer();
		
		buf.append( "return new ");
		
		if( isDataTypeInner( dt)){
			buf.append( _jmi.javaClassPackage( outerOfContainer( dt)));
		}
		else {
			buf.append( _jmi.javaClassPackage( container( dt)));
		}
		
		buf.append( ".");
		buf.append( _jmi.nameOfClass( getName( dt)));
		buf.append( "(");
		buf.append( fieldsParamInvokeList( (StructureType) dt));
		buf.append( ");");
		line( buf);
		eblock();
	}

	/**
	 * Emits a String-to-literal factory. Each label is compared after JMIUtil.unprefixEnumLabel
	 * strips its prefix, and a match returns the constant named by NameUtil.getId3 on the
	 * "<Type>Enum." or "<Type>." holder, depending on hasEnumInterfaceSupport.
	 */
	public void generateCreateEnumMethod( EnumerationType dt) {
		StringBuffer buf = declareCreateMethodName( dt);

		buf.append( "(String value)");
		line( buf);
		
		sblock();
		Iterator iter = dt.getLabels().iterator();
		while( iter.hasNext()){
            String label = (String)iter.next();
			buf.append( "\"");
			buf.append( JMIUtil.unprefixEnumLabel( dt, label));
			buf.append( "\".equals(value)");
			sif( buf.toString());

			// Resets the buffer before the return statement is built.
			clearBuf( buf);
			buf.append( "return ");
			buf.append( _jmi.typeInnerDataType( dt));
			buf.append(_jmi.hasEnumInterfaceSupport() ? "Enum." : ".");
			buf.append(NameUtil.getId3(JMIUtil.unprefixEnumLabel( dt, label)));
			buf.append( ";");
            
			line( buf);
			eif();
			
		}
		// Reached when no label matches; a null value also ends here, since "label".equals(null)
		// is false.
		line( "return null;");
		eblock();
	}

	/**
	 * Produces the signature "public final <Type> create<Name>(<fields>)", whose parameter list
	 * matches the argument list built by fieldsParamInvokeList.
	 */
	private void declareCreateStructMethod( DataType dt) {
		StringBuffer buf = declareCreateMethodName( dt);
		buf.append( "(");
		buf.append( fieldsParamList( dt));
		buf.append( ")");
		line( buf);
	}

	private void generateReferenceTemplate( MofClass notImplCls) {
        Iterator iterator = notImplCls.getContents().iterator();
		while( iterator.hasNext()){
            Object o = iterator.next();
			// Only references not yet in classReferences are considered. Instance-level ones are
			// never recorded, so they are re-checked on every visit but never emitted here.
			if( o instanceof Reference && !classReferences.contains( o)) {
				Reference ref = (Reference)o;

				if( ScopeKindEnum.CLASSIFIER_LEVEL == ref.getScope()) {
					// The reference is recorded before generateReference runs, so a recursive
					// visit during generation cannot emit it a second time.
					classReferences.add( o);
    			generateReference( ref);
				}
			}
		}
		
	}

	/**
	 * Emits a no-arg create<Type>() for notImplCls. With the simple behavior hook, the object
	 * comes from repository.create and gets init() called on it. Otherwise the method returns a
	 * new instance of thisCls's implementation class, constructed with the repository.
	 */
	private void generateNoArgsCreateMethod( MofClass notImplCls) {
		if( thisCls.isAbstract()){
			return;
		}
		
		StringBuffer buf = new StringBuffer( /* scope */ "public final ");
		buf.append( type( notImplCls));
		buf.append( " ");
		buf.append( nameOfCreateMethod( notImplCls));
		buf.append( "()");
		line( buf);
		sblock();

		if (_generateSimpleBehaviorHook) {
        	line( _jmi.implType( notImplCls) +" o = (" +  _jmi.implType( notImplCls)  + ")repository.create(" + type( notImplCls) + ".class);");
            line("o.init();");
            line( "return o;");			
		} else {
			String fullyQualifiedImpl = _jmi.javaClassPackage( container( thisCls)) + "." + _jmi.nameOfClass( name( thisCls));
			buf.append( "return new " + fullyQualifiedImpl + "(repository);");
			line( buf.toString());			
		}
		
		eblock();
	}
	
	/**
	 * The implementation class name is built the same way as in generateCreateNewInstanceMethod's
	 * non-hook branch, so mdfGetInstanceImplType reports the class that newInstance constructs
	 * when no business hook is set.
	 */
	private void generateGetInstanceImplClassMethod() {
		String fullyQualifiedImpl = _jmi.javaClassPackage( container( thisCls)) + "." + _jmi.nameOfClass( name( thisCls));


		line( "public final " + Class.class.getCanonicalName() + "<? extends " + MDFObject.class.getCanonicalName() + ">" + " mdfGetInstanceImplType()" );
		sblock();


		line("return " + fullyQualifiedImpl + ".class;");
		
		eblock();
	}
	
	/**
	 * Emits newInstance() and newInstance(uuid, xmiid); nothing is emitted for abstract classes.
	 * With the business hook, the hook-prefixed implementation type is used and a trailing
	 * "Helper" is removed. For example, "x.y.FooHelper" (13 chars) loses its last 6 characters and
	 * becomes "x.y.Foo".
	 */
	private void generateCreateNewInstanceMethod() {
		if( thisCls.isAbstract()){
			return;
		}

		line( "public final " + type( thisCls) + " newInstance()");
		sblock();
		String fullyQualifiedImpl = "";
		
		if(_generateHook){
			fullyQualifiedImpl= _jmi.implType( thisCls, _jmi.getGenerateHookPrefix(), true, true);
			if (fullyQualifiedImpl.endsWith("Helper")) {
				fullyQualifiedImpl = fullyQualifiedImpl.substring(0, fullyQualifiedImpl.length() - "Helper".length());
			}
		}else{
			fullyQualifiedImpl = _jmi.javaClassPackage( container( thisCls)) + "." + _jmi.nameOfClass( name( thisCls));			
		}
		line("return new " + fullyQualifiedImpl + "(repository);");

		eblock();
		// Only the two-argument form is marked as an override.
		override();

		line("public final " + MDFObjectImpl.class.getCanonicalName() + " newInstance(String uuid, String xmiid)");
		sblock();

		if(_generateHook){
			fullyQualifiedImpl= _jmi.implType( thisCls, _jmi.getGenerateHookPrefix(), true, true);
			if (fullyQualifiedImpl.endsWith("Helper")) {
				fullyQualifiedImpl = fullyQualifiedImpl.substring(0, fullyQualifiedImpl.length() - "Helper".length());
			}
		}else{
			fullyQualifiedImpl = _jmi.javaClassPackage( container( thisCls)) + "." + _jmi.nameOfClass( name( thisCls));
		}
		line("return new " + fullyQualifiedImpl + "(repository,uuid,xmiid);");

		eblock();
	}



	/**
	 * Adds instance-level, non-derived attributes that are not yet listed. The List.contains check
	 * keeps the first, ancestor-most position when an attribute is reached twice.
	 */
	private void pushAdditionAttributes( MofClass c) {
        Iterator iterator = c.getContents().iterator();
		while( iterator.hasNext()){
            Object contentOb = iterator.next();

            if( contentOb instanceof Attribute 
                && !instanceAttrs.contains( contentOb)) {
                Attribute at = (Attribute)contentOb;

                if( !at.isDerived() && ScopeKindEnum.CLASSIFIER_LEVEL != at.getScope()) {
                    instanceAttrs.add( at);
                }
            }
        }
	}
	
	/**
	 * Clearing first keeps attributes from the previously processed class out of the parameter
	 * lists.
	 */
	private void fillInstanceAttributesBuffer( MofClass notImplCls) {
		instanceAttrs.clear();
		collectInstanceAttributes( notImplCls);
	}

	/**
	 * Uses the same container expression as classPackage, so the emitted package line matches the
	 * output file's location.
	 */
	private String proxyPackage(){
		return _jmi.javaClassPackage( thisCls.getContainer());
	}

	/**
	 * Emits a create method that takes one "__"-prefixed parameter per entry in instanceAttrs and
	 * sets each value on the new object. INTERNAL-tagged attributes still appear as parameters but
	 * are not assigned in the body.
	 */
	private void generateArgsCreateMethod(MofClass cl) {
		if( thisCls.isAbstract()){
			return;
		}

		String implType = _jmi.implType( cl);

		line( declareCreateMethodName( cl).append( "(")
							.append( methodParamList())
							.append( ")"));

		sblock();

		line( implType + " o = (" + implType + ")repository.create(" + type( cl) + ".class);");

        Iterator iterator = instanceAttrs.iterator();
		while( iterator.hasNext()){
            Attribute at = (Attribute)iterator.next();
			
			if (_generator.hasTag(at, MDFTag.INTERNAL)){
				continue;
			}	
			
			// Multi-valued attributes are filled through their collection accessor with addAll;
			// single-valued ones go through the generated mutator.
			if( JMIUtil.isMultiple( at)) {
				line( "o." + JMIUtil.accessor( at) + ".addAll(" + "__" + getName( at) + ");");
			}
			else {
				line( "o." + JMIUtil.mutator( at, "__" + getName( at)) +  ";");
			}
		}
		
		// If both hook flags are set, only the business hook branch runs. The simple behavior hook
		// branch additionally calls init() after initInstance().
		if(_generateHook){
			implType = _jmi.implType( cl, _jmi.getGenerateHookPrefix(), true, true);
			if (implType.endsWith("Helper")) {
				implType = implType.substring(0, implType.length() - "Helper".length());
			}
			line(implType + " impl = (" + implType + ") o;");
			line("impl.initInstance();");
		}else if (_generateSimpleBehaviorHook) {
			implType = _jmi.getNameOfBehaviorHookClass(cl, _generateSimpleBehaviorHook);
			String implPackage = _jmi.getPackageOfBehaviorHookClass(cl, _generateSimpleBehaviorHook);
			if (implType.endsWith("Helper")) {
				implType = implType.substring(0, implType.length() - "Helper".length());
			}
			line(implPackage + "." + implType + " impl = (" + implPackage + "." + implType  + ") o;");
            line("impl.initInstance();");
			line("impl.init();");
		}

		line( "return o;");
		eblock();
	}

	/**
	 * Returns the buffer without a parameter list, so callers can append their own "(...)".
	 */
	private StringBuffer declareCreateMethodName( Classifier c){
		StringBuffer buf = new StringBuffer( /* scope */ "public final ");

		buf.append( type( c)).append(" ").append( nameOfCreateMethod( c));
		return buf;
	}

	/**
	 * Returns "create" plus the interface name. When a supertype has the same simple name, a
	 * package-path segment is appended to keep the two create methods apart. Classifiers that are
	 * neither DataType nor MofClass cause a RuntimeException.
	 */
	public static String nameOfCreateMethod( Classifier c) {
		if( c instanceof DataType) {
			DataType dt = (DataType)c;
			// The static type is DataType here, so this call binds to the DataType overload rather
			// than recursing.
			return nameOfCreateMethod( dt);
		}
		else if( c instanceof MofClass) {
			final Classifier c1 = c;
			Set<MofClass> superTypesWithNameConflict = getAllSuperTypes((MofClass)c, new GenMMInterfaceWriter.ITypesFilter() {
                @Override
                public boolean shouldAddType(MofClass mofClass) {
					if (mofClass.getName().equals(c1.getName())){
						return true;
					}
					return false;
				}
            });
			// Removes c itself, so only genuine same-named supertypes count as conflicts.
			superTypesWithNameConflict.remove(c1);
			
			if (superTypesWithNameConflict.isEmpty()){
		        return "create" + _jmi.nameOfInterface( c);
			}
			else {
				String mofPackagePath;
				String methodPostFix; 
				boolean resolvedNameConflict;
				MofClass mofclass;
				int steps;
				
				mofclass = (MofClass)c;
				resolvedNameConflict = false;
				mofPackagePath = MDFObjectUtil.getMofPackagePath(mofclass); 
				String[] mofPackagePathParts = mofPackagePath.split("\\.");
				methodPostFix = mofclass.getContainer().getName();
				// The comparison starts at path index 1, so the first segment is never used as the
				// suffix.
				steps = 1;
				// Walk down the package path until it differs from every conflicting supertype's path
				while (resolvedNameConflict == false){
					resolvedNameConflict = true;
					for (MofClass superClass : superTypesWithNameConflict){
						String superClassMofPackagePath = MDFObjectUtil.getMofPackagePath(superClass);
						if (superClassMofPackagePath.equals(mofPackagePath)){
							throw new RuntimeException("Duplicate class " + mofclass.getName() + " in same package path " + mofPackagePath);
						}
						else { 
							String[] superClassPackagePathParts = superClassMofPackagePath.split("\\.");
							if (!mofPackagePathParts[steps].equals(superClassPackagePathParts[steps])){
								// With several conflicting supertypes, the suffix comes from the
								// last one checked, always at the shared current index.
								methodPostFix = mofPackagePathParts[steps];
							}
							else {
								resolvedNameConflict = false;
								steps++;
								break;
							}
						}
					}
				}
				return "create" + _jmi.nameOfInterface( c) + NameUtil.uname(methodPostFix);
			}
		}
		throw new RuntimeException( "association until don't supported.");
	}

	/**
	 * Emits the reflective members in a fixed order: refGetValue, refSetValue, feature methods,
	 * refCreate*, base-object methods, the instance interface accessor and the mdf* stubs.
	 */
	private void rootAbstractMethods() throws GGenException {
		genRefGetValue();
        genRefSetValue();
		refFeaturedMethods( thisCls);
		generateRefClassMethods();
		refBaseObjectMethods( thisCls);
        mdfGetInstanceInterfaceClass( thisCls);
        mdfFeaturedMethods();
	}
    
	/**
	 * Emits refSetValue(RefObject) as an if/else chain over thisCls's own non-derived
	 * classifier-level attributes. A feature that matches none of them falls through to the final
	 * block, which calls super.refSetValue. The String overload simply delegates to mdfSetValue.
	 */
	private void genRefSetValue() throws GGenException {
        line("public void refSetValue(" + REF_OBJECT+ " feature, Object value)");
        sblock();

            sline();
            Iterator it = thisCls.getContents().iterator();
            while( it.hasNext()){
                Object o = it.next();
                if( isClassifierLevelAttribute( o) ) {
                    Attribute at = (Attribute) o;
                            // Each branch ends by starting an "else ", so the next attribute's
                            // branch, or the final super block, chains onto it.
                            genQualifiedNameBlockForRefSetValue( at);
                }
            }
            println();
            sblock();
                line( "super.refSetValue( feature, value  );");
            eblock();


        eblock();
        
        line("public void refSetValue(String feature, Object value)");
        sblock();
		line( "mdfSetValue(feature, value);" );
		eblock();
    }
    
    private void genQualifiedNameBlockForRefSetValue( Attribute at) throws GGenException {
		pelseIf( MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList( at) + " )" );
        
		// Multi-valued attributes are replaced rather than merged: the collection is cleared, then
		// filled from value cast to the collection interface.
		if( JMIUtil.isMultiple( at)){
			line( vnameValue( at) + ".clear();" );			
			line( vnameValue( at) + ".addAll( (" + JMIUtil.javaCollectionInterface( _jmi.type( at.getType()), at) + ")value );" );
		}
		else {
			line( JMIUtil.mutator( at, "(" + _jmi.type( at.getType()) + ") value") + ";");
		}
		eif();
		sline("else ");
    }

	/**
	 * Emits refGetValue as a series of independent if-returns, one per classifier-level attribute
	 * of thisCls, with super.refGetValue as the fallback. Dual types are returned as they are,
	 * while other types are wrapped by convertExpressionToAutoBoxedObject so that primitives come
	 * back as objects.
	 */
	private void genRefGetValue() {
        line("public Object refGetValue(" + REF_OBJECT+ " feature)");
        sblock();
            Iterator it = thisCls.getContents().iterator();
            while( it.hasNext()){
                Object o = it.next();
                if( isClassifierLevelAttribute( o) ) {
                    Attribute at = (Attribute) o;
                    
                    sif( MDF_BASE_OBJECT_IMPL+ ".checkQualifiedName( feature, " + JMIUtil.getQualifiedNameAsParamList( at) + ")");

                    if( JMIUtil.isDualType( at.getType())) {
                        line( "return " + JMIUtil.accessor( at) + ";");
                    }
                    else {
                        line( "return " + convertExpressionToAutoBoxedObject( at.getType(), JMIUtil.accessor( at)) + ";");
                    }
                    eif();
                }
            }
            
            line( "return super.refGetValue(feature);");
        eblock();
        line("public Object refGetValue(String feature)");
        sblock();
		line( "return mdfGetValue(feature);" );
		eblock();
	}
    
    /**
     * Returns the "<Interface>Class" class literal, which is the proxy interface;
     * mdfGetInstanceInterfaceClass returns the instance interface instead.
     */
    private void mdfGetInterfaceClass( MofClass cl) {
        line( "public Class mdfGetInterfaceClass()");
        sblock();
        line( "return " + _jmi.javaInterfacePackage( container( cl)) + "." + _jmi.nameOfInterface( cl) + "Class.class;");
        eblock();
    }

    /**
     * Same filter as initStaticAttributes: classifier scope and not derived. Any object that is
     * not an Attribute yields false.
     */
    private boolean isClassifierLevelAttribute( Object o) {
        if( o instanceof Attribute ){
            Attribute at = (Attribute)o;
            if( ScopeKindEnum.CLASSIFIER_LEVEL == at.getScope() && !at.isDerived()) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void mdfGetInstanceInterfaceClass( MofClass cl) {
        line( "public Class mdfGetInstanceInterfaceClass()");
        sblock();
        line( "return " + _jmi.javaInterfacePackage( container( cl)) + "." + _jmi.nameOfInterface( cl) + ".class;");
        eblock();
    }

	private void leafAbstractMethods() throws GGenException {
		rootAbstractMethods();
	}

	/**
	 * Refills instanceAttrs for thisCls, replacing whatever class generateStructure's loop
	 * processed last.
	 */
	private void generateRefClassMethods() {
		fillInstanceAttributesBuffer( thisCls);

		generateRefCreateInstanceMethod();
		genRefCreateStructByString();
		genRefCreateStructByMetaobject();
		genRefCreateEnumByString();
		genRefCreateEnumByMetaobject();
	}

	/**
	 * Matches metaEnum by qualified name against each enumeration declared directly in thisCls and
	 * delegates to its create method, whose name follows nameOfCreateMethod(DataType). A null
	 * metaEnum throws NullPointerException, and no match throws TypeMismatchException.
	 */
	private void genRefCreateEnumByMetaobject() {
		line( "public " + REF_ENUM
				+ " refCreateEnum(" + REF_OBJECT+ " metaEnum, String literalName)");
		sblock();

		sif( "metaEnum == null");
		line( "throw new NullPointerException();");
		eif();

        Iterator it = thisCls.getContents().iterator();
        while( it.hasNext()){
            Object o = it.next();
            if( JMIUtil.isEnum( o)) {
                EnumerationType dt = (EnumerationType) o;
				sif( "checkQualifiedName( metaEnum, " + JMIUtil.getQualifiedNameAsParamList( dt) + ")");
					line( "return create" + _jmi.nameOfInterface( dt) + "( literalName );");
				eif();
            }
        }

		line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();
	}

	/**
	 * Same dispatch as the metaobject form, but matches the enum's simple name by string equality.
	 */
	private void genRefCreateEnumByString() {
		line( "public " + REF_ENUM
				+ " refCreateEnum( String enumName, String literalName)");
		sblock();

		sif( "enumName == null");
		line( "throw new NullPointerException();");
		eif();

        Iterator it = thisCls.getContents().iterator();
        while( it.hasNext()){
            Object o = it.next();
            if( JMIUtil.isEnum( o)) {
                EnumerationType dt = (EnumerationType) o;
				sif( "\"" + getName( dt) + "\".equals(enumName)");
					line( "return create" + _jmi.nameOfInterface( dt) + "( literalName );");
				eif();
            }
        }

		line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();
	}

	/**
	 * Maps args positionally onto the struct's fields in getFields order, converting each one to
	 * its field type. Example: a two-field struct yields "createX( c0(args.get(0)),
	 * c1(args.get(1)));". If args has fewer entries, List.get in the generated code throws
	 * IndexOutOfBoundsException.
	 */
	private void genRefCreateStructByMetaobject() {
		line( "public " + REF_STRUCT
				+ " refCreateStruct(" + REF_OBJECT+ " dataType, java.util.List args)");
		sblock();



		sif( "dataType == null");
		line( "throw new NullPointerException();");
		eif();

        Iterator it = thisCls.getContents().iterator();
        while( it.hasNext()){
            Object o = it.next();
            if( JMIUtil.isStruct( o)) {
                StructureType dt = (StructureType) o;
                

				sif( "checkQualifiedName( dataType, " + JMIUtil.getQualifiedNameAsParamList( dt) + ")");
                            sline( "return create" + _jmi.nameOfInterface( dt) + "( ");
                                List fields = getFields( dt);
                                for( int j = 0; j < fields.size(); j++) {
                                    StructureField field = (StructureField)fields.get( j);
                                    print( convertObjectToExpression( field.getType(), "args.get(" + j + ")"));
                                    // A separator is written after every field except the last.
                                    print( j != fields.size()-1 ? ", " : "");
                                }
                            println( ");");
				eif();
            }
        }

		line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();
	}

	/**
	 * Same as the metaobject form, but selects the struct by its simple name.
	 */
	private void genRefCreateStructByString() {
		line( "public " + REF_STRUCT
				+ " refCreateStruct(String structName, java.util.List args)");
		sblock();

		sif( "structName == null");
		line( "throw new NullPointerException();");
		eif();

        Iterator it = thisCls.getContents().iterator();
        while( it.hasNext()){
            Object o = it.next();
            if( JMIUtil.isStruct( o)) {
                StructureType dt = (StructureType) o;

				sif( "\"" + getName( dt) + "\".equals( structName )");
                            sline( "return create" + _jmi.nameOfInterface( dt) + "( ");
                                List fields = getFields( dt);
                                for( int j = 0; j < fields.size(); j++) {
                                    StructureField field = (StructureField)fields.get( j);
                                    print( convertObjectToExpression( field.getType(), "args.get(" + j + ")"));
                                    print( j != fields.size()-1 ? ", " : "");
                                }
                            println( ");");
				eif();
            }
        }

		line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();
	}

	/**
	 * For abstract classes, only the signature followed by block() is emitted. Otherwise the
	 * generated code throws NullPointerException for null args and UnsupportedOperationException
	 * for a non-empty list, and an empty list delegates to the class's no-arg create method.
	 */
	private void generateRefCreateInstanceMethod() {
		line( "public " + REF_OBJECT+ " refCreateInstance(java.util.List args)");
		if( thisCls.isAbstract()){
			block();
			return;
		}
		
		sblock();

		sif( "args == null");
			line( "throw new NullPointerException();");
		eif();
		
		sif( "args.size() != 0");
			line( "throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"Creation with parameters is not supported, create artifact without parameters and set attributes then\");");
		pelse();
			line( "return " + nameOfCreateMethod( thisCls) + "();");
		eif();
		eblock();
	}

	private Set<MofClass> utilNotImpl() {
		return utilNotImpl( thisCls, extendedClass( thisCls));
	}

	private String methodParamList() {
		return methodParamList(instanceAttrs);
	}

	/**
	 * Builds the "Type __name" list. Optional attributes are checked before single ones, so an
	 * optional attribute uses type(at) even if it is also single, and anything else uses the
	 * collection interface type. The "__" prefix matches the names that generateArgsCreateMethod
	 * assigns from.
	 */
	private String methodParamList( List classAttributes) {
		StringBuffer buf = new StringBuffer();
        Iterator iterator = classAttributes.iterator();
		while( iterator.hasNext()){
            Attribute at = (Attribute)iterator.next();
			if( JMIUtil.isOptional( at)) {
				buf.append( type( at));
			}
			else if( JMIUtil.isSingle( at)) {
				buf.append( scalarOrDualType( at));
			}
			else {
				buf.append( JMIUtil.javaCollectionInterface( _jmi.type( at.getType()), at));
			}
			buf.append( " __");
			buf.append( getName( at));

			if( iterator.hasNext()) {
				buf.append( ", ");
			}
		}
		return buf.toString();
	}
	
	/**
	 * For data types the create name never carries a suffix, because no supertype conflict check
	 * is made.
	 */
	public static String nameOfCreateMethod( DataType dt) {
		return "create" + _jmi.nameOfInterface( dt);
	}
	
	/**
	 * Static because the constructor calls it inside super(...); it reads the static _jmi rather
	 * than the jmi argument.
	 */
	private static String classPackage( MofClass c) {
		return _jmi.javaClassPackage( c.getContainer());
	}
	
	private static String proxyName( JMIUtil jmi, MofClass proxy) {
		return jmi.nameOfClass( getName( jmi, proxy), "Class");
	}
	
	/**
	 * Collects the features of thisCls and all its supertypes: referenced ends of References, and
	 * Attributes split by the INTERNAL tag. The TreeSets sort by ModelElementComparator, so the
	 * emitted array and switch order is stable regardless of HashSet order, and elements the
	 * comparator treats as equal appear once.
	 */
	private void generateFeatureInfoMethods() {
		Set<AssociationEnd> otherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());
		Set<Attribute> attributes = new TreeSet<Attribute>(new ModelElementComparator());
		Set<Attribute> internalAttributes = new TreeSet<Attribute>(new ModelElementComparator());
		
		Set<MofClass> allSuperTypes = new HashSet<MofClass>();
		GenMM.getAllSupertypes(thisCls, allSuperTypes);
		allSuperTypes.add(thisCls);
		for (MofClass mofClass : allSuperTypes) {
			for (Object object : mofClass.getContents()) {
				if (object instanceof Reference) {
					Reference reference = (Reference) object;
					otherEnds.add(reference.getReferencedEnd());
				} else if (object instanceof Attribute) {
					if (!_generator.hasTag((Attribute) object, MDFTag.INTERNAL)){
						attributes.add((Attribute) object);
					}
					else {
						internalAttributes.add((Attribute) object);
					}
				}
			}
		}

		generateAttributeInfoMethods(attributes, internalAttributes);
		generateRelationInfoMethods(otherEnds);
		generateMDFGetFeatureInfoMethods(otherEnds, attributes, internalAttributes);
	}
	
	/**
	 * When there are no ends, only mdfGetRelationInfos returning EMPTY_RELATION_INFO is emitted,
	 * and no lookup methods are written. Otherwise it writes an info array, a getter, a lookup
	 * that throws IllegalArgumentException for unknown names, and a private switch-based lookup.
	 */
	private void generateRelationInfoMethods(Set<AssociationEnd> otherEnds){
		if (otherEnds.isEmpty()){
			override();
			line("public " + MDFRelationInfo.class.getCanonicalName() + "[] mdfGetRelationInfos()");
			sblock();
			line("return EMPTY_RELATION_INFO;");
			eblock();
			return;
		}
		
		line("private " + MDFRelationInfo.class.getCanonicalName() + "[] _relationInfos = new " + MDFRelationInfo.class.getCanonicalName() + "[]");
		sblock();
		int count = 0;
		
		for (AssociationEnd otherEnd : otherEnds) {
            AssociationEnd thisEnd = JMIUtil.oppositeEnd(otherEnd);
            String line = _jmi.getRelationInfoFullyQualified(thisEnd, otherEnd);
			count++;
			// Adds a comma after every entry but the last; with 3 ends, count runs 1, 2, 3, so
			// commas follow only the first two.
			if (count < otherEnds.size()){
				line += ",";
			}
			line(line);
		}
		// Closes the array initializer opened by sblock; uline presumably also outdents, to match
		// sblock.
		uline("};");
		override();
		line("public " + MDFRelationInfo.class.getCanonicalName() + "[] mdfGetRelationInfos()");
		sblock();
		line("return _relationInfos;");
		eblock();
		override();
		line("public " + MDFRelationInfo.class.getName() + " mdfGetRelationInfo(String relationName)");
		sblock();
		line(MDFRelationInfo.class.getCanonicalName() + " relationInfo = internalMDFGetRelationInfo(relationName);");
		sif("relationInfo == null");
		line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(relationName);");
		eif();
		line("return relationInfo;");
		eblock();
		line("private " + MDFRelationInfo.class.getCanonicalName() + " internalMDFGetRelationInfo(String relationName)");
		sblock();
		sswitch("relationName");
		for (AssociationEnd otherEnd : otherEnds) {
            AssociationEnd thisEnd = JMIUtil.oppositeEnd(otherEnd);
			scase(_jmi.getConstantFullyQualified(thisEnd, otherEnd));
			ecaseReturn(_jmi.getRelationInfoFullyQualified(thisEnd, otherEnd));
		}
		sDefaultCase();
		line("return null;");
		eDefaultCase();
		eswitch();
		eblock();
	}
	
	/**
	 * The generated lookup tries attributes before relations, so an attribute wins when both share
	 * a name. Each internal lookup call is emitted under the same emptiness test its generator
	 * uses, so the code never calls an internalMDFGet... method that was not written.
	 */
	private void generateMDFGetFeatureInfoMethods(Set<AssociationEnd> otherEnds, Set<Attribute> attributes, Set<Attribute> internalAttributes){
		override();
		line("public " + MDFFeatureInfo.class.getCanonicalName() + " mdfGetFeatureInfoIfFeatureExists(String featureName)");
		sblock();
		line(MDFFeatureInfo.class.getCanonicalName() + " featureInfo = null;");
		if (!attributes.isEmpty() || !internalAttributes.isEmpty()){
			line("featureInfo = internalMDFGetAttributeInfo(featureName);");
			sif("featureInfo != null");
			line("return featureInfo;");
			eif();
		}
		if (!otherEnds.isEmpty()){
			line("featureInfo = internalMDFGetRelationInfo(featureName);");
			sif("featureInfo != null");
			line("return featureInfo;");
			eif();
		}
		line("return null;");
		eblock();
		override();
		line("public " + MDFFeatureInfo.class.getCanonicalName() + " mdfGetFeatureInfo(String featureName)");
		sblock();
		// With no features at all, no lookup exists to call, so the method only throws.
		if (attributes.isEmpty() && internalAttributes.isEmpty() && otherEnds.isEmpty()){
			line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(featureName);");
		}
		else {
			line(MDFFeatureInfo.class.getCanonicalName() + " featureInfo = mdfGetFeatureInfoIfFeatureExists(featureName);");
			sif("featureInfo != null");
			line("return featureInfo;");
			eif();
			line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(featureName);");
		}
		eblock();
	}
	
	
	/**
	 * Internal attributes are listed first and refer to constants on MDFClassImpl; regular
	 * attributes refer to their own generated constants. With no attributes of either kind, only
	 * the EMPTY_ATTRIBUTE_INFO getter is emitted.
	 */
	private void generateAttributeInfoMethods(Set<Attribute> attributes, Set<Attribute> internalAttributes) {
		if (attributes.isEmpty() && internalAttributes.isEmpty()){
			override();
			line("public " + MDFAttributeInfo.class.getCanonicalName() + "[]" + " mdfGetAttributeInfos()");
			sblock();
			line("return EMPTY_ATTRIBUTE_INFO;");
			eblock();
			return;
		}	
		line("private " + MDFAttributeInfo.class.getCanonicalName() + "[] _attributeInfos = new " + MDFAttributeInfo.class.getCanonicalName() + "[]");
		sblock();
		String line;
		int count = 0;
		
		for (Attribute internalAttribute : internalAttributes) {
			line = MDFClassImpl.class.getCanonicalName() + "." + JMIUtil.getAttributeInfoConstant(internalAttribute);
			count++;
			// An internal entry gets a comma unless it is the last internal one and no regular
			// attributes follow. Example: 2 internal and 1 regular gives commas after both
			// internal entries and none after the regular one.
			if (count < internalAttributes.size() || !attributes.isEmpty()){
				line += ",";
			}
			line(line);
		}
		// Resets the counter so the comma test for the regular attributes starts again from the
		// first entry.
		count = 0;
		for (Attribute attribute : attributes) {
			line = _jmi.getAttributeInfoConstantFullyQualified(attribute);
			count++;
			if (count < attributes.size()){
				line += ",";
			}
			line(line);
		}
		uline("};");
		override();
		line("public " + MDFAttributeInfo.class.getCanonicalName() + "[] mdfGetAttributeInfos()");
		sblock();
		line("return _attributeInfos;");
		eblock();
		override();
		line("public " + MDFAttributeInfo.class.getCanonicalName() + " mdfGetAttributeInfo(String attributeName)");
		sblock();
		line(MDFAttributeInfo.class.getCanonicalName() + " attributeInfo = internalMDFGetAttributeInfo(attributeName);");
		sif("attributeInfo == null");
		line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(attributeName);");
		eif();
		line("return attributeInfo;");
		eblock();
		line("private " + MDFAttributeInfo.class.getCanonicalName() + " internalMDFGetAttributeInfo(String attributeName)");
		sblock();
		// Java requires String case labels to be compile-time constants. Internal attributes use
		// their quoted name, while regular ones use the referenced constant, which must therefore
		// be a constant String for the generated code to compile.
		sswitch("attributeName");
		for (Attribute internalAttribute : internalAttributes) {
			scase("\"" + getName(internalAttribute) + "\"");
			ecaseReturn(MDFClassImpl.class.getCanonicalName() + "." + JMIUtil.getAttributeInfoConstant(internalAttribute));
		}			
		for (Attribute attribute : attributes) {
			scase(_jmi.getConstantFullyQualified(attribute));
			ecaseReturn(_jmi.getAttributeInfoConstantFullyQualified(attribute));
		}		
		sDefaultCase();
		line("return null;");
		eDefaultCase();
		eswitch();
		eblock();			
	}
	
	private void generatePropagateToParent() {
		boolean propagateChangeToParent = false;
		// The label marks the whole if statement, so "break searchLoop" leaves both the loop and
		// the if once a tagged supertype is found.
		searchLoop:
			if (!_generator.hasTag(thisCls, MDFTag.STOP_PROPAGATE_MARKER_TO_PARENT)) {
				Set<MofClass> allSuperTypes = getAllSuperTypes(thisCls, null);
				for (MofClass mofClass : allSuperTypes) {
					if (_generator.hasTag(mofClass, MDFTag.PROPAGATE_CHANGE_TO_PARENT)){
						propagateChangeToParent = true;
						break searchLoop;
					}
				}
			}
		// The override is emitted only when thisCls lacks the STOP tag and a class from
		// getAllSuperTypes carries PROPAGATE_CHANGE_TO_PARENT; otherwise the base class's behavior
		// is left in place.
		if (propagateChangeToParent == true){
			override();
			line("public boolean isPropagateChangeToParent()");
			sblock();
			line("return true;");
			eblock();
		}
	}
	
	/**
	 * Emits a readObject override that returns the next object read from the given stream.
	 */
	private void generateReadObject(){
		override();
		line("protected Object readObject(" + ObjectInputStream.class.getCanonicalName() + " inputStream) throws " + ClassNotFoundException.class.getCanonicalName() + "," + IOException.class.getCanonicalName());
		sblock();
		line("return inputStream.readObject();");
		eblock();
	} 
	
	private void generateIsProhibitFiles() throws GGenException {
		boolean prohibitsFiles = false;
		// The class's own PROHIBIT_FILES tag decides by its value; only when the class has no such
		// tag are the supertypes consulted.
		if (_generator.hasTag(thisCls, MDFTag.PROHIBIT_FILES)) {
			prohibitsFiles = _generator.hasTag(thisCls, MDFTag.PROHIBIT_FILES, true);
		}
		else {
			prohibitsFiles = superClassProhibitsFiles(thisCls);
		}
		if (prohibitsFiles == true) {
			override();
			line("public boolean mdfProhibitsFiles()");
			sblock();
			line("return true;");
			eblock();
		}
	}
	
	/**
	 * Looks at each direct supertype: a tagged one goes into the allow or prohibit set by its
	 * value, and an untagged one counts as prohibiting when its own ancestors do. An untagged
	 * supertype that does not prohibit lands in neither set. Example: A tagged true plus B tagged
	 * false raises GGenException.
	 */
	private boolean superClassProhibitsFiles(MofClass currentClass) throws GGenException {
		List<MofClass> supertypes = currentClass.getSupertypes();
		Set<MofClass> superClassesThatProhibitFiles = new HashSet<MofClass>();
		Set<MofClass> superClassesThatAllowFiles = new HashSet<MofClass>();
		
		for (MofClass mofClass : supertypes) {
			if (_generator.hasTag(mofClass, MDFTag.PROHIBIT_FILES)) {
				if (_generator.hasTag(mofClass, MDFTag.PROHIBIT_FILES, false)) {
					superClassesThatAllowFiles.add(mofClass);
				}
				else {
					superClassesThatProhibitFiles.add(mofClass);
				}
			}
			else if (superClassProhibitsFiles(mofClass)){
				superClassesThatProhibitFiles.add(mofClass);
			}
		}
		boolean prohibitFiles = !superClassesThatProhibitFiles.isEmpty();
		if (prohibitFiles == true && superClassesThatAllowFiles.isEmpty() == false) {
			// The message names thisCls even during recursion on a supertype, and {3}, the tag
			// name, appears twice.
			String message = MessageFormat.format("Class {0} has inconsistent SuperType-Hierarchie: SuperTypes {1} (tagged as {3}=true), {2} (tagged as {3}=false)", thisCls.getName(), Arrays.toString(superClassesThatProhibitFiles.toArray()), Arrays.toString(superClassesThatAllowFiles.toArray()), MDFTag.PROHIBIT_FILES.getTagName());
			throw new GGenException(message);
		}
		return prohibitFiles;
	}

}
