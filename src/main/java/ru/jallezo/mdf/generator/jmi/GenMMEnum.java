package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;

import javax.jmi.model.EnumerationType;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Generates the interface of an enumeration type. Its literals are the constants of the enum
 * <code>&lt;Interface&gt;Enum</code> that {@link GenMMImplEnum} writes beside it.
 */
public final class GenMMEnum extends GenMMInterfaceWriter {

  public GenMMEnum(GenMM generator, EnumerationType enumType, JMIUtil jmiUtil) throws IOException {
    this(generator, enumType, jmiUtil, jmiUtil.javaInterfacePackage(enumType.getContainer()));
  }

  // The flag only selects this overload: the enumeration lies in a class, so the package is taken
  // from the container's container.
  public GenMMEnum(GenMM generator, EnumerationType enumType, JMIUtil jmiUtil, boolean nested) throws IOException {
    this(generator, enumType, jmiUtil, jmiUtil.javaInterfacePackage(enumType.getContainer().getContainer()));
  }

  private GenMMEnum(GenMM generator, EnumerationType enumType, JMIUtil jmiUtil, String pkg) throws IOException {
    super(generator, pkg, jmiUtil.nameOfInterface(enumType) + ".java", jmiUtil);
    try {
      prolog();
      line("package " + pkg + ";");
      println();

      writeComment(enumType);
      line("public interface " + jmiUtil.nameOfInterface(enumType) + " extends " + REF_ENUM);
      sblock();
      eblock();
    } finally {
      close();
    }
  }
}
