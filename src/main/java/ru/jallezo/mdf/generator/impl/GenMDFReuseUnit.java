/*
 * Emits Java source for the reuse-unit methods of the generated implementation of one MOF class.
 * generate() walks the classes that utilNotImpl returns for the current class and its extended
 * class. For each recognised MDF tag on those classes it writes accessor methods whose bodies
 * return an association end found by tag. getAssociationEndWithTag locates that end anywhere in
 * the class hierarchy and demands exactly one match. All output goes through line, sblock, eblock,
 * sif and the other writers, so methods appear in the generated file in the order they are called
 * here. The container tag also adds a clone method and a recursive helper.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.mdf.util.UUIDFactory;

import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public class GenMDFReuseUnit extends GenMMInterfaceWriter {
    /**
     * Class whose generated implementation receives the methods written here; it is fixed per
     * writer instance.
     */
    private final MofClass _currentMofClass;
    /**
     * Element type used in the generated Collection signatures and foreach loops.
     */
    private String _mdfObjectClassName = MDFObject.class.getCanonicalName();

    public GenMDFReuseUnit(CommonState s, MofClass mofClass) {
        super(s);
        _currentMofClass = mofClass;
    }


    @Override
    public void generate() throws GGenException {
        Set<MofClass> notImpl = utilNotImpl(_currentMofClass, extendedClass(_currentMofClass));

        // Records every tag already handled across all classes in notImpl. If the same tag appears
        // on a second class, that would emit a second copy of the same method signatures, so an
        // error is reported instead.
        Set<MDFTag> foundTags = new HashSet<MDFTag>();
        MDFTag mdfTag;
        for (MofClass mofClass : notImpl) {
            Set<MDFTag> tags = MDFObjectUtil.getMDFTags(mofClass);

            for (MDFTag tag : tags) {
                mdfTag = tag;

                // Tags not listed below fall through the switch and produce no code.
                switch (tag) {
                    case RU_CORE_INTEGRATION_OWNER:
                        if (foundTags.add(mdfTag)) {
                            // The generated mdfGetCoreIntegrations returns the end opposite one of
                            // the class's own ends, where that opposite end carries
                            // RU_CORE_INTEGRATION.
                            genMDFDelegateMethodCollection("mdfGetCoreIntegrations", MDFTag.RU_CORE_INTEGRATION, mofClass);
                        } else{
                            _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mofClass.getName());
                        }
                        break;

                    case RU_BOUNDARY_INTEGRATION_OWNER:
                        if (foundTags.add(mdfTag)) {
                            genMDFDelegateMethodCollection("mdfGetBoundaryIntegrations", MDFTag.RU_BOUNDARY_INTEGRATION, mofClass);
                        } else{
                            _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mofClass.getName());
                        }
                        break;

                    case RU_CORE_INTEGRATION:
                        if (foundTags.add(mdfTag)) {
                            genMDFDelegateMethodCollection("mdfGetCoreArtifactsToIntegrate", MDFTag.RU_CORE_TO_INTEGRATE, mofClass);
                            // Passing true means the tag must sit on the class's own end, while
                            // the getter still returns the opposite end.
                            genMDFDelegateMethodSingle(MDFReuseUnit.class.getCanonicalName(), "mdfGetAssignedReuseUnit", MDFTag.RU_TO_INTEGRATE, mofClass, true);
                        } else{
                            _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mofClass.getName());
                        }
                        break;

                    case RU_BOUNDARY_INTEGRATION:
                        if (foundTags.add(mdfTag)) {
                            genMDFDelegateMethodCollection("mdfGetBoundaryArtifactsToIntegrate", MDFTag.RU_BOUNDARY_TO_INTEGRATE, mofClass);
                            genMDFDelegateMethodSingle(MDFReuseUnit.class.getCanonicalName(), "mdfGetAssignedReuseUnit", MDFTag.RU_TO_CONNECT, mofClass, true);
                        } else{
                            _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mofClass.getName());
                        }
                        break;

                    // The container tag produces the largest group of methods. Each call below
                    // throws GGenException if its required tagged end is absent, which stops
                    // generate().
                    case RU_AGGREGATION_CONTAINER:
                        if (foundTags.add(mdfTag)) {
                            generateCoreGetterSetter(mofClass);
                            generateBoundaryGetterSetter(mofClass);
                            // Passing false here, unlike the integration cases above, means
                            // RU_TO_INTEGRATE is looked for on the far end.
                            genMDFDelegateMethodSingle(MDFReuseUnitCoreIntegration.class.getCanonicalName(), "mdfGetCoreIntegration", MDFTag.RU_TO_INTEGRATE, mofClass, false);
                            genMDFDelegateMethodSingle(MDFReuseUnitBoundaryIntegration.class.getCanonicalName(), "mdfGetBoundaryIntegration", MDFTag.RU_TO_CONNECT, mofClass, false);

                            generateCloneReuseUnit(mofClass);
                            generateMDFGetContainedReuseUnits(mofClass);
                            genMDFGetOriginReuseUnit(mofClass);
                            genMDFSetOriginReuseUnit(mofClass);
                            genHasTraceAssignment(mofClass);
                        } else{
                            _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mofClass.getName());
                        }
                }
            }
        }
    }

    /**
     * Writes only an mdfGetReuseUnitCore getter, which returns the end opposite the class end
     * tagged RU_CORE_AGGREGATION.
     */
    protected void generateCoreGetterSetter(MofClass mofClass) throws GGenException {

        AssociationEnd coreAggregationEnd = getAssociationEndWithTag(MDFTag.RU_CORE_AGGREGATION, mofClass, false);

        //core getter
        line("@Override");
        line("public Collection<" + MDFObject.class.getCanonicalName() + "> mdfGetReuseUnitCore()");
        sblock();

        // JMIUtil.getter turns the generated end name into the text of a getter call on this.
        line("return " + JMIUtil.getter(_jmi.genName(coreAggregationEnd)) + ";");

        eblock();
    }



    /**
     * Same shape as the core getter, but driven by RU_BOUNDARY_AGGREGATION.
     */
    protected void generateBoundaryGetterSetter(MofClass mofClass) throws GGenException {
        AssociationEnd associationEnd = getAssociationEndWithTag(MDFTag.RU_BOUNDARY_AGGREGATION, mofClass, false);

        //boundary getter
        line("@Override");
        line("public Collection<" + MDFObject.class.getCanonicalName() + "> mdfGetReuseUnitBoundary()");
        sblock();

        line("return " + JMIUtil.getter(_jmi.genName(associationEnd)) + ";");

        eblock();
    }

    /**
     * Writes mdfCloneReuseUnit and its private helper. When asked to, the generated method rejects
     * a checked-out unit, then clones this unit and creates a fresh core and boundary integration
     * in the given owners. It clones child artifacts into those integrations and clones relations
     * only at the end.
     */
    protected void generateCloneReuseUnit(MofClass mofClass) throws GGenException {
        AssociationEnd AssociationEndToConnect = getAssociationEndWithTag(MDFTag.RU_TO_CONNECT, mofClass, false);
        AssociationEnd AssociationEndToIntegrate = getAssociationEndWithTag(MDFTag.RU_TO_INTEGRATE, mofClass, false);

        line("@Override");
        line("public " + MDFReuseUnit.class.getCanonicalName() + " mdfCloneReuseUnit(" + MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName() + " reuseUnitCoreOwner, " + MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName() + " reuseUnitBoundaryOwner, boolean checkCheckedOut)");
        sblock();
        {
            sif("checkCheckedOut && this.isCheckedout()");
            {
                line("throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + "(this,this,\"Only checked-in reuse units can be reused\");");
            }
            eif();
            line("");
            line("final " + CloneEnvironment.class.getCanonicalName() + " reuseUnitCloneEnvironment = " + MDFObjectImpl.class.getCanonicalName() + ".generateDefaultReusageCloneEnvironment(this.mdfGetOutermostPackage());");
            // Relations are left out of the first clone pass and are cloned at the end, once the
            // child artifacts have also been cloned into this same environment.
            line("reuseUnitCloneEnvironment._cloneRelations = false;");

            AssociationEnd traceToOriginReuseUnit = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, mofClass, false);
            // The origin end is searched on the type at the far end of the trace association, not
            // on mofClass itself.
            AssociationEnd origninReuseUnit = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, (MofClass) traceToOriginReuseUnit.getType(), false);

            if(origninReuseUnit != null){
                line("reuseUnitCloneEnvironment._ignoredExternalRelations =  new "+HashSet.class.getCanonicalName()+"<String>();");
                // Registers the fully qualified constant for the origin end's opposite, so the
                // clone step skips that relation.
                line("reuseUnitCloneEnvironment._ignoredExternalRelations.add("+_jmi.getConstantFullyQualified(JMIUtil.oppositeEnd(origninReuseUnit), origninReuseUnit) +");");
            }

            // The cast target is the generated interface type of mofClass, so clonedReuseUnit can
            // use the typed setters below.
            line("final " + _jmi.type(mofClass) + " clonedReuseUnit = ("+_jmi.type(mofClass)+")this.mdfClone(reuseUnitCloneEnvironment).getClone();");
            line("");

            // Each integration object is created through the repository, given a new UUID and XMI
            // id, and added to its owner before being assigned to the clone.
            line(_jmi.type(AssociationEndToIntegrate.getType()) + " coreIntegration = (" + _jmi.type(AssociationEndToIntegrate.getType()) + ")repository.create(" + _jmi.type(AssociationEndToIntegrate.getType()) + ".class);");
            line("coreIntegration.setUUID(" + UUIDFactory.class.getCanonicalName() + ".createUUID());");
            line("coreIntegration.mdfGenXmiId();");
            line("reuseUnitCoreOwner.mdfGetCoreIntegrations().add(coreIntegration);");
            line("clonedReuseUnit." + JMIUtil.setter(getName(AssociationEndToIntegrate), "coreIntegration") + ";");
            line("");

            line(_jmi.type(AssociationEndToConnect.getType()) + " boundaryIntegration = (" + _jmi.type(AssociationEndToConnect.getType()) + ")repository.create(" + _jmi.type(AssociationEndToConnect.getType()) + ".class);");
            line("boundaryIntegration.setUUID(" + UUIDFactory.class.getCanonicalName() + ".createUUID());");
            line("boundaryIntegration.mdfGenXmiId();");
            line("reuseUnitBoundaryOwner.mdfGetBoundaryIntegrations().add(boundaryIntegration);");
            line("clonedReuseUnit." + JMIUtil.setter(getName(AssociationEndToConnect), "boundaryIntegration") + ";");
            line("");
            // Recursion starts at this unit with the two new integrations.
            line("recursivelyCloneChildReuseUnits(this,reuseUnitCloneEnvironment,coreIntegration,boundaryIntegration);");
            // The final cloneRelations call runs inside a Void callable passed to
            // runWithIgnoreCheckinStatesInStorageForIllegalChanges, which is why the body returns
            // null.
            line("repository.runWithIgnoreCheckinStatesInStorageForIllegalChanges(new vellavex.utilities.concurrent.ICallable<Void, RuntimeException>()");
            sblock();
            {
                override();
                line("public Void call() throws RuntimeException");
                sblock();
                {
                    line("((" + MDFObjectImpl.class.getCanonicalName() + ")clonedReuseUnit).cloneRelations(reuseUnitCloneEnvironment);");
                    line("return null;");
                }
                eblock();
            }
            eblock();
            line(");");

            line("return clonedReuseUnit;");
        }
        eblock();

        // The helper shares one clone environment and one pair of integrations across the whole
        // tree. Artifacts of every nested reuse unit therefore land in the top-level core and
        // boundary integrations.
        line("private void recursivelyCloneChildReuseUnits(" + MDFReuseUnit.class.getCanonicalName() + " reuseUnit, " + CloneEnvironment.class.getCanonicalName() + " reuseUnitCloneEnvironment," + _jmi.type(AssociationEndToIntegrate.getType()) + " coreIntegration, " + _jmi.type(AssociationEndToConnect.getType()) + " boundaryIntegration)");
        sblock();
        {
            line("//set trace to orign reuse unit");
            // Reads the clone from _originalToClone and sets its origin trace to the original. For
            // the top unit, that entry was created by the mdfClone call in mdfCloneReuseUnit.
            line("((" + MDFReuseUnit.class.getCanonicalName() + ")reuseUnitCloneEnvironment._originalToClone.get(reuseUnit)).mdfSetOriginReuseUnit(reuseUnit);");
            line("");

            sforeach("reuseUnit.mdfGetReuseUnitCore()", _mdfObjectClassName, "coreArtifact");
            {
                // Artifacts already present in _originalToClone were cloned earlier, so they are
                // skipped. Each is cloned once and added to the integration only when this loop
                // creates it.
                sif("!reuseUnitCloneEnvironment._originalToClone.containsKey(coreArtifact)");
                {
                    line(_mdfObjectClassName + " cloneOfCoreArtifact = ((" + MDFObjectImpl.class.getCanonicalName() + ") coreArtifact).mdfClone(reuseUnitCloneEnvironment).getClone();");
                    line("coreIntegration.mdfGetCoreArtifactsToIntegrate().add(cloneOfCoreArtifact);");
                }
                eif();
            }
            eforeach();

            sforeach("reuseUnit.mdfGetReuseUnitBoundary()", _mdfObjectClassName, "boundaryArtifact");
            {
                sif("!reuseUnitCloneEnvironment._originalToClone.containsKey(boundaryArtifact)");
                {
                    line(_mdfObjectClassName + " cloneOfBoundaryArtifact = ((" + MDFObjectImpl.class.getCanonicalName() + ") boundaryArtifact).mdfClone(reuseUnitCloneEnvironment).getClone();");
                    line("boundaryIntegration.mdfGetBoundaryArtifactsToIntegrate().add(cloneOfBoundaryArtifact);");
                }
                eif();
            }
            eforeach();

            // Descends through contained reuse units, repeating the origin, core and boundary
            // steps with the same environment and integrations.
            sforeach("reuseUnit.mdfGetContainedReuseUnits()", MDFReuseUnit.class.getCanonicalName(), "childReuseUnit");
            {
                line("recursivelyCloneChildReuseUnits(childReuseUnit, reuseUnitCloneEnvironment, coreIntegration, boundaryIntegration);");
            }
            eforeach();
        }
        eblock();
    }

    /**
     * The trace lookup lines must be written before the return, because the return expression
     * reads the local traceAssignment that genGetTraceAssignment declares.
     */
    protected void genMDFGetOriginReuseUnit(MofClass mofClass) throws GGenException {
        line("@Override");
        line("public " + MDFReuseUnit.class.getCanonicalName() + " mdfGetOriginReuseUnit()");

        sblock();
        {
            AssociationEnd traceToOriginReuseUnit = genGetTraceAssignment(mofClass);

            AssociationEnd origninReuseUnit = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, (MofClass) traceToOriginReuseUnit.getType(), false);

            line("return (" + MDFReuseUnit.class.getCanonicalName() + ")traceAssignment." + JMIUtil.getter(getName(origninReuseUnit))+";");

        }
        eblock();
    }

    protected void genMDFSetOriginReuseUnit(MofClass mofClass) throws GGenException {
        line("@Override");
        line("public void mdfSetOriginReuseUnit(" + MDFReuseUnit.class.getCanonicalName() + " originReuseUnit)");

        sblock();
        {
            AssociationEnd traceToOriginReuseUnit = genGetTraceAssignment(mofClass);

            AssociationEnd origninReuseUnit = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, (MofClass) traceToOriginReuseUnit.getType(), false);

            // The argument is cast to the generated type of the origin end, because the setter is
            // typed to that end while the parameter is a plain MDFReuseUnit.
            line("traceAssignment." + JMIUtil.setter(getName(origninReuseUnit), "("+_jmi.type(origninReuseUnit.getType())+")originReuseUnit")+";");
        }
        eblock();
    }

    /**
     * Writes a local traceAssignment read from the trace-to-origin end, plus a throw when it is
     * null. It returns that end so callers can find the origin end on its type.
     */
    private AssociationEnd genGetTraceAssignment(MofClass mofClass) throws GGenException {
        AssociationEnd traceToOriginReuseUnit = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, mofClass, false);
        line(_jmi.type(traceToOriginReuseUnit.getType())+" traceAssignment = " + JMIUtil.getter(_jmi.genName(traceToOriginReuseUnit)) + ";");
        sif("traceAssignment == null");
        {
            line("throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + "(this,this,\"ReuseUnit has no trace assignment\");");
        }
        eif();
        return traceToOriginReuseUnit;
    }

    /**
     * Gets the single association end, opposite to an end of the given class or one of its supertypes,
     * that carries the specified tag.
     *
     * @param thisEnd true if tag should be present on the "this" association end false if it should be present on the other end
     * @throws GGenException if no or more than one matching association end is found
     */
    public AssociationEnd getAssociationEndWithTag(MDFTag tag, MofClass clazz, boolean thisEnd) throws GGenException {
        // Both modes add the opposite end; thisEnd only decides which end the tag is tested on.
        // Example: if class A owns end a whose opposite b carries tag T, false returns b; if T
        // were on a instead, true would also return b.
        List<AssociationEnd> associationEnds = new ArrayList<AssociationEnd>();

        for (MofClass mofClass : getAllSuperTypes(clazz, null)) {
            for (Object element : JMIUtil.elementsByType(mofClass)) {
                if (element instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) element;

                    AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);

                    if (thisEnd) {
                        if (_generator.hasTag(thisAssociationEnd, tag)) {
                            associationEnds.add(otherAssociationEnd);
                        }
                    } else {
                        if (_generator.hasTag(otherAssociationEnd, tag)) {
                            associationEnds.add(otherAssociationEnd);
                        }
                    }
                }
            }
        }

        // One match is returned; zero or several matches raise GGenException with the tag and
        // class name.
        if (associationEnds.size() > 1) {
            throw new GGenException(MessageFormat.format("Error there are more than one association ends with tag {0}, MofClass {1}", tag, clazz.getName()));
        } else if (!associationEnds.isEmpty()) {
            return associationEnds.get(0);
        } else {
            throw new GGenException(MessageFormat.format("Error there are no association ends with tag {0}, MofClass {1}", tag, clazz.getName()));
        }
    }

    /**
     * The generated method name comes from the caller, and its return type is always Collection of
     * MDFObject.
     */
    private void genMDFDelegateMethodCollection(String methodName, MDFTag tag, MofClass mofClass) throws GGenException {
        AssociationEnd associationEnd = getAssociationEndWithTag(tag, mofClass, false);

        line("@Override");
        // Collection is written unqualified, while the element type is fully qualified.
        line("public Collection<" + _mdfObjectClassName + "> " + methodName + "()");
        sblock();

        line("return " + JMIUtil.getter(_jmi.genName(associationEnd)) + ";");

        eblock();
    }

    /**
     * taggedEndThisSide is passed straight through as thisEnd, so the returned end is the opposite
     * of the class's own end in both cases.
     */
    private void genMDFDelegateMethodSingle(String returnType, String methodName, MDFTag tag, MofClass mofClass, boolean taggedEndThisSide) throws GGenException {
        AssociationEnd associationEnd = getAssociationEndWithTag(tag, mofClass, taggedEndThisSide);

        line("@Override");
        line("public " + returnType + " " + methodName + "()");

        sblock();

        line("return " + JMIUtil.getter(_jmi.genName(associationEnd)) + ";");

        eblock();
    }

    /**
     * Unlike getAssociationEndWithTag, this takes the first end whose opposite carries
     * RU_CONTAINED_REUSE_UNITS and does not check for further matches. The winner depends on the
     * order of getAllSuperTypes and then the order of elements.
     */
    private void generateMDFGetContainedReuseUnits(MofClass mofClass) throws GGenException {
        AssociationEnd containedReuseUnitsEnd = null;
        for (MofClass superType : getAllSuperTypes(mofClass, null)) {
            for (Object element : JMIUtil.elementsByType(superType)) {
                if (element instanceof AssociationEnd) {
                    AssociationEnd thisAssociationEnd = (AssociationEnd) element;
                    AssociationEnd otherAssociationEnd = JMIUtil.oppositeEnd(thisAssociationEnd);

                    if (_generator.hasTag(otherAssociationEnd, MDFTag.RU_CONTAINED_REUSE_UNITS)) {
                        containedReuseUnitsEnd = otherAssociationEnd;
                        // This break leaves only the element loop, so the check after it is needed
                        // to stop the supertype loop as well.
                        break;
                    }
                }
            }

            if (containedReuseUnitsEnd != null) {
                break;
            }
        }

        // No tagged end anywhere in the hierarchy aborts generation, using the same message format
        // as getAssociationEndWithTag.
        if (containedReuseUnitsEnd == null) {
            throw new GGenException(MessageFormat.format("Error there are no association ends with tag {0}, MofClass {1}", MDFTag.RU_CONTAINED_REUSE_UNITS, mofClass.getName()));
        }

        line("@Override");
        line("public Collection<" + MDFReuseUnit.class.getCanonicalName() + "> mdfGetContainedReuseUnits()");
        sblock();

        line("return " + JMIUtil.getter(_jmi.genName(containedReuseUnitsEnd)) + ";");

        eblock();
    }

    /**
     * Declares traceAssignment the same way genGetTraceAssignment does, but returns whether it is
     * non-null instead of throwing.
     */
    protected void genHasTraceAssignment(MofClass mofClass) throws GGenException {
        line("@Override");
        line("public boolean mdfHasTraceAssignment()");
        sblock();
        {
            AssociationEnd traceToOriginReuseUnit = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, mofClass, false);
            line(_jmi.type(traceToOriginReuseUnit.getType())+" traceAssignment = " + JMIUtil.getter(_jmi.genName(traceToOriginReuseUnit)) + ";");
            line("return traceAssignment != null;");
        }
        eblock();
    }
}
