package ru.jallezo.mdf.generator.impl;

import java.util.List;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFSizeCalculationStatistic;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;

/**
 * Emits the two memory-size methods of a generated implementation class. The exact one is
 * calculateMemoryUsageOfObject, which reads field values. The other, getEstimatedMemoryUsage, is a
 * fixed estimate built from attribute and relation counts.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {
    /**
     * Must be set before generateEstimatedMemoryUsage runs, because that method calls isAbstract()
     * on it first.
     */
    protected MofClass thisCls;
    /**
     * Read by generateEstimatedMemoryUsage to count relations, so it must be non-null by then.
     */
    private List<AssociationEnd> _thisAssociationEnds;

    /**
     * The generated method starts from the superclass result and adds only the fields of the
     * classes returned by notImpl(). Padding is applied once, to the total.
     */
    private void generateCalculateMemorySize() throws GGenException {

        override();
        line("public long calculateMemoryUsageOfObject(" +
                MDFSizeCalculationStatistic.class.getCanonicalName() +
                " statistic)");
        // Every sblock/sif must be closed by its own eblock/eif, or the emitted source will not
        // compile.
        sblock();
        line("long result = super.calculateMemoryUsageOfObject(statistic);");

        for (MofClass cls : notImpl()) {
            // boolean attributes are not sized here
            for (Object m : cls.getContents()) {
                // Volatile, INTERNAL-tagged, boolean and lazy attributes are skipped. The estimate
                // uses the same filter except for booleans, so keep the two filters in step.
                if (m instanceof Attribute &&
                        !((Attribute) m).isVolatile() &&
                        !_generator.hasTag((ModelElement) m, MDFTag.INTERNAL) &&
                        !JMIUtil.isBoolean(((Attribute) m).getType()) &&
                        !_generator.isLazyFeature((TypedElement) m)) {
                    Attribute attribute = (Attribute) m;
                    Classifier dt = attribute.getType();
                    // Writes the attribute name into the generated body as a comment, so each size
                    // term can be traced to its field.
                    line("//" + getName(attribute));
                    // The reference slot is always counted, and the string content only when the
                    // field is non-null.
                    if (JMIUtil.isString(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("long stringSize = " + MDFSizeCalculationUtil.class.getCanonicalName() + ".calculateSizeOfString(" + vname(attribute) + ");");
                        // The statistic argument may be null in the generated method, so every
                        // report to it is guarded.
                        sif("statistic != null");
                        line("statistic.addMemorySizeForType(" +
                                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                "." +
                                MDFSizeCalculationStatistic.CalculatingSizeType.STRING.name() +
                                ",stringSize);");
                        // Closes only the statistic check. The pelse that follows belongs to the
                        // null check opened above.
                        eif();
                        line("result += stringSize;");
                        // A null string still reports 0, so the statistic gets an entry for every
                        // string field.
                        pelse();
                        sif("statistic != null");
                        line("statistic.addMemorySizeForType(" +
                                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                "." +
                                MDFSizeCalculationStatistic.CalculatingSizeType.STRING.name() +
                                ",0L);");
                        eif();
                        eif();
                    } else if (JMIUtil.isBoolean(dt)) {
                        // Cannot be reached while the filter above excludes booleans. If that
                        // condition is dropped, generation fails here instead of emitting no size
                        // term.
                        throw new GGenException("Error in algorithm, boolean attributes are handled else where");
                    } else if (JMIUtil.isInteger(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".INT_SIZE;");
                    } else if (JMIUtil.isLong(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".LONG_SIZE;");
                    } else if (JMIUtil.isShort(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".SHORT_SIZE;");
                    } else if (JMIUtil.isFloat(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".FLOAT_SIZE;");
                    } else if (JMIUtil.isDouble(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".DOUBLE_SIZE;");
                    } else if (JMIUtil.isByte(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".BYTE_SIZE;");
                    } else if (JMIUtil.isEnum(dt)) {
                        // Enums add a reference plus one object header with no null check, so the
                        // cost is the same whatever the value.
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_BASE_SIZE;");
                    } else if (JMIUtil.isDate(dt)) {
                        // Dates add a constant 5 here and also in the estimate. Change both
                        // together.
                        line("result += 5;");
                    } else if (JMIUtil.isSimpleDate(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".calculateSizeOfDate();");
                        eif();
                    } else if (JMIUtil.isRichText(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("long richTextSize = " + vname(attribute) + ".calculateMemorySize();");
                        sif("statistic != null");
                        line("statistic.addMemorySizeForType(" +
                                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                "." +
                                MDFSizeCalculationStatistic.CalculatingSizeType.MDFRICHTEXT.name() +
                                ",richTextSize);");
                        eif();
                        line("result += richTextSize;");
                        pelse();
                        sif("statistic != null");
                        line("statistic.addMemorySizeForType(" +
                                MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                "." +
                                MDFSizeCalculationStatistic.CalculatingSizeType.MDFRICHTEXT.name() +
                                ",0L);");
                        eif();
                        eif();
                    } else if (JMIUtil.isStruct(dt)) {
                        // Struct-typed attributes fail generation, and the message names the
                        // attribute.
                        throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
                    } else
                    if (JMIUtil.isBoxed(dt)) {
                        // Boxed values add OBJECT_BASE_SIZE + 8 only when non-null. The reference
                        // slot is always counted.
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_BASE_SIZE + 8;");
                        eif();
                    } else if (JMIUtil.isBigInteger(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".calcualteSizeOfBigInteger(" + vname(attribute) + ");");
                        eif();
                    } else if (JMIUtil.isBigDecimal(dt)) {
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        sif(vname(attribute) + "!= null");
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".calcualteSizeOfBigDecimal(" + vname(attribute) + ");");
                        eif();
                    } else {
                        // Any type not matched above fails generation rather than being left out
                        // of the size.
                        throw new GGenException("Unsupported attribute type of attribute " + attribute.getName());
                    }
                }
            }

            // Relations are sized through their opposite end.
            for (Object member : JMIUtil.elementsByType(cls)) {
                TypedElement te = (TypedElement) member;
                if (te instanceof AssociationEnd) {
                    AssociationEnd ae = (AssociationEnd) te;
                    AssociationEnd oe = JMIUtil.oppositeEnd(ae);
                    // Only opposite ends that are neither composite nor lazy are counted. The
                    // estimate applies the same test.
                    if (!isComposite(oe) && !_generator.isLazyFeature(oe)) {
                        line("//" + getName(oe));
                        line("result += " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
                        if (JMIUtil.isMulti(oe)) {
                            sif("" + vname(oe) + "!= null");
                            // The generated code casts the field to MDFListImpl, so a multi-valued
                            // end held in any other list type throws ClassCastException at run
                            // time.
                            line("long collectionSize = ((" + MDFListImpl.class.getCanonicalName() + ")" + vname(oe) + ").calculateMemorySize();");
                            sif("statistic != null");
                            line("statistic.addMemorySizeForType(" +
                                    MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                    "." +
                                    MDFSizeCalculationStatistic.CalculatingSizeType.COLLECTION.name() +
                                    ",collectionSize);");
                            eif();
                            line("result += collectionSize;");
                            // A null collection still reports 0 to the statistic, matching the
                            // string case.
                            pelse();
                            sif("statistic != null");
                            line("statistic.addMemorySizeForType(" +
                                    MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName() +
                                    "." +
                                    MDFSizeCalculationStatistic.CalculatingSizeType.COLLECTION.name() +
                                    ",0L);");
                            eif();
                            eif();
                        }
                    }
                }
            }
        }
        line("return " + MDF_SIZE_CALCULATION_UTIL + ".addPadding(result);");
        eblock();
    }

    /**
     * Abstract classes get no estimate method. The emitted method does not call super; it starts
     * from one object header and sums the attributes of every class from getAllSuperTypes.
     */
    private void generateEstimatedMemoryUsage() throws GGenException {
        if (thisCls.isAbstract()) {
            return;
        }
        int countStringAttributes = 0;
        int countBooleanAttributes = 0;
        int countIntAttribtues = 0;
        int countLongAttributes = 0;
        int countShortAttributes = 0;
        int countDoubleAttributes = 0;
        int countFloatAttributes = 0;
        int countEnumAttributes = 0;
        int countDateAttributes = 0;
        int countSimpleDateAttribute = 0;
        int countRichTextAttributes = 0;
        int countByteAttributes = 0;

        int countRelationsMulti = 0;
        int countRelationsSingle = 0;

        // Booleans are counted here, unlike in the exact method. Boxed, BigInteger and BigDecimal
        // attributes are left out of the estimate altogether.
        for (MofClass cls : getAllSuperTypes(thisCls, null)) {
            for (Object m : cls.getContents()) {
                if (m instanceof Attribute
                        && !((Attribute) m).isVolatile()
                        && !_generator.hasTag((ModelElement) m, MDFTag.INTERNAL)
                        && !_generator.isLazyFeature((TypedElement) m)) {
                    Attribute attribute = (Attribute) m;
                    Classifier dt = attribute.getType();
                    if (JMIUtil.isString(dt)) {
                        countStringAttributes++;
                    } else if (JMIUtil.isBoolean(dt)) {
                        countBooleanAttributes++;
                    } else if (JMIUtil.isInteger(dt)) {
                        countIntAttribtues++;
                    } else if (JMIUtil.isLong(dt)) {
                        countLongAttributes++;
                    } else if (JMIUtil.isShort(dt)) {
                        countShortAttributes++;
                    } else if (JMIUtil.isFloat(dt)) {
                        countFloatAttributes++;
                    } else if (JMIUtil.isDouble(dt)) {
                        countDoubleAttributes++;
                    } else if (JMIUtil.isEnum(dt)) {
                        countEnumAttributes++;
                    } else if (JMIUtil.isDate(dt)) {
                        countDateAttributes++;
                    } else if (JMIUtil.isSimpleDate(dt)) {
                        countSimpleDateAttribute++;
                    } else if (JMIUtil.isRichText(dt)) {
                        countRichTextAttributes++;
                    } else if (JMIUtil.isStruct(dt)) {
                        throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
                    } else if (JMIUtil.isBoxed(dt)) {
                        continue; //boxed data types are not counted
                    } else if (JMIUtil.isBigInteger(dt)) {
                        continue; //big integer data types are not counted
                    } else if (JMIUtil.isBigDecimal(dt)) {
                        continue; //big decimal data types are not counted
                    } else if (JMIUtil.isByte(dt)) {
                        countByteAttributes++;
                    } else {
                        throw new GGenException("Unsupported attribute type of attribute " + attribute.getName());
                    }
                }
            }
        }
        // The same non-composite, non-lazy filter as the exact method, which decides between a
        // single reference and reference plus average collection size.
        for (AssociationEnd te : _thisAssociationEnds) {
            AssociationEnd oe = JMIUtil.oppositeEnd(te);
            if (!isComposite(oe) && !_generator.isLazyFeature(oe)) {
                if (JMIUtil.isMulti(oe)) {
                    countRelationsMulti++;
                } else {
                    countRelationsSingle++;
                }
            }
        }
        override();
        line("public long getEstimatedMemoryUsage()");
        sblock();
        // Each block below is emitted only when its count is positive, so a class with no counted
        // features returns OBJECT_BASE_SIZE alone.
        line("long estimatedSize = " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_BASE_SIZE;");
        if (countByteAttributes > 0) {
            line("//byte attributes (not flag blocks for boolean attributes)");
            line("estimatedSize += " + Integer.toString(countByteAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".BYTE_SIZE;");
        }
        if (countIntAttribtues > 0) {
            line("//int attributes");
            line("estimatedSize += " + Integer.toString(countIntAttribtues) + " * " + MDF_SIZE_CALCULATION_UTIL + ".INT_SIZE;");
        }
        if (countShortAttributes > 0) {
            line("//short attributes");
            line("estimatedSize += " + Integer.toString(countShortAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".SHORT_SIZE;");
        }
        if (countFloatAttributes > 0) {
            line("//float attributes");
            line("estimatedSize += " + Integer.toString(countFloatAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".FLOAT_SIZE;");
        }
        if (countDoubleAttributes > 0) {
            line("//double attributes");
            line("estimatedSize += " + Integer.toString(countDoubleAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".DOUBLE_SIZE;");
        }
        if (countLongAttributes > 0) {
            line("//long attributes");
            line("estimatedSize += " + Integer.toString(countLongAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".LONG_SIZE;");
        }
        if (countBooleanAttributes > 0) {
            line("//boolean attributes");
            // Booleans are packed 8 to a byte using integer division in the generated code. For
            // example, 3 booleans give (0+1) = 1 byte, 8 give 2 bytes, and 17 give 3 bytes.
            line("estimatedSize += ((" + Integer.toString(countBooleanAttributes) + " / 8) + 1) * " + MDF_SIZE_CALCULATION_UTIL + ".BYTE_SIZE;");
        }
        if (countDateAttributes > 0) {
            line("//date attributes");
            // Uses the same constant 5 per date as the exact calculation.
            line("estimatedSize += " + Integer.toString(countDateAttributes) + " * 5;");
        }
        if (countSimpleDateAttribute > 0) {
            line("//string attributes");
            line("estimatedSize += " + Integer.toString(countSimpleDateAttribute) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            // Uses the fixed SIZE_SIMPLE_DATE per field, where the exact method calls
            // calculateSizeOfDate() only for non-null values.
            line("estimatedSize += " + Integer.toString(countSimpleDateAttribute) + " * " + MDF_SIZE_CALCULATION_UTIL + ".SIZE_SIMPLE_DATE;");
        }
        if (countStringAttributes > 0) {
            line("//string attributes");
            line("estimatedSize += " + Integer.toString(countStringAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            // Strings are estimated with AVERAGE_STRING_SIZE, not their content. For example, 4
            // strings add 4 references plus 4 averages.
            line("estimatedSize += " + Integer.toString(countStringAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".AVERAGE_STRING_SIZE;");
        }
        if (countEnumAttributes > 0) {
            line("//Enum attributes");
            line("estimatedSize += " + Integer.toString(countEnumAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            line("estimatedSize += " + Integer.toString(countEnumAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_BASE_SIZE;");
        }
        if (countRichTextAttributes > 0) {
            line("//richtext attributes");
            line("estimatedSize += " + Integer.toString(countRichTextAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            // Rich text uses an average here, where the exact method asks each non-null value for
            // calculateMemorySize().
            line("estimatedSize += " + Integer.toString(countRichTextAttributes) + " * " + MDF_SIZE_CALCULATION_UTIL + ".AVERAGE_RICHTEXT_SIZE;");
        }
        if (countRelationsMulti > 0) {
            line("//multi relations");
            line("estimatedSize += " + Integer.toString(countRelationsMulti) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
            // Each multi-valued relation adds a reference plus AVERAGE_MDF_COLLECTION_SIZE,
            // whatever the collection actually holds.
            line("estimatedSize += " + Integer.toString(countRelationsMulti) + " * " + MDF_SIZE_CALCULATION_UTIL + ".AVERAGE_MDF_COLLECTION_SIZE;");
        }
        if (countRelationsSingle > 0) {
            line("//single relations");
            line("estimatedSize += " + Integer.toString(countRelationsSingle) + " * " + MDF_SIZE_CALCULATION_UTIL + ".OBJECT_POINTER_SIZE;");
        }
        line("return estimatedSize;");
        eblock();
    }
}
