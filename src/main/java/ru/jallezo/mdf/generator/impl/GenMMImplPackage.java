/*
 * Writes the Java source of one MOF package's implementation class, using the line, sblock and
 * eblock emitters inherited from GenMMImplWriter. The constructor drives all output. It writes the
 * class header and a no-arg constructor. For the outermost package it then writes the
 * repository-wide members: object creation by class and by classifier, meta object lookup,
 * serialization, enum lookup, and namespace and marker tag queries. Nested packages get only
 * constructors and getNsURI. Every package then gets accessors for its contents, and root packages
 * also get the reflective ref* methods. Many emitters split their output into chained or numbered
 * helper methods so that each generated method stays within Java's size limits.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.mdf.exception.MDFUnkownClassException;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.jmi.model.Association;
import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.jmi.NameTree;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.impl.IMDFModelSerializationReader;
import ru.jallezo.mdf.impl.IMDFModelSerializationWriter;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFPackageImpl;
import ru.jallezo.mdf.impl.xmi.XMIState;

/**
 * Generates the implementation class of a MofPackage.
 *
 * The outermost package additionally gets the factory, meta object lookup,
 * XMI and serialization support of the whole metamodel.
 */
public final class GenMMImplPackage extends GenMMImplWriter
{
  // associations in a package are decomposed into several classes
  private int _associationClassParts = 0;  
  /**
   * When true, every generated create branch instantiates the simple behavior hook class, and this
   * takes precedence over the business hook.
   */
  private boolean _generateSimpleBehaviorHook;
  /**
   * Business hook flag. It is honoured only when the simple hook is off and preventGeneration does
   * not exclude the container of the class.
   */
  private boolean generateHook;
  // Constructor
  // ------------------------------------------------------------------------------

  public GenMMImplPackage(GenMM g,MofPackage c,JMIUtil jmi)
    throws IOException, GGenException
  {
    // The target file is named after the package class with the suffix Package plus .java, in the
    // Java class package of c. The output opened here is released by close() in the finally block.
    super(g,jmi.javaClassPackage(c),jmi.nameOfClass(getName(jmi, c),"Package")+".java",jmi);

    // repository.name : package and metamodel name
    _name = g.getProperty( "impl.repository.name" );

    // Only the exact string true enables the flag. A missing property compares unequal to the
    // literal and yields false.
    _generateSimpleBehaviorHook = "true".equals( g.getProperty( "simpleBehaviorHook.generate" ) );

    generateHook = "true".equals(g.getProperty("generateBuisinessHook"));
    _hookPrefix = "";
    // With the business hook on and businessHookPrefix unset, the prefix falls back to G. With the
    // hook off it stays empty.
    if(generateHook){
    	_hookPrefix = g.getProperty("businessHookPrefix");
    	if(_hookPrefix == null)
    		_hookPrefix = "G";
    }
    // thisPkg must be set before declareClass and every later emitter, because they all read the
    // package from this field.
    thisPkg = c;

    try{
    // declareClass and the following sblock open the class body that must enclose every member,
    // and the eblock at the end of the try closes it, so no emitter may be moved outside that
    // pair.
    declareClass();
    sblock();
    {
      // constructor
      line( "public " + jmi.nameOfClass( name(c), "Package" ) + "()" );
      sblock();
      {
        // For the outermost package, the constructor body bakes in the container-support and
        // rights-management settings as literals evaluated at generation time. It also fills the
        // enum name map through buildName2EnumMap, which generateForName2 writes later in the same
        // class.
        line( "super();" );

        // only outermost package
        if (isOutermostPackage())
        {
          // generate isContainerSupportInOutermostEnabled check
          line( "setResuableContainerSupport(" + (jmi.isGenerateContainerSupport() && jmi.isContainerSupportInOutermostEnabled()) + ");");
          // generate _isRightsManagementInitiallyEnabled
          line( "_isRightsManagementInitiallyEnabled = " + jmi.isAuthorityCheckEnabled() + ";");
          // generate buildname2endum map
          line( "buildName2EnumMap();");
        }
      }
      eblock();

      // for outermost package

      if (isOutermostPackage())
      {
        // These members are written only for the outermost package. Their call order fixes the
        // member layout of the generated class; the lookups they emit refer to one another by
        // method name.
        this.generateConstructorsForOutermostPackage(thisPkg, "Package");
        this.generateCreateMetaObject();
        this.generateMetaObjectAccess();
        this.generateCreateByClassMethod();
        this.generateCreateByClassifierMethod();
        this.generateGetMetaObject();
        this.generateXMISupport(c);
        this.generateForName2();
        this.generateGetFileBaseClasses();
        this.generateGetReuseUnitBaseClasses();
        this.generateQuickAttributeAccess();        
        this.generateSerialize();
        this.generateNameUniquenessSuffixSupport();
        this.genInternalDetachModelReferences();
        this.generateGetNsURIs();
        this.generateHasNamespaceSupport();
        this.genMdfGetModelInfo(g.getConverter());
        this.generateGetMarkerAttributeTags();
        this.generateGetMarkerTag();
        this.generateMDFHasTimeSliceSupport();
        this.generateSupportsFeatureInfo();
        this.generateSupportsReferenceIterator();
      }
      else
      {
        // Nested packages get only constructors and getNsURI. The factory, lookup and
        // serialization methods exist solely on the outermost package class.
        this.generateConstructors(thisPkg, "Package");
        this.generateNsURI(c);
      }

      // Accessors for the contained elements are written for every package.
      // generateAbstractMethods adds the reflective methods only when the package has no
      // supertypes.
      this.generateMethods();
      this.generateAbstractMethods();
    }
    eblock();
    }
    finally{
      // close() runs in finally, so the output is released even when an emitter throws.
      this.close();
    }
  }
  
  /**
   * Emits mdfSupportsNameUniquenessSuffix returning true when some tag with the INTERNAL tag id
   * lists an Attribute named nameUniquenessSuffix among its elements. If no such attribute is
   * found, nothing is written.
   */
  private void generateNameUniquenessSuffixSupport(){
	  Set<Tag> allTags = _generator.getAllTags();
	  // The labeled break leaves the loop after the first nameUniquenessSuffix attribute, so the
	  // override is written at most once.
	  tagLoop:for(Tag tag : allTags){
		  if(MDFTag.INTERNAL.getTagName().equals(tag.getTagId())){
			  for(Object element : tag.getElements()){
				  if(element instanceof Attribute && "nameUniquenessSuffix".equals(((Attribute)element).getName())){
					  override();
					  line("public boolean mdfSupportsNameUniquenessSuffix()");
					  sblock();
					    line("return true;");
					  eblock();
					  break tagLoop;
				  }
			  }
		  }
	  }
  }


  /**
   * Emits a fixed true capability flag. The marker comment is written between the signature and
   * the opening brace.
   */
  private void generateQuickAttributeAccess() {
    override();
    line("public boolean hasQuickAttributeAccess()");
    line("//Generated by GenMMImplPackage#generateQuickAttributeAccess");
    sblock();
    line("return true;");
    eblock();
}

	/**
	 * Both halves walk getAllClasses in the same iteration order and handle only non-abstract
	 * classes, so the generated reader visits classes in the same sequence in which the writer
	 * produced them.
	 */
	private void generateSerialize() {
		generateWriteSerialization();
		generateReadSerialization();
	}
	
	/**
	 * Counts the non-abstract classes. The result is used only as the initial capacity of the
	 * generated lists.
	 */
	private int getNumberOfConcreteClassesInMetamodell(){
		int count = 0;
		for (MofClass mofClass : this.getGenerator().getAllClasses()) {
			if(!mofClass.isAbstract()){
				count++;
			}
		}
		return count;
	}
	
	private void generateWriteSerialization(){
		// A fresh random value is drawn each time this code runs, so every regeneration changes
		// SERIALVERSION_ID. The generated reader then rejects streams whose recorded ID differs.
		Random random = new Random();
		long serialVersionID = random.nextLong();
		line("private static final long SERIALVERSION_ID = " + serialVersionID + "L;");
		
		override();
		line("protected long getSerialVersionID()");
		sblock();
		line("return SERIALVERSION_ID;");
		eblock();

		override();
		line("public boolean supportsSerialization()");
		sblock();
		line("return true;");
		eblock();

		override();
		line("public void internalWriteModel("+IMDFModelSerializationWriter.class.getCanonicalName() + " writer)" + " throws " + IOException.class.getCanonicalName()); 
		sblock(); 
		// The list collects the non-null proxy classes, so that relations can be written after all
		// instance artifacts.
		line("List<" + MDFClassImpl.class.getCanonicalName() + "> mdfClassesOfOutermost = new " + ArrayList.class.getCanonicalName()+"<>(" + this.getNumberOfConcreteClassesInMetamodell() + ");");
		line(MDFClassImpl.class.getCanonicalName() + " mdfClass = null;");
		int numberOfClasses = 0;
		int methodNumber = 0;
		for (MofClass mofClass : this.getGenerator().getAllClasses()) {
			if(!mofClass.isAbstract()){
				numberOfClasses++;
				// A new method is chained in at every 500th concrete class. The current method
				// emits a call to internalWriteModel_N, closes, and the new method receives writer
				// and list. For example, 1200 concrete classes give internalWriteModel for classes
				// 1 to 499, internalWriteModel_0 for 500 to 999 and internalWriteModel_1 for 1000
				// to 1200.
				if(numberOfClasses % 500 == 0){
					line("internalWriteModel_" + methodNumber + "(writer, mdfClassesOfOutermost);");
					eblock();
					line("private void internalWriteModel_" + methodNumber++ + "("+IMDFModelSerializationWriter.class.getCanonicalName() + " writer, List<" + MDFClassImpl.class.getCanonicalName() + "> mdfClassesOfOutermost)" + " throws " + IOException.class.getCanonicalName()); 
					sblock(); 
					// Each chained method declares its own mdfClass local, since the caller's
					// locals are not visible there.
					line(MDFClassImpl.class.getCanonicalName() + " mdfClass = null;");
				}
				// Instance artifacts are written for every concrete class, but only a non-null
				// proxy enters the list, so null results are left out of the relation pass below.
				line("mdfClass = (" + MDFClassImpl.class.getCanonicalName() + ") internalGetMetaObject(" + _jmi.type(mofClass) + "Class.class" +");");
				line("writer.writeInstanceArtifactsOfMDFClass(mdfClass);");
				sif("mdfClass != null");
				line("mdfClassesOfOutermost.add(mdfClass);");
				eif();
			}
		}
		// The trailing ID, the relation loop and the closing ID land in the method opened last.
		// Each method calls the next only after its own writes, so this trailer runs after every
		// instance artifact has been written.
		line("writer.writeSerialVersionID(getSerialVersionID());");
		line("//write relations");
		sfor(MDFClassImpl.class.getCanonicalName() + " clazz : mdfClassesOfOutermost");
		line("writer.writeRelationsOfArtifactsOfProxyClass(clazz);");
		efor();
		line("writer.writeSerialVersionID(getSerialVersionID());");
		eblock();
	}
	
