/*
 * Writes one final Java class implementing a structure type's generated interface, with a private
 * field, a constructor parameter and accessors for each structure field. The constructors only
 * choose the target package, store the type in thisDt and call startGenerate, which emits the
 * members in a fixed order; every generator method reads thisDt and fields(thisDt). The generated
 * equals compares the qualified type name and the field values, and the two refGetValue methods
 * map a field name or a field metaobject to its value, boxing fields that have an object primitive
 * type. Structure types with supertypes make the generator throw.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Namespace;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

public final class GenMMImplStruct extends GenMMInterfaceWriter {
	
	/**
	 * Set in a constructor before any output is written, since every generate method reads it.
	 */
	private final StructureType thisDt;
	
	/**
	 * Places the struct in the package of the type's own container.
	 */
	public GenMMImplStruct(GenMM generator, StructureType c, JMIUtil jmi) throws IOException {
		super(generator, 
			  structPackage( container(c) ),
			  structName(c) + ".java", 
			  jmi
		);
		// close() in the finally block closes the output even when generation throws, for example
		// for a struct with supertypes.
		try{
			thisDt = c;
			prolog();
			line("package " + structPackage( container(c) ) + ";");
			startGenerate();
		}
		finally{
			close();
		}
	}
	
	/**
	 * Differs from the first constructor only in taking the package from outerOfContainer(c)
	 * instead of container(c).
	 */
	public GenMMImplStruct(GenMM generator, StructureType c, JMIUtil jmi,boolean flag) throws IOException {
		super(generator, 
			  structPackage( outerOfContainer(c) ),
			  structName(c) + ".java", 
			  jmi
		);
		try{
			this.thisDt = c;
			
			prolog();
			line("package " + structPackage( outerOfContainer(thisDt) ) + ";");
			startGenerate();
		}
		finally{
			close();
		}
	}	
	
	/**
	 * The generated equals, written last, calls refTypeName and the accessors written earlier into
	 * the same class.
	 */
	private void startGenerate(){
		structDeclaration();
		sblock();
        generateFields();
        generateConstructor();
        generateFieldsAccessorObject();
        generateFieldsAccessor();
		generateRefGetValueByString();
		generateRefGetValueByMetaobject();
		generateRefTypeName();
        generateEquals();
        eblock();
		
	}
	
	private void generateConstructor() {
		declareConstructor();
		sblock();
		
		for (Iterator j = fields(thisDt).iterator(); j.hasNext(); ) {
			StructureField field = (StructureField) j.next();
			initField( field );
		}

		eblock();
	}
	
	/**
	 * Writes this.x = x; with x from name(field) on both sides, so fieldsParamList has to name
	 * each parameter after its field.
	 */
	private void initField( StructureField field ){
		StringBuffer buf = new StringBuffer();
		buf.append("this.");
		buf.append(name( field ) );
		buf.append(" = ");
		buf.append(name( field ) );
		buf.append(";");

		
		line(buf);		
	}
	

	private void declareConstructor() {
		StringBuffer buf = new StringBuffer();
		buf.append("public ");
		buf.append(structName(thisDt));
		buf.append("(");
		buf.append( fieldsParamList(thisDt));
		buf.append(")");
		
		line(buf.toString());
	}
	
	private void generateFields() {
		for (Iterator j = fields(thisDt).iterator(); j.hasNext(); ) {
			StructureField field = (StructureField) j.next();
			line("private " + scalarType(field) + " " + name(field) + ";");		
		}		
	}

	private void structDeclaration() {
	    // Only structure types without supertypes are supported; any supertype throws instead of
	    // writing a class header.
	    if (superTypes(thisDt).size() == 0) {
			StringBuffer buf = new StringBuffer();
			buf.append("public final class ");
			buf.append(structName(thisDt));			
			buf.append(" extends ");
			buf.append(MDF_STRUCT_IMPL);
			buf.append(" implements ");
			buf.append(type(thisDt));
			line(buf);
	    }
	    else {
	    	// TODO: Unsupport Feature
	    	throw new RuntimeException();
	    }
	  }
	
	/**
	 * Writes equals() in this order: the type-name check, the type check, which answers false for
	 * null too, then the cast to the struct interface. The cast relies on the earlier steps having
	 * filtered the argument.
	 */
	private void generateEquals() {
		
	  line("public boolean equals(Object other)");
      sblock();
      checkIdentityOfStructType();
      sif("!(other instanceof " + type(thisDt) + ")");
      line("return false;");
      eif();
      castParameterToStructType();
      
      // A struct with no fields yields an empty condition, so after the type checks equals returns
      // true unconditionally instead of writing an empty if.
      if (fieldsEqualsCondition().equals("")) {
      	line("return true;");
      }
      else {
      	sif(fieldsEqualsCondition());
    	line("return true;");
	    eif();
		line("return false;");
      }
	    
	  eblock();
	}
	
	private String fieldsEqualsCondition () {
		StringBuffer buf = new StringBuffer();
		
		// Joins one condition per field with && and no trailing operator: fields a and b give
		// condA && condB.
		for (int i = 0; i < fields(thisDt).size(); i++) {
			StructureField field = fields(thisDt).get(i);
			buf.append(fieldCondition(field));
			
			if (i < fields(thisDt).size() - 1) {
				buf.append(" && ");
			}
		}
	  return buf.toString();
	}

	private String fieldCondition (StructureField field) {
	    StringBuffer buf = new StringBuffer();
	    buf.append(name(field));
	    
	    // Fields with an objectPrimitiveType are compared with == against the plain accessor, and
	    // string fields with a null-safe equals against it. All others call equals on the object accessor. This string test must
	    // match the ones in generateRefGetValueByMetaobject and generateFieldsAccessorObject,
	    // because string fields get no object accessor.
	    if (objectPrimitiveType (field) == null && !(JMIUtil.isString(field.getType()))) {
	    	buf.append(".equals( m.");
	    	buf.append(accessorObject(field));
	    	buf.append(" ) ");
	    }
	    else if (JMIUtil.isString(field.getType())) {
	    	// For a string field s with accessor A this builds (s == null ? m.A == null :
	    	// s.equals( m.A )), so two null strings compare equal and a null on one side only
	    	// compares unequal.
	    	buf.insert(0, "(" + name(field) + " == null ? m." + accessor(field) + " == null : ");
	    	buf.append(".equals( m." + accessor(field) + " ))");
	    }
	    else {
	    	buf.append(" == m.");
	    	buf.append(accessor(field));
	    }

	    return buf.toString();
	}

    private String objectPrimitiveType (StructureField field) {
      return JMIUtil.objectPrimitiveType(field.getType());
    }
	
	private void castParameterToStructType () {
		StringBuffer buf = new StringBuffer();
		buf.append(type(thisDt));
		buf.append(" m");
		buf.append(" = (");
		buf.append(type(thisDt));
		buf.append(") other;");
		line(buf);
	}

	private void checkIdentityOfStructType () {
		// Only MDFStruct arguments get the type-name check; any other object skips it and is
		// rejected by the instanceof test that follows.
		sif("other instanceof " + MDFStruct.class.getCanonicalName());
		line(MDFStruct.class.getCanonicalName() + " mdf_struct = (" + MDFStruct.class.getCanonicalName() + ") other;");
		line("java.util.List type1 = mdf_struct.refTypeName();");
		line("java.util.List type2 = refTypeName();");
		// Sizes are compared first so the loop can index both lists with the same i.
		sif("type1.size() != type2.size()");
		line("return false;");
		eif();
		sfor("int i = 0; i < type1.size(); i++");
		sif("!((String)type1.get(i)).equals((String)type2.get(i))");
		line("return false;");
		eif();
		efor();				
		eif();
	}
	
	private void generateRefTypeName() {
	    // The generated field caches the list: it is filled on the first refTypeName call and the
	    // same list is returned afterwards.
	    line("private java.util.List" + " ref_type_name = null;");
	    line("public final java.util.List refTypeName()");
	    sblock();
	    sif("ref_type_name == null");
	    List rc = new ArrayList();
		// Walks outward from the container, inserting each name at index 0 so the outermost
		// namespace comes first, then appends the struct's own name. A struct S in package P
		// inside package Q gives Q, P, S and new java.util.ArrayList(3).
		for (Namespace ns = container(thisDt); ns != null; ns = ns.getContainer()) {			
			rc.add(0, getName(ns));
		}		
		rc.add(name(thisDt));
		
    	line("ref_type_name = new java.util.ArrayList(" + rc.size() + ");");
		for (Iterator j = rc.iterator(); j.hasNext(); ) {
			line("ref_type_name.add(\"" + j.next() + "\");");
		}
		
		eif();
	    line("return ref_type_name;");
	    eblock();
	}
	
	private void generateRefGetValueByMetaobject () {
		line("public Object refGetValue(javax.jmi.reflect.RefObject feature)");
		sblock();
		// Every element of fields() is cast to StructureField. A metaobject matching no field
		// is passed on to super.refGetValue.
		for ( Iterator i = fields(thisDt).iterator(); i.hasNext(); ) {
			StructureField field = (StructureField) i.next();
			sif( MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, "
			+ JMIUtil.getQualifiedNameAsParamList(field) + ")" );

			if (!JMIUtil.isString( field.getType())) {
				line("return " + JMIUtil.accessorObject(field) + ";");
			}
			else {
				line("return " + JMIUtil.accessor(field) + ";");
			}
			eif();
		}
		line("return super.refGetValue(feature);");
		eblock();
	}
	
	/**
	 * Field names are matched exactly; a name matching no field throws InvalidCallException
	 * instead of deferring to the superclass as the metaobject overload does.
	 */
	private void generateRefGetValueByString () {
		line("public final  Object refGetValue(String feature)");
		sblock();
	    
	    for (Iterator j = fields(thisDt).iterator(); j.hasNext(); ) {
	    	StructureField field = (StructureField) j.next();
	      	sif("\"" + name(field) + "\".equals( feature )");		
	        line(returnFieldObject(field));
	    	eif();
	    }
		line("throw new javax.jmi.reflect.InvalidCallException( null );");
	    eblock();
	}
	
	private String returnFieldObject(StructureField field) {
	    StringBuffer buf = new StringBuffer();
	    // When objectPrimitiveType gives a wrapper W, the value is boxed, so field n becomes
	    // return new W(n); otherwise the field is returned as it is.
	    if ( objectPrimitiveType(field) != null) {
	    	buf.append("return new ");	    	
	    	buf.append(objectPrimitiveType(field));
		    buf.append("(");
		    buf.append( name(field));
		    buf.append(");");
	    }
	    else {
	    	buf.append("return ");
	    	buf.append( name(field));
	    	buf.append(";");
	    }

	   return buf.toString();
	}

	private void generateFieldsAccessorObject() {
	    for (Iterator j = fields(thisDt).iterator(); j.hasNext(); ) {
	      	StructureField field = (StructureField) j.next();
	        // String fields get no object accessor; fieldCondition and refGetValue(RefObject) call
	        // the plain accessor for them instead.
	        if (! JMIUtil.isString( field.getType()) ) {
		        declareFieldAccessorObject(field);
		        sblock();
        		line(returnFieldObject(field));
		        eblock();
	        }
	    }			
	}
	
	/**
	 * Every field, string or not, gets a plain accessor returning the field with its scalarType.
	 */
	private void generateFieldsAccessor() {
	    StringBuffer buf;

	    for (Iterator j = fields(thisDt).iterator(); j.hasNext(); ) {
      		StructureField field = (StructureField) j.next();

	        declareFieldAccessor(field);
	        sblock();
	        buf = new StringBuffer();
	        buf.append("return ");
	        buf.append(name( field));
	        buf.append(";");

	        line(buf);
	        eblock();
	    }
	}

	private void declareFieldAccessor(StructureField field) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("public final ");
	    buf.append(scalarType(field));
	    buf.append(" ");
	    buf.append(accessor(field));	 
	    line(buf.toString());
	}
	
	/**
	 * Declares the object accessor with type(field), where the plain accessor uses
	 * scalarType(field).
	 */
	private void declareFieldAccessorObject(StructureField field) {
		StringBuffer buf = new StringBuffer();
		buf.append("public final ");
		buf.append(type(field));
		buf.append(" ");
		buf.append(accessorObject(field));
		
		line(buf.toString());
	}
	
	private String accessor(StructureField field) {
	    return JMIUtil.accessor(field);
	}

	private String accessorObject (StructureField field) {
	    return JMIUtil.accessorObject(field);
	}
	
  	/**
  	 * Static because it is called inside the super(...) arguments, where instance methods cannot
  	 * be used yet; structName below is static for the same reason, and both read the static _jmi.
  	 */
  	private static String structPackage( Namespace ns) {
  	  return _jmi.javaClassPackage(ns);
    }
  	
  	private static String structName( StructureType struct ){
  		return _jmi.nameOfClass(JMIUtil.getName(struct));
  	  	
  	}
	
}
