/*
 * Writes the Java source of a JMI package interface for one MOF package. While walking the
 * package's contents, it also triggers a separate exception class for each contained MofException.
 * The constructor does all the work: it emits the package line, then the interface header from
 * declareInterface, then one member declaration per contained element from generateMethods. It
 * closes the output in a finally block, so the file is released even if a step throws. Each
 * generator method writes one whole declaration through the inherited sline, print and println
 * calls, so a declaration is finished before the next one starts.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofException;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Generates Package interface
 *
 */
public final class GenMMPackage extends GenMMInterfaceWriter {

  private JMIUtil jmi;

  /**
   * Output goes to <nameOfInterface>Package.java in the package's Java interface package, which is
   * the same package named in the emitted package line.
   */
  public GenMMPackage(GenMM generator, MofPackage mofPackage, JMIUtil jmiUtil) throws IOException {
    super(generator, jmiUtil.javaInterfacePackage(mofPackage), jmiUtil.nameOfInterface(mofPackage) + "Package.java", jmiUtil);

    jmi = jmiUtil;

    try {
      prolog();
      line("package " + jmiUtil.javaInterfacePackage(mofPackage) + ";");
      println();

      declareInterface(mofPackage);

      sblock();

      generateMethods(mofPackage);

      eblock();
    } finally {
      close();
    }
  }

  /**
   * The if chain decides, per element, which declaration is written; elements that match no branch
   * add nothing. Association getters appear only when isAssociationMetaAccess is on.
   */
  private void generateMethods(MofPackage mofPackage) throws IOException {

    for (Iterator iterator = mofPackage.getContents().iterator(); iterator.hasNext();) {
      ModelElement element = (ModelElement)iterator.next();

      if (element instanceof Import) {
        genGetterMethodForImportedPackage((Import)element);
      } else if (element instanceof MofPackage) {
        genGetterMethodForInnerPackage((MofPackage)element);
      } else if (element instanceof MofClass) {
        genGetterMethodForProxy((MofClass)element);
      } else if (element instanceof Association) {
        if (jmi.isAssociationMetaAccess()) {
          genGetterMethodForAssociation((Association)element);
        }
      } else if ( JMIUtil.isStruct(element) ) {
        genCreateStructMethod( (StructureType)element );
      } else if ( JMIUtil.isEnum(element) ) {
        genCreateEnumMethod( (EnumerationType)element );
      } else if (element instanceof MofException) {
        // An exception directly inside a package uses that package's Java package; otherwise, for
        // example one owned by a class, the container's container supplies it. The exception class
        // is written to its own file, not into this interface.
        String pkg;
        if (element.getContainer() instanceof MofPackage) {
          pkg = jmi.javaInterfacePackage(element.getContainer());
        } else {
          pkg = jmi.javaInterfacePackage(element.getContainer().getContainer());
        }
        String fileName = jmi.nameOfInterface(element) + "Exception.java";
        new GenTemplateException(getGenerator(), jmi, (MofException) element, pkg, fileName).generate();
      }
    }
  }

  /**
   * Emits a factory such as "public pkg.Point createPoint(T1 x, T2 y);" with one argument per
   * field from getFields, in that order. The index check keeps a trailing separator off the last
   * argument, and a struct with no fields yields "createPoint()".
   */
  private void genCreateStructMethod(StructureType structType) {
    sline("public ");
    print(jmi.javaInterfacePackage(structType.getContainer()));
    print(".");
    print(jmi.nameOfInterface(structType));
    print(" create");
    print(getName(structType));
    print("(");
    List fields = getFields( structType );
    for (int i = 0; i < fields.size(); i++) {
      StructureField field = (StructureField) fields.get(i);
      print(JMIUtil.scalarType(field.getType()));
      print(" ");
      print(getName(field));
      if (i != fields.size() - 1) {
        print(", ");
      }
    }
    println(");");
  }

  /**
   * Enumeration factories always take the literal as a single String argument.
   */
  private void genCreateEnumMethod(EnumerationType enumType) {
    sline("public ");
    print(jmi.javaInterfacePackage(enumType.getContainer()));
    print(".");
    print(jmi.nameOfInterface(enumType));
    print(" create");
    print(getName(enumType));
    println("(String value);");
  }

  private void declareInterface(MofPackage mofPackage) {
    String nm = jmi.nameOfInterface(mofPackage);
    sline("public interface ");
    print(nm);
    print("Package extends ");

    // With no public supertypes the interface extends RefPackage. Otherwise only supertypes with public
    // visibility are listed.
    List superTypes = mofPackage.getSupertypes();

    // listed records whether any supertype has been printed, which both places the ", " separators
    // and decides the RefPackage fallback. For supertypes A (public), B (not public) and C
    // (public), the header reads "extends APackage, CPackage", with the names taken from jmi.type.
    boolean listed = false;
    for (int i = 0; i < superTypes.size(); i++) {
      MofPackage superType = (MofPackage) superTypes.get(i);
      if (VisibilityKindEnum.PUBLIC_VIS == superType.getVisibility()) {
        if (listed) {
          print(", ");
        }
        print(jmi.type(superType) + "Package");
        listed = true;
      }
    }
    if (!listed) {
      print("javax.jmi.reflect.RefPackage");
    }

    println();
  }

  /**
   * Only clustered imports of a package get a getter, named after the import rather than after the
   * imported package; any other import emits nothing.
   */
  private void genGetterMethodForImportedPackage(Import importElement) {
    Namespace namespace = importElement.getImportedNamespace();

    if (importElement.isClustered()) {
      if (namespace instanceof MofPackage) {
        MofPackage importedPkg = (MofPackage) namespace;
        sline("public " + jmi.javaInterfacePackage(importedPkg) + ".");
        print(jmi.nameOfInterface(importedPkg) + "Package ");
        println("get" + jmi.nameOfInterface(importElement) + "();");
      }
    }
  }

  private void genGetterMethodForInnerPackage(MofPackage innerPkg) {
    sline("public " + jmi.javaInterfacePackage(innerPkg) + ".");
    print(jmi.nameOfInterface(innerPkg) + "Package ");
    println("get" + jmi.nameOfInterface(innerPkg) + "();");
  }

  /**
   * Class proxies are returned as the class's type name with a "Class" suffix.
   */
  private void genGetterMethodForProxy(MofClass proxy) {
    sline("public " + jmi.type(proxy) + "Class ");
    println("get" + jmi.nameOfInterface(proxy) + "();");
  }

  private void genGetterMethodForAssociation(Association association) {
    sline("public " + jmi.type(association));
    println(" get" + jmi.nameOfInterface(association) + "();");
  }

}