	/**
	 * Emits internalReadModel. For each concrete class it reads an artifact count and the
	 * instances, then checks the serial ID, reads the relations, and checks the ID again.
	 */
	private void generateReadSerialization() {
		override();
		line("public void internalReadModel("+IMDFModelSerializationReader.class.getCanonicalName() + " reader)" + " throws " + IOException.class.getCanonicalName() + "," + MDFIncorrectSerializationException.class.getCanonicalName());
		sblock();
		
		line("int artifactCount = 0;");
		line(MDFClassImpl.class.getCanonicalName() + " mdfClass = null;");
		// Each list entry pairs a proxy class with its artifact count, so the relation pass knows
		// how many artifacts to read per class.
		line("List<" + MDFOutermostPackageImpl.DeSerializationClassCount.class.getCanonicalName() + "> mdfClassesOfOutermost = new " + ArrayList.class.getCanonicalName() +"<>(" + this.getNumberOfConcreteClassesInMetamodell() + ");");
		int numberOfClasses = 0;
		int methodNumber = 0;
		for (MofClass mofClass : this.getGenerator().getAllClasses()) {
			if(!mofClass.isAbstract()){
				numberOfClasses++;
				// Splits at every 500th concrete class exactly as the write side does, chaining
				// internalReadModel_N methods that pass the reader and list along.
				if(numberOfClasses % 500 == 0){
					line("internalReadModel_" + methodNumber + "(reader,mdfClassesOfOutermost);");
					eblock();
					line("private void internalReadModel_" + methodNumber++ + "("+IMDFModelSerializationReader.class.getCanonicalName() + " reader, List<"+MDFOutermostPackageImpl.DeSerializationClassCount.class.getCanonicalName()+"> mdfClassesOfOutermost)" + " throws " + IOException.class.getCanonicalName() + "," + MDFIncorrectSerializationException.class.getCanonicalName());
					sblock(); 
					line("int artifactCount = 0;");
					line(MDFClassImpl.class.getCanonicalName() + " mdfClass = null;");
				}
				
				// A count of zero skips the class entirely: no proxy is created and the class is
				// not recorded for the relation pass.
				line("artifactCount = reader.readArtifactCount();");
				sif("artifactCount > 0");
				// The proxy is taken from _metaObjects and, on a miss, created and cached there,
				// so later meta object lookups return the same instance.
				line("mdfClass = (ru.jallezo.mdf.impl.MDFClassImpl) _metaObjects.get(" + _jmi.type(mofClass) +"Class.class);");
				sif("mdfClass == null");
				line("mdfClass = new " + _jmi.javaClassPackage(container(mofClass))+"."+_jmi.nameOfClass(name(mofClass), "Class") +  "( this );");
				line("_metaObjects.put(" + _jmi.type(mofClass) + "Class.class, mdfClass);");
				eif();
				line("reader.readInstanceArtifactsOfMDFClass(mdfClass,artifactCount);");
				line("mdfClassesOfOutermost.add(new " +MDFOutermostPackageImpl.DeSerializationClassCount.class.getCanonicalName() + "(mdfClass,artifactCount));");
				eif();
			}
		}
		// Comparing with getSerialVersionID ties a stream to the generated class that wrote it. A
		// mismatch throws MDFIncorrectSerializationException whose message names the section that
		// failed.
		sif("getSerialVersionID() != reader.readSerialVersionID()");
		line("throw new "+MDFIncorrectSerializationException.class.getCanonicalName()+"(\"SerialversionID does not match - artifacts and attributes where not read correctly\");");
		eif();
		
		line("//read relations");
		// Relations are read in the same class order as the artifacts, each with the artifact
		// count recorded earlier.
		sfor(MDFOutermostPackageImpl.DeSerializationClassCount.class.getCanonicalName() + " clazzAndCount : mdfClassesOfOutermost");
		line("reader.readRelationsOfArtifactsOfProxyClass(clazzAndCount.getMdfClass(),clazzAndCount.getCount());");
		efor();
		sif("getSerialVersionID() != reader.readSerialVersionID()");
		line("throw new "+MDFIncorrectSerializationException.class.getCanonicalName()+"(\"SerialversionID does not match - relations where not read correctly\");");
		eif();
		eblock();
	}

  /**
   * Replacing the map empties the cache that the generated getMetaObject(RefObject) fills, so
   * later lookups resolve afresh.
   */
  private void genInternalDetachModelReferences() {
    override();
    line("public void internalDetachModelReferences()");
    sblock();
      line("_metaObject2BaseObject = new HashMap();");
    eblock();
  }


  /** on outermost package */
  private void generateMetaObjectAccess(){
    println();

    // get interface from metaobject class abstracted
    line("protected Class<? extends " + MDFObject.class.getCanonicalName()+"> createInterfaceClassForMetaObjectProxyClass(Class<? extends " + RefClass.class.getCanonicalName() + "> " + "metaObjectProxyClass" + ")");
    sblock();
    // One identity test is written per class, abstract ones included, mapping a proxy class
    // XClass.class to the interface X.class. Any other argument ends in a RuntimeException.
    for (MofClass mofClass : this.getGenerator().getAllClasses() ) {         
      this.genInterfaceClassByMetaObjectProxyClass(mofClass, "metaObjectProxyClass");
    }
    line( "throw new RuntimeException(\"Unknow interface: \" + metaObjectProxyClass.getName());");    
    eblock();
  }


  /**
   * Gib an, ob es sich hier um das Outermost Package handelt
   */
  private boolean isOutermostPackage(){
    return JMIUtil.isOutermostPackage(thisPkg);
  }


  // ------------------------------------------------------------------------------

  public void generateMethods() {
    // Each element of the package contents gets a lazily cached accessor or factory method. This
    // covers clustered imports, nested packages, class proxies, public associations (only with
    // association meta access) and structure or enumeration types. Other kinds of content produce
    // nothing.
    Iterator i = thisPkg.getContents().iterator();
    while (i.hasNext())
    {
      Object o = i.next();
      if (o instanceof Import)
        generateForImportedPackage((Import)o);
      else if (o instanceof MofPackage)
        generateForPackage((MofPackage)o);
      else if (o instanceof MofClass)
        generateForProxy((MofClass)o);
      else if (o instanceof Association)
      {
        if (_jmi.isAssociationMetaAccess())
          generateForAssociation((Association)o);
      }
      else if (o instanceof DataType)
      {
        // The struct and enum tests run on the type returned by JMIUtil.dereference, not on the
        // element found in the contents.
        DataType dt = (DataType)JMIUtil.dereference((DataType)o);
        if (JMIUtil.isStruct(dt))
          generateForStruct((StructureType)dt);
        else if (JMIUtil.isEnum(dt))
          generateForEnum((EnumerationType)dt);
      }
    }
  }

  /**
   * get methods for RefPackage
   */
  public void rootAbstractMethods()
  {
    // RefBaseObject
    refPackageMethods();
    refBaseObjectMethods(thisPkg);
    mdfGetInterfaceClass(thisPkg);
  }

  /**
   * Generate get methods for RefPackage
   */
  protected void refPackageMethods()
  {
    // GenerateRefGetClass
    // GenerateRefGetAssociation
    // GenerateRefGetPackage
    // GenerateRefGetAllPackages
    // GenerateRefGetAllAssociations
    // GenerateRefGetAllClasses
    // GenerateRefCreateStruct
    // GenerateRefCreateEnum
    // GenerateRefDelete

    genRefGetClass();
    // Association lookups are emitted only with association meta access, because they return the
    // get accessors that generateMethods writes only in that case.
    if(_jmi.isAssociationMetaAccess())
      genRefGetAssociation();
    genRefGetPackage();
    genRefGetAllPackages();
    if(_jmi.isAssociationMetaAccess())
      genRefGetAllAssociations();
    genRefGetAllClasses();
    genRefCreateStruct();
    genRefCreateEnum();
    genRefDelete();
  }

