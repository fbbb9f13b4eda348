/*
 * Generates the Java source of the implementation class for one MOF Association, writing it
 * through the inherited writer methods into a file named after the association. The constructor
 * must call init() first, because init() picks the association's first two ends and caches their
 * types, Java type names, variable names and multiplicities in fields that every later emitter
 * reads. After the class header it emits, in order, constructors, base reflective methods,
 * refLinkExists, both refQuery variants, refRemoveLink, refAddLink and the typed JMI methods. The
 * reflective methods only check argument types and then delegate to the typed exists, add and
 * remove methods. Generation stops with a RuntimeException when ends are primitive or enumeration
 * typed in combinations the checks reject.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.log.Log;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.PrimitiveType;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public final class GenMMImplAssociation
    extends GenMMInterfaceWriter {
    /**
     * The association being generated; it must be set before init(), because initEnds() reads its
     * contents.
     */
    private Association thisAsc;

    /**
     * First and second AssociationEnd found in the association's contents, in iteration order;
     * every emitted method treats ae1 as endOne and ae2 as endTwo.
     */
    private AssociationEnd ae1 = null;
    private AssociationEnd ae2 = null;
    private Classifier type1 = null;
    private Classifier type2 = null;
    /**
     * Java type names of the two end types, used in emitted signatures, casts and instanceof
     * checks.
     */
    private String ty1 = null;
    private String ty2 = null;
    /**
     * Variable names made from the end names with vname(), used as parameter names in the emitted
     * typed methods.
     */
    private String nm1 = null;
    private String nm2 = null;
    /**
     * Multiplicities of the ends; jmiExists reads the upper bound to choose between an == test and
     * a contains test.
     */
    private MultiplicityType m1 = null;
    private MultiplicityType m2 = null;

    public GenMMImplAssociation(GenMM g, Association c, JMIUtil jmi) throws IOException {
        super(g,
              jmi.javaClassPackage(c.getContainer()),
              jmi.nameOfClass(getName(jmi, c)) + ".java", jmi);
        // The try/finally closes the output even when a generation step throws, for example the
        // RuntimeException raised for primitive or enumeration ends.
        try {
            thisAsc = c;

            // Must run before any emitter, since they all read the cached end fields.
            init();

            declareAssociation();

            // Opens the class body after the header written by declareAssociation(); the matching
            // eblock() below closes it.
            sblock();

            generateConstructors(thisAsc, "");

            mdfGetInterfaceClass(thisAsc);

            refBaseObjectMethods(thisAsc);

            genRefLinkExists();

            genRefQueryByMetaObject();

            genRefQueryByString();

            // Both reflective link methods call the typed remove and add that generateJmiMethods
            // emits later; member order inside a Java class does not affect these calls.
            generateRefRemoveLink();
            generateRefAddLink();

            generateJmiMethods(c);

            eblock();
        }
        finally {
            close();
        }
    }

    private void generateRefAddLink() {
        // isChg1 and isChg2 are always set true in init(), so the typed add() delegation is
        // emitted for every multiplicity; add() itself handles single and multiple ends.
        if (isChg1 && isChg2) {
            genRefAddLink();
        } else {
            line("public final void refAddLink(Object endOne, Object endTwo)");
            block();
        }
    }

    private void generateRefRemoveLink() {
        // The typed removal delegation is emitted only when at least one end is multiple; with two
        // single ends the method gets only its signature followed by what block() writes.
        if (isChg1 && isChg2 && (JMIUtil.isMultiple(ae1) || JMIUtil.isMultiple(ae2))) {
            genRefRemoveLink();
        } else {
            line("public final void refRemoveLink(Object endOne, Object endTwo) " + THROWS_NOT_FOUND);
            block();
        }
    }

    /**
     * Emits the typed API: exists, one navigation getter per navigable end, then remove and add.
     * The two jmiAssociationEndName calls pass the ends in both orders so each direction is
     * covered.
     */
    public void generateJmiMethods(Association theAssociation) {
        jmiExists();

        jmiAssociationEndName(ae1, ae2, theAssociation);
        jmiAssociationEndName(ae2, ae1, theAssociation);

        if (isChg1 && isChg2) {
            jmiRemove();
            jmiAdd();
        }

    }

    /**
     * Emits modify<Name>(old, other, new), which replaces nm1 by the new element in what the nm2
     * object holds for end ae1. Ordered ends keep the position: for a list [a, b, c], replacing b
     * by x gives [a, x, c]. Unordered multiple ends remove the old element and add the new one,
     * and single ends call the setter with the new element.
     */
    public void jmiModify(String ty1, String nm1,
                          String ty2, String nm2,
                          MultiplicityType m2, Classifier type2,
                          AssociationEnd ae1) {
        // remove, set new
        String newElement = " new" + NameUtil.getId1(nm1);
        String ifc = _jmi.implType(type2);

        line("public final void modify" +
             NameUtil.getId1(nm1) + "(" +
             ty1 + " " + nm1 + ", " +
             ty2 + " " + nm2 + ", " +
             ty1 + newElement + ")");
        sblock();
        if (JMIUtil.isMultiple(ae1)) {
            // of type multiple
            if (JMIUtil.isOrdered(ae1)) {
                // of type (multiple and) ordered
                line("java.util.List list = ((" + ifc + ")" + nm2 + ")." +
                     JMIUtil.getter(_jmi.genName(ae1)) + ";");
                // If nm1 is not in the list, indexOf gives -1 and List.set throws
                // IndexOutOfBoundsException at run time.
                line("list.set( list.indexOf(" + nm1 + "), " + newElement + ");");
            } else {
                // of type unordered and multiple

                // remove one and then add new one.
                line("java.util.Collection set = ((" + ifc + ")" + nm2 + ")." +
                     JMIUtil.getter(_jmi.genName(ae1)) + ";");
                line("set.remove(" + nm1 + ");");
                line("set.add(" + newElement + ");");
            }
        } else {
            // of type single
            sline("((" + ifc + ")" + nm2 + ").");
                println(JMIUtil.setter(_jmi.genName(ae1), newElement) + ";");
        }
        eblock();
    }

    /**
     * Emits exists(end1, end2), which answers from one side only: it reads one object's navigation
     * getter and compares the result with the other object.
     */
    public void jmiExists() {
        line("public final boolean exists(" + ty1 + " " + nm1 + ", " + ty2 + " " + nm2 + ")");
        sblock();

        // Workaround: to check if its exists, it does not matter from which side this is checked.
        // this swaps both ends. This enables also the evaluation of associations between primitives
        // or enumerations and objects.
        {
            String _nm1 = nm1;
            String _nm2 = nm2;
            AssociationEnd _ae2 = ae2;
            MultiplicityType _m2 = m2;
            Classifier _type1 = type1;

            // A primitive or enumeration object has no getter to call, so the roles swap and the
            // lookup starts from end two's object; if end two is also such a type, nothing can be
            // called and generation fails.
            if (_type1 instanceof PrimitiveType ||
                _type1 instanceof EnumerationType) {

                _nm1 = nm2;
                _nm2 = nm1;
                _ae2 = ae1;
                _m2 = m1;
                _type1 = type2;

                if (_type1 instanceof PrimitiveType ||
                    _type1 instanceof EnumerationType) {
                    throw new RuntimeException(
                        "generating the association API: " +
                        "both sides of the association are " +
                        "of type primitive or enumeration " +
                        "(this is not supported in JMI) " +
                        thisAsc.getName()
                        );
                }
            }

            String ifc = _jmi.implType(_type1);

            // Upper bound -1 is the unbounded value in MOF, so only a finite upper bound of at
            // most 1 gives a single reference compared with ==. For example, upper 1 emits a
            // getter result followed by "== nm2", while upper -1 or 3 emits ".contains(nm2)".
            if (_m2.getUpper() != -1 && _m2.getUpper() <= 1) {
                sline("return ((" + ifc + ")" + _nm1 + ")." +
                      JMIUtil.getter(_jmi.genName(_ae2)));
                println(" == " + _nm2 + ";");
            }

            else {
                sline("return ((" + ifc + ")" + _nm1 + ")." +
                      JMIUtil.getter(_jmi.genName(_ae2)));
                println(".contains(" + _nm2 + ");");
            }
        }
        eblock();
    }

    /**
     * Emits the navigation getter for end ae1, taking an object of the other end ae2 as its
     * parameter; a non-navigable ae1 gets nothing. The return type follows ae1's multiplicity:
     * single gives the end type, unordered multiple a Collection, and ordered multiple a List; any
     * other case throws. The body casts the parameter to ae2's implementation type and calls its
     * getter for ae1.
     */
    public void jmiAssociationEndName(AssociationEnd ae2,
                                      AssociationEnd ae1,
                                      Association theAssociation) {
        Classifier type1 = ae1.getType();
        Classifier type2 = ae2.getType();
        String ty1 = _jmi.type(type1);
        String ty2 = _jmi.type(type2);
        String nm1 = _jmi.nameOfInterface(ae1);
        String nm2 = _jmi.nameOfInterface(ae2);
        ae1.getMultiplicity();
        ae2.getMultiplicity();

        String param = ty2 + " " + vname(nm2);

        if (ae1.isNavigable()) {

            if (JMIUtil.isSingle(ae1)) {
                line("public final " + ty1 + " " +
                     JMIUtil.getter(nm1, param));
            } else if (JMIUtil.isMulti(ae1) && !JMIUtil.isOrdered(ae1)) {
                line("public final java.util.Collection " +
                     JMIUtil.getter(nm1, param));
            } else if (JMIUtil.isMulti(ae1) && JMIUtil.isOrdered(ae1)) {
                line("public final java.util.List " +
                     JMIUtil.getter(nm1, param));
            } else {
                throw new RuntimeException();
            }

            sblock();

            String ifc = _jmi.implType(type2);

            String ret = "return ((" + ifc + ")" + vname(nm2) + ")." +
                JMIUtil.getter(_jmi.genName(ae1)) + ";";

            line(ret);

            eblock();
        }

    }

    /**
     * Emits remove(end1, end2). Ordered ends are tested before merely multiple ones, so an ordered
     * side's List is used first, then the first multiple side's collection. With both ends single,
     * the link is cleared by setting ae1's reference on the nm2 object to null.
     */
    public void jmiRemove() {

        line("public final void remove(" +
             ty1 + " " + nm1 + ", " +
             ty2 + " " + nm2 + ")");
        sblock();

        if (JMIUtil.isOrdered(ae2)) {
            String ifc = _jmi.implType(type1);

            line("((" + ifc + ")" + nm1 + ")." +
                 JMIUtil.getter(_jmi.genName(ae2)) + ".remove(" + nm2 +
                 ");");
             }
             else if (JMIUtil.isOrdered(ae1)) {
                 String ifc = _jmi.implType(type2);

                 line("((" + ifc + ")" + nm2 + ")." +
                      JMIUtil.getter(_jmi.genName(ae1)) + ".remove(" + nm1 +
                      ");");
             } else if (JMIUtil.isMultiple(ae2)) {
                 String ifc = _jmi.implType(type1);

                 line("((" + ifc + ")" + nm1 + ")." +
                      JMIUtil.getter(_jmi.genName(ae2)) + ".remove(" +
                      nm2 + ");");
             } else if (JMIUtil.isMultiple(ae1)) {
                 String ifc = _jmi.implType(type2);

                 line("((" + ifc + ")" + nm2 + ")." +
                      JMIUtil.getter(_jmi.genName(ae1)) + ".remove(" +
                      nm1 + ");");
             } else {
                 String ifc = _jmi.implType(type2);

                 line("((" + ifc + ")" + nm2 + ")." +
                      JMIUtil.setter(_jmi.genName(ae1), "null") + ";");
             }

             eblock();

    }

    /**
     * Emits add(end1, end2) with the same order of cases as jmiRemove. It appends to an ordered
     * side first, otherwise adds to a multiple side, and otherwise sets ae1's single reference on
     * the nm2 object to nm1.
     */
    public void jmiAdd() {
        line("public final void add(" + ty1 + " " + nm1 + ", " + ty2 + " " +
             nm2 + ")");
        sblock();

        String ifc1 = _jmi.implType(type1);
        String ifc2 = _jmi.implType(type2);

        if (JMIUtil.isOrdered(ae2)) {
            sline("((" + ifc1 + ")" + nm1 + ")." +
                  JMIUtil.getter(_jmi.genName(ae2)));
            println(".add(" + nm2 + ");");
        } else if (JMIUtil.isOrdered(ae1)) {
            sline("((" + ifc2 + ")" + nm2 + ")." +
                  JMIUtil.getter(_jmi.genName(ae1)));
            println(".add(" + nm1 + ");");
        } else if (JMIUtil.isMultiple(ae2)) {
            sline("((" + ifc1 + ")" + nm1 + ")." +
                  JMIUtil.getter(_jmi.genName(ae2)));
            println(".add(" + nm2 + ");");
        } else if (JMIUtil.isMultiple(ae1)) {
            sline("((" + ifc2 + ")" + nm2 + ")." +
                  JMIUtil.getter(_jmi.genName(ae1)));
            println(".add(" + nm1 + ");");
        } else {
            line("((" + ifc2 + ")" + nm2 +
                 ")." + JMIUtil.setter(_jmi.genName(ae1), nm1) + ";");
        }

        eblock();
    }


    /**
     * Emits a guard that throws NullPointerException at run time when the named variable is null.
     */
    void utilNullPointerExceptionControl(String nm) {
        sif(nm + " == null");
        line("throw new java.lang.NullPointerException();");
        eif();
    }

    /**
     * Emits a guard that throws InvalidObjectException when the named object, cast to
     * MDFObjectImpl, reports that it has been removed.
     */
    void utilInvalidObjectExceptionControl(String nm) {
        sif("((" + MDFObjectImpl.class.getCanonicalName() + ")" +  nm + ").mdfIsRemoved()");
        line("throw new javax.jmi.reflect.InvalidObjectException(" + nm + ");" );
        eif();
    }


    /**
     * Writes the prolog, the package line and a class header extending MDFAssociationImpl and
     * implementing the association's JMI interface; the body's opening brace comes from the
     * constructor's sblock().
     */
    private void declareAssociation() {
        prolog();
        sline("package ");
        print(_jmi.javaClassPackage(container(thisAsc)));
        println(";\n");
        sline("public class ");
        print(_jmi.nameOfClass(name(thisAsc)));
        print(" extends " + MDFAssociationImpl.class.getCanonicalName() + " implements ");
        print(_jmi.javaInterfacePackage(container(thisAsc)) + ".");
        println(_jmi.nameOfInterface(thisAsc));
    }

    /**
     * Takes the first AssociationEnd into ae1 and the next into ae2, then stops, skipping contents
     * that are not ends. With fewer than two ends, ae2 stays null and init() ends in a
     * NullPointerException at ae2.getType().
     */
    private void initEnds() {
        for (Iterator i = thisAsc.getContents().iterator(); i.hasNext(); ) {
            ModelElement m = (ModelElement) i.next();

            if (! (m instanceof AssociationEnd))
                continue;

            if (ae1 != null) {
                ae2 = (AssociationEnd) m;
                break;
            }

            ae1 = (AssociationEnd) m;
        }
    }

    private void init() {
        // init
        initEnds();
        type1 = ae1.getType();
        type2 = ae2.getType();
        ty1 = _jmi.type(type1);
        ty2 = _jmi.type(type2);
        nm1 = vname(getName(ae1));
        nm2 = vname(getName(ae2));
        m1 = ae1.getMultiplicity();
        m2 = ae2.getMultiplicity();
        ae1.isNavigable();
        ae2.isNavigable();

        isChg1 = true;
        isChg2 = true;
    }

    /**
     * Guard the typed add and remove generation; init() sets both to true.
     */
    private boolean isChg1;

    private boolean isChg2;

    /**
     * Emits refLinkExists, which returns false for arguments of the wrong types instead of
     * throwing, and otherwise delegates to exists.
     */
    private void genRefLinkExists() {
        line("public final boolean refLinkExists(Object endOne, Object endTwo)");
        sblock();

        sif("endOne instanceof " + ty1 + " && endTwo instanceof " + ty2);
        line("return exists( (" + ty1 + ")endOne, (" + ty2 + ")endTwo );");
        eif();
        line("return false;");

        eblock();
    }

    private void genRefQueryByMetaObject() {
        // Rejects a navigable end that lies opposite a primitive or enumeration typed end, logging
        // and throwing before any refQuery code is written.
        if (ae2.isNavigable() && ae1.getType() instanceof PrimitiveType) {
            String message = "a primitive is not allowed to be a navigable end! "+ thisAsc.getName() + " " + ae2.getName()+"::" + ae2;
            Log.errorMessage(message);
            throw new RuntimeException(message);
        } if (ae1.isNavigable() && ae2.getType() instanceof PrimitiveType) {
            String message = "a primitive is not allowed to be a navigable end! "+ thisAsc.getName() + " " + ae1.getName()+"::" + ae1;
            Log.errorMessage(message);
            throw new RuntimeException(message);
        } if (ae2.isNavigable() && ae1.getType() instanceof EnumerationType) {
            String message = "a enum is not allowed to be a navigable end! "+ thisAsc.getName() + " " + ae2.getName()+"::" + ae2;
            Log.errorMessage(message);
            throw new RuntimeException(message);
        } if (ae1.isNavigable() && ae2.getType() instanceof EnumerationType) {
            String message = "a enum is not allowed to be a navigable end! "+ thisAsc.getName() + " " + ae1.getName()+"::" + ae1;
            Log.errorMessage(message);
            throw new RuntimeException(message);
        }


        // The emitted refQuery matches queryEnd by qualified name against each navigable end in
        // turn; a queryEnd that matches none ends in InvalidCallException.
        line(
            "public final java.util.Collection refQuery( Object queryEnd, Object queryObject)");
        sblock();
        if (ae1.isNavigable()) {

            sif("checkQualifiedName( queryEnd, " +
                JMIUtil.getQualifiedNameAsParamList(ae1) + ")");
            genCheckingQueryObject(ae1);
            eif();
        }

        if (ae2.isNavigable()) {
            sif("checkQualifiedName( queryEnd, " +
                JMIUtil.getQualifiedNameAsParamList(ae2) + ")");
            genCheckingQueryObject(ae2);
            eif();
        }

        line("throw new javax.jmi.reflect.InvalidCallException(null);");
        eblock();
    }

    /**
     * Uses the same dispatch as the meta-object variant, but compares queryEnd with each navigable
     * end's name string.
     */
    private void genRefQueryByString() {
        line(
            "public final java.util.Collection refQuery(String queryEnd, Object queryObject)");
        sblock();

        if (ae1.isNavigable()) {

            sif("\"" + getName(ae1) + "\".equals(queryEnd)");
            genCheckingQueryObject(ae1);
            eif();
        }

        if (ae2.isNavigable()) {
            sif("\"" + getName(ae2) + "\".equals(queryEnd)");
            genCheckingQueryObject(ae2);
            eif();
        }

        line("throw new javax.jmi.reflect.InvalidCallException(null);");
        eblock();
    }

    /**
     * Emits, inside the caller's if, a check that queryObject has the opposite end's type, then
     * returns what the getter named after ae yields for it. A query object of another type falls
     * through to the emitted TypeMismatchException.
     */
    private void genCheckingQueryObject(AssociationEnd ae) {
        AssociationEnd oppositeEnd = JMIUtil.oppositeEnd(ae);
        getName(oppositeEnd);
        String ty = _jmi.type(oppositeEnd.getType());
        sif("queryObject instanceof " + ty);

        // Multiple ends return the getter's collection as is.
        if (JMIUtil.isMultiple(ae)) {
            line("return " + JMIUtil.getter(_jmi.nameOfInterface(ae),
                                            "(" + ty + ")queryObject") +
                 ";");
        } else {
            // Single-valued ends are wrapped so refQuery always returns a Collection. An unset
            // reference gives an empty list.
            line("Object __linked = " +
                 JMIUtil.getter(_jmi.nameOfInterface(ae),
                                "(" + ty + ")queryObject") + ";");
            line("return __linked == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(__linked);");
        }
        eif();

        line(
            "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
    }

    /**
     * Emits refAddLink, which throws TypeMismatchException for wrongly typed arguments, unlike
     * refLinkExists, and then delegates to add.
     */
    private void genRefAddLink() {
        line("public final void refAddLink(Object endOne, Object endTwo)");
        sblock();
        sif(" !(endOne instanceof " + ty1 + ") ");
        line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
        eif();
        sif(" !(endTwo instanceof " + ty2 + ") ");
        line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
        eif();
        line("add( (" + ty1 + ")endOne, (" + ty2 + ")endTwo" + ");");
        eblock();
    }

    /**
     * Emits refRemoveLink with the same type checks as refAddLink, then delegates to remove.
     */
    private void genRefRemoveLink() {
        line("public final void refRemoveLink(Object endOne, Object endTwo) " +
             THROWS_NOT_FOUND);
        sblock();

        sif(" !(endOne instanceof " + ty1 + ") ");
        line("throw new javax.jmi.reflect.TypeMismatchException( null, null, null );");
        eif();

        sif(" !(endTwo instanceof " + ty2 + ") ");
        line("throw new javax.jmi.reflect.TypeMismatchException( null, null, null );");
        eif();

        line("remove( (" + ty1 + ")endOne, (" + ty2 + ")endTwo );");
        eblock();
    }

}
