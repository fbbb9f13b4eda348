/*
 * Writes the Java interface for a MOF structure type, extending javax.jmi.reflect.RefStruct, with
 * accessor declarations for each field. Both constructors write identical content and close the
 * output in a finally block. They differ only in which enclosing element supplies the Java
 * package, and the caller makes that choice.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.generator.GenMM;

public final class GenMMStruct extends GenMMInterfaceWriter {

  private JMIUtil jmi;

  /**
   * Used when the struct's direct container maps to the target Java package.
   */
  public GenMMStruct(GenMM generator, StructureType structType, JMIUtil jmiUtil) throws IOException {
    super(generator, jmiUtil.javaInterfacePackage(structType.getContainer()), jmiUtil.nameOfInterface(structType) + ".java", jmiUtil);
    try {
      jmi = jmiUtil;

      String nm = jmi.nameOfInterface(structType);

      prolog();
      line("package " + jmiUtil.javaInterfacePackage(structType.getContainer()) + ";");
      println();

      line("public interface " + nm + " extends javax.jmi.reflect.RefStruct");
      sblock();

      genMethodsDeclarations(structType);

      eblock();
    } finally {
      close();
    }
  }

  // The flag only selects this overload; the package is taken from the container's container.
  public GenMMStruct(GenMM generator, StructureType structType, JMIUtil jmiUtil, boolean nested) throws IOException {
    super(generator, jmiUtil.javaInterfacePackage(structType.getContainer().getContainer()), jmiUtil.nameOfInterface(structType) + ".java", jmiUtil);
    try {
      jmi = jmiUtil;

      String nm = jmi.nameOfInterface(structType);

      prolog();
      line("package " + jmiUtil.javaInterfacePackage(structType.getContainer().getContainer()) + ";");
      println();

      line("public interface " + nm + " extends javax.jmi.reflect.RefStruct");
      sblock();

      genMethodsDeclarations(structType);

      eblock();
    } finally {
      close();
    }
  }

  /**
   * Every field gets a scalar accessor, and fields whose type is not a string also get an object
   * accessor typed by jmi.type. So a struct with one string field and one other field yields three
   * declarations.
   */
  private void genMethodsDeclarations(StructureType structType) {
    List fields = getFields( structType );

    for( Iterator iterator = fields.iterator(); iterator.hasNext(); ) {
      StructureField field = (StructureField)iterator.next();
      if (!JMIUtil.isString(field.getType())) {
        line("public " + jmi.type(field.getType()) + " " + JMIUtil.accessorObject(field) + ";");
      }
      line("public " + JMIUtil.scalarType(field.getType()) + " " + JMIUtil.accessor(field) + ";");
    }
  }

}