  // ------------------------------------------------------------------------------

  /**
   * Generate get methods for RefClass
   */
  private void genRefGetClass()
  {
    println();
    line( "public " + REF_CLASS + " refGetClass(" + REF_OBJECT + " type)" );
    sblock();
    {
      // Both refGetClass variants test only classes directly in this package's contents. The
      // RefObject form compares qualified names through checkQualifiedName, and the String form
      // compares the simple name. No match ends in InvalidCallException.
      nullPointerExceptionControl("type");
      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();) {
        Object o = i.next();
        if (o instanceof MofClass) {
          MofClass cl = (MofClass)o;
          sif( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( type, " + JMIUtil.getQualifiedNameAsParamList(cl) + " )" );
          {
            // The returned proxy comes from the get accessor that generateForProxy writes for the
            // same class.
            line( "return get" + _jmi.nameOfInterface( cl ) + "();" );
          }
          eif();
        }
      }
      // Error handling
      line( "throw new javax.jmi.reflect.InvalidCallException( null );" );
    }
    eblock();

    println();
    line( "public " + REF_CLASS + " refGetClass(String type)" );
    sblock();
    {
      nullPointerExceptionControl("type");
      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();) {
        Object o = i.next();
        if (o instanceof MofClass) {
          MofClass cl = (MofClass)o;
          sif( "\"" + getName(cl) + "\".equals(type)" );
          {
            line( "return get" + _jmi.nameOfInterface( cl ) + "();" );
          }
          eif();
        }
      }
      // Fehlerbehandlung
      line( "throw new javax.jmi.reflect.InvalidCallException( null );" );
    }
    eblock();
  }

  /**
   * Generate get methods for RefAssociation
   */
  private void genRefGetAssociation()
  {
    println();
    line( "public " + REF_ASSOCIATION + " refGetAssociation(" + REF_OBJECT + " association)" );
    sblock();
    {
      nullPointerExceptionControl("association");
      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();)  {
        Object o = i.next();
        // Only public associations are listed, the same filter that generateForAssociation applies
        // when writing the accessor returned here.
        if (o instanceof Association && VisibilityKindEnum.PUBLIC_VIS == ((Association)o).getVisibility()) {
          Association asc = (Association)o;
          sif( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( association, " + JMIUtil.getQualifiedNameAsParamList(asc) + " )" );
          line( "return get" + _jmi.nameOfInterface( asc ) + "();" );
          eif();
        }
      }
      // Fehlerbehandlung
      line( "throw new javax.jmi.reflect.InvalidCallException(null);" );
    }
    eblock();

    println();
    line( "public " + REF_ASSOCIATION + " refGetAssociation(String association)" );
    sblock();
    {
      nullPointerExceptionControl("association");
      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();)  {
        Object o = i.next();
        if (o instanceof Association && VisibilityKindEnum.PUBLIC_VIS == ((Association)o).getVisibility()) {
           Association asc = (Association)o;
          sif( "\"" + getName(asc) + "\".equals(association)" );
          line( "return get" + _jmi.nameOfInterface( asc ) + "();" );
          eif();
        }
      }
      // Fehlerbehandlung
      line( "throw new javax.jmi.reflect.InvalidCallException(null);" );
    }
    eblock();
  }

  /**
   * Generate get methods for RefPackage
   */
  private void genRefGetPackage()
  {
    println();
    line( "public " + REF_PACKAGE + " refGetPackage(" + REF_OBJECT + " nestedPackage)" );
    sblock();
    {
      nullPointerExceptionControl("nestedPackage");
      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();)  {
        Object o = i.next();

        if (o instanceof MofPackage) {
          MofPackage p = (MofPackage)o;
          sif( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( nestedPackage, " + JMIUtil.getQualifiedNameAsParamList(p) + " )" );
          line( "return get" + _jmi.nameOfInterface( p ) + "();" );
          eif();
        }
        else if (o instanceof Import) {
          Namespace ns = ((Import)o).getImportedNamespace();
          // Clustered imports of packages count as nested packages, matching
          // generateForImportedPackage, which writes an accessor only for those.
          if (ns instanceof MofPackage && ((Import)o).isClustered()) {
             MofPackage p = (MofPackage)ns;
            sif( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( nestedPackage, " + JMIUtil.getQualifiedNameAsParamList(p) + " )" );
            line( "return get" + _jmi.nameOfInterface( p ) + "();" );
            eif();
          }
        }
      }
      // Fehlerbehandlung
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
    }
    eblock();

    println();
    line( "public " + REF_PACKAGE + " refGetPackage(String nestedPackage)" );
    sblock();
    {
      nullPointerExceptionControl("nestedPackage");
      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();)  {
        Object o = i.next();

        if (o instanceof MofPackage) {
          MofPackage p = (MofPackage)o;
          sif( "\"" + getName(p) + "\".equals(nestedPackage)" );
          line( "return get" + _jmi.nameOfInterface( p ) + "();" );
          eif();
        }
        else if (o instanceof Import) {
           Namespace ns = ((Import)o).getImportedNamespace();
          if (ns instanceof MofPackage && ((Import)o).isClustered()) {
             MofPackage p = (MofPackage)ns;
            sif( "\"" + getName(p)  + "\".equals(nestedPackage)" );
            line( "return get" + _jmi.nameOfInterface( p ) + "();" );
            eif();
          }
        }
      }
      // Fehlerbehandlung
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
    }
    eblock();
  }

  /**
   * Generate collections of packages
   */
  private void genRefGetAllPackages()
  {
    println();
    line( "private java.util.Collection allPackages;" );
    println();
    line( "public java.util.Collection refGetAllPackages()" );
    sblock();
    {
      // The list is built on the first call and kept unmodifiable in allPackages. Nested packages
      // and clustered imported packages are fetched from the repository by their interface class.
      sif( "allPackages == null" );
      {
        line( "java.util.List list = new java.util.ArrayList();" );
        for (Iterator i = thisPkg.getContents().iterator();i.hasNext();)  {
          Object o = i.next();

          if (o instanceof MofPackage) {
             MofPackage p = (MofPackage)o;
            sline( "list.add(repository.getMetaObject(" );
            println( _jmi.javaInterfacePackage( p ) + "." + _jmi.nameOfInterface( p ) + "Package.class) );" );
          }
          else if (o instanceof Import) {
            if (((Import)o).isClustered()){
              Namespace ns = ((Import)o).getImportedNamespace();
              if (ns instanceof MofPackage) {
                 MofPackage p = (MofPackage)ns;
                sline( "list.add( repository.getMetaObject(" );
                println(_jmi.javaInterfacePackage( p ) + "." + _jmi.nameOfInterface( p ) + "Package.class) );" );
              }
            }
          }
        }
        line( "allPackages = java.util.Collections.unmodifiableList( list );" );
      }
      eif();
      line( "return allPackages;" );
    }
    eblock();
  }

  /**
   * Generate collections of associations
   *
   * In code generation of big XMI the constant pool of java could be exceeded.
   * Therefore split the list of association metadata into partitions.
  */
  private void genRefGetAllAssociations()
  {
    int part=0;
    List associations = new ArrayList();
    for (Iterator i = thisPkg.getContents().iterator();i.hasNext();) {
      Object o = i.next();
      if (o instanceof Association) {
        Association asc = (Association)o;
        associations.add(asc);
        // A part is flushed once the list exceeds 500, so each full part holds 501 associations,
        // and the final call always runs. For example, 1100 associations give part 0 (501), part 1
        // (501) and part 2 (98), and with no associations an empty part 0 is still written.
        if(associations.size() > 500){
          genRefGetAllAssociationsPart(associations,part++);
          associations.clear();
        }
      }
    }

    genRefGetAllAssociationsPart(associations,part++);

    println();
    line( "private java.util.Collection allAssociations;" );
    // col is a field rather than a local because the part methods add to it. refGetAllAssociations
    // creates it, calls the parts in index order and then wraps it.
    line( "private java.util.Collection col;" );
    println();
    line( "public java.util.Collection refGetAllAssociations()" );
    sblock();
    {
      sif( "allAssociations == null" );
      {
        line( "col = new java.util.ArrayList();" );
        // part already counts the final part, so the loop calls every generated part method once.
        for(int partIndex=0;partIndex<part;partIndex++){
          line( "refGetAllAssociationsPart_" + partIndex + "();");
        }
        line( "allAssociations = java.util.Collections.unmodifiableCollection( col );" );
      }
      eif();
      line( "return allAssociations;" );
    }
    eblock();
  }

  /**
   * Generate partial collection refGetAllAssociations
   */
  private void genRefGetAllAssociationsPart(List theAssociations,int thePart){
    println();
    line( "public void refGetAllAssociationsPart_" + thePart + "()" );
    sblock();
    {
      for (Iterator i = theAssociations.iterator();i.hasNext();)  {
        Association asc = (Association) i.next();
        sline( "col.add( repository.getMetaObject(" );
        println(_jmi.javaInterfacePackage(asc.getContainer()) + "." + _jmi.nameOfInterface( asc ) + ".class) );" );
      }
    }
    eblock();
  }

  /**
   * Generate collections of classes
   */
  private void genRefGetAllClasses()
  {
    println();
    line( "private java.util.Collection allProxies;" );
    println();
    line( "public java.util.Collection refGetAllClasses()" );
    sblock();
    {
      sif( "allProxies == null" );
      {
        // Lists the proxies of all directly contained classes, abstract ones included. The list is
        // cached unmodifiable in allProxies after the first call.
        line( "java.util.Collection col = new java.util.ArrayList();" );
        for (Iterator i = thisPkg.getContents().iterator();i.hasNext();)  {
            Object o = i.next();
            if (o instanceof MofClass) {
              MofClass cl = (MofClass)o;
              sline( "col.add( repository.getMetaObject(" );
              println(_jmi.javaInterfacePackage(cl.getContainer()) + "." + _jmi.nameOfInterface( cl ) + "Class.class) );" );
            }
        }
        line( "allProxies = java.util.Collections.unmodifiableCollection( col );" );
      }
      eif();
      line( "return allProxies;" );
    }
    eblock();
  }

  /**
   * Generate create-methods for structs
   */
  private void genRefCreateStruct()
  {
    line("//genRefCreateStruct");
    println();
    //RefStruct refCreateStruct(Object p0, List p1)
    line( "public " + REF_STRUCT + " refCreateStruct(" + REF_OBJECT + " dataType, java.util.List args)" );
    sblock();
    {
      sif( "dataType == null" );
      line("throw new NullPointerException();");
      eif();

      // Dispatches to the create method of the first struct whose name matches, converting each
      // list element by position. For example, a struct with fields x and y yields a call with the
      // converted args.get(0) and args.get(1), each built by convertObjectToExpression for that
      // field's type.
      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();) {
        Object o = i.next();
        if (JMIUtil.isStruct(o)) {
          StructureType dt = (StructureType)o;
          sif( "checkQualifiedName( dataType, " + JMIUtil.getQualifiedNameAsParamList(dt) + ")" );
          {
            sline( "return create" + getName(dt) + "( " );
            {
              // Fields are taken in the order returned by getFields, so args must list the values
              // in that order.
              List fields = getFields( dt );
              for( int j = 0; j < fields.size(); j++ ) {
                StructureField field = (StructureField)fields.get(j);
                {
                  print( convertObjectToExpression( field.getType(), "args.get(" + j + ")" ) );
                  print( (j != fields.size() - 1 ? ", " : "") );
                }
              }
              println( ");" );
            }
          }
          eif();
        }
      }
      // Fehlerbehandlung
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
    }
    eblock();

    //RefStruct refCreateStruct(String p0, List p1)
    line( "public " + REF_STRUCT + " refCreateStruct(String dataType, java.util.List args)" );
    sblock();
    {
      sif( "dataType == null" );
      line("throw new NullPointerException();");
      eif();

      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();) {
        Object o = i.next();
        if (JMIUtil.isStruct(o)) {
           StructureType dt = (StructureType)o;
          // The String variant matches on the simple struct name instead of the qualified name.
          sif( "\"" + getName(dt) + "\".equals(dataType)" );
          {
            sline( "return create" + getName(dt) + "( " );
              List fields = getFields( dt );
              for( int j = 0; j < fields.size(); j++ ) {
                StructureField field = (StructureField)fields.get(j);
                print( convertObjectToExpression( field.getType(), "args.get(" + j + ")" ) );
                print( (j != fields.size() - 1 ? ", " : "") );
              }
              println(");" );
            }
          eif();
        }
      }
      // Fehlerbehandlung
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
    }
    eblock();
  }

  /**
   * Generate create methods for enums
   */
  private void genRefCreateEnum()
  {
    println();
    line( "public " + REF_ENUM + " refCreateEnum(" + REF_OBJECT + " metaEnum, String literalName)" );
    sblock();
    {
      sif( "metaEnum == null" );
      line("throw new NullPointerException();");
      eif();
      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();) {
        Object o = i.next();
        // Delegates to the create method that generateForEnum writes for the same type, which
        // resolves the literal or throws RuntimeException.
        if (JMIUtil.isEnum(o)) {
          EnumerationType dt = (EnumerationType)o;
          sif( "checkQualifiedName( metaEnum, " + JMIUtil.getQualifiedNameAsParamList(dt) + ")" );
          line( "return create" + getName(dt) + "( literalName );" );
          eif();
        }
      }
      // Fehlerbehandlung
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
    }
    eblock();

    line( "public " + REF_ENUM + " refCreateEnum(String metaEnum, String literalName)" );
    sblock();
    {
      sif( "metaEnum == null" );
      line("throw new NullPointerException();");
      eif();
      for (Iterator i = thisPkg.getContents().iterator();i.hasNext();) {
        Object o = i.next();
        if (JMIUtil.isEnum(o)) {
          EnumerationType dt = (EnumerationType)o;
          sif( "\"" + getName(dt) + "\".equals(metaEnum)" );
          line( "return create" + getName(dt) + "( literalName );" );
          eif();
        }
      }
      // Fehlerbehandlung
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
    }
    eblock();
  }

  /**
   * Generate refDelete method for package
   */
  private void genRefDelete(){
    // Deleting a package is not supported, and the generated method always throws.
    println();
    line( "public void refDelete()" );
    sblock();
    {
      line( "throw new RuntimeException(\"NOT SUPPORTED\");" );
    }
    eblock();
  }
  // --------------------------------------------------------------------------------------
  // Private interface

  private void generateAbstractMethods()
  {
    // Are we in the root package ?
    if( thisPkg.getSupertypes().size() == 0 )
    {
      // Only root packages get the reflective methods. A package with supertypes extends the first
      // supertype's generated class, as declareClass emits, and inherits them from there.
      rootAbstractMethods();
    }
  }

  private void declareClass()
  {
    // Headerize class
    prolog();

    line( "package " + _jmi.javaClassPackage( thisPkg ) + ";" );

    line( "import " + HashMap.class.getCanonicalName() + ";" );
    line( "import " + Map.class.getCanonicalName() + ";" );
    line( "import " + MDFObject.class.getPackage().getName() + ".*;" );
    line( "import " + XMIReader.class.getPackage().getName() + ".*;" );
    line( "import javax.jmi.xmi.*;" );
    line( "import javax.jmi.reflect.*;" );
    line( "import " + MDFObjectImpl.class.getPackage().getName() + ".*;" );
    line( "import " + XMIState.class.getPackage().getName() + ".*;" );

    // The repository package imported here comes from the impl.repository.package property.
    line( "import " + getGenerator().getProperty( "impl.repository.package" ) + ".*;" );
    
    line( "import " + List.class.getCanonicalName() + ";" );
    
    // Print an inheritance header
    //
    StringBuffer buf = new StringBuffer( "public class " );
    buf.append( _jmi.nameOfClass( name(thisPkg), "Package" ) );
    buf.append( " extends " );
    // The first supertype becomes the superclass and is removed from the copy. The remaining
    // supertypes, each with the suffix Package, are implemented, followed by this package's own
    // type with Package. For example, supertypes [A, B] give extends the class of A, implements
    // BPackage and this package's Package type.
    List st = new ArrayList( thisPkg.getSupertypes() );
    if (st.size() != 0) {
       MofPackage f = (MofPackage)st.remove( 0 );
      String name = _jmi.javaClassPackage( f ) + "." + _jmi.nameOfClass( name(f), "Package" );
      buf.append( name );
      buf.append( " implements " );
      for( int i = 0; i < st.size(); i++ ) {
        buf.append( _jmi.type( (MofPackage)st.get( i ) ) );
        buf.append( "Package, " );
      }
      buf.append( _jmi.type( thisPkg ) + "Package" );
    }
    else
    {
    	// A root package extends the class named by gen.name.impl.outermost when it is the
    	// outermost package, and MDFPackageImpl otherwise. In both cases it implements its own
    	// Package interface.
    	if(isOutermostPackage()){
    		String outermostPackageImplName = getGenerator().getProperties().get("gen.name.impl.outermost");
    			buf.append( outermostPackageImplName + " implements ");
        }
        else {
            buf.append( MDFPackageImpl.class.getCanonicalName() + " implements " );
        }
        buf.append( _jmi.javaInterfacePackage( thisPkg ) + "." + _jmi.nameOfInterface( thisPkg ) + "Package" );
    }
    line( buf );
  }

  // ------------------------------------------------------------------------------
  // Import

  private void generateForImportedPackage( Import im )
  {
     // Only clustered imports of packages get an accessor. It caches the package from
     // repository.getMetaObject in a field named by an underscore plus NameUtil.getId2 of the
     // import name.
     Namespace ns = im.getImportedNamespace();
    if (im.isClustered() && ns instanceof MofPackage) {
      MofPackage p = (MofPackage)ns;
      String pkgInterface = _jmi.javaInterfacePackage( p ) + "." + _jmi.nameOfInterface( p ) + "Package";
      String metaName = "_" + NameUtil.getId2(name(im));
      line( pkgInterface + " " + metaName + " = null;" );
      line( "public " + pkgInterface + " get" + _jmi.nameOfInterface(im) + "()" );
      sblock();
      {
        sif( metaName + " == null" );
        {
          line( metaName + " = (" + pkgInterface + ")repository.getMetaObject(" + pkgInterface + ".class);");
        }
        eif();
        line( "return " + metaName + ";" );
      }
      eblock();
    }
  }

  /**
   * A nested package gets the same lazy pattern: a null field that is filled on the first call
   * from repository.getMetaObject with the package interface class.
   */
  private void generateForPackage( MofPackage p )
  {
    String pkgInterface =  _jmi.javaInterfacePackage( p ) + "." + _jmi.nameOfInterface( p ) + "Package";
    String metaName = "_" + NameUtil.getId2(name(p));
    line( pkgInterface + " " + metaName + " = null;" );
    line( "public " + pkgInterface + " get" + _jmi.nameOfInterface( p ) + "()" );
    sblock();
    {
      sif( metaName + " == null" );
      {
        line( metaName + " = (" + pkgInterface + ")repository.getMetaObject(" + pkgInterface + ".class);");
      }
      eif();
      line( "return " + metaName + ";" );
    }
    eblock();
  }

  /**
   * Generates accessors for Classes
   */
  private void generateForProxy( MofClass c )
  {
    // The cache field is named by an underscore plus NameUtil.getId2 of the interface name. This
    // accessor is what the generated refGetClass returns.
    String proxyInterface = _jmi.type( c ) + "Class";
    String metaName = "_" + NameUtil.getId2( _jmi.nameOfInterface( c ) );
    line( proxyInterface + " " + metaName + " = null;" );
    line( "public " + proxyInterface + " get" + _jmi.nameOfInterface( c ) + "()" );
    sblock();
    {

      sif( metaName + " == null" );
      {
        line( metaName + " = (" + proxyInterface + ")repository.getMetaObject(" + proxyInterface + ".class);");
      }
      eif();
      line( "return " + metaName + ";" );
    }
    eblock();
  }

  /**
   * Generates the accessor for a public association
   */
  private void generateForAssociation( Association asc )
  {
    // Non-public associations get no accessor, which is why the generated ref lookups also filter
    // on PUBLIC_VIS.
    if( VisibilityKindEnum.PUBLIC_VIS == asc.getVisibility() ) {
      String ascInterface = _jmi.type( asc );
      String metaName = "_" + NameUtil.getId2( name(asc) );
      line( ascInterface + " " + metaName + " = null;" );
      line( "public " + ascInterface + " get" + _jmi.nameOfInterface( asc ) + "()" );
      sblock();
      {
        sif( metaName + " == null" );
        {
          line( metaName + " = (" + ascInterface + ")repository.getMetaObject( " + ascInterface + ".class );" );
        }
        eif();
        line( "return " + metaName + ";" );
      }
      eblock();
    }
  }

  // ------------------------------------------------------------------------------

  private void generateForStruct( StructureType dt )
  {
    // Emits the struct factory signature with one parameter per field, typed with
    // JMIUtil.scalarType and named after the field, in the order returned by fields(dt).
    StringBuffer buf = new StringBuffer();
    buf.append( "public " );
    buf.append( _jmi.javaInterfacePackage( dt.getContainer() ) );
    buf.append( "." );
    buf.append( _jmi.nameOfInterface( dt ) );
    buf.append( " create" );
    buf.append( name(dt) );
    buf.append( "(" );
    List fields = fields( dt );
    for( int j = 0; j < fields.size(); j++ )
    {
      StructureField f = (StructureField)fields.get( j );
      buf.append( JMIUtil.scalarType(f.getType()) );
      buf.append( " " );
      buf.append( name(f) );
      if( j != fields.size() - 1 )
        buf.append( ", " );
    }
    buf.append( ") " );
    line( buf );
    sblock();
    {
      buf.append( "return new " );
      buf.append( _jmi.javaClassPackage( dt.getContainer() ) );
      buf.append( "." );
      buf.append( _jmi.nameOfClass( name(dt) ) );
      buf.append( "(" );
      for( int j = 0; j < fields.size(); j++ )
      {
        StructureField f = (StructureField)fields.get( j );
        buf.append( name(f) );
        if( j != fields.size() - 1 )
          buf.append( ", " );
      }
      buf.append( ");" );
      line( buf );
    }
    eblock();
  }

 /**
  * generate method to convert string to enum
  */
  private void generateForEnum( EnumerationType dt )
  {
    // The generated method compares value with each label after unprefixEnumLabel and returns the
    // matching constant. It throws RuntimeException when nothing matches; null also reaches the
    // throw, since equals is called on the literals.
    String enumInterface = _jmi.javaInterfacePackage( dt.getContainer() ) + "." + _jmi.nameOfInterface( dt );
    line( "public " + enumInterface + " create" + name(dt) + "(String value)" );
    sblock();
    {
      for (Iterator i = dt.getLabels().iterator();i.hasNext();) {
         String label = (String)i.next();
        sif( "\"" + JMIUtil.unprefixEnumLabel( dt, label ) + "\".equals(value)" );
        {
          // With enum interface support the constant is referenced on the interface name plus
          // Enum, and otherwise on the interface itself. generateForName2 makes the same choice.
          line( "return " + _jmi.javaInterfacePackage( dt.getContainer() ) + "." + _jmi.nameOfInterface( dt ) + (_jmi.hasEnumInterfaceSupport() ? "Enum." : ".") + NameUtil.getId3( JMIUtil.unprefixEnumLabel( dt, label ) ) + ";" );
        }
        eif();
      }
      line( "throw new RuntimeException();" );
    }
    eblock();
  }

  // ------------------------------------------------------------------------------

  /**
   * Generates create(Class), split into several create_N methods.
   */
  public void generateCreateByClassMethod()
  {
    // Classes are cut into lists of 101, since a list is flushed once its size exceeds 100. For
    // example, 250 classes give create_0 (101), create_1 (101) and create_2 (48). The final call
    // runs even for an empty list, after which numberOfCreaters equals the number of create_N
    // methods written.
    int numberOfCreaters = 0; // counter for split create method
    List cls = new ArrayList();
    for (Object element : this.getGenerator().getAllClasses()) {
      MofClass cl = (MofClass) element;
      cls.add(cl);

      if(cls.size() > 100){
        generateCreater(numberOfCreaters,cls);
        cls = new ArrayList();
        numberOfCreaters++;
      }
    }

    generateCreater(numberOfCreaters,cls);
    numberOfCreaters++;

    println();
    line( "public MDFObject create(Class cls)" );
    sblock();
    {
      // The generated create(Class) refuses to run in read-only mode. It then asks each create_N
      // in turn and returns the first non-null object, and a class that no part recognises raises
      // MDFUnkownClassException.
      sif("isReadOnly()");
        line("throw new RuntimeException(\"Repository is in read-only-mode. Unable to create class: \" + cls.getName());");
      eif();

      line( "MDFObject retval = null;" );
      
      line( "");
      for(int i=0;i< numberOfCreaters;i++){
        line( "retval = create_" + i + "(cls);" );
        sif( "retval!=null" );
          line("return retval;");
        eif();
      }

      line("throw new " + MDFUnkownClassException.class.getCanonicalName() + "(\"Unknown class: \" + cls.getName());");
    }
    eblock();
  }
  

  private void generateCreater(int theIndex,List theList){
    println();
    line( "private MDFObject create_"+theIndex+"( Class cls )" );
    sblock();
   {
      for (Iterator i = theList.iterator();i.hasNext();) {
         MofClass cl = (MofClass)i.next();
        // Abstract classes count toward the 101-per-part split but produce no branch.
        if( !cl.isAbstract() ) {
          sif( "cls == " + _jmi.type(cl) + ".class" );
          // The instantiated type is chosen in priority order: first the simple behavior hook
          // class, then the business hook class unless preventGeneration excludes the class's
          // container, and otherwise the plain implementation class.
          if (_generateSimpleBehaviorHook) {
              line("return new " + _jmi.getPackageOfBehaviorHookClass(cl, _generateSimpleBehaviorHook) + "." + _jmi.getNameOfBehaviorHookClass(cl, _generateSimpleBehaviorHook) + "(this);");
          }
          else if(generateHook && !_jmi.getGenerator().preventGeneration(container(cl))){
              line("return new " + _jmi.getPackageOfBehaviorHookClass(cl, false) + "." + _jmi.getNameOfBehaviorHookClass(cl, false) + "(this);");
          }
          else {
              line("return new " + _jmi.javaClassPackage(container(cl)) + "." + _jmi.nameOfClass(name(cl)) + "(this);");
          }
          eif();
        }
      }
      // null tells the generated create(Class) that this part has no match, so it moves on to the
      // next part.
      line( "return null;" );
    }
    eblock();
  }

  /**
   * Erzeugt die ent. Methode die eine Instanz anhand des Classifiers erzeugt.
   * <br>
   *  Abstrakte Klassen werden ignoriert.
   *
   */
  public void generateCreateByClassifierMethod()
  {
    println();
    line( "public MDFObject createByClassifier(short classifier, String uuid, String xmiid)" );
    sblock();
    {
      sif("isReadOnly()");
        line("throw new RuntimeException(\"Repository is in read-only-mode. Unable to create classifier: \" + classifier);");
      eif();
      println();
      // A single switch covers the short classifier that _jmi.genClassifier assigns to each
      // concrete class, using the same hook priority as create_N. uuid and xmiid are passed to the
      // chosen constructor, and values without a case fall through to MDFUnkownClassException.
      line( "switch(classifier)" );
      sblock();
      {
          for (Object element : this.getGenerator().getAllClasses()) {
            MofClass cl = (MofClass) element;
            short classifier = _jmi.genClassifier(cl);
          if( !cl.isAbstract() ) {
            if (_generateSimpleBehaviorHook) {
                line( "case " + classifier + ": " + "return " + "new " + _jmi.getPackageOfBehaviorHookClass(cl, _generateSimpleBehaviorHook) + "." + _jmi.getNameOfBehaviorHookClass(cl, _generateSimpleBehaviorHook) + "(this, uuid, xmiid);" );
            }
            else if(generateHook && !_jmi.getGenerator().preventGeneration(container(cl))){
                line( "case " + classifier + ": " + "return " + "new " + _jmi.getPackageOfBehaviorHookClass(cl, false) + "." + _jmi.getNameOfBehaviorHookClass(cl, false) + "(this, uuid, xmiid);" );
            }
            else {                  
                line( "case " + classifier + ": " + "return " + "new " + _jmi.javaClassPackage(container(cl)) + "." + _jmi.nameOfClass(name(cl)) + "(this, uuid, xmiid);" );
            }
          }
        }
      }
      eblock();
      line("throw new " + MDFUnkownClassException.class.getCanonicalName() +  "(\"Unknown classifier: \" + classifier);");
    }
    eblock();
  }
  
  /**
   * Writes the identity helpers first and then createMetaObject. That method tries class proxies,
   * then the association parts, then packages, and returns the first non-null result; the count
   * returned by generateAssociationIdentity fixes how many part calls are emitted.
   */
  private void generateCreateMetaObject() {
      this.generateProxyIdentity();
      int associationIdentityParts = 0;
      if(_jmi.isAssociationMetaAccess()){
        associationIdentityParts = this.generateAssociationIdentity();
      }
      generatePackageIdentity();
      println();

      line("public MDFBaseObject createMetaObject( Class cls )");
      sblock();
        line("MDFBaseObject retval = null;");
        line("retval = createMetaObjectProxyIdentity(cls);");
        sif("retval!=null");
          line("return retval;");
        eif();

        if(_jmi.isAssociationMetaAccess()){
          for(int i=0;i< associationIdentityParts;i++){
            line("retval = createMetaObjectAssociationIdentity_" + i + "(cls);");
            sif("retval!=null");
            line("return retval;");
            eif();
          }
        }

        line("retval = createMetaObjectPackageIdentity(cls);");
        sif("retval!=null");
        line("return retval;");
        eif();
        line("throw new " + MDFUnkownClassException.class.getCanonicalName() + "(\"Unknown class: \" + cls.getName());");
      eblock();
  }

  private void generatePackageIdentity() {
    println();

    line( "private MDFBaseObject createMetaObjectPackageIdentity( Class cls )" );
    sblock();
    {
        // Every package of the metamodel gets a test, not only those in this package's contents,
        // so createMetaObject can build any package class.
        for (Object element : this.getGenerator().getAllPackages() ) {
          MofPackage p = (MofPackage) element;
          genPackageIdentity(p);
      }
      line( "return null;" );
    }
    eblock();
  }

  private void generateAssociationIdentityPart(List theAssociationIdentityPart,int thePart){
    println();

    line( "private MDFBaseObject createMetaObjectAssociationIdentity_"+thePart+"( Class cls )" );
    sblock();
    {
      for (Iterator i = theAssociationIdentityPart.iterator();i.hasNext();) {
        Association asc = (Association) i.next();
        genAssociationIdentity( asc );
      }
      line( "return null;" );
    }
    eblock();
  }

  /**
   * Uses the same 501-per-part split as the other association emitters, with a final part always
   * written. The returned count is the number of createMetaObjectAssociationIdentity_N methods.
   */
  private int generateAssociationIdentity() {
    int associationIdentityParts = 0;
    List partOfAssociations = new ArrayList();

    for(Iterator iterator = getGenerator().getAllAssociations().iterator();iterator.hasNext();){
      partOfAssociations.add(iterator.next());

      if(partOfAssociations.size() > 500){
        generateAssociationIdentityPart(partOfAssociations,associationIdentityParts++);
        partOfAssociations.clear();
      }
    }

    generateAssociationIdentityPart(partOfAssociations,associationIdentityParts++);
    return associationIdentityParts;
  }

  private void generateProxyIdentity() {
    println();
    line( "private MDFBaseObject createMetaObjectProxyIdentity( Class cls )" );
    sblock();
    {
        for (Object element : this.getGenerator().getAllClasses()) {
        MofClass cl = (MofClass) element;
        this.genProxyIdentity(cl);
      }
      line( "return null;" );
    }
    eblock();
  }

  /** generate code for class of association
   * @param asc the association
   */
  private void genAssociationIdentity( Association asc ) {
    // Derived associations get no branch, so createMetaObject finds no association object for them
    // and falls through to the package test and then the exception.
    if (!asc.isDerived()){
      sif( "cls == " + _jmi.type( asc ) + ".class" );
      {
        line( "return new " + _jmi.javaClassPackage(container(asc)) + "." + _jmi.nameOfClass(name(asc)) + "( this );" );
      }
      eif();
    }
  }

  /**
   * Generate forName() method
   */
  private void generateForName2()
  {
    // Map
    println();
    // The map key is the unprefixed label followed by the enumeration name. For example, label RED
    // of enum Color is stored under REDColor, which is why forName concatenates tnm before enm.
    line( "Map _name2Enum = new HashMap();" );
    // buildName2Enum
    line( "private void buildName2EnumMap()" );
    sblock();
    {
      String enumName;

      int partSize=0; // size of part
      int partCur=1; // current part index

      for (Object element : this.getGenerator().getAllEnumerationTypes()) {
          EnumerationType c = (EnumerationType) element;
        enumName = getName(c);
          for (Iterator i = c.getLabels().iterator();i.hasNext();) {
            String label = (String)i.next();
          String exportLabel = JMIUtil.unprefixEnumLabel( c, label );
          String enumString = _jmi.javaInterfacePackage( c.getContainer() )
                              + "." + _jmi.nameOfInterface( c )
                              + (_jmi.hasEnumInterfaceSupport() ? "Enum." : ".")
                              + NameUtil.getId3( JMIUtil.unprefixEnumLabel( c, label ) );

          String newLine = "_name2Enum.put(\"" + exportLabel + enumName + "\"," + enumString + ");";
          // partSize sums the byte length of each emitted put statement. Once it passes 60000, the
          // current method calls buildName2EnumMap_N and closes, and N opens, so the puts after
          // the split go into the new method, which chains on in turn.
          partSize += newLine.getBytes().length;
          // there is a limit on 64K length of method (otherwise the method's code will not be compiled),
          // so the method is split into several parts
          if(partSize>60000){
            partSize=0;
            // partCur starts at 1, so the first helper is buildName2EnumMap_1.
            int partCurTmp = partCur++;
            line("buildName2EnumMap_" +  partCurTmp + "();");
            eblock();
            line("private void buildName2EnumMap_" + partCurTmp + "()");
            sblock();
          }
          line(newLine);
        }
      }
    }
    // Closes whichever method was opened last, either buildName2EnumMap itself or the final
    // helper.
    eblock();

    line( "// enm - enumeration name (package)" );
    line( "public javax.jmi.reflect.RefEnum forName(String enm, String tnm)" );
    sblock();
    {
      // A key that is not in the map yields null, and casting null to RefEnum is allowed.
      line( "return (javax.jmi.reflect.RefEnum) _name2Enum.get(tnm+enm);");
    }
    eblock();
  }
  
    /**
     * The generated getter lazily fills a set with the proxies of the MofFile classes none of
     * whose direct supertypes is a MofFile. Only direct supertypes are examined.
     */
    private void generateGetFileBaseClasses() {
        line(Collection.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + "> _fileBaseClasses = null;");
        line("@Override");
        line("public " + Collection.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + "> getFileBaseClasses()");
        sblock();
            sif("_fileBaseClasses == null");
                line("_fileBaseClasses = new " + HashSet.class.getCanonicalName()+"<" + MDFClass.class.getCanonicalName() + ">();");
                Set<MofClass> allClasses = this.getGenerator().getAllClasses();
                for (MofClass mofClass : allClasses) {
                    if(mofClass instanceof MofFile){
                        List<MofClass> supertypes = mofClass.getSupertypes();
                        boolean isFileBaseClass = true;
                        for (MofClass superClass : supertypes) {
                            if(superClass instanceof MofFile){
                                isFileBaseClass = false;
                                break;
                            }
                        }
                        if(isFileBaseClass){
                            line("_fileBaseClasses.add((" + MDFClass.class.getCanonicalName() + ")getMetaObject(" + _jmi.type(mofClass) +"Class.class));");
                        }

                    }
                }
            eif();
            line("return _fileBaseClasses;");
        eblock();
    }

    /**
     * The generated getter lazily fills a set with the proxies of the classes tagged
     * RU_AGGREGATION_CONTAINER none of whose direct supertypes carries that tag.
     */
    private void generateGetReuseUnitBaseClasses() {
        line(Collection.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + "> _reuseUnitBaseClasses = null;");
        line("@Override");
        line("public " + Collection.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + "> getReuseUnitBaseClasses()");
        sblock();
            sif("_reuseUnitBaseClasses == null");
                line("_reuseUnitBaseClasses = new " + HashSet.class.getCanonicalName()+"<" + MDFClass.class.getCanonicalName() + ">();");
                Set<MofClass> allClasses = this.getGenerator().getAllClasses();
                for (MofClass mofClass : allClasses) {
                    if(_generator.hasTag(mofClass, MDFTag.RU_AGGREGATION_CONTAINER)){
                        List<MofClass> supertypes = mofClass.getSupertypes();
                        boolean isReuseUnitBaseClass = true;
                        for (MofClass superClass : supertypes) {
                            if(_generator.hasTag(superClass, MDFTag.RU_AGGREGATION_CONTAINER)){
                                isReuseUnitBaseClass = false;
                                break;
                            }
                        }
                        if(isReuseUnitBaseClass){
                            line("_reuseUnitBaseClasses.add((" + MDFClass.class.getCanonicalName() + ")getMetaObject(" + _jmi.type(mofClass) +"Class.class));");
                        }

                    }
                }
            eif();
            line("return _reuseUnitBaseClasses;");
        eblock();
    }

  /**
   * generate getMetaObject(Object metaobject) and the lookup methods it uses
   */
  private void generateGetMetaObject() {
    // isEmpty stays true only when no class, association or package produced a lookup branch. In
    // that case the generated getMetaObject ends in return null instead of TypeMismatchException.
    boolean isEmpty = true;

    isEmpty = generateClassClass();
    this.generateThrowAmbiguousClassNameException();
    if(_jmi.isAssociationMetaAccess()) {
      // generateAssociationClass must run before the loop below, because it sets
      // _associationClassParts, the number of getAssociationClass_N calls written into
      // getMetaObject.
      isEmpty = generateAssociationClass(isEmpty);
    }
    isEmpty = generatePackageClass(isEmpty);

    println();

    line("Map _metaObject2BaseObject = new HashMap();");
    line("// speed up by lookup first (Re 20030804)");
    line( "public javax.jmi.reflect.RefBaseObject getMetaObject(" + REF_OBJECT + " metaobject )" );
    sblock();
    {
      // Results are cached per meta object in _metaObject2BaseObject. The lookup order is classes,
      // association parts, then packages, and each hit is stored before it is returned.
      line("javax.jmi.reflect.RefBaseObject ob = (javax.jmi.reflect.RefBaseObject) _metaObject2BaseObject.get(metaobject);");
      sif("ob != null");
      line(" return ob;");
      eif();
      line("Class c = null;");
      line("c = getClassClass(metaobject);");
      sif("c!=null");
        line("ob = getMetaObject( c );");
        line("_metaObject2BaseObject.put(metaobject, ob);");
        line("return ob;");
      eif();

      if(_jmi.isAssociationMetaAccess()){
        for(int i=0;i<_associationClassParts;i++){
          line("c = getAssociationClass_" + i + "(metaobject);");
          sif("c!=null");
            line("ob = getMetaObject( c );");
            line("_metaObject2BaseObject.put(metaobject, ob);");
            line("return ob;");
          eif();
        }
      }

      line("c = getPackageClass(metaobject);");
      sif("c!=null");
        line("ob = getMetaObject( c );");
        line("_metaObject2BaseObject.put(metaobject, ob);");
        line("return ob;");
      eif();

      if( !isEmpty )
        line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, metaobject);" );
      else
        line( "return null; // this could be a bug???");
    }
    eblock();
  }

  /**
   * generate getPackageClass(Object metaobject)
   * @param theEmpty flag
   */
  private boolean generatePackageClass(boolean theEmpty) {
    println();
    line( "public Class getPackageClass(" + REF_OBJECT + " metaobject )" );
    sblock();
    {
        line( "Class c = null;" );
        sline();

        
        // Builds one if/else-if chain over all packages, each branch assigning the package
        // interface class to c. The chain is closed by an else block returning null, and theEmpty
        // becomes false as soon as one package exists.
        for (Object element : this.getGenerator().getAllPackages()) {
          MofPackage p = (MofPackage) element;
          pelseIf( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, " + JMIUtil.getQualifiedNameAsParamList(p) + " )" );
        {
          sline( "c = " + _jmi.javaInterfacePackage( p ) + "." + _jmi.nameOfInterface( p ) );
          println( "Package.class;" );
        }
        eif();
        sline( "else " );
        theEmpty = false;
      }
      sblock();
        line( "return null;" );
      eblock();
     line( "return c;" );
    }
     eblock();
    return theEmpty;
  }

  /**
   * generate getAssociationClass(Object metaobject)
   *
   * In code generation of big XMI the constant pool of java could be exceeded.
   * Therefore split the list of association metadata into partitions.
   *
   * @param theEmpty flag
   */
  private boolean generateAssociationClass(boolean theEmpty) {
    // The counter is reset before partitioning, so it matches exactly the getAssociationClass_N
    // methods written in this call.
    _associationClassParts = 0;
    List partOfAssociations = new ArrayList();

    for(Iterator iterator = getGenerator().getAllAssociations().iterator();iterator.hasNext();){
      partOfAssociations.add(iterator.next());

      if(partOfAssociations.size() > 500){
        theEmpty = generateAssociationClassPart(theEmpty,partOfAssociations,_associationClassParts++);
        partOfAssociations.clear();
      }
    }

    theEmpty = generateAssociationClassPart(theEmpty,partOfAssociations,_associationClassParts++);
    return theEmpty;
  }

  /**
   * Every association clears theEmpty, so any part holding an association marks the lookup as
   * non-empty.
   */
  private boolean generateAssociationClassPart(boolean theEmpty,List theAssociations,int thePart) {
    println();
    line( "public Class getAssociationClass_" + thePart + "(" + REF_OBJECT + " metaobject )");
    sblock();
    {
      for (Iterator i = theAssociations.iterator();i.hasNext();) {
        Association asc = (Association) i.next();
        sif( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, " + JMIUtil.getQualifiedNameAsParamList(asc) + " )" );
        {
          sline( "return " + _jmi.javaInterfacePackage( asc.getContainer() ) + "." + _jmi.nameOfInterface( asc ) );
          println( ".class;" );
        }
        eif();
        theEmpty = false;
      }
      line( "return null;" );
    }
    eblock();

    return theEmpty;
  }



  /** generate throwAmbiguousClassNameException()
   */
  private void generateThrowAmbiguousClassNameException() {
      // The nested name switches call this when no enclosing namespace name matches.
      println();
      line("public void throwAmbiguousClassNameException()");
      sblock();
        line("throw new com.elredor.generalStore.model.MDFAmbiguousClassNameException(\"The class is ambiguous.\");");
      eblock();
  }

  /**
   * Classes are inserted into a NameTree keyed by the reversed qualified name, simple name first.
   * The top level therefore groups classes by simple name, and deeper levels by enclosing
   * namespaces. Returns true when there are no classes.
   */
  private boolean generateClassClass() {
      NameTree<MofClass> nameTree = new NameTree<>();
      for (MofClass mofClass : this.getGenerator().getAllClasses()) {
          String[] names = JMIUtil.getQualifiedNameAsRevertedArray(mofClass);
          nameTree.add(mofClass,names,0);
      }
      this.generateClassClass(0, nameTree.getChildren().entrySet().iterator());
      
      return nameTree.getChildren().entrySet().isEmpty();
  }

  // counting generated constants in the getClassClass to split in pieces
  private int _generatedClassesClassClass = 0;

  /**
   * Emits a switch on the meta object's simple name. An unambiguous name returns the proxy class
   * directly, and an ambiguous one descends into a nested switch. After more than 800 counted
   * cases the switch is closed with a call to the next getClassClass_N, and the recursion
   * continues on the same iterator.
   */
  private void generateClassClass(int numberOfMethods,Iterator<Map.Entry<String, NameTree<MofClass>>> iterator) {
    if(numberOfMethods == 0){
      line("public Class getClassClass(" + REF_OBJECT + " metaobject)");
    }
    else{
      line("public Class getClassClass_" + numberOfMethods + "(" + REF_OBJECT + " metaobject)");
    }
    
    sblock();
      line("javax.jmi.model.ModelElement modelElement0 = (javax.jmi.model.ModelElement)metaobject;");
      line("String modelElementName0 = modelElement0.getName();");


      // The counter is reset per method, and cases written by generateSubSwitchClassClass add to
      // it as well.
      _generatedClassesClassClass = 0;
      sswitch("modelElementName0");

      while(iterator.hasNext()){
          Map.Entry<String, NameTree<MofClass>> entry = iterator.next();
          String name = entry.getKey();
          NameTree<MofClass> tree = entry.getValue();

          scase("\"" + name + "\"");
          if(tree.isAmbiguous()){
              generateSubSwitchClassClass(tree,1);
          }
          else{
              ecaseReturn(_jmi.type(tree.getObject())+"Class.class");
          }

          // count constants
          _generatedClassesClassClass++;
          /*
           * Concerning the 64kB limit - 800 should be less than about 45000
           * in fact
           */
          if(_generatedClassesClassClass >800){

              eswitch();
              // create a new method and call that method here
              int numberOfNextMethod = numberOfMethods+1;
              String methodName = "getClassClass_"+numberOfNextMethod;
              line( "return " + methodName + "(metaobject);" );
              eblock();

              line("");

              // call the inner method again (outest generation command in this method)
              generateClassClass(numberOfNextMethod,iterator);
          }
      }

      // Only the outermost call closes the switch and the method. By then the iterator is
      // exhausted, so these lines land in the last method opened by the recursion. For example,
      // 1700 unambiguous names give 801 cases in getClassClass, 801 in getClassClass_1 and the
      // remaining 98 in getClassClass_2.
      if(numberOfMethods == 0){
          eswitch();
          line("return null;");
          eblock();
      }
  }

  /**
   * Each depth reads the next enclosing namespace through getNamespaceParent, using distinct
   * variables modelElementN and modelElementNameN. When no parent name matches, the generated code
   * calls throwAmbiguousClassNameException.
   */
  private void generateSubSwitchClassClass(NameTree<MofClass> tree,int index) {
      sblock();
        line("javax.jmi.model.Namespace modelElement" + index + " = getNamespaceParent((javax.jmi.model.Namespace)modelElement" + (index-1) + ");");
        line("String modelElementName" + index + " = modelElement" + index + ".getName();");
        sswitch("modelElementName" + index);
        Map<String, NameTree<MofClass>> children = tree.getChildren();
        for (Map.Entry<String, NameTree<MofClass>> entry : children.entrySet()) {
            String name = entry.getKey();
            NameTree<MofClass> subTree = entry.getValue();
            
            scase("\"" + name + "\"");
            if(subTree.isAmbiguous()){
                generateSubSwitchClassClass(subTree, index+1);
            }else{
                ecaseReturn(_jmi.type(subTree.getObject()) +  "Class.class");
            }
            
            // count constants
            _generatedClassesClassClass++;
        }
            eswitch();
            line("throwAmbiguousClassNameException();");
        eblock();
      unindent();
    unindent();
  }  
    
    /**
     * Collects the nsURI of each class's namespace parent, cast to MofPackage, and emits one add
     * per distinct URI. The generated set is built on the first call of getNsURIs and reused
     * afterwards.
     */
    public void generateGetNsURIs() {
    println();
    line("public java.util.Set<String> getNsURIs()");
    sblock();
    sif("_nsURIs == null");
    line("_nsURIs = new java.util.HashSet<>();");
    Set<String> processedNS = new HashSet<>();
    for(MofClass mofClass : this.getGenerator().getAllClasses()){
        RefObject refImmediateComposite = MDFObjectUtil.getNamespaceParent(mofClass);
        String nsURI = ((MofPackage)refImmediateComposite).getNsURI();
        if (!processedNS.contains(nsURI)) {
            line("_nsURIs.add(\"" + nsURI + "\");");
            processedNS.add(nsURI);
        }
    }       
    eif();
    line("return _nsURIs;");
    eblock();
    }

    public void generateNsURI(MofPackage mofPackage) {
        println();
        line("public String getNsURI()");
        sblock();
        // A null nsURI is emitted as return null rather than as a quoted string.
        if(mofPackage.getNsURI() != null){
            line("return \"" + mofPackage.getNsURI() + "\";");
        }else{
            line("return null;");
        }
        eblock();
    }

    public void generateHasNamespaceSupport() {
        println();
        line("public boolean hasNamespaceSupport()");
        sblock();
        // The namespace support flag is fixed at generation time as a boolean literal.
        line("return " + Boolean.toString(_jmi.isNamespaceSupport()) + ";");
        eblock();
    }


  /**
   * generate queries to generate XMI reader and writer
   *
   * @param pkg the package
   */
  public void generateXMISupport(MofPackage pkg) {
    // xmi query interface
    println();

    // Both generated getters ignore xmiVersion and return a new reader or writer of the class that
    // _jmi names for the given package.
    line( "public XMIReader getXMIReader( String xmiVersion )" );
    sblock();
    {
      line("return new " + _jmi.nameOfXMIReader(pkg) + "();");
    }
    eblock();

    println();
    line("public XMIWriter getXMIWriter( String xmiVersion )");
    sblock();
    {
      line("return new " + _jmi.nameOfXMIWriter(pkg) + "();");
    }
    eblock();
  }

  // ------------------------------------------------------------------------------
  // Utility
  // ------------------------------------------------------------------------------

  /**
   * generate the identity check of a package in createMetaObjectPackageIdentity(Class cls)
   * @param p the package
   */
  private void genPackageIdentity( MofPackage p ) {
      // the PrimitiveTypes package is skipped
      if(!p.getName().equals("PrimitiveTypes")){
        sif( "cls == " + _jmi.javaInterfacePackage( p ) + "." + _jmi.nameOfInterface( p ) + "Package.class" );
      {
        // The package whose class is being generated returns itself, so asking createMetaObject
        // for its own interface yields this instance. Other packages get a new instance bound to
        // this.
        if (p == this.thisPkg) {
          line( "return this;" );
        }
        else {
          line( "return new " + _jmi.javaClassPackage( p ) + "." + _jmi.nameOfClass(name(p), "Package") + "(this);" );
        }
      }
      eif();
      }
  }

  /**
   * generate getProxyIdentity(Class cls)
   * @param cl the class
   */
  private void genProxyIdentity( MofClass cl ) {
    // Every class gets a branch, abstract ones included, each building its proxy class bound to
    // this.
    sif( "cls == " + _jmi.type(cl) + "Class.class" );
    {
      line( "return new " + _jmi.javaClassPackage(container(cl)) + "." + _jmi.nameOfClass(name(cl), "Class") + "( this );" );
    }
    eif();
  }

  /**
   * generate getProxyIdentity(Object cls)
   * @param cl the class
   * @param parameter name of the compared parameter
   */
  private void genProxyIdentityByInterface( MofClass cl, String parameter ) {
    // Maps an interface class to its proxy through getMetaObject, cast to MDFClass.
    sif( parameter + " == " + _jmi.type(cl) + ".class" );
    {
      line( "return (" + MDFClass.class.getCanonicalName() + ")" + "getMetaObject(" + _jmi.type(cl) + "Class.class" + ");" );
    }
    eif();
  }
  
  private void genInterfaceClassByMetaObjectProxyClass( MofClass cl, String parameter ){
    sif( parameter + " == " + _jmi.type(cl) + "Class.class" );
    {
      line( "return " + _jmi.type(cl) +   ".class" + ";" );
    }
    eif();
  }

  /**
   * Erzeugt die Methode die eine Instanz anhand der metaobject erzeugt.
   *
   */
  private void genCrateMDFObject() {
    println();

    line(" Map<Class, ICreateMDFObject> map = null;");
    println();
    line("private void initMap()");
    sblock();
    {
      line("map = new HashMap<>();");
      // Only concrete classes get a factory entry. Each entry constructs the plain implementation
      // class with repository, without the hook choice that create(Class) makes.
      for (Object element : this.getGenerator().getAllClasses()) {
        MofClass cl = (MofClass) element;
        if( !cl.isAbstract() ) {
           String key =  _jmi.type(cl) + ".class";
           String value = "new ICreateMDFObject(){public MDFObject create(){return new " + _jmi.javaClassPackage(container(cl)) + "." + _jmi.nameOfClass(name(cl)) + "(repository);}}";
        line("map.put(" + key + "," + value + ");");
        }
      }
    }
    eblock();

    println();
    line("public MDFObject createMDFO( Class cls )");
    sblock();
    {
      sif("map == null");
      line("initMap();");
      eif();
      line("ICreateMDFObject createMDFObject = map.get(cls);");
      line("return createMDFObject.create();");
    }
    eblock();
  }

    private void generateGetMarkerAttributeTags() {
        String markerAttributeTagDeklaration = MarkerAttributeTag.class.getCanonicalName();
        // The tag set is a static field, filled from the initializer block emitted right after it
        // with one add per marker attribute tag the generator knows.
        line("private static " + Set.class.getCanonicalName() + "<" + markerAttributeTagDeklaration + "> _markerAttributeTags = new " + HashSet.class.getCanonicalName() + "<>();");
        sblock();
        for (GenMarkerAttributeTag<Tag> markerAttributeTag : _generator.getMarkerAttributeTags()) {
            line("_markerAttributeTags.add(" + _jmi.getMarkerAttributeTagConstanfFullyQualified(markerAttributeTag) + ");");
        }
        eblock();
        override();
        line("public " + Set.class.getCanonicalName() + "<" + markerAttributeTagDeklaration + "> getMarkerAttributeTags()");
        sblock();
            line("return _markerAttributeTags;");
        eblock();
    }
    
    private void generateGetMarkerTag() {
        // Without marker tags no getMarkerTag override is written.
        if(_generator.getMarkerAttributeTags().isEmpty()){
            return;
        }
        override();
        
        line("public " + MarkerAttributeTag.class.getCanonicalName() + " getMarkerTag(String marker)");
        sblock();
            // Each known marker string returns its tag constant, and an unknown marker throws
            // IllegalArgumentException carrying that marker.
            sswitch("marker");
                for (GenMarkerAttributeTag<Tag> markerAttributeTag : _generator.getMarkerAttributeTags()) {
                    scase("\"" + markerAttributeTag.getMarker() + "\"");
                        ecaseReturn(_jmi.getMarkerAttributeTagConstanfFullyQualified(markerAttributeTag));
                    }
                    sDefaultCase();
                        line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(marker);");
                    eDefaultCase();
            eswitch();
        eblock();
    }

    private void generateMDFHasTimeSliceSupport() {
        // The override is written only when time slices are generated.
        if(_jmi.isGenerateTimeSlice()){
            override();
            line("public boolean mdfHasTimeSliceSupport()");
            sblock();
                line("return true;");
            eblock();
        }
    }

    private void generateSupportsFeatureInfo() {
        override();
        line("public boolean supportsFeatureInfo()");
        sblock();
        line("return true;");
        eblock();
    }

   private void generateSupportsReferenceIterator() {
       override();
       line("public boolean supportsReferenceIterator()");
       sblock();
       line("return true;");
       eblock();
    }
  // ------------------------------------------------------------------------------

  private MofPackage thisPkg;     // the current package
  private String _name;           // the name of the metamodel
  private String _hookPrefix; // business method hook prefix

}
