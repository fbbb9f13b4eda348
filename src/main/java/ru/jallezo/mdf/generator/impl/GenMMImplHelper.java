/*
 * Generates a Java interface named after a MOF class with the suffix Helper, extending the class's
 * JMI type and declaring internal members for its association ends. The constructor walks the
 * class's typed elements and, for each association end, declares members for the opposite end: a
 * role-name constant, a getter or a getter-setter pair, ref and unref methods, and a container
 * update method when container support is enabled. Navigability, multiplicity and aggregation
 * decide which of these are written, and an internalClone declaration always closes the interface.
 * The output is closed in a finally block even if generation throws.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.TypedElement;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.CloneEnvironment;

public class GenMMImplHelper
    extends ru.jallezo.mdf.generator.impl.GenMMImplWriter {
    private final MofClass thisCls;

    public GenMMImplHelper(GenMM g, MofClass c, JMIUtil jmi) throws IOException {
        super(g,
              jmi.javaClassPackage(c.getContainer()),
              jmi.nameOfClass(getName(jmi, c)) + "Helper.java", jmi);
        this.thisCls = c;

        // Interface name, matching the file name built in the super call.
        String nm = jmi.nameOfClass(getName(c)) + "Helper";

        try {
            prolog();

            line("package " + jmi.javaClassPackage(c.getContainer()) + ";");
            println();
            sline("public interface " + nm);
            println(" extends " + jmi.type(c));
            sblock();

            // With container support enabled, declares a hook taking the element plus the role ids
            // and names of both ends.
            if (jmi.isGenerateContainerSupport()) {
                line("public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName);"); 
            }
            
            // references
            Collection tes = elementsByType(c);

            for (Iterator i = tes.iterator(); i.hasNext(); ) {
                TypedElement ty = ( (TypedElement) i.next());

                if (ty instanceof AssociationEnd) {
                    AssociationEnd te = (AssociationEnd) ty;
                    AssociationEnd oe = oppositeEnd(te);
                    
                    boolean otherEndComposite = AggregationKindEnum.COMPOSITE == oe.getAggregation();

                    // A constant named by NameUtil.getConstantName exposes the opposite role name
                    // as a string, only for a link navigable one way from this class.
                    if (te.isNavigable() && !(oe.isNavigable()) && !NameUtil.isDigit(oe.getName().charAt(0))) {
                        line("public final static String " + NameUtil.getConstantName(oe.getName()) + " = \"" + oe.getName() + "\";");
                    }

                    if (JMIUtil.isMultiple(oe)) {
                        line("public " + colType(oe) + " " +
                             JMIUtil.getter(jmi.genName(oe)) + ";");
                    } else {
                        // Non-multiple ends get a getter and setter only when their upper bound is
                        // exactly 1, so 0..1 and 1..1 both qualify.
                        if (upper(oe) == 1) {
                            line("public " + scalarOrDualType(oe) + " " +
                                 JMIUtil.getter(jmi.genName(oe)) + ";");

                            line("public void " +
                                 JMIUtil.setter(jmi.genName(oe),
                                                scalarOrDualType(oe) + " __arg") + ";");
                        }
                    }

                    // ref and unref are declared for single opposite ends and for many-to-many
                    // links, so a single end whose opposite is multiple gets neither.
                    if (JMIUtil.isSingle(oe) ||
                        (JMIUtil.isMultiple(te) && JMIUtil.isMultiple(oe))) {
                        line("public void " +
                             JMIUtil.ref(jmi.genName(oe),
                                         scalarOrDualType(oe) + " __arg") + ";");
                    }

                    if (JMIUtil.isSingle(oe) ||
                        (JMIUtil.isMultiple(te) && JMIUtil.isMultiple(oe))) {
                        line("public void " +
                             JMIUtil.unref(jmi.genName(oe),
                                           scalarOrDualType(oe) + " __arg") + ";");
                    }

                    // Declared only when the opposite end is composite and container support is
                    // on; it takes the linked element and the container to be replaced.
                    if (jmi.isGenerateContainerSupport() && (otherEndComposite)) {
                        line("public void updateMDFContainerFor"+ NameUtil.uname(jmi.genName(oe)) + "("                                           
                                + scalarOrDualType(oe) + " __arg, "
                                + MContainer.class.getCanonicalName()+"<?> containerToBeReplaced);");
                    }
                }

            }
            
            
            // methods
           line("public " + jmi.getFullQualifiedInterfaceName(thisCls) + " internalClone(" + CloneEnvironment.class.getCanonicalName() + " cloneEnvironment);");  

            eblock();
            return;
        }
        finally {
            close();
        }
    }

    // generates a modifier method declaration for the second association end.
    public void generateJmiModifier(AssociationEnd ae1, AssociationEnd ae2) {
        // The old and new element parameters both take the Java type of ae2's type.
        String ty = _jmi.type(ae2.getType());
        String param1 = ty + " oldElement";
        String param2 = ty + " newElement";
        line("public void " +
             JMIUtil.modifier(_jmi.genName(ae2), param1, param2) + ";");
    }


    // stub, always returns true.
    public static Boolean checkEmptyHelper(GenMM g, MofClass c) {
        return Boolean.TRUE;
    }


}
