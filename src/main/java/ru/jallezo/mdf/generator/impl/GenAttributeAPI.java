/*
 * Emits Java source for the attribute API of one metamodel class at one scope: backing fields,
 * reflective setter Method constants, accessors, mutators, unit accessors and name accessors.
 * generate picks the attributes to handle and sends each through generateAttribute, except stored,
 * non-lazy booleans. Those are gathered and emitted last by generateBooleanAttributes, which packs
 * them as bits into byte fields named _flagBlockN. The generated mutators share one sequence:
 * read-only and write-access guards, saving the old value as __saved, a change test, assignment,
 * then undo, change-log, container-sync, callback, event and marker steps. The names of flag-block
 * fields declared during the run collect in a list that a caller can read afterwards.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.log.Log;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

/**
 * Writes the members for one class and one scope. The inherited emit helpers (line, sline, cline,
 * sif, eif, sblock, eblock) are called in sequence, so the order of calls in each method is the
 * order of the generated source, and every opened block or if must be closed again.
 */
public class GenAttributeAPI extends GenMMInterfaceWriter {

    /**
     * The metamodel class being generated. It is also the context for tag lookups and names the
     * declaring class of the setter Method constants.
     */
    private MofClass thisCls = null;
    /**
     * Set at construction. It selects which classes generate scans, filters attributes by their
     * own scope, and makes classThisCls add the "Class" suffix at classifier level.
     */
    private ScopeKindEnum scope = null;
    /**
     * Names of the _flagBlockN fields declared in this run, in declaration order. A block that the
     * run enters partway through is not declared here and is not listed.
     */
    private List<String> _createdFlagBlocks = new ArrayList<String>();

    /**
     * Class attribute implementing and controlling class attribute generation
     *
     */
    public GenAttributeAPI(CommonState state, MofClass c, ScopeKindEnum scope) throws IOException {
        super(state);
        this.scope = scope;
        this.thisCls = c;
    }

    /**
     * Selects the classes whose attributes belong in this generated type, then emits every
     * non-internal attribute of the configured scope. For any scope other than instance or
     * classifier level the class set stays empty and nothing is emitted.
     */
    public void generate() throws GGenException {
        List<Attribute> booleanAttributes = new ArrayList<Attribute>();
        // The TreeSet iterates in ModelElementComparator order and drops classes the comparator
        // treats as equal, so a class reached along several supertype paths is scanned once. The
        // bit positions of packed booleans follow this order.
        Set<MofClass> supertypes = new TreeSet<MofClass>(new ModelElementComparator());
        if (ScopeKindEnum.INSTANCE_LEVEL == scope) {
            // At instance level only the classes returned by utilNotImpl, for thisCls and the
            // class it extends, are scanned.
            supertypes.addAll(notImpl());
        } else if (ScopeKindEnum.CLASSIFIER_LEVEL == scope) {
            // At classifier level the full supertype closure plus thisCls is scanned. The raw Set
            // cast lets the helper fill the typed set.
            GenMM.getAllSupertypes(thisCls, (Set) supertypes);
            supertypes.add(thisCls);
        }
        // Becomes true once the freezing-point API has been emitted, so that API is emitted for
        // the first tagged attribute only.
        boolean contextFreezingPoint = false;
        for (MofClass cl : supertypes) {
            for (Object m : cl.getContents()) {
                if (!(m instanceof Attribute)) {
                    continue;
                }
                // An attribute whose own scope differs from the configured scope belongs to the
                // other generated type and is skipped.
                if (scope != ((Attribute) m).getScope()) {
                    continue;
                }
                if (_generator.hasTag((ModelElement) m, MDFTag.INTERNAL)) {
                    continue;
                }
                // Only stored booleans can live in a flag bit. Volatile values come from the
                // repository's volatile map and lazy features take the general path, so both are
                // excluded here.
                if (JMIUtil.isBoolean(((Attribute) m).getType()) && !((Attribute) m).isVolatile() && !_generator.isLazyFeature((Attribute) m)) {
                    booleanAttributes.add((Attribute) m);
                } else {
                    generateAttribute((Attribute) m);
                }
                // This check runs after the attribute's own members were emitted or queued, so a
                // tagged attribute still gets its normal accessor and mutator.
                if (!_generator.hasTag((ModelElement) m, MDFTag.CONTEXT_FREEZING_POINT)) {
                    continue;
                }
                if (contextFreezingPoint == false) {
                    generateMDFContextFreezingPointAPI((Attribute) m);
                    contextFreezingPoint = true;
                    continue;
                }
                // A second tagged attribute, in any scanned class, stops generation with this
                // exception.
                throw new GGenException("There is more than one attribute tagged as context freezing point");
            }
        }
        // Booleans are emitted only after every other attribute, so their bits are assigned in one
        // contiguous run.
        if (!booleanAttributes.isEmpty()) {
            this.generateBooleanAttributes(booleanAttributes);
        }
    }

    /**
     * Gives each boolean a (block, bit) pair, declares byte fields as needed and records the pair
     * with the generator. It then emits the unit accessor, flag initializer, accessor, optional
     * mutator, name accessor and setter Method constant. Numbering continues after the booleans
     * already counted for the class and scope, so this class's bits follow those not generated
     * here.
     */
    private void generateBooleanAttributes(List<Attribute> booleanAttributes) throws GGenException {
        int flagPositionInBlock = 0;
        int blockNumber = 0;
        int allBooleanAttributeCount = getAllNonVolatileBooleanAttributesCount(this.thisCls, this.scope);
        // Bits below this start belong to booleans not generated in this run. Example: 11 booleans
        // in total and 3 here gives start 8, which is block 1, bit 0.
        flagPositionInBlock = allBooleanAttributeCount - booleanAttributes.size();
        // A negative start would mean this list holds more booleans than the counter reported for
        // the class and scope.
        assertTrue("More attributes will be created than are available.", flagPositionInBlock >= 0);
        // boolean attributes are packed as bits, eight per byte flag block
        blockNumber = (int) Math.floor(flagPositionInBlock / 8);
        flagPositionInBlock %= 8;
        for (Attribute at : booleanAttributes) {
            // A byte field is declared only when a bit 0 is reached. If the run starts mid-block,
            // for example at bit 5 of block 1, this run emits no declaration for that block.
            if (flagPositionInBlock == 0) {
                this.line(new StringBuilder().append("protected ").append(Byte.TYPE.getCanonicalName()).append(" ").append("_flagBlock").append(blockNumber).append("  = 0;").toString());
                this._createdFlagBlocks.add(new StringBuilder().append("_flagBlock").append(blockNumber).toString());
            }
            // Records the (block, bit) pair with the generator, keyed by this class and the
            // attribute.
            this._generator.putBooleanAttributeBlockInfo(this.thisCls, at, new Pair(Integer.valueOf(blockNumber), Integer.valueOf(flagPositionInBlock)));
            this.generateUnitAccessor(at);
            String initValue = at.getInitialValue();
            this.cline(at.getName());
            // Only the literal initial value "true" sets the bit. Any other value, including null,
            // leaves the byte at its initial 0. The emitted initializer ORs in the mask: bit 5
            // gives (byte) (1 << 5), which is 32.
            if (initValue != null && initValue.equals("true")) {
                this.sblock();
                this.line(new StringBuilder().append("_flagBlock").append(blockNumber).append(" |= (").append(Byte.TYPE.getCanonicalName()).append(") (1 << ").append(flagPositionInBlock).append(");").toString());
                this.eblock();
            }
            this.generateBooleanAccessor(at, blockNumber, flagPositionInBlock);
            // Only attributes with an upper bound of 1 get a setter.
            if (this.upper(at) == 1) {
                this.generateBooleanMutator(at, blockNumber, flagPositionInBlock);
            }
            // Advances the bit and wraps after 7. Bit 7 becomes 0 and the block number grows, so
            // the next attribute declares the next byte field.
            if ((flagPositionInBlock = ++flagPositionInBlock % 8) == 0) {
                flagPositionInBlock = 0;
                ++blockNumber;
            }
            this.generateNameAccessor(at);
            // The setter Method constant is emitted here because generateAttrVariables, which
            // emits it for other attributes, is not called on this path.
            this.attrSingleSetterMethod(at);
        }
    }

    /**
     * Only single or optional attributes of dual type get a setter here; all others get none.
     */
    private void generateBooleanMutator(Attribute at, int blockNumber, int flagPositionInBlock) {
        // The volatile branch emits setters whose bodies only throw. The non-volatile branch
        // writes the flag bit.
        if ((JMIUtil.isSingle(at) || JMIUtil.isOptional(at)) && JMIUtil.isDualType(at.getType())) {
            boolean isVolatile = ((MOFAttributeImpl) at).isVolatile();
            if (isVolatile) {
                generateScalarDualVolatileAttrMutator(at);
                generateObjTypeDualVolatileAttrMutator(at);
            } else {
                generateScalarDualBooleanMutator(at, blockNumber, flagPositionInBlock);
            }
        }
    }

