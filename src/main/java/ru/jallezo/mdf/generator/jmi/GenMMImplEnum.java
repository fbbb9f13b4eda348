package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;

/**
 * Generates the Java enum of an enumeration type. With enum interface support it is
 * <code>&lt;Interface&gt;Enum</code> and implements the interface of {@link GenMMEnum}; without, the
 * enum takes the interface name and implements RefEnum itself. Either way it lies in the interface
 * package, where the generated code refers to its constants. A constant is named by
 * {@link NameUtil#getId3(String)} of the unprefixed label; toString() gives the unprefixed label.
 */
public final class GenMMImplEnum extends GenMMInterfaceWriter {

  public GenMMImplEnum(GenMM generator, EnumerationType enumType, JMIUtil jmiUtil) throws IOException {
    this(generator, enumType, jmiUtil, jmiUtil.javaInterfacePackage(enumType.getContainer()));
  }

  // The enumeration lies in a class, so the package is taken from the container's container.
  public GenMMImplEnum(GenMM generator, EnumerationType enumType, JMIUtil jmiUtil, boolean nested) throws IOException {
    this(generator, enumType, jmiUtil, jmiUtil.javaInterfacePackage(enumType.getContainer().getContainer()));
  }

  private GenMMImplEnum(GenMM generator, EnumerationType enumType, JMIUtil jmiUtil, String pkg) throws IOException {
    super(generator, pkg, enumName(jmiUtil, enumType) + ".java", jmiUtil);
    try {
      String nm = enumName(jmiUtil, enumType);

      prolog();
      line("package " + pkg + ";");
      println();

      writeComment(enumType);
      line("public enum " + nm + " implements "
          + (jmiUtil.hasEnumInterfaceSupport() ? jmiUtil.nameOfInterface(enumType) : REF_ENUM));
      sblock();

      for (Iterator i = enumType.getLabels().iterator(); i.hasNext();) {
        String label = JMIUtil.unprefixEnumLabel(enumType, (String) i.next());
        line(NameUtil.getId3(label) + "(\"" + label + "\")" + (i.hasNext() ? "," : ";"));
      }
      if (enumType.getLabels().isEmpty()) {
        line(";");
      }
      println();

      line("private static final java.util.List<String> TYPE_NAME = java.util.Collections.unmodifiableList(java.util.Arrays.asList("
          + qualifiedName(enumType) + "));");
      println();
      line("private final String _literalName;");
      println();
      line("private " + nm + "(String literalName)");
      sblock();
      line("_literalName = literalName;");
      eblock();
      println();
      override();
      line("public java.util.List refTypeName()");
      sblock();
      line("return TYPE_NAME;");
      eblock();
      println();
      override();
      line("public String toString()");
      sblock();
      line("return _literalName;");
      eblock();

      eblock();
    } finally {
      close();
    }
  }

  private static String enumName(JMIUtil jmi, EnumerationType enumType) {
    return jmi.nameOfInterface(enumType) + (jmi.hasEnumInterfaceSupport() ? "Enum" : "");
  }

  /**
   * The MOF names of the containers and the element, as a Java argument list.
   */
  private static String qualifiedName(ModelElement element) {
    StringBuilder sb = new StringBuilder("\"" + element.getName() + "\"");
    for (ModelElement ns = element.getContainer(); ns != null; ns = ns.getContainer()) {
      sb.insert(0, "\"" + ns.getName() + "\", ");
    }
    return sb.toString();
  }
}
