/*
 * Writes the Java source of a repository class, named by the generator property
 * impl.repository.name, that extends the outermost package implementation named by
 * gen.name.impl.outermost. All the work happens in the constructor. It writes the package line,
 * the imports, the class header and an empty public constructor, then calls the generate methods
 * in a fixed order. Each of those loops over the model's classes, associations, packages or
 * enumeration types and emits one conditional per element, mapping Java interfaces, qualified
 * metaobject names and enumeration names to generated implementations and constants.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.Association;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.xmi.XMIState;

public class GenMMImplRepository  extends GenMMImplWriter{
	
  private  String name;
	
	/**
	 * With impl.repository.name set to Repo, the output file is Repo.java, the class is Repo, and
	 * the generated XMI methods construct RepoXMIReader and RepoXMIWriter.
	 */
	public GenMMImplRepository(GenMM generator, MDFOutermostPackage outermostPackage, JMIUtil jmi) throws IOException {
		super(generator, 
			  generator.getProperty("impl.repository.package"),
			  generator.getProperty("impl.repository.name") + ".java",	jmi
		);
		
		name = generator.getProperty("impl.repository.name");
		
		try{			
			prolog();
			line("package " + generator.getProperty("impl.repository.package") + ";");
			line("import " + MDFObject.class.getPackage().getName() + ".*;");
    	line("import " + XMIReader.class.getPackage().getName() + ".*;");
			line("import javax.jmi.xmi.*;");
			line("import javax.jmi.reflect.*;");
			line("import " + MDFObjectImpl.class.getPackage().getName() + ".*;");
			line("import " + XMIState.class.getPackage().getName() + ".*;");
			println();
			String outermostPackageImplName = getGenerator().getProperties().get("gen.name.impl.outermost");
			line("public class " + name + " extends " + outermostPackageImplName);
			sblock();
			/* declare constructors */
			line("public " + name + "()");
			sblock();
			eblock();
			println();
			generateCreateByClassMethod();
			generateCreateMetaObject();
			generateGetMetaObject();
			generateXMISupport();
			generateForName();
			eblock();
		}
		finally{
			// Runs even when a generate step throws, so the output is closed on every path.
			close();
		}		
	}
	

    /**
     * Each class, association and package writes a checkQualifiedName test on the metaobject
     * followed by an else, so all the tests form one chain. The block after the final else throws
     * TypeMismatchException, so getMetaObject(Class) is only reached with the c of a matched name.
     */
    private void generateGetMetaObject() {
    	line("public javax.jmi.reflect.RefBaseObject getMetaObject(" + REF_OBJECT + " metaobject )");
    	sblock();
    	line("Class c = null;");
    	sline();    	
    	// class types
    	for (Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext(); ) {
    		MofClass cl = (MofClass) i.next();
    		pelseIf(MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, "
    		+ JMIUtil.getQualifiedNameAsParamList(cl) + " )" );        	
    		sline("c = " + _jmi.javaInterfacePackage(cl.getContainer()) + "."+_jmi.nameOfInterface(cl));
    		// Class interfaces resolve to their class proxy by appending Class to the interface
    		// name; packages below append Package, while associations use the interface name
    		// unchanged.
    		println("Class.class;");
    		eif();
    		sline("else ");
    	}
    	
    	// associations as metaobjects
        for (Iterator i = getGenerator().getAllAssociations().iterator(); i.hasNext(); ) {
        	Association asc = (Association) i.next();
        	pelseIf(MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, "
    		+ JMIUtil.getQualifiedNameAsParamList(asc) + " )" );        	
        	sline("c = " + _jmi.javaInterfacePackage(asc.getContainer()) + "." + _jmi.nameOfInterface(asc));
        	println(".class;");
        	eif();
        	sline("else ");
        }
        
        // packages as metaobjects
        for (Iterator i = getGenerator().getAllPackages().iterator(); i.hasNext(); ) {
        	MofPackage p = (MofPackage) i.next();
        	pelseIf(MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, "
    		+ JMIUtil.getQualifiedNameAsParamList(p) + " )" );        	
        	sline("c = " + _jmi.javaInterfacePackage(p) + "." + _jmi.nameOfInterface(p));
        	println("Package.class;");
        	eif();
        	sline("else ");
        }
		sblock();
		line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();
		line("return getMetaObject( c );");
    	eblock();
    }
    
	/**
	 * Emits create(Class), which compares cls by identity with each concrete class interface and
	 * returns a new implementation built with the repository. Abstract classes get no branch, so
	 * asking for one reaches the RuntimeException naming the class.
	 */
	public void generateCreateByClassMethod () {
		println();
		line("public MDFObject create(Class cls)");
		sblock();
		for (Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext(); ) {
			MofClass cl = (MofClass) i.next();
			if (!cl.isAbstract()) {
				sif (
					"cls == " + _jmi.type(cl) 
					+ ".class"
				);
				line("return new " + _jmi.javaClassPackage(container(cl)) + "." + 
																								_jmi.nameOfClass(name(cl)) + "(this);");
				eif();
			}
		}
		line("throw new RuntimeException(\"Unknown class: \" + cls.getName());");
		eblock();
	}
	
	
	/**
	 * Both generated methods ignore xmiVersion and return the same reader or writer class for any
	 * version.
	 */
	public void generateXMISupport () {
		println();
		line("public XMIReader getXMIReader( String xmiVersion )");
		sblock();
		line("return new " + name + "XMIReader();");
		eblock();
		println();
		line("public XMIWriter getXMIWriter( String xmiVersion )");
		sblock();
		line("return new " + name + "XMIWriter();");
		eblock();
	}
	
	/**
	 * generate method createMetaObject()
	 *
	 */
	private void generateCreateMetaObject () {
		println();
		line("protected MDFBaseObject createMetaObject( Class cls )");
		sblock();
		// Tests are emitted as class proxies, then non-derived associations, then packages; the
		// first identity match returns, and a Class matching none reaches the throw below.
		for (Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext();) {
			genProxyIdentity((MofClass) i.next());
		}
		for (Iterator i = getGenerator().getAllAssociations().iterator(); i.hasNext(); ) {
			genAssociationIdentity((Association) i.next());
		}
		for (Iterator i = getGenerator().getAllPackages().iterator(); i.hasNext(); ) {
			genPackageIdentity((MofPackage) i.next());
		}

		line("throw new RuntimeException(\"Unknown class: \" + cls.getName());");
			eblock();
	}
	/**
	 * generated code, which create associated in java model 
	 * metaobject
	 * @param cl
	 */
	private void genProxyIdentity (MofClass cl){
		// Compares against the class interface with Class appended, the proxy interface, and
		// creates the implementation named by nameOfClass(name, "Class").
		sif (
			"cls == "+_jmi.type(cl)+"Class" 
			+ ".class"
		);
		line("return new " + _jmi.javaClassPackage(container(cl)) + "." + 
																						_jmi.nameOfClass(name(cl), "Class") + "( this );");
		eif();
	}
	/**
	 * generated code, which create associated in java model
	 * association
	 * @param asc
	 */
	private void genAssociationIdentity (Association asc) {
		// Derived associations get no branch, so createMetaObject throws for their interface.
		if (!asc.isDerived()){
			sif(
				"cls == "+_jmi.type(asc)
				+ ".class"
			);
			line("return new " + _jmi.javaClassPackage(container(asc)) + "." + 
																							_jmi.nameOfClass(name(asc)) + "( this );");
			eif();
		}
	}
	/**
	 * generated code, which create associated in java model
	 * package
	 * @param p
	 */
	private void genPackageIdentity (MofPackage p){
		// Unlike classes and associations, the package itself, not its container, is passed to
		// javaInterfacePackage and javaClassPackage, and both names take the Package suffix.
		sif (
			"cls == "+_jmi.javaInterfacePackage(p)+"." + 
																											_jmi.nameOfInterface(p) + "Package"
			+ ".class"
		);
		line("return new " + _jmi.javaClassPackage(p) + "." + 
																						_jmi.nameOfClass(name(p), "Package") + "( this );");
		eif();
	}
	
	/**
	 * Emits forName(enm, tnm) as nested tests: one outer test per enumeration type on its name,
	 * one inner test per label on the unprefixed label, returning the enum constant whose
	 * identifier NameUtil.getId3 derives from that label. An unknown enumeration, or a known one
	 * with an unknown label, falls through to return null.
	 */
	private void generateForName() {
		line("// enm - enumeration name (repository)");
		line("public final javax.jmi.reflect.RefEnum forName(String enm, String tnm)");
	    sblock();
	    
	    for (Iterator i = getGenerator().getAllEnumerationTypes().iterator(); i.hasNext(); ) {	    	
	    	EnumerationType c = (EnumerationType) i.next();

	    	sif("\"" + getName(c) + "\".equals(enm)");
	    	
	    	for (Iterator j = c.getLabels().iterator(); j.hasNext(); ) {
	    		String label = (String) j.next();
	    		sif("\"" + JMIUtil.unprefixEnumLabel(c, label) + "\".equals(tnm)");
	    		line( "return " + _jmi.javaInterfacePackage(c.getContainer()) + "." + _jmi.nameOfInterface(c) + 
										"Enum." + NameUtil.getId3(JMIUtil.unprefixEnumLabel(c, label)) + ";" );
	    		eif();
	    	}
	    	eif();
	    	
	    }
	    line("return null;");
	    eblock();
	}	
}