    /**
     * Emits a setter that reads and writes one bit of a flag byte. The old value is read from the
     * bit first, and all further work runs only when the new value differs from it. The
     * notification steps follow the same order as in the other mutators of this class.
     */
    private void generateScalarDualBooleanMutator(Attribute at, int blockNumber, int flagPositionInBlock) {
        DataType dt = (DataType) JMIUtil.dereference(at.getType());
        // An optional boolean takes the object type of its interface and unboxes it into newValue.
        String param1 = JMIUtil.isOptional(at) ? this._jmi.type(dt) + " value" : JMIUtil.scalarType(dt) + " newValue";
        this.line(new StringBuilder().append("public void ").append(JMIUtil.mutator(at, param1)).toString());
        this.sblock();
        if (JMIUtil.isOptional(at)) {
            // Gives both parameter forms one local name, so the code emitted below refers only to
            // newValue.
            this.line("boolean newValue = value;");
        }
        // The read-only guard and the write-access guard both return silently, before the bit is
        // read or changed.
        this.generateCheckIsReadOnlyAccessable(at);
        this.generateShadowArtifactAttributeMutator(at, "newValue");
        if (this._jmi.isAuthorityCheck()) {
            this.sif(new StringBuilder().append("!hasWriteAccess(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(")").toString());
            this.line("return;");
            this.eif();
        }
        // Builds the expression that reads this attribute's bit. It is reused for __saved and for
        // the struct test.
        String boolFromByte = JMIUtil.getBooleanValueFromByte(new StringBuilder().append("_flagBlock").append(blockNumber).toString(),
                new StringBuilder().append("(1<<").append(flagPositionInBlock).append(")").toString());
        this.line(new StringBuilder().append(boolean.class.getCanonicalName()).append(" __saved = ").append(boolFromByte).toString());
        // The modifier wrapper opened here is closed by emodifierAttribute at the end, after the
        // change guard closes. The two calls must stay paired.
        this.smodifierAttribute(JMIUtil.getAttributeInfoConstant(at), "__saved", "newValue");
        // Everything up to the matching eif runs only when the bit changes, so setting the same
        // value produces no undo entry, log entry or event.
        this.sif("__saved != newValue");
        // setFlags builds an expression that sets or clears the mask depending on newValue, and
        // the result is assigned back to the block.
        this.line(new StringBuilder().append("_flagBlock").append(blockNumber).append(" = ").append(
                JMIUtil.setFlags(new StringBuilder().append("_flagBlock").append(blockNumber).toString(),
                        new StringBuilder().append("(1<<").append(flagPositionInBlock).append(")").toString(), "newValue")).toString());

        if (JMIUtil.isStruct(at.getType())) {
            this.sif(new StringBuilder().append(boolFromByte).append(" != newValue").toString());
            this.cline(new StringBuilder().append(boolFromByte).append(".mdfFreeze();").toString());
            this.eif();
        }
        this.sif("needUndo()");
        this.line(new StringBuilder().append("logPropertySet(").append(this.vname(at)).append("_setMethod, __saved, newValue);").toString());
        this.eif();

        // The auto-value-id notification is emitted only for attributes carrying that tag, and it
        // runs without a runtime guard.
        Tag autoValueIdTag = this._generator.getTags(at).get(MDFTag.AUTO_VALUE_ID);

        if (autoValueIdTag != null) {
            this.line(new StringBuilder().append("mdfAutoValueIdChanged(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", newValue);").toString());
        }

        // A missing attribute kind is treated as VERSION_ATTRIBUTE. The kind is written into the
        // generated calls as the enum's canonical class name, a dot and the constant name.
        Enum<?> attributeKind = (Enum) at.getAttributeKind();
        if (attributeKind == null) {
            attributeKind = AttributeKindEnum.VERSION_ATTRIBUTE;
        }

        this.sif("mdfNeedChangeLog()");
        this.line(new StringBuilder().append("mdfChangeLogAttributeChange(this, ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, newValue);").toString());
        this.eif();

        // Container sync calls are emitted only when the JMI settings enable container support.
        if (this._jmi.isGenerateContainerSupport()) {
            this.sif(" needContainerSync() ");
            this.line(new StringBuilder().append("syncAttributeChange(this, ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, newValue);").toString());
            this.eif();
        }

        this.generateModificationDocumentation(this.thisCls);

        // The values of the callback tag are passed on to build the strategy callback invocation.
        if (this._generator.hasTag(at, MDFTag.FEATURE_CHANGE_CALLBACK)) {
            Tag tag = this._generator.getTag(at, MDFTag.FEATURE_CHANGE_CALLBACK);
            List<?> values = tag.getValues();

            this.genereateStrategyCallbackInvokation(values, at);
        }

        this.sif("needEvent()");

        this.line(new StringBuilder().append("firePropertySet(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, newValue);").toString());
        this.eif();

        this.generateSetMarkerAttributes(at);

        // "newValue" is the name of the new value in the generated code.
        this.generatePropagateChangeMarkerChangeToParent(at, "newValue");

        // Closes the change guard opened by sif("__saved != newValue").
        this.eif();
        this.emodifierAttribute();
        this.eblock();
    }

    /**
     * Booleans that are neither single nor optional or not of dual feature type get no accessor here.
     */
    private void generateBooleanAccessor(Attribute at, int blockNumber, int flagPositionInBlock) throws GGenException {
        // The accessor filter tests isDualFeatureType on the attribute, while
        // generateBooleanMutator tests isDualType on the attribute's type.
        if ((JMIUtil.isSingle(at) || JMIUtil.isOptional(at)) && JMIUtil.isDualFeatureType(at)) {
            boolean isVolatile = ((MOFAttributeImpl) at).isVolatile();
            if (isVolatile) {
                this.generateSingleVolatileAttrAccessor(at);
            } else {
                this.generateSingleBooleanAccessor(at, blockNumber, flagPositionInBlock);
            }
        }
    }

    /**
     * Emits two methods. The public accessor applies the shadow, existence, special-value,
     * default-marker and read-access logic. The protected raw accessor only extracts the bit from
     * the flag byte. The public accessor returns through the raw accessor's name, so both must be
     * emitted together.
     */
    private void generateSingleBooleanAccessor(Attribute at, int blockNumber, int flagPositionInBlock) throws GGenException {
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateSingleBooleanAccessor").toString());
        StringBuffer buf = new StringBuffer();
        buf.append("public final ");
        DataType dt = (DataType) JMIUtil.dereference(at.getType());
        // Optional booleans expose the object type, so a missing value can be null. Single
        // booleans expose the scalar type.
        buf.append(JMIUtil.isOptional(at) ? this._jmi.type(dt) : JMIUtil.scalarType(dt));
        buf.append(" ");
        buf.append(JMIUtil.accessor(at));
        this.line(buf);
        this.sblock();

        this.generateShadowArtifactAccessor(at);

        this.line("checkExists();");

        // A special return value taken from the class's tags replaces the stored bit entirely.
        String specialAttributeReturnValue = this.getSpecialAttributeReturnValue(at);
        if (specialAttributeReturnValue != null) {
            this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(specialAttributeReturnValue).append(";").toString());
        } else if (this._jmi.isAuthorityCheck()) {
            this.sif(new StringBuilder().append("hasReadAccess(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(")").toString());
            this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(JMIUtil.internalBooleanFlagFieldAccessorName(at)).append(";").toString());
            this.eif();
            String initValue = at.getInitialValue();
            StringBuffer initialValueBuf = new StringBuffer();
            this.processInitValue(at, initValue, initialValueBuf);
            // The returned expression is the text after the first '=' in what processInitValue
            // appended. If there is no '=', indexOf gives -1 and the whole buffer is used.
            this.line(new StringBuilder().append("return ").append(initialValueBuf.substring(initialValueBuf.indexOf("=") + 1, initialValueBuf.length())).toString());
        } else {
            this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(JMIUtil.internalBooleanFlagFieldAccessorName(at)).append(";").toString());
        }

        // Emitted after the return statements and before the method closes.
        generateRelaseTimeSliceLock();
        this.eblock();

        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateSingleBooleanAccessor").toString());
        // The raw bit reader is named by internalBooleanFlagFieldAccessorName, the same name the
        // public accessor returns through.
        this.line(new StringBuilder().append("protected boolean ").append(JMIUtil.internalBooleanFlagFieldAccessorName(at)).toString());
        this.sblock();
        this.line(new StringBuilder().append("return ").append(JMIUtil.getBooleanValueFromByte(new StringBuilder().append("_flagBlock").append(blockNumber).toString(),
                new StringBuilder().append("(1<<").append(flagPositionInBlock).append(")").toString())).toString());
        this.eblock();
    }

