/*
 * Writes the Java interface file of one association. It collects the first two association ends,
 * derives their Java types and parameter names, and emits exists, the getter of each navigable
 * end, remove and add. The finally block closes the file even when writing fails.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Generates the interface of an association: exists, the getters of the navigable ends, add and
 * remove, as GenMMImplAssociation implements them. Only the first two ends are used.
 */
public final class GenMMAssociation extends GenMMInterfaceWriter {

  private JMIUtil jmi;

  public GenMMAssociation(GenMM generator, Association association, JMIUtil jmiUtil) throws IOException {
    super(generator, jmiUtil.javaInterfacePackage(association.getContainer()), jmiUtil.nameOfInterface(association) + ".java", jmiUtil);
    try {
      jmi = jmiUtil;

      // Only AssociationEnd contents count, and the loop stops after two, so the association must
      // have at least two ends for get(0) and get(1).
      List<AssociationEnd> ends = new ArrayList<AssociationEnd>();
      for (Iterator i = association.getContents().iterator(); i.hasNext() && ends.size() < 2;) {
        Object o = i.next();
        if (o instanceof AssociationEnd) {
          ends.add((AssociationEnd) o);
        }
      }
      AssociationEnd ae1 = ends.get(0);
      AssociationEnd ae2 = ends.get(1);
      String ty1 = jmi.type(ae1.getType());
      String ty2 = jmi.type(ae2.getType());
      String nm1 = vname(getName(ae1));
      String nm2 = vname(getName(ae2));

      prolog();
      line("package " + jmiUtil.javaInterfacePackage(association.getContainer()) + ";");
      println();

      writeComment(association);
      line("public interface " + jmi.nameOfInterface(association) + " extends " + REF_ASSOCIATION);
      sblock();

      line("public boolean exists(" + ty1 + " " + nm1 + ", " + ty2 + " " + nm2 + ");");
      // Each getter takes an object of the opposite end, so the getter for ae1 receives ae2's
      // type, and the getter for ae2 receives ae1's type.
      genEndGetter(ae2, ae1);
      genEndGetter(ae1, ae2);
      line("public void remove(" + ty1 + " " + nm1 + ", " + ty2 + " " + nm2 + ");");
      line("public void add(" + ty1 + " " + nm1 + ", " + ty2 + " " + nm2 + ");");

      eblock();
    } finally {
      close();
    }
  }

  /**
   * The getter of the end <code>end</code>, taking an object of the type of <code>other</code>.
   */
  private void genEndGetter(AssociationEnd other, AssociationEnd end) {
    if (!end.isNavigable()) {
      return;
    }
    // The parameter name comes from the other end's interface name, not from getName as it does
    // for exists, add and remove.
    String param = jmi.type(other.getType()) + " " + vname(jmi.nameOfInterface(other));
    // A single-valued end returns its element type; any other end returns the collection type from
    // colType.
    String rc = JMIUtil.isSingle(end) ? jmi.type(end.getType()) : colType(end);
    writeComment(end);
    line("public " + rc + " " + JMIUtil.getter(jmi.nameOfInterface(end), param) + ";");
  }
}
