/*
 * Writes the class proxy interface <Interface>Class of a MOF class into the class's interface
 * package. Method names come from GenMMImplClassProxy.nameOfCreateMethod, so the interface and its
 * implementation agree. The finally block closes the file even if writing fails.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.impl.GenMMImplClassProxy;

/**
 * Generates the class proxy interface <code>&lt;Interface&gt;Class</code> of a class: the create
 * method of a concrete class and the create methods of the structures and enumerations the class
 * holds, as GenMMImplClassProxy implements them.
 */
public final class GenMMClassProxy extends GenMMInterfaceWriter {

  public GenMMClassProxy(GenMM generator, MofClass c, JMIUtil jmiUtil) throws IOException {
    super(generator, jmiUtil.javaInterfacePackage(c.getContainer()), jmiUtil.nameOfInterface(c) + "Class.java", jmiUtil);
    try {
      prolog();
      line("package " + jmiUtil.javaInterfacePackage(c.getContainer()) + ";");
      println();

      line("public interface " + jmiUtil.nameOfInterface(c) + "Class extends " + MDF_CLASS);
      sblock();

      // An abstract class gets no create method of its own.
      if (!c.isAbstract()) {
        line("public " + type(c) + " " + GenMMImplClassProxy.nameOfCreateMethod(c) + "();");
      }
      // Contents are scanned in order: a structure gets a create method taking its fields, an
      // enumeration gets one taking the literal as a String, and any other content is skipped.
      for (Iterator i = c.getContents().iterator(); i.hasNext();) {
        Object o = i.next();
        if (JMIUtil.isStruct(o)) {
          StructureType st = (StructureType) o;
          line("public " + type(st) + " " + GenMMImplClassProxy.nameOfCreateMethod(st) + "(" + fieldsParamList(st) + ");");
        } else if (JMIUtil.isEnum(o)) {
          EnumerationType et = (EnumerationType) o;
          line("public " + type(et) + " " + GenMMImplClassProxy.nameOfCreateMethod(et) + "(String value);");
        }
      }

      eblock();
    } finally {
      close();
    }
  }
}