    /**
     * Emits four overrides. The generated class reports itself as a possible freezing point, and
     * the freezing-point state maps onto the tagged attribute's own accessor and mutator. The name
     * test compares against the attribute's name and otherwise defers to the superclass.
     */
    private void generateMDFContextFreezingPointAPI(Attribute contextFreezingPointAttribute) {
        this.override();
        this.line("public boolean mdfCanBeContextFreezingPoint()");
        this.sblock();
        this.line("return true;");
        this.eblock();
        this.override();
        this.line("public boolean mdfIsContextFreezingPoint()");
        this.sblock();
        this.line(new StringBuilder().append("return ").append(JMIUtil.accessor(contextFreezingPointAttribute)).append(";").toString());
        this.eblock();
        this.override();
        this.line("public void mdfSetContextFreezingPoint(boolean contextFreezingPoint)");
        this.sblock();
        this.line(new StringBuilder().append(JMIUtil.mutator(contextFreezingPointAttribute, "contextFreezingPoint")).append(";").toString());
        this.eblock();
        this.override();
        this.line("public boolean mdfIsContextFreezingPointAttribute(String attributeName)");
        this.sblock();
        // The attribute name is placed into the string literal without escaping.
        this.sif(new StringBuilder().append("\"").append(JMIUtil.getName(contextFreezingPointAttribute)).append("\".equals(attributeName)").toString());
        this.line("return true;");
        this.eif();
        this.line("return super.mdfIsContextFreezingPointAttribute(attributeName);");
        this.eblock();
    }

    /**
     * Calls utilNotImpl with thisCls and the class from extendedClass. The result is the set of
     * classes that generate scans at instance level.
     */
    private Set<MofClass> notImpl() {
        return utilNotImpl(thisCls, extendedClass(thisCls));
    }


    @Override
    protected void generateAttribute(Attribute at) throws GGenException {
        this.generateUnitAccessor(at);
        this.generateAttrVariables(at);
        this.generateAttrAccessor(at);
        if (this.upper(at) == 1) {
            this.generateAttrMutators(at);
        }
        generateNameAccessor(at);
    }

    /**
     * Emits naming overrides for an attribute tagged as a name attribute. Which methods are
     * emitted depends on the attribute kind.
     */
    private void generateNameAccessor(Attribute at) throws GGenException {
        //checks for array or set
        if (JMIUtil.isMultiple(at) && _generator.hasTag(at, MDFTag.IS_NAME_ATTRIBUTE)) {
            Log.errorMessage("array-types cannot be used as of name-attribute {0}#{1}",
                    new Object[]{((ModelElement) at.getContainer()).getName(), at.getName()});
            return;
        }

        if (_generator.hasTag(at, MDFTag.IS_NAME_ATTRIBUTE)) {
            // A configuration attribute names the context. Its feature name is returned as an
            // escaped literal, and the context name comes from its getter.
            if (at.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) {
                this.override();
                this.line("public String mdfGetFeatureOfContextNameAttribute()");
                this.sblock();
                this.line(new StringBuilder().append("return \"").append(this.escapeStringLiteral(at.getName())).append("\";").toString());
                this.eblock();

                this.override();
                this.line("public String mdfGetContextName()");
                this.sblock();
                this.line(new StringBuilder().append("return ").append(JMIUtil.getter(JMIUtil.getName(at))).append(";").toString());
                this.eblock();
            } else if (at.getAttributeKind() == AttributeKindEnum.VERSION_ATTRIBUTE) {
                this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateNameAccessor").toString());
                this.line("public String refGetElementName()");
                this.sblock();
                this.line(new StringBuilder().append("return ").append(JMIUtil.getter(JMIUtil.getName(at))).append(";").toString());
                this.eblock();

                this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateNameAccessor").toString());
                this.line("public String mdfGetFeatureOfNameAttribute()");
                this.sblock();
                this.line(new StringBuilder().append("return \"").append(this.escapeStringLiteral(at.getName())).append("\";").toString());
                this.eblock();
            } else {
                // Any other kind, including a null kind, only logs an error and emits nothing.
                Log.errorMessage("Could not generate name accessor for attribute {0} because attributeKind is not supported!", new Object[]{at.getName()});
            }
        }
    }

    /**
     * Emits unitOf<Name>() when the attribute has a "unit" tag. The scan stops once both "unit"
     * and "unitRelation" have been seen. Until then, a later tag with the same id replaces an
     * earlier one; after that point later tags are not read.
     */
    private void generateUnitAccessor(Attribute at) {
        Tag unitTag = null;
        Tag unitRelationTag = null;
        for (Object tag : at.getTag()) {
            Tag mofTag = (Tag) tag;
            if ("unit".equals(mofTag.getTagId())) {
                unitTag = mofTag;
                if (unitRelationTag == null) {
                    continue;
                }
            } else {
                if (!"unitRelation".equals(mofTag.getTagId())) continue;
                unitRelationTag = mofTag;
                if (unitTag == null) continue;
            }
            break;
        }
        if (unitTag != null) {
            this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateUnitAccessor").toString());
            this.line(new StringBuilder().append("public final String unitOf").append(NameUtil.uname(at.getName())).append("()").toString());
            this.sblock();
            String unit = (String) unitTag.getValues().get(0);
            if (unitRelationTag != null) {
                String unitRelationName = (String) unitRelationTag.getValues().get(0);
                String unitGetter = JMIUtil.getter(unitRelationName);
                Namespace namespace = at.getContainer();
                if (namespace instanceof Classifier) {
                    // The relation tag names a reference on the containing class or one of its
                    // supertypes. If it is found, the generated method returns the referenced
                    // object's name, and falls back to the unit tag's value when the reference is
                    // unset or that name is null.
                    Reference reference = this.findReferenceOfMetaClass((Classifier) namespace, unitRelationName);
                    if (reference != null) {
                        this.line("String unitValueFromReference = null;");
                        this.sif(new StringBuilder().append(unitGetter).append(" != null").toString());
                        this.line(new StringBuilder().append("unitValueFromReference = ").append(unitGetter).append(".getName();").toString());
                        this.eif();
                        this.line(new StringBuilder().append("return unitValueFromReference != null ? unitValueFromReference : \"").append(this.escapeStringLiteral(unit)).append("\";").toString());
                    } else {
                        // Without a matching reference the generator logs the problem and emits a
                        // fixed return of the unit tag's value.
                        Log.errorMessage("reference to unit is not found. Class {0}, attribute {1}, tag value {2}", new Object[]{at.getContainer().getName(), at.getName(), unitRelationName});
                        this.cline("reference to unit can''t be found, return value from unit tag");
                        this.line(new StringBuilder().append("return \"").append(this.escapeStringLiteral(unit)).append("\";").toString());
                    }
                }
            } else {
                this.cline("relation to unit not defined, just return value from unit tag");
                this.line(new StringBuilder().append("return \"").append(this.escapeStringLiteral(unit)).append("\";").toString());
            }
            this.eblock();
        }
    }

    /**
     * Searches breadth-first from metaClass through its supertypes for the first Reference with
     * the given name, so the class itself is searched before any supertype. No visited set is
     * kept, so a class reachable along several paths is searched each time it is reached. Returns
     * null when nothing matches.
     */
    private Reference findReferenceOfMetaClass(Classifier metaClass, String referenceName) {
        LinkedList<Classifier> classes = new LinkedList<Classifier>();
        classes.add(metaClass);
        while (!classes.isEmpty()) {
            // Each queued Classifier is cast to MofClass.
            MofClass currentClass = (MofClass) classes.remove(0);
            classes.addAll(currentClass.getSupertypes());
            List contents = currentClass.getContents();
            for (Object object : contents) {
                if (!(object instanceof Reference) || !referenceName.equals(((Reference) object).getName())) continue;
                return (Reference) object;
            }
        }
        return null;
    }

