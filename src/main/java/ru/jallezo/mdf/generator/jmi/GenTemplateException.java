/*
 * Writes a Java exception class extending javax.jmi.reflect.RefException for one MOF exception,
 * with a private field, a constructor argument and a getter for each exception parameter. Unlike
 * the other writers, the constructor only stores its inputs, and the file is produced by a later
 * call to generate. generate relies on call order: generateExcepParameters fills allParameters
 * while emitting fields, and the constructor and accessor steps then read that set. Reordering
 * them would produce a class with no arguments or getters.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Iterator;

import javax.jmi.model.MofException;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Parameter;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;

/**
 * Generates the Java exception class for a MOF exception.
 *
 */

public class GenTemplateException extends GenMMInterfaceWriter
{

  private JMIUtil jmi;
  private MofException ex;
  /**
   * Insertion-ordered, so fields, constructor arguments and getters all follow the order of the
   * parameters in the exception's contents.
   */
  private HashSet allParameters = new LinkedHashSet();
  private String pkg;

  public GenTemplateException(GenMM generator, JMIUtil jmiUtil, MofException exception, String pkg, String file) throws IOException
  {
    super(generator, pkg, file, jmiUtil);

    jmi = jmiUtil;

    this.pkg = pkg;
    ex = exception;
  }

  /**
   * The set is cleared once the class body is written, and the output is closed in finally even
   * when a step throws.
   */
  public void generate()
  {
    try {
      line("package " + pkg + ";");
      line("public class " + jmi.nameOfInterface(ex) + "Exception extends javax.jmi.reflect.RefException");
      sblock();

        generateExcepParameters();
        generateExcepConstructors();
        generateExcepAccessors();

      eblock();

      allParameters.clear();
    } finally {
      close();
    }
  }

  private void declareArgConstructor() {
    sline("public " + jmi.nameOfInterface(ex) + "Exception(");
    // Parameter order is the set's insertion order, which follows model order. The signature and the
    // assignments agree because the set does not change in between.
    for( int i = 0; i < allParameters.size(); i++ ) {
      Parameter parameter = (Parameter)new ArrayList(allParameters).get(i);
      // A parameter with upper bound 1 uses its plain type; any other upper bound uses the
      // collection interface from javaCollectionInterface, matching the field declarations.
      MultiplicityType m = parameter.getMultiplicity();
      if (m.getUpper() == 1) {
        print(jmi.type(parameter.getType()) + " " + getName(parameter));
      } else {
        print(JMIUtil.javaCollectionInterface(jmi.type(parameter.getType()), m) + " " + getName(parameter));
      }
      if (i != allParameters.size() - 1) {
        print(", ");
      }
    }
    println( ")" );
  }

  private void generateExcepParameters() {
    for (Iterator iterator = ex.getContents().iterator(); iterator.hasNext();)
    {
      Object modelElement = iterator.next();
      if ( modelElement instanceof Parameter) {
        Parameter parameter = (Parameter) modelElement;
        allParameters.add(parameter);

        MultiplicityType m = parameter.getMultiplicity();
        if (m.getUpper() == 1) {
          line("private " + jmi.type(parameter.getType()) + " " + getName(parameter) + ";");
        } else {
          line("private " + JMIUtil.javaCollectionInterface(jmi.type(parameter.getType()), m) + " " + getName(parameter) + ";");
        }
      }
    }
  }

  private void generateExcepConstructors() {
    line();
    line("public " + jmi.nameOfInterface(ex) + "Exception()");
    sblock();
    line("super();");
    eblock();

    // The argument constructor is written only when parameters exist, since with none it would
    // duplicate the no-argument constructor just emitted.
    if (allParameters.size() != 0) {
      declareArgConstructor();
      sblock();
      line("super();");
      for (int i = 0; i < allParameters.size(); i++)
      {
        Parameter parameter = (Parameter)new ArrayList(allParameters).get(i);
        line("this." + getName(parameter) + " = " + getName(parameter) + ";");
      }
      eblock();
    }
  }

  private void generateExcepAccessors() {
    // For a parameter named code, the getter is "get" plus NameUtil.getId1("code"), returning
    // this.code with exactly the type of its field.
    for (Iterator iterator = allParameters.iterator(); iterator.hasNext();)
    {
      Parameter parameter = (Parameter) iterator.next();
      MultiplicityType m = parameter.getMultiplicity();
      if (m.getUpper() == 1) {
        line( "public " + jmi.type(parameter.getType()) + " get" + NameUtil.getId1(getName(parameter)) + "()" );
      } else {
        line("public " + JMIUtil.javaCollectionInterface(jmi.type(parameter.getType()), m) + " get" + NameUtil.getId1(getName(parameter)) + "()");
      }
      sblock();
      line("return this." + getName(parameter) + ";");
      eblock();
    }
  }

}
