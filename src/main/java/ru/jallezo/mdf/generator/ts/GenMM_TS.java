/*
 * Generates TypeScript sources from a MOF metamodel. For each class in the inherited class set, it
 * writes an implementation file under impl/ and an interface file, both produced by the definition
 * visitors. It also writes a types.ts that re-exports each non-abstract implementation. doJMILib
 * prepares the build directory before constructing the generator, and generate() then rebuilds the
 * per-metamodel output folder from scratch. The private builders append interface headers,
 * accessor declarations and TypeScript type annotations to a StringBuilder passed between them.
 */
package ru.jallezo.mdf.generator.ts;

import vellavex.log.Log;
import vellavex.utilities.Convert;
import vellavex.utilities.fileaccess.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Feature;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl;

public class GenMM_TS extends GenMM {
	private static final String COL = ";";
	private static final String CR = System.getProperty("line.separator");
	private static final String TAB = "\t";
	private static final String EMPTY = "";
	public GenMM_TS(Map<String, String> theProps) throws GGenException {
		super(theProps);
	}
	
	  /**
	   * Boolean.valueOf treats a missing or non-"true" gen.plugin as false, so in that case an
	   * existing build.dir is moved aside. For example, out becomes out_ followed by the current
	   * time in milliseconds. When gen.plugin is true or the directory is absent, isDirClean stays
	   * true and construction goes ahead.
	   */
	  public static GenMM_TS doJMILib(Map<String, String> theProps) throws Exception {
		    String buildDir = Convert.toString(theProps.get("build.dir"));
		    File rootDir = new File(buildDir);
		    boolean isDirClean = true;

		    boolean generatePlugin = Boolean.valueOf(theProps.get("gen.plugin")).booleanValue();

		    if ((!generatePlugin) && (rootDir.exists()))
		      isDirClean =
		        rootDir.renameTo(new File(buildDir + "_" + System.currentTimeMillis()));
		    // renameTo reports failure by returning false rather than throwing, and that false is
		    // what routes control to the exception below.
		    if (isDirClean) {
		      return new GenMM_TS(theProps);
		    }

		    throw new GGenException("could not rename the build directory! " + buildDir);
		  }
		  
	@Override
	public void generate() throws GGenException {
		try {
			// The metamodel name becomes the subfolder that holds every file written in this run.
			String metamodelName = _properties.get("metamodel.metadata.properties.name");

			// The output directory GenMM derived from build.dir (or gen.plugin.path).
			File mmDir = new File(getOutputDirectory());
			File targetDir = new File(mmDir, metamodelName);
			// Deleting earlier output first means files for classes no longer in the metamodel do
			// not survive; mkdirs then recreates the whole path.
			if(targetDir.exists()) {
				FileUtil.deleteDir(targetDir);
			}
			targetDir.mkdirs();
			// Implementations sit one level below the interfaces, which is why the types.ts lines
			// point into ./impl/.
			File implDir = new File(targetDir, "impl");
			implDir.mkdir();
			Set<MofClass> allClasses = _allClasses;
			File allTypes = new File(targetDir, "types.ts");
			CodeBuilder allTypesContent = new CodeBuilder();
			
			for (MofClass mofClass : allClasses) {
				String name = mofClass.getName();
				File classFile = new File(implDir, name + "Impl.ts");
				classFile.createNewFile();
				File interfaceFile = new File(targetDir, name + ".ts");
				classFile.createNewFile();
				// Each class gets fresh visitor instances, and the complete text is built in
				// memory before either file is opened.
				String classContent = new ClassDefinitionVisitor().accept(mofClass);
				String interfaceContent = new InterfaceDefinitionVisitor().accept(mofClass);
				// FileWriter truncates an existing file, and try-with-resources closes it even
				// when append throws.
				try (FileWriter fileWriter = new FileWriter(classFile)) {
					fileWriter.append(classContent);
				}
				try (FileWriter fileWriter = new FileWriter(interfaceFile)) {
					fileWriter.append(interfaceContent);
				}
				
				// Abstract classes still get both files but stay out of types.ts. For a concrete
				// class Foo, the line is export * from './impl/FooImpl';
				if(!mofClass.isAbstract()) {
					allTypesContent.append("export * from '")
					.append("./impl/")
					.append(mofClass.getName())
					.append("Impl';")
					.cr();
				}
			}
			try (FileWriter fileWriter = new FileWriter(allTypes)) {
				fileWriter.append(allTypesContent.toString());
			}
			
		} catch (IOException e) {
			// Any IOException is logged and rethrown as GGenException carrying its message; files
			// already written are left in place.
			Log.logException("", e, new Object[0]);
			throw new GGenException("could not write the generated files! " + e.getMessage());
		}
		
	}
	
	/**
	 * Adds the target class of every reference among the features found with
	 * skipAlreadyImplemented on, attributes being ignored; the Set keeps each target once.
	 */
	protected void getFeatureTypes(MofClass mofClass, Set<MofClass> result) {
		
		Set<Feature> featuresToImplement = TsGeneratorUtil.getFeaturesToImplement(mofClass, false, true);
      
		for (Feature feature : featuresToImplement) {
			if (feature instanceof MOFReferenceImpl) {
				result.add((MofClass) ((MOFReferenceImpl) feature).getType());
			} 
		}
	}
	