    private String escapeStringLiteral(String literal) {
        StringBuffer escaped = new StringBuffer(literal.length() + 10);
        for (int i = 0; i < literal.length(); ++i) {
            char c = literal.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                escaped.append(c);
                continue;
            }
            String hexString = Integer.toHexString(c);
            escaped.append("\\u");
            escaped.append("0000".substring(hexString.length()));
            escaped.append(hexString);
        }
        return escaped.toString();
    }

    /**
     * Chooses the setter generator. Optional attributes get the object-typed mutator whatever
     * their type, and single attributes split by dual type and volatility. Attributes that are
     * neither optional nor single get no setter here.
     */
    private void generateAttrMutators(Attribute at) throws GGenException {
        if (JMIUtil.isOptional(at)) {
            generateOptionalAttrMutator(at);
        } else if (JMIUtil.isSingle(at)) {
            if (JMIUtil.isDualType(at.getType())) {  //dual
                boolean isVolatile = ((MOFAttributeImpl) at).isVolatile();
                if (isVolatile) {
                    generateScalarDualVolatileAttrMutator(at);
                    generateObjTypeDualVolatileAttrMutator(at);
                } else {
                    generateScalarDualAttrMutator(at);
                }
            } else {  // notdual
                boolean isVolatile = ((MOFAttributeImpl) at).isVolatile();
                if (isVolatile) {
                    generateObjTypeDualVolatileAttrMutator(at);
                } else {
                    generateObjTypeUnDualAttrMutator(at);
                }
            }
        }
    }

    /**
     * A multi-valued attribute gets a collection accessor. With an upper bound of 1, an optional
     * attribute gets an object-typed accessor, and a single one splits by dual feature type and
     * volatility.
     */
    private void generateAttrAccessor(Attribute at) throws GGenException {
        if (JMIUtil.isMultiple(at)) {
            generateMultipleAttrAccessor(at);
        } else if (this.upper(at) == 1) {
            if (JMIUtil.isOptional(at)) {
                generateOptionalAttrAccessor(at);
            } else if (JMIUtil.isSingle(at)) {
                if (JMIUtil.isDualFeatureType(at)) {
                    boolean isVolatile = ((MOFAttributeImpl) at).isVolatile();
                    if (isVolatile) {
                        this.generateSingleVolatileAttrAccessor(at);
                    } else {
                        this.generateSingleAttrAccessor(at);
                    }
                } else {  // notdual
                    boolean isVolatile = ((MOFAttributeImpl) at).isVolatile();
                    if (isVolatile) {
                        generateSingleNotDualVolatileAttrAccessor(at);
                    } else {
                        generateSingleNotDualAttrAccessor(at);
                    }
                }//notdual      
            }
        }// if upper==1
    }

    /*
     * generates accessor for objects with notdual type
     */
    private void generateSingleNotDualVolatileAttrAccessor(Attribute at) throws GGenException {
        // The emitted accessor looks up the repository's volatile map under this attribute's
        // constant and takes this object's entry. It falls back to the initial value as an object
        // when there is no map or no entry. No field is read, and generateAttrVariables declares
        // no field for volatile attributes.
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateSingleNotDualVolatileAttrAccessor").toString());
        StringBuffer buf = new StringBuffer();
        buf.append("public final ");
        buf.append(this._jmi.type(at.getType()));
        buf.append(" ");
        buf.append(JMIUtil.accessor(at));
        this.line(buf);
        this.sblock();
        this.line(new StringBuilder().append(this._jmi.type(at.getType())).append(" res = null;").toString());
        this.line(new StringBuilder().append(MDFVolatileMap.class.getCanonicalName()).append(" volatileMap = (").append(MDFVolatileMap.class.getCanonicalName()).append(
                ")repository.checkVolatileAttributeMap(").append(NameUtil.getConstantName(at.getName())).append(");").toString());
        this.sif("volatileMap != null");
        this.line(new StringBuilder().append("res = (").append(this._jmi.type(at.getType())).append(") volatileMap.get(this);").toString());
        this.eif();
        this.sif("res == null");
        this.line(new StringBuilder().append("res = ").append(getInitValueAsObject(at)).append(";").toString());
        this.eif();
        this.line("return res;");
        this.eblock();
    }

    /**
     * Declares the storage for one attribute. A multi-valued attribute gets a collection field and
     * its getter. A lazy or volatile single attribute gets no field. A non-volatile single
     * attribute also gets the setter Method constant used by undo logging. A non-multiple
     * attribute whose upper bound is not 1 stops generation, and the message includes its XMI id.
     */
    private void generateAttrVariables(Attribute at) throws GGenException {

        if (JMIUtil.isMultiple(at)) {
            this.attrVarForMultiple(at);
            generateGetter(at);

        } else if (upper(at) == 1) {
            if (!_generator.isLazyFeature(at) && !((MOFAttributeImpl) at).isVolatile()) {
                // Non-lazy dates are stored as five byte fields instead of one object field.
                if (JMIUtil.isDate(at.getType())) {
                    this.attrVarForDate(at);
                } else {
                    this.attrVarForSingle(at);
                }
            }
            if (!((MOFAttributeImpl) at).isVolatile()) {
                attrSingleSetterMethod(at);
            }
        } else {
            throw new RuntimeException("unrecognized upper bound: " + upper(at) + " xmi.id: " + at.getXMIID());
        }
    }

    /**
     * Declares the collection field, initialised to null. The emitted trailing comment names the
     * getter that serves it.
     */
    private void attrVarForMultiple(Attribute at) {
        _jmi.genCollectionId(at);
        _jmi.genName(at);
        cline("generateAssociationEnd check when here ??? Xy 20030807 (2)");
        sline(new StringBuilder().append("protected ").append(this.colType(at)).append(" ").append(
                this.vname(at)).append(" = null; // will be generated in get").append(JMIUtil.getter(this._jmi.genName(at)))
                    .append(" (4)").toString());
    }

    /**
     * The emitted getter returns the field when it is set. Otherwise it returns a new wrapper over
     * this object for the attribute's collection id. The wrapper is not stored, so the field stays
     * null and each call builds another wrapper. With authority checks on, the restricted wrapper
     * also receives the attribute constant.
     */
    protected void generateGetter(Attribute at) {
        cline("colType getter changed by Xy 20030807");
        cline("generated in: GenAttributeAPI#generateGetter(Attribute)");
        line(new StringBuilder().append("public ").append(this.colType(at)).append(" ").append(JMIUtil.getter(this._jmi.genName(at)))
                .toString());
        sblock();
        sif(new StringBuilder().append(this.vname(at)).append("== null").toString());
        if (this._jmi.isAuthorityCheck()) {
            // sline starts a line and println finishes it, so the constructor call spans two emit
            // calls.
            sline(new StringBuilder().append("return new ").append(MDFRestrictedFeatureListWrapper.class.getCanonicalName()).append("( this, ").toString());
            println(new StringBuilder().append(this._jmi.genCollectionId(at)).append(", ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(this.isUnique(at)).append(");").toString());
        } else {
            sline(new StringBuilder().append("return new ").append(MDFFeatureListWrapper.class.getCanonicalName()).append("( this, ").toString());
            println(new StringBuilder().append(this._jmi.genCollectionId(at)).append(", ").append(this.isUnique(at)).append(");").toString());
        }
        pelse();
        line(new StringBuilder().append("return ").append(this.vname(at)).append(";").toString());
        eif();
        eblock();
    }

    /**
     * The collection accessor runs the shadow and existence checks and the default-marker return.
     * It then returns either the tag-defined special value or the getter's result, with no
     * read-access branch.
     */
    private void generateMultipleAttrAccessor(Attribute at) throws GGenException {
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateMultipleAttrAccessor").toString());
        String c = JMIUtil.javaCollectionInterface(this._jmi.type(at.getType()), at);
        this.line(new StringBuilder().append("public final ").append(c).append(" ").append(JMIUtil.accessor(at))
                .toString());
        this.sblock();

        this.generateShadowArtifactAccessor(at);
        this.line("checkExists();");
        this.generateIsDefaultValueReturn(at);

        String specialAttributeReturnValue = this.getSpecialAttributeReturnValue(at);
        if (specialAttributeReturnValue != null) {
            this.line(new StringBuilder().append("return ").append(specialAttributeReturnValue).append(";").toString());
        } else {
        	this.line(new StringBuilder().append("return ").append(JMIUtil.getter(this._jmi.genName(at))).append(";").toString());
        }

        generateRelaseTimeSliceLock();
        this.eblock();
    }

    /**
     * Returns the JMI (object) type, as the optional accessor of the interface, so a missing value
     * can be null.
     */
    private void generateOptionalAttrAccessor(Attribute at) throws GGenException {
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append(
                "#generateOptionalAttrAccessor").toString());
        this.sline("public final ");
        DataType dt = null;
        // A DataType is dereferenced before its type name is taken; any other classifier is named
        // directly.
        if (at.getType() instanceof DataType) {
            //if dual
            dt = (DataType) JMIUtil.dereference(at.getType());
            this.print(this._jmi.type(dt));
        } else { //notdual
            this.print(this._jmi.type(at.getType()));
        }
        this.println(new StringBuilder().append(" ").append(JMIUtil.accessor(at)).toString());
        this.sblock();

        this.generateShadowArtifactAccessor(at);

        this.line("checkExists();");

        String specialAttributeReturnValue = this.getSpecialAttributeReturnValue(at);
        if (specialAttributeReturnValue != null) {
            this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(specialAttributeReturnValue).append(";").toString());
        } else if (this._jmi.isAuthorityCheck()) {
            this.sif(new StringBuilder().append("hasReadAccess(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(")").toString());
            this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(this.vnameValue(at)).append(";").toString());
            this.eif();
            String initValue = at.getInitialValue();
            StringBuffer initialValueBuf = new StringBuffer();
            this.processInitValue(at, initValue, initialValueBuf);
            this.line(new StringBuilder().append("return ").append(initialValueBuf.substring(initialValueBuf.indexOf("=") + 1, initialValueBuf.length())).toString());
        } else {
            this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(this.vnameValue(at)).append(";").toString());
        }

        generateRelaseTimeSliceLock();
        this.eblock();
    }

    /*
     * generates getter for dual types
     */
    private void generateSingleVolatileAttrAccessor(Attribute at) throws GGenException {
        // The declared return type is the scalar type, while res holds the object type read from
        // the volatile map. No shadow or existence check is emitted here.
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateSingleVolatileAttrAccessor").toString());
        StringBuffer buf = new StringBuffer();

        buf.append("public final ");
        DataType dt = (DataType) JMIUtil.dereference(at.getType());
        buf.append(JMIUtil.scalarType(dt));
        buf.append(" ");
        buf.append(JMIUtil.accessor(at));
        this.line(buf);
        this.sblock();
        String specialAttributeReturnValue = this.getSpecialAttributeReturnValue(at);
        if (specialAttributeReturnValue != null) {
            this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(specialAttributeReturnValue).append(";").toString());
        }
        else {
			this.generateIsDefaultValueReturn(at);

			this.line(new StringBuilder().append(this._jmi.type(at.getType())).append(" res = null;").toString());
			this.line(new StringBuilder().append(MDFVolatileMap.class.getCanonicalName()).append(" volatileMap = (").append(MDFVolatileMap.class.getCanonicalName()).append(
			        ")repository.checkVolatileAttributeMap(").append(NameUtil.getConstantName(at.getName())).append(");").toString());
			this.sif("volatileMap != null");
			this.line(new StringBuilder().append("res = (").append(this._jmi.type(at.getType())).append(") volatileMap.get(this);").toString());
			this.eif();
			this.sif("res == null");
			this.line(new StringBuilder().append("res = ").append(getInitValueAsObject(at)).append(";").toString());
			this.eif();
			this.line("return res;");
        }
        this.eblock();
    }

    /*
     * generates getter for dual types
     */
    private void generateSingleAttrAccessor(Attribute at) throws GGenException {
        // The initial value expression is computed first, because it is the return value for
        // callers without read access.
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateSingleAttrAccessor").toString());
        StringBuffer buf = new StringBuffer();
        buf.append("public final ");
        DataType dt = (DataType) JMIUtil.dereference(at.getType());
        buf.append(JMIUtil.scalarType(dt));
        buf.append(" ");
        buf.append(JMIUtil.accessor(at));
        this.line(buf);
        this.sblock();
        String initValue = at.getInitialValue();
        StringBuffer initialValueBuf = new StringBuffer();
        this.processInitValue(at, initValue, initialValueBuf);
        String defaultValFromMM = null;
        // Same split as elsewhere: the text after the first '=', or the whole buffer when there is
        // none.
        defaultValFromMM = initialValueBuf.substring(initialValueBuf.indexOf("=") + 1, initialValueBuf.length());

        this.generateShadowArtifactAccessor(at);

        this.line("checkExists();");

        String specialAttributeReturnValue = this.getSpecialAttributeReturnValue(at);
        if (specialAttributeReturnValue != null) {
            this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(specialAttributeReturnValue).append(";").toString());
        }
        else if (this._jmi.isAuthorityCheck()) {
            this.sif(new StringBuilder().append("hasReadAccess(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(")").toString());
			this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(this.vnameValue(at)).append(";").toString());
            this.eif();
            this.line(new StringBuilder().append("return ").append(defaultValFromMM).toString());
        } else {
			this.generateIsDefaultValueReturn(at);
            this.line(new StringBuilder().append("return ").append(this.vnameValue(at)).append(";").toString());
        }

        generateRelaseTimeSliceLock();
        this.eblock();
    }


    /**
     * Emits an early return of a repository-supplied default. This happens when the attribute has
     * a "DefaultMarker" marker tag and its marker attribute resolves. At run time it fires only
     * when the repository supports marker attributes, the marker's flag is set, and the repository
     * returns a non-null value. That value is converted from Object to the attribute's expression
     * type. Callers emit it just before their normal return, inside any read-access guard.
     */
    private void generateIsDefaultValueReturn(Attribute at) throws GGenException {
        GenMarkerAttributeTag<Tag> defaultTag = this.getMarkerTagByMarker(at, "DefaultMarker");
        if (defaultTag != null) {
            Attribute markerAtt = getMarkerAttribute(at, defaultTag);        
            if (markerAtt != null) {
            	String initValue = at.getInitialValue();
                StringBuffer initialValueBuf = new StringBuffer();
                processInitValue(at, initValue, initialValueBuf);
                this.sif(new StringBuilder().append("repository.supportsMarkerAttributes() && ").append(JMIUtil.internalBooleanFlagFieldAccessorName(markerAtt)).toString());
                this.line(new StringBuilder().append(Object.class.getCanonicalName()).append(" expression = ")
                        .append("repository.getDefaultValue(this, ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(_jmi.type(at.getType())).append(".class);").toString()); 
                this.sif("expression != null");               
                this.line(new StringBuilder().append("return ").append(this.convertObjectToExpression(at.getType() , "expression")).append(";").toString());
                this.eif();
                this.eif();
            }           
        }        		
    }

    /*
     * generates getter for objects with 'notdual' type
     */
    private void generateSingleNotDualAttrAccessor(Attribute at) throws GGenException {
		// The accessor for a stored, non-dual single attribute. A "generate.getter.final" property
		// of "false" drops the final modifier; any other value, or none, keeps it.
		this.cline(new StringBuilder().append(" generated by ").append(this.getClass().getSimpleName()).append("#generateSingleNotDualAttrAccessor").toString());
        Classifier type = at.getType();
        StringBuffer buf = new StringBuffer();
        if ("false".equals(this.getGenerator().getProperty("generate.getter.final"))) {
            buf.append("public ");
        } else {
            buf.append("public final ");
        }
        String initValue = at.getInitialValue();
        StringBuffer initialValueBuf = new StringBuffer();
        this.processInitValue(at, initValue, initialValueBuf);
        String defaultValFromMM = null;
        defaultValFromMM = initialValueBuf.substring(initialValueBuf.indexOf("=") + 1, initialValueBuf.length());
        // Inner data types return the stored value cast to their own type name. Other types
        // convert the stored value with expandedConvertObjectToExpression, which also receives the
        // lazy flag.
        if (this.isInnerDataType(at)) {
            this.line("//inner data type");
            String itype = this._jmi.typeInnerDataType((DataType) type);
            buf.append(itype);
            buf.append(" ");
            buf.append(JMIUtil.accessor(at));
            this.line(buf);
            this.sblock();

            this.generateShadowArtifactAccessor(at);

            this.line("checkExists();");

            String specialAttributeReturnValue = this.getSpecialAttributeReturnValue(at);
            if (specialAttributeReturnValue != null) {
                this.generateIsDefaultValueReturn(at);
                this.line(new StringBuilder().append("return ").append(specialAttributeReturnValue).append(";").toString());
            } 
            else if (this._jmi.isAuthorityCheck()) {
                this.sif(new StringBuilder().append("hasReadAccess(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(")").toString());
				this.generateIsDefaultValueReturn(at);
                this.line(new StringBuilder().append("return (").append(itype).append(")").append(this.vnameValue(at)).append(";").toString());
                this.eif();
                this.line(new StringBuilder().append("return (").append(itype).append(")").append(defaultValFromMM).toString());
            } else {
				this.generateIsDefaultValueReturn(at);
                this.line(new StringBuilder().append("return (").append(itype).append(")").append(this.vnameValue(at)).append(";").toString());
            }
            generateRelaseTimeSliceLock();
            this.eblock();
        } else {
            buf.append(this._jmi.type(type));
            buf.append(" ");
            buf.append(JMIUtil.accessor(at));
            this.line(buf);
            this.sblock();

            this.generateShadowArtifactAccessor(at);

            this.line("checkExists();");

            String specialAttributeReturnValue = this.getSpecialAttributeReturnValue(at);
            if (specialAttributeReturnValue != null) {
                this.generateIsDefaultValueReturn(at);
                this.line(new StringBuilder().append("return ").append(specialAttributeReturnValue).append(";").toString());
            }
            else if (this._jmi.isAuthorityCheck()) {
                this.sif(new StringBuilder().append("hasReadAccess(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(")").toString());
                this.generateIsDefaultValueReturn(at);
                this.line(new StringBuilder().append("return ").append(
                        this.expandedConvertObjectToExpression(type, this.vnameValue(at), this._generator.isLazyFeature(at))).append(";").toString());
                this.eif();
                this.line(new StringBuilder().append("return ").append(defaultValFromMM).append(";").toString());
            } else {
				this.generateIsDefaultValueReturn(at);
                this.line(new StringBuilder().append("return ").append(
                        this.expandedConvertObjectToExpression(type, this.vnameValue(at), this._generator.isLazyFeature(at))).append(";").toString());
            }
            generateRelaseTimeSliceLock();
            this.eblock();
        }
    }

    /**
     * The object-typed mutator for optional attributes. Input is normalised first: dates through
     * stripMillisFromDate and strings through handleEmptyString. __saved is then taken from the
     * stored value after the guards. All further steps run only when the compare expression
     * reports a difference.
     */
    private void generateOptionalAttrMutator(Attribute at) throws GGenException {
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append(
                "#generateOptionalAttrMutator").toString());
        Classifier type = at.getType();
        String param = new StringBuilder().append(this.isInnerDataType(at) ? this._jmi.typeInnerDataType((DataType) type) : this._jmi.type(type)).append(" value").toString();
        this.line(new StringBuilder().append("public final void ").append(JMIUtil.mutator(at, param)).toString());
        this.sblock();
        this.generateShadowArtifactAttributeMutator(at, "value");// check is already inside if needed
        if (JMIUtil.isDate(at.getType())) {
            this.line(new StringBuilder().append(this.isInnerDataType(at) ? this._jmi.typeInnerDataType((DataType) type) : this._jmi.type(type)).append(" newValue = stripMillisFromDate(value);").toString());
        } else if (JMIUtil.isString(at.getType())) {
            this.line(new StringBuilder().append(this.isInnerDataType(at) ? this._jmi.typeInnerDataType((DataType) type) : this._jmi.type(type)).append(" newValue = handleEmptyString(value);").toString());
        } else {
            this.line(new StringBuilder().append(this.isInnerDataType(at) ? this._jmi.typeInnerDataType((DataType) type) : this._jmi.type(type)).append(" newValue = value;").toString());
        }
        this.generateCheckIsReadOnlyAccessable(at);
        //if Access is not allowed, just return without error.

        if (this._jmi.isAuthorityCheck()) {
            this.sif(new StringBuilder().append("!hasWriteAccess(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(")").toString());
            this.line("return;");
            this.eif();
        }

        // __saved is declared before the change guard, because the notifications and
        // handleLinkedValueChange refer to it.
        this.line(new StringBuilder().append(this.scalarOrDualType(at)).append(" __saved = ").append(this.vnameValue(at)).append(";").toString());
        this.smodifierAttribute(JMIUtil.getAttributeInfoConstant(at), "__saved", "value");
        this.sif(this.getCompareExpression(this.vnameValue(at), this.convertObjectToExpression(at, "newValue"), at.getType(), this._generator.isLazyFeature(at)));
        // Inside the change guard and before the assignment, rich text from another outermost
        // package is replaced by the result of importMDFRichText.
        this.genCheckRichText(at);
        
        this.line(new StringBuilder().append(this.vnameAssignment(at, this.convertObjectToExpression(at, "newValue"), false)).append(";").toString());

        // After the assignment, the new rich text is bound to this object's outermost package and
        // stored, and the previous value is marked for cleanup.
        if (JMIUtil.isRichText(at.getType())) {
        		sif(vnameValue(at)+" != null");
        			line(vnameValue(at)+".setOutermostPackage(this.mdfGetOutermostPackage());");
        			line(vnameValue(at)+".storeMDFRichText();");	
        		eif();
        		
        		sif("__saved != null");
					line("__saved.markRichTextAsCandidateForCleanup();");
        		eif();
        }
        
        // The emitted call passes __saved and newValue, so it must come after both are declared.
        this.handleLinkedValueChange(at);

        if (JMIUtil.isStruct(at.getType())) {
            this.sif(new StringBuilder().append(this.vname(at)).append(" != newValue").toString());
            this.cline(new StringBuilder().append(this.vname(at)).append(".mdfFreeze();").toString());
            this.eif();
        }
        //check if dependent
        this.genUnrefThis(null, new StringBuilder().append("((").append(this.castedType(at)).append(")__saved)").toString(),
                this.isComposite(at), this.name(at), true);

        // The old value is released by genUnrefThis just above, before the new value is
        // referenced. Both calls get the attribute's composite flag and name.
        this.genRefThis(null, new StringBuilder().append("((").append(this.castedType(at)).append(")newValue)").toString(),
                this.isComposite(at), this.name(at), true, null, null, null, null, "newValue");

        this.sif("needUndo()");
        this.line(new StringBuilder().append("logPropertySet(").append(this.vname(at)).append("_setMethod, __saved, ").append(this.convertObjectToExpression(at, "newValue")).append(");").toString());
        this.eif();

        Enum<?> attributeKind = (Enum) at.getAttributeKind();
        if (attributeKind == null) {
            attributeKind = AttributeKindEnum.VERSION_ATTRIBUTE;
        }

        this.sif("mdfNeedChangeLog()");
        this.line(new StringBuilder().append("mdfChangeLogAttributeChange(this, ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, ").append(this.convertObjectToExpression(at, "newValue")).append(");").toString());
        this.eif();

        if (this._jmi.isGenerateContainerSupport()) {
	        this.sif(" needContainerSync() ");
	        this.line(new StringBuilder().append("syncAttributeChange(this, ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, ").append(this.convertObjectToExpression(at, "newValue")).append(");").toString());
	        this.eif();
        }
        
        this.generateModificationDocumentation(this.thisCls);

        if (this._generator.hasTag(at, MDFTag.FEATURE_CHANGE_CALLBACK)) {
            Tag tag = this._generator.getTag(at, MDFTag.FEATURE_CHANGE_CALLBACK);
            List<?> values = tag.getValues();

            this.genereateStrategyCallbackInvokation(values, at);
        }

        this.sif("needEvent()");

        this.line(new StringBuilder().append("firePropertySet(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, ").append(this.convertObjectToExpression(at, "newValue")).append(");").toString());
        this.eif();

        this.generateSetMarkerAttributes(at);

        this.generatePropagateChangeMarkerChangeToParent(at, "newValue");

        // Closes the change guard; the next call closes the modifier wrapper opened after __saved.
        this.eif();
        this.emodifierAttribute();
        this.eblock();
    }

    /**
     * The mutator for stored scalar dual attributes. Unlike the object-typed mutators, it compares
     * first and captures __saved inside the change block. It also passes the field expression
     * itself as the old value to the modifier wrapper.
     */
    private void generateScalarDualAttrMutator(Attribute at) throws GGenException {
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateScalarDualAttrMutator").toString());
        DataType dt = (DataType) JMIUtil.dereference(at.getType());

        String param1 = new StringBuilder().append(JMIUtil.scalarType(dt)).append(" newValue").toString();
        this.line(new StringBuilder().append("public void ").append(JMIUtil.mutator(at, param1)).toString());
        this.sblock();
        this.generateShadowArtifactAttributeMutator(at, "newValue");
        //checks for readonly
        this.generateCheckIsReadOnlyAccessable(at);
        //if Access is not allowed, just return without error.
        if (this._jmi.isAuthorityCheck()) {
            this.sif(new StringBuilder().append("!hasWriteAccess(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(")").toString());
            this.line("return;");
            this.eif();
        }

        this.smodifierAttribute(JMIUtil.getAttributeInfoConstant(at), this.vnameValue(at), "newValue");
        this.sif(this.getCompareExpression(this.vnameValue(at), "newValue", at.getType(), this._generator.isLazyFeature(at)));
        // __saved is declared inside the change guard here, so only code emitted before the
        // matching eif may use it.
        this.line(new StringBuilder().append(this.scalarOrDualType(at)).append(" __saved = ").append(this.vnameValue(at)).append(";").toString());

        this.line(new StringBuilder().append(this.vnameAssignment(at, "newValue", false)).append(";").toString());

        this.handleLinkedValueChange(at);

        if (JMIUtil.isStruct(at.getType())) {
            this.sif(new StringBuilder().append(this.vname(at)).append(" != newValue").toString());
            this.cline(new StringBuilder().append(this.vname(at)).append(".mdfFreeze();").toString());
            this.eif();
        }
        this.sif("needUndo()");
        this.line(new StringBuilder().append("logPropertySet(").append(this.vname(at)).append("_setMethod, __saved, newValue);").toString());
        this.eif();

        Tag autoValueIdTag = this._generator.getTags(at).get(MDFTag.AUTO_VALUE_ID);

        if (autoValueIdTag != null) {
            this.line(new StringBuilder().append("mdfAutoValueIdChanged(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", newValue);").toString());
        }

        Enum<?> attributeKind = (Enum) at.getAttributeKind();
        if (attributeKind == null) {
            attributeKind = AttributeKindEnum.VERSION_ATTRIBUTE;
        }
        
        this.sif("mdfNeedChangeLog()");
        this.line(new StringBuilder().append("mdfChangeLogAttributeChange(this, ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, newValue);").toString());
        this.eif();

        if (this._jmi.isGenerateContainerSupport()) {
	        this.sif(" needContainerSync() ");
	        this.line(new StringBuilder().append("syncAttributeChange(this, ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, newValue);").toString());
	        this.eif();
        }
        
        this.generateModificationDocumentation(this.thisCls);

        if (this._generator.hasTag(at, MDFTag.FEATURE_CHANGE_CALLBACK)) {
            Tag tag = this._generator.getTag(at, MDFTag.FEATURE_CHANGE_CALLBACK);
            List<?> values = tag.getValues();

            this.genereateStrategyCallbackInvokation(values, at);
        }

        this.sif("needEvent()");

        this.line(new StringBuilder().append("firePropertySet(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, newValue);").toString());
        this.eif();

        this.generateSetMarkerAttributes(at);

        this.generatePropagateChangeMarkerChangeToParent(at, "newValue");

        this.eif();
        this.emodifierAttribute();
        this.eblock();
    }

    /**
     * Emits an mdfLinkedValueChanged call only when the generator lists this attribute among the
     * link targets of its containing class. The emitted call uses __saved and newValue, so callers
     * invoke this after both exist.
     */
    private void handleLinkedValueChange(Attribute at) throws GGenException {
        String classname = JMIUtil.getName(at.getContainer());
        // The map is keyed by the container's name. A class with no entry yields null, and nothing
        // is emitted.
        Set<String> linkedWithTargetAttributes = (Set) _generator.getLinkedWithAttributeTargets().get(classname);
        if (linkedWithTargetAttributes != null && linkedWithTargetAttributes.contains(JMIUtil.getName(at))) {
            String attribute = JMIUtil.getName(at);
            this.line(new StringBuilder().append("mdfLinkedValueChanged(\"").append(classname).append("\",\"").append(attribute).append("\",__saved,newValue);").toString());
        }
    }

    /*
     * generates mutator for attributes scalar type and dual value
     */
    private void generateScalarDualVolatileAttrMutator(Attribute at) {
        // Emits a scalar-typed setter whose generated body only throws RuntimeException, so
        // volatile values are never written through a generated setter.
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateScalarDualVolatileAttrMutator").toString());
        DataType dt = (DataType) JMIUtil.dereference(at.getType());

        String param1 = new StringBuilder().append(JMIUtil.scalarType(dt)).append(" newValue").toString();
        this.line(new StringBuilder().append("public void ").append(JMIUtil.mutator(at, param1)).toString());
        this.sblock();

        this.line("throw new RuntimeException(\"setter is not available for volatile Attributes!\");");

        this.eblock();
    }

    /*
     * generates mutator for Objects with dual type
     */
    private void generateObjTypeDualVolatileAttrMutator(Attribute at) {
        // The object-typed counterpart. Dual volatile attributes get both throwing setters;
        // non-dual volatile attributes get only this one.
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateObjTypeDualVolatileAttrMutator").toString());

        String param = new StringBuilder().append(this._jmi.type(at.getType())).append(" newValue").toString();
        this.line(new StringBuilder().append("public final void ").append(JMIUtil.mutator(at, param)).toString());
        this.sblock();

        this.line("throw new RuntimeException(\"setter is not available for volatile Attributes!\");");
        this.eblock();
    }

    /*
     * generates mutator for objects with not dual type
     */
    private void generateObjTypeUnDualAttrMutator(Attribute at) throws GGenException {
        // The object-typed mutator for non-dual single attributes. A non-lazy date is handled byte
        // by byte: the old value is rebuilt from the five byte fields and the new one is split
        // into them. Every other type compares and assigns the converted object.
        this.cline(new StringBuilder().append("generated by ").append(this.getClass().getSimpleName()).append("#generateObjTypeUnDualAttrMutator").toString());
        Classifier type = at.getType();
        String param = new StringBuilder().append(this.isInnerDataType(at) ? this._jmi.typeInnerDataType((DataType) type) : this._jmi.type(type)).append(" value").toString();
        this.line(new StringBuilder().append("public final void ").append(JMIUtil.mutator(at, param)).toString());
        this.sblock();
        this.generateShadowArtifactAttributeMutator(at, "value");// check is already inside if needed
        if (JMIUtil.isDate(at.getType())) {
            this.line(new StringBuilder().append(this.isInnerDataType(at) ? this._jmi.typeInnerDataType((DataType) type) : this._jmi.type(type)).append(" newValue = stripMillisFromDate(value);").toString());
        } else if (JMIUtil.isString(at.getType())) {
            this.line(new StringBuilder().append(this.isInnerDataType(at) ? this._jmi.typeInnerDataType((DataType) type) : this._jmi.type(type)).append(" newValue = handleEmptyString(value);").toString());
        } else {
            this.line(new StringBuilder().append(this.isInnerDataType(at) ? this._jmi.typeInnerDataType((DataType) type) : this._jmi.type(type)).append(" newValue = value;").toString());
        }
        //checks for readonly
        this.generateCheckIsReadOnlyAccessable(at);
        //if Access is not allowed, just return without error.
        if (this._jmi.isAuthorityCheck()) {
            this.sif(new StringBuilder().append("!hasWriteAccess(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(")").toString());
            this.line("return;");
            this.eif();
        }

        if (JMIUtil.isDate(at.getType()) && !this._generator.isLazyFeature(at)) {
            // For a field base x this emits: __saved = getDateFromByte(x_0, x_1, x_2, x_3, x_4).
            this.line(new StringBuilder().append(this.scalarOrDualType(at)).append(" __saved = getDateFromByte(").append(this.vname(at)).append("_0, ").append(this.vname(at)).append("_1, ").append(this.vname(at)).append("_2, ").append(this.vname(at)).append("_3, ").append(this.vname(at)).append("_4);").toString());
        } else {
            this.line(new StringBuilder().append(this.scalarOrDualType(at)).append(" __saved = ").append(this.vnameValue(at)).append(";").toString());
        }
        // The wrapper receives __saved as the old value and the unnormalised parameter value as
        // the new one.
        this.smodifierAttribute(JMIUtil.getAttributeInfoConstant(at), "__saved", "value");

        if (JMIUtil.isDate(at.getType()) && !this._generator.isLazyFeature(at)) {
            // Because the lazy flag passed is false, getCompareExpression yields
            // !compareDateWithByteDate(newValue, x_0, x_1, x_2, x_3, x_4), which tests the new
            // date against the stored bytes.
            this.sif(this.getCompareExpression("newValue", this.vname(at), at.getType(), false));

            // Writes the five bytes of the new date back. The emitted code reads indexes 0 to 4,
            // matching the five fields declared by attrVarForDate.
            this.line("byte[] bytearr = getByteFromDate(newValue);");
            this.line(new StringBuilder().append(this.vname(at)).append("_0 = bytearr[0];").toString());
            this.line(new StringBuilder().append(this.vname(at)).append("_1 = bytearr[1];").toString());
            this.line(new StringBuilder().append(this.vname(at)).append("_2 = bytearr[2];").toString());
            this.line(new StringBuilder().append(this.vname(at)).append("_3 = bytearr[3];").toString());
            this.line(new StringBuilder().append(this.vname(at)).append("_4 = bytearr[4];").toString());
        } else {
            // Here the rich-text import is emitted before the change guard, whereas the optional
            // mutator emits it inside the guard.
            this.genCheckRichText(at);
        	this.sif(this.getCompareExpression(this.vnameValue(at), this.convertExpressionToObject(at.getType(), "newValue"), at.getType(), this._generator.isLazyFeature(at)));
            this.line(new StringBuilder().append(this.vnameAssignment(at, this.convertExpressionToObject(at.getType(), "newValue"), false)).append(";").toString());
        }
        
        if (JMIUtil.isRichText(at.getType())) {
	    		sif(vnameValue(at)+" != null");
				line(vnameValue(at)+".setOutermostPackage(this.mdfGetOutermostPackage());");
				line(vnameValue(at)+".storeMDFRichText();");	
			eif();
			
			sif("__saved != null");
				line("__saved.markRichTextAsCandidateForCleanup();");
			eif();    	
        }

        if (JMIUtil.isStruct(at.getType())) {
            //for struct
            this.sif(new StringBuilder().append(this.vname(at)).append(" != ").append(this.convertObjectToExpression(at, "newValue")).toString());
            this.cline(new StringBuilder().append(this.vname(at)).append(".mdfFreeze();").toString());
            this.eif();
        }

        //check if dependent
        this.genUnrefThis(null, new StringBuilder().append("((").append(this.castedType(at)).append(")__saved)").toString(),
                this.isComposite(at), this.name(at), true);

        this.genRefThis(null, new StringBuilder().append("((").append(this.castedType(at)).append(")newValue)").toString(),
                this.isComposite(at), this.name(at), true, null, null, null, null, "newValue");

        // In this mutator the linked-value notification follows the reference updates.
        this.handleLinkedValueChange(at);

        this.sif("needUndo()");
        this.line(new StringBuilder().append("logPropertySet(").append(this.vname(at)).append("_setMethod, __saved, ").append(this.convertObjectToExpression(at, "newValue")).append(");").toString());
        this.eif();

        Enum<?> attributeKind = (Enum) at.getAttributeKind();
        if (attributeKind == null) {
            attributeKind = AttributeKindEnum.VERSION_ATTRIBUTE;
        }

        this.sif("mdfNeedChangeLog()");
        this.line(new StringBuilder().append("mdfChangeLogAttributeChange(this, ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, ").append(this.convertObjectToExpression(at, "newValue")).append(");").toString());
        this.eif();

        if (this._jmi.isGenerateContainerSupport()) {
	        this.sif(" needContainerSync() ");
	        this.line(new StringBuilder().append("syncAttributeChange(this, ").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, ").append(this.convertObjectToExpression(at, "newValue")).append(");").toString());
	        this.eif();
        }
        
        this.generateModificationDocumentation(this.thisCls);

        if (this._generator.hasTag(at, MDFTag.FEATURE_CHANGE_CALLBACK)) {
            Tag tag = this._generator.getTag(at, MDFTag.FEATURE_CHANGE_CALLBACK);
            List<?> values = tag.getValues();

            this.genereateStrategyCallbackInvokation(values, at);
        }

        this.sif("needEvent()");

        this.line(new StringBuilder().append("firePropertySet(").append(NameUtil.getConstantName(JMIUtil.getName(at))).append(", ").append(attributeKind.getClass().getCanonicalName()).append(".").append(attributeKind.name()).append(", __saved, ").append(this.convertObjectToExpression(at, "newValue")).append(");").toString());
        this.eif();

        this.generateSetMarkerAttributes(at);

        this.generatePropagateChangeMarkerChangeToParent(at, "newValue");

        this.eif();
        this.emodifierAttribute();
        this.eblock();
    }

    /**
     * Builds the changed-test for generated code. A non-lazy date is compared against five byte
     * fields named from parameter2. Strings, rich text, dates and simple dates use equalsSafely,
     * and everything else uses !=. Example: a and b give "!equalsSafely(a,b)" for a string type
     * and "a!= b" for an int.
     */
    private String getCompareExpression(String parameter1, String parameter2, Classifier classifier, boolean lazyFeature) {
    	Classifier actualClassifier = JMIUtil.dereference(classifier);  	
       	if (JMIUtil.isDate(actualClassifier) && !lazyFeature) {
    		return "!compareDateWithByteDate(" + parameter1 + ", " + parameter2 + "_0, "+ parameter2 + "_1, "+ parameter2 + "_2, "+ parameter2 + "_3, "+ parameter2 +"_4)";
    	} else {
    		if (JMIUtil.isString(actualClassifier) || JMIUtil.isRichText(actualClassifier) || JMIUtil.isDate(actualClassifier) || JMIUtil.isSimpleDate(actualClassifier)) {
    			return "!equalsSafely(" + parameter1 + "," + parameter2 + ")";
    		} else {
   				return parameter1 + "!= " + parameter2;    			    			
    		}    		
    	}
    }

    /**
     * For rich-text attributes, emits a guard that replaces newValue with
     * importMDFRichText(newValue). The guard fires when the value is non-null, has an outermost
     * package, and that package differs from this object's. newValue must be an assignable local
     * in the emitted code.
     */
    private void genCheckRichText(Attribute at) {
        if (JMIUtil.isRichText(at.getType())) {
    		sif("newValue != null && newValue.getOutermostPackage() != null && !this.mdfGetOutermostPackage().equals(newValue.getOutermostPackage())");
    		line("newValue = importMDFRichText(newValue);");
    		eif();
        }
    }

    /**
     * Declares the single-valued field. processInitValue appends the initializer to the same
     * buffer, and the accessors reuse the text after its '=' as their fallback return. Inner data
     * types use the attribute's JMI type; others use the creation type.
     */
    private void attrVarForSingle(Attribute at) throws GGenException {
        StringBuffer buf = new StringBuffer();
        buf.append("protected ");
        buf.append(this.isInnerDataType(at) ? this._jmi.type(at) : this.attributeTypeCreationType(at));
        buf.append(" ");
        buf.append(this.vname(at));
        String initValue = at.getInitialValue();
        this.processInitValue(at, initValue, buf);
        this.line(buf);
    }

    /**
     * Declares five byte fields, x_0 to x_4, holding the initial date converted to bytes. The
     * comment showing the readable date is emitted only when a date was parsed and it is not the
     * epoch. getByteFromDate must return at least five entries, including when the date is null.
     */
    private void attrVarForDate(Attribute attribute) {
        Date initialDate = MDFObjectUtil.convertToDate(attribute.getInitialValue());
        byte[] initValueAsBytes = MDFObjectUtil.getByteFromDate(initialDate);
        if (initialDate != null && initialDate.getTime() != 0) {
            this.cline("initial value: " + MDFObjectUtil.convertToString(initialDate));
        }

        // Five iterations, one per byte field; the count must match the indexes the date mutator
        // writes.
        for (int i = 0; i < 5; i++) {
            StringBuffer buf = new StringBuffer();
            buf.append("protected ");
            buf.append(this.isInnerDataType(attribute) ? this._jmi.type(attribute) : this.attributeTypeCreationType(attribute));
            buf.append(" ");
            buf.append(this.vname(attribute) + "_" + i);
            buf.append("=");
            buf.append(initValueAsBytes[i]);
            buf.append(";");
            this.line(buf);
        }
    }

    /**
     * Emits a line of the form private static final Method x_setMethod =
     * mdfGetMethod1(pkg.Cls.class, "setX", Type.class);, and the undo logging in the mutators
     * passes this constant. The parameter type must match the emitted setter's parameter. So inner
     * data types use their JMI type, optional attributes the object type, and all others
     * scalarOrDualType.
     */
    private void attrSingleSetterMethod(Attribute at) {
        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuilder().append("private static final Method ").append(this.vname(at)).toString());
        buf.append("_setMethod = mdfGetMethod1(");
        // classThisCls supplies the class literal, a comma and the opening quote. The mutator name
        // and the closing quote follow.
        buf.append(this.classThisCls());
        buf.append(JMIUtil.nameOfMutator(at));
        buf.append("\", ");
        // An optional attribute's setter takes the object type (see generateOptionalAttrMutator).
        buf.append(this.isInnerDataType(at) ? this._jmi.type(at) : JMIUtil.isOptional(at) ? this._jmi.type(at.getType()) : this.scalarOrDualType(at));
        buf.append(".class);");
        this.line(buf);
    }

    /**
     * Returns the package, a dot, and the generated class name from nameOfClass, with the suffix
     * "Class" at classifier level and no suffix otherwise. It then appends ".class, " and an
     * opening quote, which the caller closes.
     */
    private String classThisCls() {
        String result;
        String sfx = "";
        if (this.scope == ScopeKindEnum.CLASSIFIER_LEVEL) {
            sfx = "Class";
        }
        result = new StringBuilder().append(this._jmi.javaClassPackage(this.thisCls.getContainer())).append(".").append(
                this._jmi.nameOfClass(this.getName(this.thisCls), sfx)).append(".class, \"").toString();
        return result;
    }

    /**
     * Reads SET_ATTRIBUTE_RETURN_VALUE entries of the form tagId:returnValue. It returns the value
     * of the first entry whose tag id maps to a known MDFTag that thisCls carries, as checked by
     * hasTag with true. Returns null when nothing matches, and callers then use their normal
     * return.
     */
    private String getSpecialAttributeReturnValue(Attribute attribute) {
        MDFTag mdfTag;
        Tag tag = this._generator.getTag(attribute, MDFTag.SET_ATTRIBUTE_RETURN_VALUE);
        if (tag != null) {
            String[] split;
            List<String> values = tag.getValues();
            if (values != null) {
                for (String value : values) {
                    split = value.split(":");
                    // Entries that do not split into exactly two parts are skipped. "a:b:c" gives
                    // three parts, and "a:" gives one because split drops trailing empty strings.
                    if (split.length != 2) continue;
                    String targetTagId = split[0];
                    String returnValue = split[1];

                    mdfTag = MDFTag.valueOfTagId(targetTagId);
                    if (mdfTag == null || !this._generator.hasTag(this.thisCls, mdfTag, true)) continue;

                    return returnValue;

                }
            }
        }
        return null;
    }

    /**
     * For IS_READ_ONLY attributes, emits a guard that fires a refusal event and returns, unless
     * the repository currently allows read-only changes. It runs before any value is read or
     * written.
     */
    private void generateCheckIsReadOnlyAccessable(Attribute at) {
        if (this._generator.hasTag(at, MDFTag.IS_READ_ONLY)) {
            this.sif("!repository.isAllowedReadOnlyChange()");
            this.line(new StringBuilder().append("fireRefusedDueToReadOnlyAttributeChange(this,").append(NameUtil.getConstantName(this.getName(at))).append(");").toString());
            this.line("return;");
            this.eif();
        }
    }

    /**
     * Returns the live list, not a copy. Its contents are complete only after generate has run.
     */
    public List<String> getCreatedFlagBlocks() {
        return this._createdFlagBlocks;
    }

}
