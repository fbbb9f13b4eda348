package ru.jallezo.mdf.generator.impl;

import vellavex.utilities.Pair;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFListImpl;

/**
 * Generates the implementation-object parts for the MofClass in thisCls. The members come from
 * instanceAttributes and instanceOtherEnds. Both are TreeSets ordered by ModelElementComparator,
 * so the generated lines come out in the same order on every run, and elements that compare equal
 * are emitted once.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

    /** Current class that is beeing generated. */
    protected MofClass thisCls;
    /** the other ends of the associations where this class is an instance. */
    protected Set<AssociationEnd> instanceOtherEnds = new TreeSet<>(new ModelElementComparator());
    /** the attributes of this class for which we need a code generation. */
    protected Set<Attribute> instanceAttributes = new TreeSet<>(new ModelElementComparator());
        
    
    /**
     * Emits code that resets lazy single-valued attributes to their initial value and removes this
     * object from the volatile map of each volatile attribute. Multi-valued lazy attributes only
     * get an explanatory line in the generated code. Attributes that are neither lazy nor volatile
     * produce nothing.
     */
    private void generateCleanupLazyAndVolatileAttributesBody() throws GGenException
    {
        for (Attribute attribute : instanceAttributes)
        {
            getName(attribute);
            if(_generator.isLazyFeature(attribute))
            {
                if(upper(attribute) == 1)
                    genSetAttributeInitValue(attribute);
                else
                    line("// Attribute (array) won't be cleaned up: " + attribute.getName());
            }
            else
            {
                if(attribute.isVolatile())
                {
                    // The generated containsKey guard means get(...).remove(this) runs only for
                    // attribute names that have a volatile map.
                    sif("repository.getVolatileMaps().containsKey(\"" + getName(attribute) + "\")");
                    line("repository.getVolatileMaps().get(\"" + getName(attribute) + "\").remove(this); ");
                    eif();
                }
            }
        }            
    }
       
    /**
     * Gera o trecho de código Java responsável por atribuir o valor padrão (inicial), caso especificado pelo usuário, para o atributo.
     */
    private void genSetAttributeInitValue(Attribute attribute) throws GGenException
    {
        // Aplicando tipagem de acordo
        if (JMIUtil.isBoolean(attribute.getType()))         // Boolean
        {
            // Only non-lazy booleans are handled here; a lazy boolean produces no code.
            // Boolean.valueOf(null) is false, so a missing initial value means false.
            if (!_generator.isLazyFeature(attribute))
            {
                boolean initValue = Boolean.valueOf(attribute.getInitialValue()).booleanValue();
                // Non-lazy booleans live as bits in flag blocks. Value1 selects the block and
                // value2 the bit. For example, block 2 and bit 3 test "_flagBlock2" with mask
                // "(1<<3)". The condition is wrapped in "!(" when the initial value is true.
                Pair<Integer, Integer> blockInfo = _generator.getBooleanAttributeBlockInfo(thisCls, attribute);
                sif((initValue ? "!(" : "(") + JMIUtil.getBooleanValueFromByte("_flagBlock" + blockInfo.getValue1(),
                                                                               "(1<<" + blockInfo.getValue2() + ")", false) + ")");
                line(JMIUtil.mutator(attribute, Boolean.toString(initValue)) + ";");
                eif();
            }
        }
        else if (JMIUtil.isByte(attribute.getType()))   // Byte
        {
            byte initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Byte.valueOf(attribute.getInitialValue()).byteValue(): (byte)0;
            sif(initValue + " != " + vnameValue(attribute));
            // The "(byte)" cast is required because Java does not narrow an int literal in a
            // method argument; "(short)" below has the same reason.
            line(JMIUtil.mutator(attribute, "(byte)" + Byte.toString(initValue)) + ";");
            eif();
        }
        else if (JMIUtil.isInteger(attribute.getType()))    // Integer
        {
            int initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Integer.parseInt(attribute.getInitialValue()) : 0;
            sif(initValue + " != " + vnameValue(attribute));
            line(JMIUtil.mutator(attribute, Integer.toString(initValue))+ ";");
            eif();
        }
        else if (JMIUtil.isLong(attribute.getType()))   // Long
        {
                long initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Long.parseLong(attribute.getInitialValue()) : 0;
                sif(initValue + " != " + vnameValue(attribute));
                line(JMIUtil.mutator(attribute, Long.toString(initValue)) + ";");
                eif();
        }
        else if (JMIUtil.isShort(attribute.getType()))  // Short
        {
                short initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Short.valueOf(attribute.getInitialValue()).shortValue(): (short)0;
                sif(initValue + " != " + vnameValue(attribute));
                line(JMIUtil.mutator(attribute, "(short)" + Short.toString(initValue)) + ";");
                eif();
        }
        else if (JMIUtil.isFloat(attribute.getType()))  // Float
        {
                float initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Float.valueOf(attribute.getInitialValue()).floatValue() : (float)0;
                sif(initValue + " != " + vnameValue(attribute));
                // Float.toString yields e.g. "1.5", which is a double literal in Java, so the "f"
                // suffix is needed to pass it as a float.
                line(JMIUtil.mutator(attribute, Float.toString(initValue) + "f")+ ";");
                eif();
        }
        else if (JMIUtil.isDouble(attribute.getType())) // Double
        {
            double initValue = (attribute.getInitialValue() != null && attribute.getInitialValue().trim().length() != 0) ? Double.valueOf(attribute.getInitialValue()).doubleValue() : 0;
            sif(initValue + " != " + vnameValue(attribute));
            line(JMIUtil.mutator(attribute, Double.toString(initValue)) + ";");
            eif();
        }
        else if (JMIUtil.isDate(attribute.getType())) // Date
        {
            if (_generator.isLazyFeature(attribute))
            {
                Date initValue = MDFObjectUtil.convertToDate(attribute.getInitialValue());
                // An initial value that converts to time 0 is treated like no value and resets to
                // null.
                if (initValue != null && initValue.getTime() != 0)
                {
                    // The "l" suffix is needed because millisecond values, e.g. 1700000000000,
                    // exceed int range (2147483647).
                    sif(vnameValue(attribute) + " == null || " + vnameValue(attribute) + ".getTime() != " + initValue.getTime() + "l");
                    line(JMIUtil.mutator(attribute, "new " + Date.class.getCanonicalName() + "(" + initValue.getTime() + "l)")+ ";");
                }
                else
                {
                    sif(vnameValue(attribute) + " != null");
                    line(JMIUtil.mutator(attribute, "null")+ ";");
                }
                eif();
            }
            else
            {
                // Non-lazy dates are stored in five byte fields, vname_0 to vname_4. Each is
                // compared with the matching byte from getByteFromDate.
                Date initValue = MDFObjectUtil.convertToDate(attribute.getInitialValue());
                if (initValue != null && initValue.getTime() != 0)
                {
                    byte[] byteFromDate = MDFObjectUtil.getByteFromDate(initValue);
                    sif(vname(attribute) + "_0 != " + byteFromDate[0] + " || " +
                        vname(attribute) + "_1 != " + byteFromDate[1] + " || " +
                        vname(attribute) + "_2 != " + byteFromDate[2] + " || " +
                        vname(attribute) + "_3 != " + byteFromDate[3] + " || " +
                        vname(attribute) + "_4 != " + byteFromDate[4]);
                    line(JMIUtil.mutator(attribute, "new " + Date.class.getCanonicalName() + "(" + initValue.getTime() + "l)") + ";");
                }
                else
                {
                    // All five bytes being 0 is treated as the null state, so any non-zero byte
                    // triggers the reset to null.
                    sif(vname(attribute) + "_0 != 0 || " +
                        vname(attribute) + "_1 != 0 || " +
                        vname(attribute) + "_2 != 0 || " +
                        vname(attribute) + "_3 != 0 || " +
                        vname(attribute) + "_4 != 0");
                    line(JMIUtil.mutator(attribute, "null") + ";");
                }
                eif();
            }
        }
        else if (JMIUtil.isSimpleDate(attribute.getType())) // SimpleDate
        {
            Date initValue = MDFObjectUtil.convertToDate(attribute.getInitialValue());
            if (initValue != null && initValue.getTime() != 0)
            {
                sif(vnameValue(attribute) + " == null || " + vnameValue(attribute) + ".getTime() != " + initValue.getTime() + "l");
                line(JMIUtil.mutator(attribute, "new " + SimpleDate.class.getCanonicalName() + "(" + initValue.getTime() + "l)")+ ";");
            }
            else
            {
                sif(vnameValue(attribute) + " != null");
                line(JMIUtil.mutator(attribute, "null")+ ";");
            }
            eif();
        }
        else if (JMIUtil.isStruct(attribute.getType()))     // Struct
        {
                // Structs ignore the initial value and always reset to null. The check is on the
                // raw field from vname, not vnameValue.
                sif(vname(attribute) + " != null");
                line(JMIUtil.mutator(attribute, "null") + ";");
                eif();
        }
        else if (JMIUtil.isString(attribute.getType()))      // Strings
        {
            // Only a null initial value resets to null; an empty string is kept as "".
            if(attribute.getInitialValue() == null)
            {
                sif(vnameValue(attribute) + " != null");
                line(JMIUtil.mutator(attribute, "null") + ";");
            }
            else
            {
                // The literal is placed first in equals so a null current value compares without
                // throwing.
                sif("! \"" + attribute.getInitialValue() +"\".equals(" + vnameValue(attribute) + ")");
                line(JMIUtil.mutator(attribute, "\"" + attribute.getInitialValue() + "\"") + ";");
            }
            eif();
        }
        else if (JMIUtil.isBigDecimal(attribute.getType()))     // BigDecimal
        {
            sif(vnameValue(attribute) + " != null");
            line(JMIUtil.mutator(attribute, "null") + ";");
            eif();
        }
        else if (JMIUtil.isBigInteger(attribute.getType()))     // BigInteger
        {
            sif(vnameValue(attribute) + " != null");
            line(JMIUtil.mutator(attribute, "null") + ";");
            eif();
        }
        else if (JMIUtil.isRichText(attribute.getType()))     // RichText
        {
            sif(vnameValue(attribute) + " != null");
            line(JMIUtil.mutator(attribute, "null") + ";");
            eif();
        }
        else if (JMIUtil.isBoxed(attribute.getType()))     // Boxed
        {
            sif(vnameValue(attribute) + " != null");
            line(JMIUtil.mutator(attribute, "null") + ";");
            eif();
        }
        else if (JMIUtil.isEnum(attribute.getType()))     // Enumeration
        {
            // A null or blank initial value resets the enum to null.
            if (attribute.getInitialValue() == null || attribute.getInitialValue().trim().isEmpty())
            {
                sif(vnameValue(attribute) + " != null");
                line(JMIUtil.mutator(attribute, "null") + ";");
            }
            else
            {
                String initialValue = attribute.getInitialValue().trim();
                EnumerationType enumerationType = (EnumerationType)attribute.getType();
                String enumEntry = null;
                for (Object labelObject : enumerationType.getLabels())
                {
                    String label = (String)labelObject;
                    // Labels are matched case-insensitively against the trimmed initial value; the
                    // first match wins.
                    if (label.equalsIgnoreCase(initialValue))
                    {
                        // The constant name is built from the package, the interface name, "Enum."
                        // when enum interface support is on (else "."), and the unprefixed label
                        // after getId3.
                        enumEntry =  _jmi.javaInterfacePackage(enumerationType.getContainer()) + "." + _jmi.nameOfInterface(enumerationType)
                                                 + (_jmi.hasEnumInterfaceSupport() ? "Enum." : ".")
                                                 + NameUtil.getId3(JMIUtil.unprefixEnumLabel(enumerationType, label));
                        break;
                    }
                }
                // An unmatched initial value fails generation here instead of emitting code that
                // does not compile.
                if (enumEntry == null) throw new GGenException("unable to match initial-value \"" + initialValue + "\" as entry in enum " + enumerationType.getName());
                // The generated code compares enum constants by reference.
                sif(vnameValue(attribute) + " != " + enumEntry);
                line(JMIUtil.mutator(attribute, enumEntry) + ";");
            }
            eif();
        }
        else
        {
            throw new GGenException("the default value could not not be assigned cause the type is not implemented here! " +
                                                            "attributeName=" + attribute.getName() +
                                                            " type=" + attribute.getType().getName());
        }
    }
    
    /**
     * Emits detachModelReferences. It nulls MofClass-typed attributes and association ends. Lazy
     * multi-valued ends are handed to repository.detachLazyFeature under their constant name. The
     * super call comes last, after this class's references are cleared.
     */
    private void generateDetachModelReferences() throws GGenException
    {
        // detach all model references actively
        line("public void detachModelReferences()");
        sblock();
        for (Attribute attribute : instanceAttributes)
        {
            if (attribute.getType() instanceof MofClass)
            {
                line(vnameAssignment(attribute, "null", false) + ";");
            }
        }
        for (AssociationEnd associationOtherEnd : instanceOtherEnds)
        {
            if (_generator.isLazyFeature(associationOtherEnd) && JMIUtil.isMultiple(associationOtherEnd))
            {
                line("repository.detachLazyFeature(" + NameUtil.getConstantName(JMIUtil.getName(associationOtherEnd)) + ", this);");
            }
            else
            {
                // don't clean up the child side of composites
                if(!isComposite(associationOtherEnd))
                {
                    line(vnameAssignment(associationOtherEnd, "null", false) + ";");
                }
            }
        }

        line("super.detachModelReferences();");
        eblock();
    }


    /**
     * Emits mdfGetElementContents, the children of this object. These are the MofClass-typed
     * attributes and the ends whose opposite end is COMPOSITE. Upper bound 1 uses add; any other
     * bound uses addAll.
     */
    private void generateCompositionSupport()
    {
        line("public Set mdfGetElementContents()");
        sblock();
        line("Set ret = super.mdfGetElementContents();");

        for (Attribute at : instanceAttributes)
        {
            if (at.getType() instanceof MofClass)
            {
                if (upper(at) == 1) {
                    line("ret.add(" + JMIUtil.getter(getName(at)) + ");");
                } else {
                    line("ret.addAll(" + JMIUtil.getter(getName(at)) + ");");
                }
            }
        }
        for (AssociationEnd oe : instanceOtherEnds)
        {
            AssociationEnd te = JMIUtil.oppositeEnd(oe);

            // A COMPOSITE aggregation on the opposite end makes this object the owner, so the
            // objects at oe are its children.
            if (AggregationKindEnum.COMPOSITE == te.getAggregation())
            {
                String nm = _jmi.genName(oe);
                if (oe.getMultiplicity().getUpper() == 1)
                {
                    line("ret.add(" + JMIUtil.getter(nm) + ");");
                }
                else
                {
                    line("ret.addAll(" + JMIUtil.getter(nm) + ");");
                }
            }
        }
        // remove null childs
        line("ret.remove( null );");

        line("return ret;");
        eblock();
    }

    /**
     * Same selection as mdfGetElementContents, but each member goes through
     * mdfInternalAddLoadedArtifact(List), which decides what is added to ret.
     */
    private void generateLoadedCompositionSupport()
    {
        line("public Set<" + MDFObject.class.getCanonicalName() + "> mdfGetLoadedElementContents()");
        sblock();
        line("Set<" + MDFObject.class.getCanonicalName() + "> ret = super.mdfGetLoadedElementContents();");

        for (Attribute at : instanceAttributes)
        {
            if (at.getType() instanceof MofClass)
            {
                if (upper(at) == 1) {
                    generateAddForNonMDFProxy(at);
                } else {
                    generateAddForNonMDFProxyList(at);
                }
            }
        }
        for (AssociationEnd oe : instanceOtherEnds)
        {
            AssociationEnd te = JMIUtil.oppositeEnd(oe);

            if (AggregationKindEnum.COMPOSITE == te.getAggregation())
            {
                if (oe.getMultiplicity().getUpper() == 1)
                {
                    generateAddForNonMDFProxy(oe);
                }
                else
                {
                    generateAddForNonMDFProxyList(oe);
                }
            }
        }

        // remove null values
        line("ret.remove( null );");

        line("return ret;");
        eblock();
    }

    /**
     * Same selection again, using getterInternal for single values and MDFListImpl.internalGetList
     * for lists. This requires that the list getters return an MDFListImpl.
     */
    private void generateInternalCompositionSupport()
    {
        line("/**");
        line("/* DO NOT USE!!! stictly internal method");
        line("/* these method is used to get children without dynamically loading the real artefacts");
        line("/* the returned list may contain @link MDFObjectProxy objects");
        line("*/");
        line("public Set mdfGetInternalElementContents()");
        sblock();
        line("Set ret = super.mdfGetInternalElementContents();");

        for (Attribute at : instanceAttributes)
        {
            if (at.getType() instanceof MofClass)
            {
                if (upper(at) == 1) {
                    line("ret.add(" + JMIUtil.getterInternal(getName(at)) + ");");
                } else {
                    line("ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + JMIUtil.getter(getName(at)) + ").internalGetList());");
                }
            }
        }
        for (AssociationEnd oe : instanceOtherEnds)
        {
            AssociationEnd te = JMIUtil.oppositeEnd(oe);

            if (AggregationKindEnum.COMPOSITE == te.getAggregation())
            {
                if (oe.getMultiplicity().getUpper() == 1)
                {
                    line("ret.add(" + JMIUtil.getterInternal(_jmi.genName(oe)) + ");");
                }
                else
                {
                    line("ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + JMIUtil.getter(_jmi.genName(oe)) + ").internalGetList());");
                }
            }
        }
        // remove null childs
        line("ret.remove( null );");

        line("return ret;");
        eblock();
    }

    /**
     * Emits mdfContainsInvisbleElementContents. It returns true as soon as super or any direct
     * child reports invisibility, and false only after every child has been checked.
     */
    private void generateCheckForInvisibleElementContents()
    {
        line("/**");
        line("/* This method is used to check if at least one of the direct children of this artifact is not visible for the user");
        line("*/");
        line("public boolean mdfContainsInvisbleElementContents()");
        sblock();
        sif("super.mdfContainsInvisbleElementContents()");
            line("return true;");
        eif();

            for (Attribute at : instanceAttributes)
            {
                if (at.getType() instanceof MofClass)
                {
                    if (upper(at) == 1) {
                        final String getterInternal = JMIUtil.getterInternal(getName(at));
                        // A single child counts as invisible if it is a not-visible proxy or an
                        // MDFObject without read access. The internal getter is evaluated up to
                        // three times in the generated expression.
                        line("if(" + getterInternal + " instanceof " + MDF_NOT_VISIBLE_OBJECT_PROXY + " || ("
                             + getterInternal + " instanceof " + MDF_OBJECT + " && !((" + MDF_OBJECT + ")" + getterInternal + ").hasReadAccess()" + ")) return true;");
                    } else {
                        // List children delegate to MDFListImpl.containsInvisibleElements, so the
                        // list getter must return an MDFListImpl.
                        line("if(((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(getName(at)) + ").containsInvisibleElements()) return true;");
                    }
                }
            }
            for (AssociationEnd oe : instanceOtherEnds)
            {
                AssociationEnd te = JMIUtil.oppositeEnd(oe);

                if (AggregationKindEnum.COMPOSITE == te.getAggregation())
                {
                    if (oe.getMultiplicity().getUpper() == 1)
                    {
                        final String getterInternal = JMIUtil.getterInternal(_jmi.genName(oe));
                        line("if(" + getterInternal + " instanceof " + MDF_NOT_VISIBLE_OBJECT_PROXY + " || ("
                             + getterInternal + " instanceof " + MDF_OBJECT + " && !((" + MDF_OBJECT + ")" + getterInternal + ").hasReadAccess()" + ")) return true;");
                    }
                    else
                    {
                        line("if(((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter(_jmi.genName(oe)) + ").containsInvisibleElements()) return true;");
                    }
                }
            }

        line("return false;");
        eblock();
    }

        /**
         * Appends a call that passes the element's internal value to
         * mdfInternalAddLoadedArtifactList together with ret. The element is cast to
         * AssociationEnd.
         */
        private void generateAddForNonMDFProxyList(final ModelElement modelElement)
        {
            line("mdfInternalAddLoadedArtifactList(" + vnameInternalValue((AssociationEnd) modelElement) + ", ret);");
        }
        /**
         * Single-valued counterpart of generateAddForNonMDFProxyList, with the same cast.
         */
        private void generateAddForNonMDFProxy(final ModelElement modelElement)
        {
            line("mdfInternalAddLoadedArtifact(" + vnameInternalValue((AssociationEnd) modelElement) + ", ret);");
        }

    /**
     * Returns true when one end has upper bound 1 and the other end is a set, in either direction.
     * For example, te with upper 1 and oe a set gives true; two multi-valued ends give false.
     */
    protected boolean isRefSetAssociation(AssociationEnd te, AssociationEnd oe)
    {
        boolean isRefSet = (upper(te) == 1 && JMIUtil.isSet(oe));
        boolean isSetRef = (upper(oe) == 1 && JMIUtil.isSet(te));
        if (isRefSet || isSetRef) {
            return true;
        }
        return false;

    }



}