	/**
	 * Appends the import line, the header and one getter/setter declaration pair per reference or
	 * attribute, in content order; other contents are skipped.
	 */
	private void createInterface(MofClass mofClass, StringBuilder b) {
		createImports(b);
		b.append("export interface ")
		.append(mofClass.getName())
		.append(createExtends(mofClass))
		.append(" {")
		.append(CR)
		.append(CR);
		List<?> contents = mofClass.getContents();
		for (Object content : contents) {
			if(content instanceof MOFReferenceImpl) { 
				createReferenceAccessors((MOFReferenceImpl)content, true, b);
			} else if(content instanceof MOFAttributeImpl) {
				createAttributeAccessors((MOFAttributeImpl)content, true, b);
			}
		}
		b.append("}")
		.append(CR);
	}
	
	private void createClass(MofClass mofClass, StringBuilder b) {
		
	}
	
	/**
	 * The first supertype is written with an Impl suffix and any others follow. For example,
	 * supertypes A, B, C give " extends AImpl imports B, C", and an empty list gives "".
	 */
	private String createExtends(MofClass mofClass) {
		List<MofClass> supertypes = mofClass.getSupertypes();
		StringBuilder b = new StringBuilder();
		boolean first = true;
		for (Iterator<MofClass>	iterator = supertypes.iterator(); iterator.hasNext();) {
			MofClass superType = iterator.next();
			if(first) {
				b.append(" extends ")
				.append(superType.getName())
				.append("Impl");
				first = false;
				if(supertypes.size() > 1) {
					b.append(" imports ");
				}
			} else {
				b.append(superType.getName());
				if(iterator.hasNext()) {
					b.append(", ");
				}
			}
		}
		return b.toString();
	}
	private void createImports(StringBuilder b) {
		b.append("import { MDFObject } from './viewer/mdf-object'").append(CR)
		.append(CR);
	}
	
	/**
	 * Produces a line such as private _name: string; using the same type text as the accessors.
	 */
	private void createAttribute(MOFAttributeImpl content, StringBuilder b) {
		b.append("private ")
		.append("_" + content.getName())
		.append(getType(content))
		.append(";")
		.append(CR);
	}
	
	/**
	 * With forInterface true, only declarations ending in ";" are written; otherwise the bodies
	 * read and assign the underscored field. For example, attribute name of type String gives
	 * public getName(): string; and public setName(value: string);
	 */
	private void createAttributeAccessors(MOFAttributeImpl content, boolean forInterface, StringBuilder b) {
		
		createMethodHeader("get" + toUpperCase(content.getName()), "", getType(content), forInterface, b);
		if(!forInterface) {
			b.append(TAB)
			.append("return this._")
			.append(content.getName())
			.append(";")
			.append(CR);
			createMethodFooter(b);
		}
		
		createMethodHeader("set" + toUpperCase(content.getName()), "value" + getType(content), "", forInterface, b);
		if(!forInterface) {
			b.append(TAB)
			.append("this._")
			.append(content.getName())
			.append(" =  value")
			.append(";")
			.append(CR);
			createMethodFooter(b);
		}
	}
	
	/**
	 * The getter body fetches the reference by name through getRelation; the setter takes no
	 * parameter and, outside interfaces, has an empty body.
	 */
	private void createReferenceAccessors(MOFReferenceImpl content, boolean forInterface, StringBuilder b) {
		createMethodHeader("get" + toUpperCase(content.getName()), "", getType(content), forInterface, b);
		if(!forInterface) {
			b.append(TAB)
			.append("return this.getRelation('")
			.append(content.getName())
			.append("')")
			.append(";")
			.append(CR);
			createMethodFooter(b);
		}
		
		createMethodHeader("set" + toUpperCase(content.getName()), "", "", forInterface, b);
		if(!forInterface) {
			createMethodFooter(b);
		}
	}
	
	/**
	 * parameters and returnType are inserted verbatim, so callers supply the leading ": " of a
	 * type themselves.
	 */
	private void createMethodHeader(String name, String parameters, String returnType, boolean forInterface, StringBuilder b) {
		b.append("public ")
		.append(name)
		.append("(")
		.append(parameters)
		.append(")")
		.append(returnType);
		if(forInterface) {
			b.append(";")
			.append(CR);
		} else {
			b.append(" {")
			.append(CR);
		}
	}
	
	private void createMethodFooter(StringBuilder b) {
		b.append("}")
		.append(CR)
		.append(CR);
	}
	
	private String getType(MOFReferenceImpl content) {
		// An upper bound of -1 is MOF's unbounded multiplicity, so such references become arrays.
		if(content.getMultiplicity().getUpper() == -1) {
			return ": MDFObject[]";
		}
		return ": MDFObject";
	}
	private String getType(MOFAttributeImpl content) {
		// Only Boolean and String map to specific TypeScript types; every other type name falls
		// back to any.
		switch (content.getType().getName()) {
		case "Boolean":
			return ": boolean";
		case "String":
			return ": string";
		default:
			return ": any";
		}
	}
	
	/**
	 * Capitalises only the first character; an empty name makes charAt throw
	 * StringIndexOutOfBoundsException.
	 */
	private String toUpperCase(String word) {
		return Character.toUpperCase(word.charAt(0)) + word.substring(1);
	}
}
