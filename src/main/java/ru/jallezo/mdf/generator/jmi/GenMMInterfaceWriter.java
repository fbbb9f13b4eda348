/*
 * Emits the Java source text that a MOF model is turned into: interface members for attributes and
 * references (name constants, metadata-info constants, accessor and mutator signatures), plus code
 * fragments and expression strings that implementation writers reuse. Output goes through the
 * inherited line, sblock/eblock and sif/eif writers, so each generator method appends to the
 * current file in call order, and every opened block must be closed by the matching call. Type and
 * name mapping comes from the static _jmi utility, which all instances share, while tag and
 * laziness queries go to _generator. Methods such as vnameValue, vnameAssignment and the convert
 * helpers write nothing and only return strings, which callers splice into the lines they write.
 */
package ru.jallezo.mdf.generator.jmi;

import vellavex.log.Log;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.Parameter;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GeneratePlugin;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMWriter;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFMarkerAttributeInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;
import ru.jallezo.mdf.impl.MDFStructImpl;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;

/**
 * Generation of java interface for mof-model (class,package,association)
 */
public class GenMMInterfaceWriter extends GenMMWriter
{
	/**
	 * Declaration prefix for generated Method-typed constants; the caller appends the field name
	 * and its initializer.
	 */
	public static final String PRIV_METH = "private static final Method ";

	/**
	 * Fully qualified class names spliced into generated source, so the generated text can name
	 * these types without import statements.
	 */
	public static final String REF_OBJECT = RefObject.class.getName();
	public static final String OBJECT = "Object";
	public static final String REF_CLASS = RefClass.class.getName();
	public static final String MOF_CLASS = MofClass.class.getName();
	public static final String ASC_END = AssociationEnd.class.getName();
	public static final String REF_PACKAGE = RefPackage.class.getName();
	public static final String MDF_CLASS = MDFClass.class.getName();
	public static final String MDF_PACKAGE = MDFPackage.class.getName();
	public static final String MDF_OBJECT = MDFObject.class.getName();
	/**
	 * Modifier prefix for generated public final members.
	 */
	public static final String PUB_FIN = "public final ";
	public static final String REF_STRUCT = RefStruct.class.getName();
	public static final String REF_ENUM = RefEnum.class.getName();
	public static final String MDF_STRUCT_IMPL = MDFStructImpl.class.getName();
	public static final String REF_ASSOCIATION = RefAssociation.class.getName();
	public static final String MDF_BASE_OBJECT_IMPL = MDFBaseObjectImpl.class.getName();
	public static final String MDF_SIZE_CALCULATION_UTIL = MDFSizeCalculationUtil.class.getCanonicalName();
	/**
	 * Throws clause appended to generated method signatures whose bodies can raise the JMI
	 * NotFoundException.
	 */
	public static final String THROWS_NOT_FOUND = "throws "+NotFoundException.class.getName();

	/**
	 * util for data-types <-> java type mapping.
	 */
	public static JMIUtil _jmi = null;
	
	public static final String FLAG_BLOCK_NAME = "_flagBlock";
	public static final int FLAG_BLOCK_SIZE = 8;
	
	/**
	 * Prefix for the names of generated marker-attribute constants.
	 */
	protected static final String MARKER_ATTRIBUTE_PREFIX = "MARKER_ATTRIBUTE_" ;

	/**
	 * Targets the file given by pkg and file and installs theJmi as the static _jmi, so every
	 * instance, including ones built earlier, switches to this utility.
	 */
	public GenMMInterfaceWriter(GenMM generator, String pkg, String file, JMIUtil theJmi)
			throws IOException {
		super(generator, pkg, file);
		_jmi = theJmi;
	}

	/**
	 * Does not touch _jmi; the mapping methods then use whatever utility was installed last.
	 */
	public GenMMInterfaceWriter(CommonState theState)
	{
		super(theState);
	}
	

	/**
	 * True when the data type is declared inside a MOF class rather than a package;
	 * javaInterfacePackage(DataType) then takes the package of that class's container.
	 */
	public boolean isDataTypeInner(DataType dt)
	{
		return dt.getContainer() instanceof MofClass;
	}
	
	/**
	 * return opposite association-end
	 * 
	 * @param ae -
	 *            association-end (usually mete-data attribute)
	 * @return opposite association-end
	 */
	public AssociationEnd oppositeEnd(AssociationEnd ae)
	{
		AssociationEnd rc;
		// ae must be contained in an Association; a container of any other kind raises
		// ClassCastException here.
		Association a = (Association) ae.getContainer();
		Iterator i = a.getContents().iterator();
		// The scan keeps the first association end that is not ae by identity and skips other
		// contents; for ends [a, b], ae = a yields b and ae = b yields a. When ae is the only end,
		// the loop meets only ae, runs out and leaves rc null, which the check below turns into an
		// exception.
		while (true)
		{
			if (!i.hasNext())
			{
				rc = null;
				break;
			}
			Object o = i.next();
			if (!(o instanceof AssociationEnd))
				continue;
			rc = (AssociationEnd) o;
			if (rc != ae)
				break;
		}
		if (rc == null)
			throw new RuntimeException("bad model, association only with one end.");
		return rc;
	}

	/**
	 * @return variable name
	 */
	public String vname(ModelElement me)
	{
		// Both end and non-end elements pass the JMI-generated name to the String overload of
		// vname, which gives the name of the generated member variable.
		if (me instanceof AssociationEnd)
			return vname(_jmi.genName(me));
		else
			return vname(_jmi.genName(me));
	}

	/**
	 * @return variable name (get value)
	 */
	public String vnameValue(ModelElement me) throws GGenException
	{
		// Returns a Java expression that reads the feature inside generated code, which is not a
		// plain variable name when the feature is lazy or a composite end. Lazy features are
		// fetched from the repository on each read, and the time-slice wrapper around this is
		// added only when time-slice generation is on.
		if (me instanceof TypedElement)
		{
			if(_generator.isLazyFeature((TypedElement)me))
			{
				if (me instanceof Attribute)
				{
					Attribute attribute = (Attribute)me;
					// The attribute's initial value, rendered as a right-hand side, becomes the
					// third argument of getLazyFeature, so the generated read carries the model
					// default.
					CharSequence initValueRHS = GenMM.getInitialValueAsAssignmentRHS(attribute, attribute.getInitialValue(), _jmi, this);
					StringBuilder sb = new StringBuilder();
					sb.append("repository.getLazyFeature(");
					sb.append(NameUtil.getConstantName(attribute.getName()));
					sb.append(", "+genGetReferenceObjectForTimeSlice("this")+", ");
					sb.append(initValueRHS);
					sb.append(")");
					// With ignorePrimitives true the numeric and boolean kinds come back uncast,
					// so a lazy int attribute reads as the bare getLazyFeature call, while a
					// string or class type gets a cast to its generated type.
					return convertObjectToExpression(attribute.getType(), sb.toString(), true);
				}
				if (me instanceof Reference)
				{
					AssociationEnd ae = ((Reference)me).getReferencedEnd();
					// A lazy reference reads through its referenced end, so it produces the same
					// expression as that association end.
					return lazyNameValueOfAssociationEnd(ae);
				}
				if (me instanceof AssociationEnd)
				{
					AssociationEnd ae = (AssociationEnd)me;
					return lazyNameValueOfAssociationEnd(ae);
				}
			}
			if (me instanceof AssociationEnd)
			{
				// A non-lazy composite end has no variable of its own: its value lives in the
				// _mdfElementOwner field of the generated object.
				if (isComposite((AssociationEnd)me))
					return "_mdfElementOwner";
			}
		}
		// Non-lazy attributes, references, non-composite ends and elements that are not typed read
		// their own member variable.
		return vname(me);
	}
	
	/**
	 * @return name of internal variable in which the unmanaged value is stored
	 */
	private String lazyNameValueOfAssociationEnd(AssociationEnd ae)
	{
		// Multi-valued lazy ends fetch the collection with a longer argument list: the referring
		// object, whether the opposite end is TYPE_OF-tagged, collection ids and role constants,
		// then the unique flag of this end and the composite flag of the opposite end.
		if (JMIUtil.isMulti(ae))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("repository.getLazyFeature(");
			AssociationEnd otherAe = JMIUtil.oppositeEnd(ae);
			boolean isTypeOf = isTypeOf(otherAe);
			sb.append(genGetReferenceObjectForTimeSlice("this")+", "+isTypeOf+", ");
			// A navigable opposite end adds its own collection id and its role constant qualified
			// by the generated interface of this end's type; a non-navigable one leaves only this
			// end's id and role constant.
			if (otherAe.isNavigable())
			{
				_jmi.genName(otherAe);
				String thisRoleCollectionId = _jmi.genCollectionId(otherAe);
				// The qualifier is the interface of ae's type, where the name constant of the
				// opposite role is referenced from.
				String fullqualifiedOppositeTypeName = _jmi.getPackagePath(ae.getType().getContainer()) + "." + _jmi.nameOfInterface(ae.getType());
				String genFullQualifiedOtherRoleName = NameUtil.getConstantName(JMIUtil.getName(ae));
				String oppositeThisRoleName =  fullqualifiedOppositeTypeName + "." + NameUtil.getConstantName(JMIUtil.getName(otherAe));
				sb.append(_jmi.genCollectionId(ae) + ", " + genFullQualifiedOtherRoleName + ", " + thisRoleCollectionId + ", " + oppositeThisRoleName + ", "  + isUnique(ae) + ", " + isComposite(otherAe));
			}
			else
			{
				sb.append(_jmi.genCollectionId(ae)+", "+ NameUtil.getConstantName(JMIUtil.getName(ae))+", "+isUnique(ae) + ", " + isComposite(otherAe));
			}
			sb.append(")");
			return sb.toString();
		}
		// Single-valued lazy ends need only the end's name constant and the referring object.
		StringBuilder sb = new StringBuilder();
		sb.append("repository.getLazyFeature(");
		sb.append(NameUtil.getConstantName(ae.getName()));
		sb.append(", "+genGetReferenceObjectForTimeSlice("this"));
		sb.append(")");
		return sb.toString();
	}

	/**
	 * @return name of internal variable in which the unmanaged value is stored
	 */
	public String vnameInternalValue(AssociationEnd ae)
	{
		// Unlike vnameValue this gives the stored value itself: multi-valued lazy ends use
		// getLazyValueOfMultiFeature instead of getLazyFeature, and no cast or default value is
		// added.
		if(_generator.isLazyFeature(ae))
		{
			StringBuilder sb = new StringBuilder();
			if (JMIUtil.isMulti(ae))
				sb.append("repository.getLazyValueOfMultiFeature(");
			else
				sb.append("repository.getLazyFeature(");
			sb.append(NameUtil.getConstantName(ae.getName()));
			sb.append(", "+genGetReferenceObjectForTimeSlice("this"));
			sb.append(")");
			return sb.toString();
		}
		// All composite roles share the single _mdfElementOwner field, so the generated
		// conditional yields it only while this role is the current parent role, and null
		// otherwise.
		if (isComposite(ae))
		{
			return "(isCurrentParentRole("+NameUtil.getConstantName(JMIUtil.getName(ae))+") ? _mdfElementOwner : null)";
		}
		return vname(ae);
	}

	/**
	 * @return name of internal variable in which the unmanaged value is stored
	 */
	private String lazyAssignmentOfAssociationEnd(AssociationEnd ae, String __arg) throws GGenException
	{
		// Only single-valued ends can be written with one setLazyFeature call; a multi-valued end
		// stops generation with a GGenException naming the end and its type.
		if (JMIUtil.isMulti(ae))
		{
			throw new GGenException("Cannot generate assignment-expression for multiple associatione end \""+ae.getName()+"\" of meta-class \""+ae.getType().getName()+"\"");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("repository.setLazyFeature(");
		sb.append(NameUtil.getConstantName(ae.getName()));
		sb.append(", "+genGetReferenceObjectForTimeSlice("this")+",");
		sb.append(__arg);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * @return name of internal variable in which the unmanaged value is stored
	 */
	public String vnameAssignment(ModelElement me, String __arg, boolean proxy) throws GGenException
	{
		// Mirrors vnameValue for writes: returns a Java statement without trailing semicolon that
		// stores __arg into the feature. Lazy attributes write through setLazyFeature with the
		// initial value appended, while lazy references and ends go through
		// lazyAssignmentOfAssociationEnd.
		if (me instanceof TypedElement)
		{
			if(_generator.isLazyFeature((TypedElement)me))
			{
				if (me instanceof Attribute)
				{
					Attribute attribute = (Attribute)me;
					CharSequence initValueRHS = GenMM.getInitialValueAsAssignmentRHS(attribute, attribute.getInitialValue(), _jmi, this);
					StringBuilder sb = new StringBuilder();
					sb.append("repository.setLazyFeature(");
					sb.append(NameUtil.getConstantName(attribute.getName()));
					sb.append(", "+genGetReferenceObjectForTimeSlice("this")+", ");
					sb.append(__arg);
					sb.append(",");
					sb.append(initValueRHS);
					sb.append(")");
					return sb.toString();
				}
				if (me instanceof Reference)
				{
					AssociationEnd ae = ((Reference)me).getReferencedEnd();
					return lazyAssignmentOfAssociationEnd(ae, __arg);
				}
				if (me instanceof AssociationEnd)
				{
					AssociationEnd ae = (AssociationEnd)me;
					return lazyAssignmentOfAssociationEnd(ae, __arg);
				}
			}
			if (me instanceof AssociationEnd)
			{
				// A non-lazy composite end is set by handing the new owner to mdfSetElementOwner,
				// with the relation info looked up from the opposite end toward this end, instead
				// of assigning a variable.
				if (isComposite((AssociationEnd)me))
				{
					AssociationEnd ae1 = JMIUtil.oppositeEnd((AssociationEnd)me);
					return "mdfSetElementOwner("+__arg+","+_jmi.getRelationInfoFullyQualified(ae1,(AssociationEnd)me)+")";
				}
			}
		}
		// Everything else becomes a plain assignment; if vname yields "_name" and __arg is
		// "newValue", the result is "_name = newValue".
		return vname(me) + " = " + __arg;
	}

	public void nullPointerExceptionControl(String arg)
	{
		// Emits a guard that throws NullPointerException in the generated code when the named
		// argument is null.
		sif(arg + " == null");
		line("throw new NullPointerException();");
		eif();
	}
	
	public void mdfInstance(String arg, String result)
	{
		// Emits an early return of result when the argument is not an MDFObject, so the rest of
		// the generated method can treat it as one.
		sif( "!(" + arg + " instanceof " + MDFObject.class.getCanonicalName() + ")" );
		line("return " + result + ";");
		eif();
	}

	public void upperBoundsControl(AssociationEnd ae, String var, String argument)
	{
		// Bounds are checked at generation time and at run time: 0 is rejected as an illegal
		// model, a positive bound such as 5 emits "var.checkUpperBounds(5, argument);", and a
		// negative bound, which MOF uses for unbounded, emits nothing.
		int upperBound = ae.getMultiplicity().getUpper();
		if (upperBound == 0)
		{
			throw new JMIIllegalModelException("illegal upper-bounds 0" + " for " + _jmi.implType(ae.getType()));
		}
		if (upperBound > 0)
		{
			line(var + ".checkUpperBounds(" + upperBound + ", " + argument + ");");
		}
	}

	/**
	 * Get name of reference for association end.
	 * 
	 * @param oe -
	 *            association end
	 * @return name of reference
	 */
	protected String getRefName(AssociationEnd oe)
	{
		// Prefers the name of the primary reference to the end; without one the name is the
		// association's generated type, a dot and the end name.
		Reference r = JMIUtil.primaryReferenceTo(oe);
		if (r != null)
			return getName(r);
		else
			return _jmi.type((Association) oe.getContainer()) + "." + getName(oe);
	}

	/**
	 * Get name of reference for association end with fully qualified paths.
	 * 
	 * @param oe -
	 *            association end
	 * @return name of reference
	 */
	protected String getRefNameFullyQualified(AssociationEnd oe)
	{
		// Returns null when no primary reference exists; the warning is logged only for navigable
		// ends.
		String result = null;
		Reference r = JMIUtil.primaryReferenceTo(oe);
		if (r != null)
		{
			// The reference's container is cast to MofClass, so the result is the owning class's
			// fully qualified name, a dot and the reference name.
			MofClass owner = (MofClass)r.getContainer();
			String ownerName = _jmi.getFullyQualifiedName(owner);
			result = ownerName + "." + getName(r);
		}
		else
		{
			if (oe.isNavigable())
			{
				String info = "in association:" + _jmi.type((Association) oe.getContainer()) + " AssociationEnd:"
						+ getName(oe) + " has no reference.";
				Log.warning("no role on associationEnd: " + info, new Object[]{});
			}
		}
		return result;
	}

	/**
	 * Return true if a typed element is ordered.
	 * 
	 * @param te
	 * @return true if te is ordered.
	 */
	protected boolean isOrdered(TypedElement te)
	{
		boolean rc;
		// Ordering comes from the multiplicity of ends, structural features or parameters; any
		// other typed element, such as a structure field, throws RuntimeException.
		if (te instanceof AssociationEnd)
		{
			rc = isOrdered(((AssociationEnd) te).getMultiplicity());
		}
		else if (te instanceof StructuralFeature)
		{
			rc = isOrdered(((StructuralFeature) te).getMultiplicity());
		}
		else if (te instanceof Parameter)
		{
			rc = isOrdered(((Parameter) te).getMultiplicity());
		}
		else
			throw new RuntimeException();
		return rc;
	}

	protected boolean isOrdered(MultiplicityType m)
	{
		return m.isOrdered();
	}

	/**
	 * Return true of a typed element is unique.
	 * 
	 * @param te
	 * @return true if te is unique.
	 */
	protected boolean isUnique(TypedElement te)
	{
		boolean rc;
		// Uniqueness is read only for structural features and association ends; parameters and
		// other typed elements throw RuntimeException.
		if (te instanceof StructuralFeature)
		{
			rc = isUnique(((StructuralFeature) te).getMultiplicity());
		}
		else if (te instanceof AssociationEnd)
		{
			rc = isUnique(((AssociationEnd) te).getMultiplicity());
		}
		else
			throw new RuntimeException();
		return rc;
	}

	protected boolean isUnique(MultiplicityType m)
	{
		return m.isUnique();
	}

	protected boolean isChangeable(StructuralFeature sf)
	{
		return sf.isChangeable();
	}

	/**
	 * Просто создает интерейс методы чтения/записи для метаданных
	 * 
	 * @param at - meta-data attribute
	 */
	protected void generateAttribute(Attribute at) throws GGenException
	{
		// Generation order inside the interface is fixed: name constant, attribute-info constant,
		// accessor, mutator and optional unit accessor. An attribute without a type stops
		// generation with its name and XMI id in the message.
		Classifier type = at.getType();

		if (type == null){
			String message = MessageFormat.format("Untyped Attribute {0} with XMIID {1}", at.getName(), at.getXMIID());
			throw new GGenException(message);
		}

		MultiplicityType m = at.getMultiplicity();

		// Attributes whose data type is declared in their own class use the inner-type name, all
		// others the regular mapped type.
		String ty = (isInnerDataType(at)) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type);

		// A name starting with a digit gets no name constant, since a Java identifier cannot begin
		// with a digit; generateReference applies the same rule.
		if (!NameUtil.isDigit(at.getName().charAt(0)))
		{
			line("public static final String " + NameUtil.getConstantName(at.getName()) + " = \"" + at.getName() + "\";");
		}

		generateAttributeInfo(at);
		generateAttrAccessor(at, m, ty);
		generateAttrMutator(at, m, ty);
		generateUnitAccessor(at);
	}
	
	private void generateUnitAccessor(Attribute at)
	{
		// Only the first tag with id "unit" counts and its values are not read; the tag's presence
		// alone adds the unitOf method to the interface.
		Tag unitTag = null;
		for (Object object : at.getTag())
		{
			Tag mofTag = (Tag) object;
			if ("unit".equals(mofTag.getTagId()))
			{
				unitTag = mofTag;
				break;
			}
		}

		if (unitTag != null)
		{
			line("// generated by " + getClass().getSimpleName() + "#generateUnitAccessor");
			line("public String unitOf" + NameUtil.uname(at.getName()) + "();");
		}
	}
	
	/**
	 * Stricter than isDataTypeInner: the data type must sit in the very container that owns the
	 * attribute, not just in some class.
	 */
	public final boolean isInnerDataType(Attribute at){
		Classifier type = at.getType();
		if( type instanceof DataType && type.getContainer() == at.getContainer() )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Просто создает интерейс методы чтения/записи для связей
	 * 
	 * @param r - reference
	 */
	protected void generateReference(Reference r)
	{
		// Upper 1 gives a getter plus, for a changeable referenced end, a setter; multi-valued
		// references give a collection getter only; any other multiplicity, such as upper 0,
		// throws with the name and bounds.
		MultiplicityType m = r.getMultiplicity();
		AssociationEnd ascEnd = r.getReferencedEnd();
		Classifier cl = ascEnd.getType();
		String ty = _jmi.type(cl);
		if (!NameUtil.isDigit(r.getName().charAt(0)))
			line("public static final String" + " " + NameUtil.getConstantName(r.getName()) + " = " + "\"" + r.getName()
					+ "\"" + ";");
		generateRelationInfo(r);
		if (m.getUpper() == 1)
		{
			writeComment(r);
			line("public " + ty + " " + JMIUtil.accessor(r) + ";");
			if (ascEnd.isChangeable())
			{
				writeComment(r);
				line("public void " + JMIUtil.setterName(getName(r)) + "(" + ty + " newValue);");
			}
		}
		else if (JMIUtil.isMultiple(r))
		{
			MofClass owningClass = (MofClass)r.getContainer();
			String prefix = "";
			// When a supertype, searched transitively, already declares a reference of the same
			// name, the getter is written commented out and a warning is logged, so the interface
			// does not redeclare it.
			if (hasSuperClassWithSameReferenceName(owningClass.getSupertypes(), r.getName()))
			{
				prefix = "// (defined in super-class) ";
				Log.warning("Reference {0} already exists in super-class.", new Object[] {r.getName()});				
			}
			// The collection interface is chosen from the referenced end's multiplicity rather
			// than the reference's own.
			MultiplicityType m1 = r.getReferencedEnd().getMultiplicity();
			writeComment(r);
			line(prefix + "public " + JMIUtil.javaCollectionInterface(ty, m1) + " " + JMIUtil.accessor(r) + ";");
		}
		else
		{
			throw new RuntimeException("r.getName() == " + r.getName() + "; lower = " + m.getLower() + ";  upper = "
					+ m.getUpper());
		}
	}

	/**
	 * Generate relation info.
	 * @param reference reference to generate relation info for.
	 */
	protected void generateRelationInfo(Reference reference)
	{
		// The referenced end is the target and its opposite the source; each property is one bit,
		// with paired bits for target and source, and its label is added to a comment line. For a
		// multi-valued ordered target and a composite single-valued source the flags are 1 | 4 |
		// 0x80 = 133.
		AssociationEnd otherEnd = reference.getReferencedEnd();
		AssociationEnd thisEnd = JMIUtil.oppositeEnd(otherEnd);

		int flags = 0;
		StringBuilder comment = new StringBuilder();
		if (JMIUtil.isMulti(otherEnd))
		{
			flags |= 1;
			appendFeatureInfoComment(comment, "TO_TARGET_IS_MULTIPLE");
		}
		if (JMIUtil.isOrdered(otherEnd))
		{
			flags |= 4;
			appendFeatureInfoComment(comment, "TO_TARGET_IS_ORDERED");
		}

		if (_generator.hasTag(otherEnd, MDFTag.REQUIRES_SHARED_LOCK))
		{
			flags |= 0x100;
			appendFeatureInfoComment(comment, "TO_TARGET_IS_REQUIRES_SHARED_LOCK");
		}

		if (isComposite(otherEnd))
		{
			flags |= 0x40;
			appendFeatureInfoComment(comment, "TO_TARGET_IS_COMPOSITE");
		}
		
		if (_generator.hasTag(otherEnd,MDFTag.TYPE_OF))
		{
			flags |= 0x10;
			appendFeatureInfoComment(comment, "TO_TARGET_IS_TYPE_OF");
			// The complex-type bit is only considered for TYPE_OF ends and is set when the end's
			// class or any of its supertypes carries COMPLEX_TYPE.
			if(isComplexType((MofClass)otherEnd.getType()))
			{
				flags |= 0x20000;
				appendFeatureInfoComment(comment, "TO_TARGET_IS_COMPLEX_TYPE");
			}
		}

		if (_generator.hasTag(otherEnd, MDFTag.IGNORE_LOCK_STATE_FOR_REMOVE))
		{
			flags |= 0x800;
			appendFeatureInfoComment(comment, "TO_TARGET_IS_IGNORE_LOCK");
		}

		// An IS_ORDER_RELEVANT tag on an unordered end logs an error but still sets the bit, so
		// generation goes on.
		if (_generator.hasTag(otherEnd, MDFTag.IS_ORDER_RELEVANT))
		{
			// check if feature is really ordered.
			if (!JMIUtil.isOrdered(otherEnd))
			{
				Log.errorMessage("Relation is tagged IS_ORDER_RELEVANT but is not set as ORDERED! {0}.{1}",
						new Object[]{thisEnd.getType().getName(), otherEnd.getName()});
			}
			flags |= 0x2000;
			appendFeatureInfoComment(comment, "TO_TARGET_IS_ORDER_RELEVANT");
		}

		if (_generator.hasTag(otherEnd, MDFTag.ALWAYS_OUT_OF_SCOPE_NAVIGABLE))
		{
			flags |= 0x40000;
			appendFeatureInfoComment(comment, "TO_TARGET_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE");
		}

		// for cardinalities which have an upper bound greater than 0
		if (JMIUtil.isMulti(otherEnd) && otherEnd.getMultiplicity().getUpper() > 0)
		{
			flags |= 0x200000;
			appendFeatureInfoComment(comment, "TO_TARGET_HAS_UPPER_BOUND");
		}
		
		if (_generator.hasTag(otherEnd, MDFTag.FORCE_COPY_CONTEXT))
		{
			flags |= 0x800000;
			appendFeatureInfoComment(comment, "TO_TARGET_IS_FORCE_COPY_CONTEXT");
		}


		if (JMIUtil.isMulti(thisEnd))
		{
			flags |= 2;
			appendFeatureInfoComment(comment, "TO_SOURCE_IS_MULTIPLE");
		}
		if (JMIUtil.isOrdered(thisEnd))
		{
			flags |= 8;
			appendFeatureInfoComment(comment, "TO_SOURCE_IS_ORDERED");
		}

		if (_generator.hasTag(thisEnd, MDFTag.REQUIRES_SHARED_LOCK))
		{
			flags |= 0x200;
			appendFeatureInfoComment(comment, "TO_SOURCE_IS_REQUIRES_SHARED_LOCK");
		}

		if (isComposite(thisEnd))
		{
			flags |= 0x80;
			appendFeatureInfoComment(comment, "TO_SOURCE_IS_COMPOSITE");
		}

		if (_generator.hasTag(thisEnd, MDFTag.TYPE_OF))
		{
			flags |= 0x20;
			appendFeatureInfoComment(comment, "TO_SOURCE_IS_TYPE_OF");
			if(isComplexType((MofClass)thisEnd.getType()))
			{
				flags |= 0x10000;
				appendFeatureInfoComment(comment, "SOURCE_IS_COMPLEX_TYPE");
			}
		}

		if (_generator.hasTag(thisEnd, MDFTag.IGNORE_LOCK_STATE_FOR_REMOVE))
		{
			flags |= 0x400;
			appendFeatureInfoComment(comment, "TO_SOURCE_IS_IGNORE_LOCK");
		}

		if (_generator.hasTag(thisEnd, MDFTag.IS_ORDER_RELEVANT))
		{
			// check if feature is really ordered.
			if (!JMIUtil.isOrdered(thisEnd))
			{
				Log.errorMessage("Relation is tagged IS_ORDER_RELEVANT but is not set as ORDERED! {0}.{1}",
						new Object[]{otherEnd.getType().getName(), thisEnd.getName()});
			}
			flags |= 0x1000;
			appendFeatureInfoComment(comment, "TO_SOURCE_IS_ORDER_RELEVANT");
		}

		// These two bits come from tags on the association itself, not on either end.
		if (_generator.hasTag(thisEnd.getContainer(), MDFTag.STRUCTURED_SYNC))
		{
			flags |= 0x4000;
			appendFeatureInfoComment(comment, "RELATION_IS_STRUCTURED_SYNC");
		}

		if (_generator.hasTag(thisEnd.getContainer(), MDFTag.IGNORE_ON_CLIENT_COMMIT))
		{
			flags |= 0x8000;
			appendFeatureInfoComment(comment, "IS_IGNORE_ON_CLIENT_COMMIT");
		}

		if (_generator.hasTag(thisEnd, MDFTag.ALWAYS_OUT_OF_SCOPE_NAVIGABLE))
		{
			flags |= 0x80000;
			appendFeatureInfoComment(comment, "TO_SOURCE_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE");
		}

		// for cardinalities which have an upper bound greater than 0
		if (JMIUtil.isMulti(thisEnd) && thisEnd.getMultiplicity().getUpper() > 0)
		{
			flags |= 0x100000;
			appendFeatureInfoComment(comment, "TO_SOURCE_HAS_UPPER_BOUND");
		}
		
		if (_generator.hasTag(thisEnd, MDFTag.FORCE_COPY_CONTEXT))
		{
			flags |= 0x400000;
			appendFeatureInfoComment(comment, "TO_SOURCE_IS_FORCE_COPY_CONTEXT");
		}
		
		// Association tags are read from the association and end tags only from the target end;
		// the source end's tags reach the constructor only as flag bits.
		Set<MDFTag> associationTags = _generator.getTags(thisEnd.getContainer()).keySet();
		Set<MDFTag> associationEndTags = _generator.getTags(otherEnd).keySet();

		// The opposite role name closes the comment, which is written as one // line above the
		// constant; with no bits set the line holds only that name.
		appendFeatureInfoComment(comment, "OppositeRoleName: " + JMIUtil.getName(thisEnd));
		line("//" + comment);

		// Constructor arguments in order: target role name constant, MOF package path of the
		// source type, flags, marker-info array or null, target interface class literal,
		// association tag set and target-end tag set.
		String constructorParameters = NameUtil.getConstantName(getName(otherEnd)) + ",\"" +
			MDFObjectUtil.getMofPackagePath(thisEnd.getType()) + "\"," +
			flags +
			"," + createMarkerAttributeArray(otherEnd) +
			"," + _jmi.type(otherEnd.getType()) + ".class" +
			", " + mdfTagEnumSet(associationTags) +
			", " + mdfTagEnumSet(associationEndTags);
		
		// The constant is an anonymous subclass whose getOppositeRelationInfo returns the constant
		// generated for the other direction; being a method, it reads that constant when called
		// rather than while this one is initialised.
		line("public static final " + MDFRelationInfo.class.getCanonicalName() + " " + JMIUtil.getRelationInfoConstant(reference.getName()) + " = new " +
			MDFRelationInfo.class.getCanonicalName() + "(" +
			constructorParameters + ") {" +
			"public " + MDFRelationInfo.class.getCanonicalName() + " getOppositeRelationInfo() {" +
			"return " + _jmi.getRelationInfoFullyQualified(otherEnd,thisEnd) + ";" +
			"}};");
	}
	
	private boolean isComplexType(MofClass mofClass){
		// getAllSuperTypes includes the class itself, so a COMPLEX_TYPE tag on the class counts as
		// well as one on any ancestor.
		Set<MofClass> types = getAllSuperTypes(mofClass, null);
		for(MofClass type : types){
			if(_generator.hasTag(type,MDFTag.COMPLEX_TYPE)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Generate attribute info.
	 * @param attribute attribute to generate info for.
	 */
	protected void generateAttributeInfo(Attribute attribute) throws GGenException
	{
		// The low three bits hold the attribute kind as a code from 0 to 7, with 7 meaning no
		// kind; flag bits from 8 to 0x80 are ORed on top. A read-only configuration attribute
		// without initial value gives 1 | 8 | 0x40 = 73.
		int flags = 0;
		StringBuilder comment = new StringBuilder();

		// A kind that matches none of the listed values keeps code 0, the same code as
		// VERSION_ATTRIBUTE, but adds no label.
		AttributeKind attributeKind = attribute.getAttributeKind();
		if (attributeKind == null)
		{
			flags = 7;
		}
		else if (attributeKind == AttributeKindEnum.VERSION_ATTRIBUTE)
		{
			appendFeatureInfoComment(comment, "VERSION_ATTRIBUTE");
			flags = 0;
		}
		else if (attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE)
		{
			appendFeatureInfoComment(comment, "CONFIGURATION_ATTRIBUTE");
			flags = 1;
		}
		else if (attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE)
		{
			appendFeatureInfoComment(comment, "NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE");
			flags = 2;
		}
		else if (attributeKind == AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE)
		{
			appendFeatureInfoComment(comment, "NON_FINALIZABLE_VERSION_ATTRIBUTE");
			flags = 3;
		}
		else if (attributeKind == AttributeKindEnum.UUID_ATTRIBUTE)
		{
			appendFeatureInfoComment(comment, "UUID_ATTRIBUTE");
			flags = 4;
		}
		else if (attributeKind == AttributeKindEnum.XMIID_ATTRIBUTE)
		{
			appendFeatureInfoComment(comment, "XMIID_ATTRIBUTE");
			flags = 5;
		}
		else if (attributeKind == AttributeKindEnum.ELEMENT_ATTRIBUTE)
		{
			appendFeatureInfoComment(comment, "ELEMENT_ATTRIBUTE");
			flags = 6;
		}

		if (_generator.hasTag(attribute, MDFTag.IS_READ_ONLY))
		{
			appendFeatureInfoComment(comment, "IS_READONLY");
			flags |= 8;
		}

		if (attribute.isVolatile())
		{
			appendFeatureInfoComment(comment, "IS_VOLATILE");
			flags |= 0x10;
		}
		
		if (_generator.hasTag(attribute, MDFTag.DISTRIBUTED_VOLATILE))
		{
			appendFeatureInfoComment(comment, "IS_DISTRIBUTED_VOLATILE");
			flags |= 0x80;
		}

		if (attribute.getInitialValue() == null)
		{
			appendFeatureInfoComment(comment, "NO_INITIAL_VALUE_DEFINED");
			flags |= 0x40;
		}

		// Any of the three auto-value tags sets the same 0x20 bit.
		if (_generator.hasTag(attribute, MDFTag.AUTO_VALUE_CREATION) ||
				_generator.hasTag(attribute, MDFTag.AUTO_VALUE_LAST_MODIFICATION) ||
				_generator.hasTag(attribute, MDFTag.AUTO_VALUE_ID))
		{
			appendFeatureInfoComment(comment, "IS_AUTOVALUE_ATTRIBUTE");
			flags |= 0x20;
		}
		
		// The comment line is written even when no labels were collected, leaving just "//".
		line("//" + comment.toString());
		
		// Arguments: flags, name constant, MOF package path of the owning class, marker-info array
		// or null, type class literal and the attribute's tag set.
		String markerAttributeArray = createMarkerAttributeArray(attribute);
		String constructorParameters = flags + ",";
		constructorParameters += NameUtil.getConstantName(attribute.getName()) + ",\"" + MDFObjectUtil.getMofPackagePath(attribute.getContainer()) + "\"," +
			markerAttributeArray +
			"," + _jmi.type(attribute.getType()) + ".class" +
			", " + mdfTagEnumSet(_generator.getTags(attribute).keySet());
		
		// A MARKER_ATTRIBUTE tag turns the info into an MDFMarkerAttributeInfo that also receives
		// the parsed tag's constant and overrides getMarkedFeatureInfo to return the info constant
		// of the attribute it marks.
		Tag markerTag = _generator.getTag(attribute, MDFTag.MARKER_ATTRIBUTE);
		if (markerTag != null)
		{
			String markedAttribute = _jmi.getMarkedAttributeConstant(attribute);
			GenMarkerAttributeTag<Tag> parsedTag = MofMarkerAttributeTagParser.parseTag(markerTag);

			constructorParameters += "," + _jmi.getMarkerAttributeTagConstanfFullyQualified(parsedTag);

			line("public static final " + MDFMarkerAttributeInfo.class.getCanonicalName() + " " + JMIUtil.getAttributeInfoConstant(attribute) + " = new " +
				MDFMarkerAttributeInfo.class.getCanonicalName() + "(" +
				constructorParameters + "){ public " +
				MDFFeatureInfo.class.getCanonicalName() + " getMarkedFeatureInfo() { return " +
				markedAttribute + ";}};");

		}
		else
		{
			line("public static final " + MDFAttributeInfo.class.getCanonicalName() + " " + JMIUtil.getAttributeInfoConstant(attribute) + " = new " +
				MDFAttributeInfo.class.getCanonicalName() + "(" +
				constructorParameters + ");");
		}
	}

	private String mdfTagEnumSet(Collection<MDFTag> tags)
	{
		// EnumSet.of needs at least one element, so an empty tag set becomes EnumSet.noneOf on
		// MDFTag instead.
		if (tags.isEmpty())
		{
			return String.format("%s.noneOf(%s.class)", EnumSet.class.getCanonicalName(),  MDFTag.class.getCanonicalName());
		}

		// Each tag becomes a qualified enum constant in the set's iteration order; tags A and B
		// give java.util.EnumSet.of with the canonical MDFTag name plus ".A" and ".B" as its two
		// arguments.
		String parameters = tags.stream()
				.map(tag -> MDFTag.class.getCanonicalName() + "." + tag.name())
				.collect(Collectors.joining(", "));
		return String.format("%s.of(%s)", EnumSet.class.getCanonicalName(), parameters);
	}

	private String createMarkerAttributeArray(ModelElement modelElement)
	{
		// Without marker tags the generated argument is the literal null. Otherwise each marker
		// names the info constant for element name plus marker; element "state" with markers
		// "Changed" and "Locked" lists the constants for "stateChanged" and "stateLocked", in set
		// order.
		Set<GenMarkerAttributeTag<Tag>> markerTagsForAttribute = _generator.getMarkerAttributeTagsForModelElement(modelElement);
		String markerAttributeArray = "null";
		if (markerTagsForAttribute != null && !markerTagsForAttribute.isEmpty())
		{
			markerAttributeArray = "new " + MDFMarkerAttributeInfo.class.getCanonicalName() + "[]{";

			int c = 0;

			for (GenMarkerAttributeTag<Tag> markerTag : markerTagsForAttribute)
			{
				markerAttributeArray += JMIUtil.getAttributeInfoConstant(modelElement.getName() + markerTag.getMarker());
				// The counter puts a comma after every entry but the last.
				c++;
				if (c < markerTagsForAttribute.size())
					markerAttributeArray += ",";
			}

			markerAttributeArray += "}";
			return markerAttributeArray;
		}
		return markerAttributeArray;
	}

	/**
	 * Appends a corresponding decsription of a feature attribute as comment to the given description.
	 * @param buffer buffer to write description to.
	 * @param featureInfoDescription description of the feature attribute.
	 */
	private void appendFeatureInfoComment(StringBuilder buffer, String featureInfoDescription)
	{
		// Separators go only between entries, so "A" then "B" give "A; B" with no leading
		// separator.
		if (buffer.length() != 0)
			buffer.append("; ");
		buffer.append(featureInfoDescription);
	}

	/**
	 * Return true if a super class of this class already has a reference with the same name.
	 * @param supertypes super types to search, including their own super types
	 * @param name name of the reference
	 * @return true if such a reference exists
	 */
	private boolean hasSuperClassWithSameReferenceName(List<MofClass> supertypes, String name)
	{
		// Depth-first over the supertypes and their ancestors, comparing only References by MOF
		// name; the first match ends the search, and an empty supertype list returns false.
		for (Iterator iter = supertypes.iterator(); iter.hasNext();)
		{
			MofClass type = (MofClass) iter.next();		
			for (Iterator iterator = type.getContents().iterator(); iterator.hasNext();)
			{
				Object content = iterator.next();
				if (content instanceof Reference
					&& name.equals(((Reference)content).getName()))
				{
					return true;
				}
			}
			boolean superClassWithSameReferenceNameExists = hasSuperClassWithSameReferenceName(type.getSupertypes(), name);
			if (superClassWithSameReferenceNameExists)
			{
				return true;
			}
		}
		return false;
	}

	protected void block()
	{
		// The emitted body throws a RuntimeException marked NOT IMPLEMENTED whenever the generated
		// method is called.
		sblock();
		line("throw new RuntimeException(\" !!! NOT IMPLEMENTED !!!\");");
		eblock();
	}

	protected void generateConstructors(ModelElement c, String sfx)
	{
		// The generated class gets one constructor that takes the outermost package implementation
		// and passes it to its superclass.
		line("public " + _jmi.nameOfClass(name(c), sfx) + "(" + MDFOutermostPackageImpl.class.getName() + " r)");
		sblock();
		line("super(r);");
		eblock();
	}
	
	protected void generateConstructorsForOutermostPackage(ModelElement c, String sfx)
	{
		line("public " + _jmi.nameOfClass(name(c), sfx) + "(" + MDFOutermostPackageImpl.class.getName() + " r)");
		sblock();
		line("super(r);");
		// Container support is on only when both the general and the outermost-package settings
		// are on; both values, like the rights-management flag, are fixed at generation time.
		line("setResuableContainerSupport("+(_jmi.isGenerateContainerSupport() && _jmi.isContainerSupportInOutermostEnabled())+");");
		line("_isRightsManagementInitiallyEnabled = "+_jmi.isAuthorityCheckEnabled()+";");
		eblock();
	}

	protected void line(StringBuffer buf)
	{
		// The buffer is emptied after writing, so the same StringBuffer can collect the next line.
		line(buf.toString());
		clearBuf(buf);
	}

	protected void clearBuf(StringBuffer buf)
	{
		buf.delete(0, buf.length());
	}

	protected List<MofClass> superTypes(Classifier cl)
	{
		// Returns a copy, so callers such as extendedClass can remove entries without changing the
		// model's supertype list.
		return new ArrayList<>(cl.getSupertypes());
	}

	protected List<StructureField> fields(DataType dt)
	{
		// Only structure types have fields; any other data type throws.
		if (dt instanceof StructureType)
		{
			StructureType st = (StructureType) dt;
			return getFields(st);
		}
		throw new RuntimeException("data type isn't struct. " + dt);
	}

	/**
	 * Transform an meta-model type to generated java interface of this type.
	 * 
	 * @param type -
	 *            meta-model type
	 * @return generated java interface
	 */
	protected String type(Classifier type)
	{
		// Classes map through _jmi; data types join their interface package, which for
		// class-nested types is that of the class's container, with the interface name; any other
		// classifier throws.
		if (type instanceof MofClass)
			return _jmi.type(type);
		if (!(type instanceof DataType))
			throw new RuntimeException("associations until don't support: " + type);
		DataType dt = (DataType) type;
		return javaInterfacePackage(dt) + "." + nameOfInterface(dt);
	}

	/**
	 * Empty here, so this writer emits no featured methods; subclasses may override it.
	 */
	protected void refFeaturedMethods(MofClass cl)
	{

	}

	protected String utilQualifiedProxyName(MofClass c)
	{
		// Builds the fully qualified name of the class proxy: the implementation package of the
		// class's container plus the class name with suffix "Class".
		StringBuffer pnm = new StringBuffer();
		pnm.append(_jmi.javaClassPackage(c.getContainer()));
		pnm.append(".");
		pnm.append(_jmi.nameOfClass(getName(c), "Class"));
		return pnm.toString();
	}

	protected boolean isComposite(TypedElement te)
	{
		// An attribute counts as composite whenever its type is a MOF class, an end only when its
		// aggregation is COMPOSITE; other elements throw.
		boolean rc;
		if (te instanceof Attribute)
		{
			rc = te.getType() instanceof MofClass;
		}
		else if (te instanceof AssociationEnd)
		{
			if (AggregationKindEnum.COMPOSITE == ((AssociationEnd) te).getAggregation())
				rc = true;
			else
				rc = false;
		}
		else
			throw new RuntimeException();
		return rc;
	}

	public boolean isComposite(Reference ref)
	{
		// Tests the end opposite the referenced one, that is the end on the side of the class that
		// owns the reference.
		AssociationEnd oe = ref.getReferencedEnd();
		AssociationEnd te = JMIUtil.oppositeEnd(oe);
		return isComposite(te);
	}

	protected boolean isTypeOf(TypedElement te)
	{
		// Attributes of class type count as TYPE_OF, ends only when tagged TYPE_OF; other elements
		// throw.
		if (te instanceof Attribute)
		{
			return te.getType() instanceof MofClass;
		}
		else if (te instanceof AssociationEnd)
		{
			return _generator.hasTag(te, MDFTag.TYPE_OF);
		}
		throw new RuntimeException();
	}

	protected void genRefThis(String thisName, String castedArg, boolean composite, String refName, boolean checkThisRemoval, String prepareElementBeforeLink, String relationInfo, AssociationEnd thisEnd, AssociationEnd oppositeEnd, String arg)
	{
		// Emits the statements that link the argument back to this object. Nothing is written when
		// there is neither a back-reference name nor composition, and with checkThisRemoval the
		// statements sit in a null guard on castedArg. The fixed order prepares the element,
		// updates its container, adds the back reference and finally sets this object as owner.
		if (thisName != null || composite)
		{
			if (checkThisRemoval)
			{
				sif(castedArg + " != null");
			}
			if (prepareElementBeforeLink != null && composite)
			{
				line(prepareElementBeforeLink);
			}
			// The container update needs thisEnd for the cast and is emitted only for composites
			// with container support enabled; at run time it applies only to a non-null argument.
			if (_jmi.isGenerateContainerSupport() && thisEnd != null && composite)
			{
				sif(arg + " != null");
				line("((" + castedType(thisEnd) + ") " + arg + ").updateMDFContainerFor" + NameUtil.uname(_jmi.genName(oppositeEnd)) + "(this, (("+MDFObject.class.getCanonicalName()+") "+arg+").mdfGetMDFContainer());");
				eif();
			}
			if (thisName != null)
			{
				line(castedArg + '.' + JMIUtil.ref(thisName,genGetReferenceObjectForTimeSlice("this")) + ";");
			}
			if (composite)
			{
				line("((" + MDFObjectImpl.class.getName() + ")" + castedArg + ").mdfSetElementOwner((" + MDFFeatured.class.getName() + ")" + genGetReferenceObjectForTimeSlice("this") + "," + relationInfo + ");");
			}
			if (checkThisRemoval)
			{
				eif();
			}
		}
	}

	protected String getPrepareElementBeforeLinkStatement(AssociationEnd thisEnd, AssociationEnd oppositeEnd)
	{
		// The emitted statement reassigns __arg, so the generated method must have a variable of
		// that name; the prepared element is cast to the interface of the opposite end's class
		// before it is linked.
		String prepareElementBeforeLink = "__arg = (" + _jmi.getFullQualifiedInterfaceName((MofClass)oppositeEnd.getType()) + ") mdfPrepareElementBeforeWithDeactivatedContainerSync(__arg, " + _jmi.genCollectionId(oppositeEnd) + ", \"" + JMIUtil.getName(oppositeEnd) + "\", " + _jmi.genCollectionId(thisEnd) + ", \"" + JMIUtil.getName(thisEnd) + "\");";
		return prepareElementBeforeLink;
	}
	
	protected void genRefThis(String nm, String o, boolean composite, String refRole, String relationInfo, AssociationEnd thisEnd, AssociationEnd oppositeEnd, String arg)
	{
		// Shorthand without the null guard and without a prepare statement.
		genRefThis(nm, o, composite, refRole, false, null, relationInfo, thisEnd, oppositeEnd, arg);
	}

	protected void genUnrefThis(String nm, String o, boolean composite, String refRole, boolean checkThisRemoval)
	{
		// Reverse of genRefThis: removes the back reference and, for composites, clears the owner
		// only when the element has an immediate composite, also detaching its container from the
		// parent when it is a container root and container support is on.
		if (nm != null || composite)
		{
			if (checkThisRemoval)
			{
				sif(o + " != null");
			}
			if (nm != null)
			{
				line(unrefThis(nm, o));
			}
			if (composite)
			{
				sif(o + ".refImmediateComposite() != null");
				line("((" + MDFObjectImpl.class.getName() + ")" + o + ").mdfSetElementOwner(null, null);");
				if (_jmi.isGenerateContainerSupport())
				{
					sif(o + ".mdfIsMDFContainerRoot()");
					line(o + ".mdfGetMDFContainer().mdfSetParentContainer(null);");
					eif();
				}
				eif();
			}
			if (checkThisRemoval)
			{
				eif();
			}
		}
	}
	
	private String unrefThis(String nm, String o)
	{
		return o + "." + JMIUtil.unref(nm,genGetReferenceObjectForTimeSlice("this")) + ";";
	}

	protected void genUnrefThis(String nm, String o, boolean composite, String refRole)
	{
		// Shorthand without the null guard.
		genUnrefThis(nm, o, composite, refRole, false);
	}

	/**
	 * Return a set of class which aren't implement get RefObject-methods.
	 * 
	 * @param c -
	 *            meta-class
	 * @param extCls -
	 *            ancestors already implements generated methods
	 * @return set of classes
	 */
	protected Set<MofClass> utilNotImpl(MofClass c, MofClass extCls)
	{
		// Sorted with ModelElementComparator so the generated output has a stable order. Without
		// the implementation hierarchy every supertype is listed; with it, the supertypes of c
		// minus extCls and its supertypes. For C extends B extends A and extCls B the result is
		// {C}, and a class with neither supertypes nor extCls also gives {C}.
		Set<MofClass> notImpl = new TreeSet<>(new ModelElementComparator());
		if (!_jmi.isImplHierarchieEnabled())
		{
			GenMM.getAllSupertypes(c, notImpl);
		}
		else
		{
			if (extCls != null || c.getSupertypes().size() > 0)
			{
				HashSet<MofClass> extSuperTypes = new HashSet<>();
				GenMM.getAllSupertypes(c, notImpl);
				if (extCls != null)
				{
					GenMM.getAllSupertypes(extCls, extSuperTypes);
					notImpl.remove(extCls);
				}
				notImpl.removeAll(extSuperTypes);
			}
		}
		notImpl.add(c);
		return notImpl;
	}

	protected void refBaseObjectMethods(ModelElement m)
	{
		// Climbs the container chain to the outermost package; a top-level element is itself taken
		// as that package and must be a MofPackage. The generated refOutermostPackage caches the
		// package in a field after its first repository lookup.
		MofPackage p = (MofPackage) m.getContainer();
		String qnm;
		if (p != null)
		{
			while (p.getContainer() != null)
			{
				p = (MofPackage) p.getContainer();
			}
			qnm = _jmi.javaInterfacePackage(p) + "." + _jmi.nameOfInterface(p) + "Package";
		}
		else
		{
			qnm = _jmi.javaInterfacePackage((MofPackage) m) + "." + _jmi.nameOfInterface(m) + "Package";
		}
		line("private " + qnm + " mdfOutermostPackage = null;");
		line("public " + REF_PACKAGE + " refOutermostPackage()");
		sblock();
		sif("mdfOutermostPackage == null");
		line("mdfOutermostPackage = (" + qnm + ")repository.getMetaObject(" + qnm + ".class);");
		eif();
		line("return mdfOutermostPackage;");
		eblock();
		// Order of emitted members: outermost package, immediate package, MOF name, qualified MOF
		// name.
		generateRefImmediatePackage(m);
		genMdfGetMofName(m);
		genMdfGetQualifiedMofName(m);
	}

	private void genMdfGetMofName(ModelElement m)
	{
		// The model element's name is baked into the generated method as a string literal.
		line("public String mdfGetMofName()");
		sblock();
		line("return \"" + m.getName() + "\";");
		eblock();
	}

	private void genMdfGetQualifiedMofName(ModelElement m)
	{
		line("public String mdfGetQualifiedMofName()");
		sblock();
		line("return \"" + MDFObjectUtil.getMofPackagePath(m) + "\";");
		eblock();
	}

	private static String stringLiteral(String value)
	{
		// Null becomes the Java literal null; any other value is wrapped in double quotes as it
		// is.
		return value == null ? "null" : "\"" + value + "\"";
	}

	public void genMdfGetModelInfo(XMI11MOF13ReaderDOM m) throws GGenException
	{
		// Without the MOF 1.3 converter (a mof14 model) the model is named as its plug-in names it, its
		// version is "" and the meta model info is null.
		line("public String mdfGetModelName()");
		sblock();
		// Objects.toString with a "" default means the model-name getter returns "" rather than
		// null when the plug-in yields no name.
		line("return " + stringLiteral(Objects.toString(GeneratePlugin.getModelName(_generator), "")) + ";");
		eblock();

		line("public String mdfGetModelVersion()");
		sblock();
		line("return " + stringLiteral(m == null || m.getModelVersion() == null ? "" : m.getModelVersion()) + ";");
		eblock();

		line("public String mdfGetMetaModelName()");
		sblock();
		line("return " + stringLiteral(m == null ? null : m.getMetaModelName()) + ";");
		eblock();

		line("public String mdfGetMetaModelVersion()");
		sblock();
		line("return " + stringLiteral(m == null ? null : m.getMetaModelVersion()) + ";");
		eblock();

		line("public String mdfGetMetaModelJavaPkgPrefix()");
		sblock();
		// The Java package prefix is quoted directly, without the null handling of stringLiteral.
		line("return \"" + _jmi.getMMJavaPrefix() + "\";");
		eblock();
	}

	protected final String name(ModelElement m)
	{
		return getName(m);
	}

	protected String fieldsParamList(DataType dt)
	{
		// Builds a parameter list from the structure fields in content order, shaped like "T1 a,
		// T2 b", with no trailing comma.
		StringBuffer buf = new StringBuffer();
		List<StructureField> fields = fields(dt);
		for (int j = 0; j < fields.size(); j++)
		{
			StructureField f = fields.get(j);
			buf.append(scalarType(f));
			buf.append(" ");
			buf.append(name(f));
			if (j != fields.size() - 1)
			{
				buf.append(", ");
			}
		}
		return buf.toString();
	}

	protected String methodInvokeParam(List<Attribute> attributes)
	{
		// Each attribute name gets a "__" prefix; attributes a and b give "__a, __b".
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < attributes.size(); i++)
		{
			Attribute at = attributes.get(i);
			buf.append("__");
			buf.append(name(at));
			buf.append(i != attributes.size() - 1 ? ", " : "");
		}
		return buf.toString();
	}

	protected String fieldsParamInvokeList(StructureType dt)
	{
		// Field names only, in content order; fields x and y give "x, y".
		StringBuffer buf = new StringBuffer();

		List<StructureField> fields = fields(dt);

		for (int i = 0; i < fields.size(); i++)
		{
			StructureField field = fields.get(i);
			buf.append(name(field));
			buf.append(i != fields.size() - 1 ? ", " : "");
		}

		return buf.toString();
	}

	protected String scalarType(StructureField field)
	{
		return JMIUtil.scalarType(field.getType());
	}

	protected MofClass extendedClass(MofClass cl)
	{
		// Returns the superclass the generated implementation extends: none when the
		// implementation hierarchy is off or there are no supertypes, a file supertype (or none)
		// for a MofFile, otherwise the first listed supertype.
		if (!_jmi.isImplHierarchieEnabled() || superTypes(cl).size() == 0)
			return null;
		if (cl instanceof MofFile)
		{
			MofFile superTypeFile = GenMM.getAnyFileSuperType((MofFile)cl);
			if (superTypeFile != null)
			{
				return superTypeFile;
			}
			return null;
		}
		return superTypes(cl).remove(0);
	}
	
	protected int upper(MultiplicityType mult)
	{
		return mult.getUpper();
	}

	/**
	 * Only ends and structural features carry an upper bound here; other typed elements throw.
	 */
	protected int upper(TypedElement te)
	{
		if (te instanceof AssociationEnd)
		{
			return upper(((AssociationEnd) te).getMultiplicity());
		}
		if (te instanceof StructuralFeature)
		{
			return upper(((StructuralFeature) te).getMultiplicity());
		}
		throw new RuntimeException();
	}

	protected void mdfGetInterfaceClass(Namespace ns)
	{
		// The generated method returns the interface class: packages give their "Package"
		// interface in their own interface package, classes their "Class" proxy interface and
		// associations their interface, both in the container's package; other namespaces throw.
		line("public Class mdfGetInterfaceClass()");
		sblock();

		if (ns instanceof MofPackage)
			line("return " + _jmi.javaInterfacePackage(ns) + "." + _jmi.nameOfInterface(ns) + "Package.class;");
		else if (ns instanceof MofClass)
			line("return " + _jmi.javaInterfacePackage(container(ns)) + "." + _jmi.nameOfInterface(ns)
					+ "Class.class;");
		else if (ns instanceof Association)
			line("return " + _jmi.javaInterfacePackage(container(ns)) + "." + _jmi.nameOfInterface(ns) + ".class;");
		else
			throw new RuntimeException();
		eblock();
	}

	protected String scalarOrDualType(Classifier type)
	{
		// Dual types yield their scalar Java type, taken from the dereferenced data type; every
		// other classifier uses its mapped type.
		if (JMIUtil.isDualType(type))
			return JMIUtil.scalarType((DataType) JMIUtil.dereference(type));
		else
			return _jmi.type(type);
	}

	protected String type(TypedElement typedElement)
	{
		// Accepts structural features, association ends and structure fields; any other typed
		// element throws.
		if (!(typedElement instanceof StructuralFeature) && !(typedElement instanceof AssociationEnd) && !(typedElement instanceof StructureField))
			throw new RuntimeException("typedElement is " + typedElement);
		return _jmi.type(typedElement.getType());
	}

	protected final String attributeTypeCreationType(TypedElement te)
	{
		// Date attributes map to byte here, matching expandedConvertObjectToExpression, which
		// rebuilds a date from five values suffixed _0 to _4; all other elements use
		// scalarOrDualType.
		if (te instanceof Attribute)
		{
			if (JMIUtil.isDate(((Attribute) te).getType()))
			{
				return "byte";
			}
			return scalarOrDualType(te);
		}
		return scalarOrDualType(te);
	}

	public final String scalarOrDualType(TypedElement te)
	{
		// Attributes typed by a data type of their own class use the inner-type name; everything
		// else falls back to the classifier mapping.
		if (te instanceof Attribute)
		{
			if (isInnerDataType((Attribute)te))
			{
				Attribute at = (Attribute)te; 
				return _jmi.typeInnerDataType((DataType)at.getType());
			}
		}
		return scalarOrDualType(te.getType());
	}

	protected String colType(TypedElement te)
	{
		// Ordered elements get java.util.List and others java.util.Collection; unsupported element
		// kinds throw from isOrdered.
		if (isOrdered(te))
		{
			return "java.util.List";
		}

		return "java.util.Collection";
	}

	/**
	 * package.getMetaObject( MacClass ) code generation.
	 * 
	 * @param m -
	 *            meta-class
	 */
	private void generateRefImmediatePackage(ModelElement m)
	{
		// Chooses the package interface the generated refImmediatePackage casts to. Non-package
		// elements and nested packages use their container package; for a top-level package qnm
		// stays null and the import branch below builds its own name.
		MofPackage p = (MofPackage) m.getContainer();
		String qnm = null;
		if (m instanceof MofPackage)
		{
			if (p != null)
			{
				qnm = _jmi.javaInterfacePackage(p) + "." + _jmi.nameOfInterface(p) + "Package";
			}
		}
		else
		{
			qnm = _jmi.javaInterfacePackage(p) + "." + _jmi.nameOfInterface(p) + "Package";
		}
		if (m instanceof MofPackage && p == null)
		{
			MofPackage mofPkg = (MofPackage) m;
			Collection imp = mofPkg.getImporter();
			// A top-level package imported exactly once takes the importer's namespace as its
			// immediate package, or the repository itself when that namespace is not imported in
			// turn; with no importer or several, refImmediatePackage returns null.
			if (imp.size() == 1)
			{
				Import importer = (Import) imp.iterator().next();
				Namespace ns = importer.getContainer();
				line("private " + REF_PACKAGE + " mdfImmediatePackage = null;");
				line("public " + REF_PACKAGE + " refImmediatePackage()");
				sblock();
				sif("mdfImmediatePackage == null");
				if (ns.getImporter().size() == 0)
				{
					line("mdfImmediatePackage = (" + REF_PACKAGE + ")repository;");
				}
				else
				{
					qnm = _jmi.javaInterfacePackage(ns) + "." + _jmi.nameOfInterface(ns) + "Package";
					line("mdfImmediatePackage = (" + qnm + ")repository.getMetaObject(" + qnm + ".class);");
				}
				eif();
				line("return mdfImmediatePackage;");
				eblock();
			}
			else
			{
				line("public " + REF_PACKAGE + " refImmediatePackage()");
				sblock();
				line("return null;");
				eblock();
			}
		}
		else
		{
			// The lazy field is typed with the container's package interface and filled from the
			// repository on the first call.
			line("private " + qnm + " mdfImmediatePackage = null;");
			line("public " + REF_PACKAGE + " refImmediatePackage()");
			sblock();
			sif("mdfImmediatePackage == null");
			line("mdfImmediatePackage = (" + qnm + ")repository.getMetaObject(" + qnm + ".class);");
			eif();
			line("return mdfImmediatePackage;");
			eblock();
		}
	}

	private String javaInterfacePackage(DataType dt)
	{
		// Data types nested in a class resolve to the package of the class's container, others to
		// their own container's package.
		return isDataTypeInner(dt) ? _jmi.javaInterfacePackage(outerOfContainer(dt)) : _jmi.javaInterfacePackage(container(dt));
	}

	private String nameOfInterface(ModelElement m)
	{
		return _jmi.nameOfInterface(m);
	}

	protected void generateAttrMutator(Attribute at, MultiplicityType m, String ty)
	{
		// Only single-valued changeable attributes get a setter; optional ones take the mapped
		// type, while required dual types take the scalar Java type.
		if (m.getUpper() == 1 && isChangeable(at))
		{
			if (JMIUtil.isOptional(at))
			{
				String param = ty + " newValue";
				writeComment(at);
				line("public void " + JMIUtil.mutator(at, param) + ";");
			}
			else if (JMIUtil.isSingle(at))
			{
				if (JMIUtil.isDualType(at.getType()))
				{
					String param = JMIUtil.scalarType((DataType) JMIUtil.dereference(at.getType())) + " newValue";
					
					writeComment(at);
					line("public void " + JMIUtil.mutator(at, param) + ";");
				}
				else
				{
					String param = ty + " newValue";
					writeComment(at);
					line("public void " + JMIUtil.mutator(at, param) + ";");
				}
			}
		}
	}

	protected void generateAttrAccessor(Attribute at, MultiplicityType m, String ty)
	{
		// Multi-valued attributes get a collection getter; single-valued ones return the mapped
		// type, except required dual types, which return the scalar Java type.
		if (JMIUtil.isMultiple(at))
		{
			String c = JMIUtil.javaCollectionInterface(ty, m);
			writeComment(at);
			line("public " + c + " " + JMIUtil.accessor(at) + ";");
		}
		else if (m.getUpper() == 1)
		{
			if (JMIUtil.isOptional(at))
			{
				writeComment(at);
				line("public " + ty + " " + JMIUtil.accessor(at) + ";");
			}
			else if (JMIUtil.isSingle(at))
			{
				if (JMIUtil.isDualType(at.getType()))
				{
					writeComment(at);
					line("public " + JMIUtil.scalarType(
									(DataType) JMIUtil.dereference(at.getType())) + " " + JMIUtil.accessor(at) + ";");
				}
				else
				{
					writeComment(at);
					line("public " + ty + " " + JMIUtil.accessor(at) + ";");
				}
			}
		}
	}

	/**
	 * @return name of the method which returns the scalar (java type) value
	 *         of the given data-type, or null if there is none.
	 * 
	 * @param m -
	 *            data-type
	 */
	public String methodJavaTypeValue(Classifier m)
	{
		// Checks run in the order float, double, boolean, integer, long, byte; an integer type
		// gives "intValue()", and a type matching none of them, such as a string, gives null.
		if (JMIUtil.isFloat(m))
			return "floatValue()";
		if (JMIUtil.isDouble(m))
			return "doubleValue()";
		if (JMIUtil.isBoolean(m))
			return "booleanValue()";
		if (JMIUtil.isInteger(m))
			return "intValue()";
		if (JMIUtil.isLong(m))
			return "longValue()";
		if (JMIUtil.isByte(m))
			return "byteValue()";
		return null;
	}

	protected static Namespace container(ModelElement me)
	{
		// Direct container of the element; outerOfContainer goes one level further up.
		return me.getContainer();
	}

	protected static Namespace outerOfContainer(ModelElement me)
	{
		return container(me).getContainer();
	}
	
	protected String expandedConvertObjectToExpression(Classifier type, String expression, boolean ignorePrimitives)
	{
		// Only data types are accepted. A date with ignorePrimitives false is rebuilt from five
		// variables, so expression "__d" yields "getDateFromByte(__d_0, __d_1, __d_2, __d_3,
		// __d_4)"; every other data type goes through convertObjectToExpression without ignoring
		// primitives.
		if ( type instanceof DataType ) 
		{
			type = JMIUtil.dereference(type);
			if( JMIUtil.isDate( type ) && !ignorePrimitives )
			{
				return "getDateFromByte(" + expression +"_0, "+ expression +"_1, "+ expression +"_2, "+ expression +"_3, "+ expression +"_4)";
			}
			else
			{
				return convertObjectToExpression( type, expression );
			}
		}
		else
		{
			throw new RuntimeException("Unknown type: " + type);
		}
	}
	
	protected String convertObjectToExpression(Classifier type, String expression){
		return convertObjectToExpression(type, expression, false);
	}

	protected String convertObjectToExpression(Classifier type, String expression, boolean ignorePrimitives)
	{
		// Turns an Object-typed expression into the feature's Java type. Object-valued kinds
		// (structs, enums, strings, dates, rich text, big numbers) are just cast; boxed kinds are
		// cast to the wrapper and unboxed, so int "v" gives "(((Integer)(v)).intValue())", or stay
		// unchanged when ignorePrimitives is set.
		if ( type instanceof DataType ) 
		{
			type = JMIUtil.dereference(type);
			if (JMIUtil.isStruct(type))
			{
				return "((" + _jmi.type(type) + ")" + expression + ")";
			}
			else if (JMIUtil.isEnum(type))
			{
				return "((" + _jmi.type(type) + ")" + expression + ")";
			}
			else if (JMIUtil.isString(type))
			{
				return "((" + _jmi.type(type) + ")" + expression + ")";
			}
			else if (JMIUtil.isDate(type))
			{
				return "((" + _jmi.type(type) + ")" + expression + ")";
			}
			else if (JMIUtil.isSimpleDate(type))
			{
				return "((" + _jmi.type(type) + ")" + expression + ")";
			}
			else if (JMIUtil.isRichText(type))
			{
				return "((" + _jmi.type(type) + ")" + expression + ")";
			}
			else if (JMIUtil.isBigInteger(type))
			{
				return "((" + _jmi.type(type) + ")" + expression + ")";
			}
			else if (JMIUtil.isBigDecimal(type))
			{
				return "((" + _jmi.type(type) + ")" + expression + ")";
			}
			else if (JMIUtil.isInteger(type))
			{
				if (ignorePrimitives)
				{
					return expression;
				}
				return "(((Integer)(" + expression + ")).intValue())";
			}
			else if (JMIUtil.isLong(type))
			{
				if (ignorePrimitives)
				{
					return expression;
				}
				return "(((Long)(" + expression + ")).longValue())";
			}
			else if (JMIUtil.isFloat(type))
			{
				if (ignorePrimitives)
				{
					return expression;
				}
				return "(((Float)(" + expression + ")).floatValue())";
			}
			else if (JMIUtil.isDouble(type))
			{
				if (ignorePrimitives)
				{
					return expression;
				}
				return "(((Double)(" + expression + ")).doubleValue())";
			}
			else if (JMIUtil.isBoolean(type))
			{
				if (ignorePrimitives)
				{
					return expression;
				}
				return "(((Boolean)(" + expression + ")).booleanValue())";
			}
			else if (JMIUtil.isByte(type))
			{
				if (ignorePrimitives)
				{
					return expression;
				}
				return "(((Byte)(" + expression + ")).byteValue())";
			}
			else if (JMIUtil.isShort(type))
			{
				if (ignorePrimitives)
				{
					return expression;
				}
				return "(((Short)(" + expression + ")).shortValue())";
			}
			else 
			{
				// Remaining data types with a boxed primitive type get a plain cast without outer
				// parentheses; anything else throws as an unknown typecode.
				String primitiveType = JMIUtil.boxedPrimitiveType(type);
				if (primitiveType != null)
				{
					return "(" + primitiveType + ")" + expression;
				}
			}
			throw new RuntimeException("Unknown typecode: " + type);
		}
		else if ( type instanceof MofClass ) 
		{
			// MOF classes are cast to their generated interface.
			return "((" + _jmi.type(type) + ")" + expression + ")";
		}
		else
		{
			throw new RuntimeException("Unknown type: " + type);
		}
	}

	protected String cast(Classifier type, String expression)
	{
		// Casts every data type and class the same way, with no unboxing.
		if ( type instanceof DataType ) 
		{
			type = JMIUtil.dereference(type);
			return "((" + _jmi.type(type) + ")" + expression + ")";
		}
		else if ( type instanceof MofClass ) 
		{
			return "((" + _jmi.type(type) + ")" + expression + ")";
		}
		else
		{
			throw new RuntimeException("Unknown type: " + type);
		}
	}


	protected String convertObjectToExpression(Attribute at, String expression)
	{
		// Inner data types are cast to their inner-type name without outer parentheses; other
		// attributes use the classifier conversion.
		Classifier cl = at.getType();
		if (isInnerDataType(at))
			return "(" + _jmi.typeInnerDataType((DataType) JMIUtil.dereference(cl)) + ")" + expression;
		return convertObjectToExpression(cl, expression);
	}

	protected String convertExpressionToObject(Classifier type, String expression)
	{
		// Inverse of convertObjectToExpression: boxed kinds are wrapped with their constructors,
		// so int "x" gives "new Integer(x)", while object-valued kinds and classes pass through
		// unchanged.
		if ( type instanceof DataType ) 
		{
			type = JMIUtil.dereference(type);
			if (JMIUtil.isStruct(type))
			{
				return expression;
			}
			else if (JMIUtil.isEnum(type))
			{
				return expression;
			}
			else if (JMIUtil.isString(type))
			{
				return expression;
			}
			else if (JMIUtil.isDate(type))
			{
				return expression;
			}
			else if (JMIUtil.isSimpleDate(type))
			{
				return expression;
			}
			else if (JMIUtil.isRichText(type))
			{
				return expression;
			}
			else if (JMIUtil.isBigInteger(type))
			{
				return expression;
			}
			else if (JMIUtil.isBigDecimal(type))
			{
				return expression;
			}
			else if (JMIUtil.isInteger(type))
			{
				return "new Integer(" + expression + ")";
			}
			else if (JMIUtil.isLong(type))
			{
				return "new Long(" + expression + ")";
			}
			else if (JMIUtil.isFloat(type))
			{
				return "new Float(" + expression + ")";
			}
			else if (JMIUtil.isDouble(type))
			{
				return "new Double(" + expression + ")";
			}
			else if (JMIUtil.isBoolean(type))
			{
				return "new Boolean(" + expression + ")";
			}
			else if (JMIUtil.isByte(type))
			{
				return "new Byte(" + expression + ")";
			}
			else if (JMIUtil.isShort(type))
			{
				return "new Short(" + expression + ")";
			}
			else 
			{
				String primitiveType = JMIUtil.boxedPrimitiveType(type);
				if( primitiveType != null )
				{
					return expression;
				}
			}
			throw new RuntimeException("Unknown typecode: " + JMIUtil.getQualifiedName(type));
		}
		else if ( type instanceof MofClass ) 
		{
			return expression;
		}
		else
		{
			throw new RuntimeException("Unknown type: " + type);
		}
	}

	/**
	 * Like {@link #convertExpressionToObject} but only for methods which exist in original interface
	 */
	protected String convertExpressionToAutoBoxedObject(Classifier type, String expression)
	{
		if ( type instanceof DataType ) 
		{
			// Leaves every recognised expression unchanged and leaves boxing to the compiler;
			// unknown types still throw, so the type check is kept.
			type = JMIUtil.dereference(type);
			if (JMIUtil.isStruct(type))
			{
				return expression;
			}
			else if (JMIUtil.isEnum(type))
			{
				return expression;
			}
			else if (JMIUtil.isString(type))
			{
				return expression;
			}
			else if (JMIUtil.isDate(type))
			{
				return expression;
			}
			else if (JMIUtil.isSimpleDate(type))
			{
				return expression;
			}
			else if (JMIUtil.isRichText(type))
			{
				return expression;
			}
			else if (JMIUtil.isBigInteger(type))
			{
				return expression;
			}
			else if (JMIUtil.isBigDecimal(type))
			{
				return expression;
			}
			else if (JMIUtil.isInteger(type))
			{
				return expression;
			}
			else if (JMIUtil.isLong(type))
			{
				return expression;
			}
			else if (JMIUtil.isFloat(type))
			{
				return expression;
			}
			else if (JMIUtil.isDouble(type))
			{
				return expression;
			}
			else if (JMIUtil.isBoolean(type))
			{
				return expression;
			}
			else if (JMIUtil.isByte(type))
			{
				return expression;
			}
			else if (JMIUtil.isShort(type))
			{
				return expression;
			}
			else 
			{
				String primitiveType = JMIUtil.boxedPrimitiveType(type);
				if( primitiveType != null )
				{
					return expression;
				}
			}
			throw new RuntimeException("Unknown typecode: " + JMIUtil.getQualifiedName(type));
		}
		else if ( type instanceof MofClass ) 
		{
			return expression;
		}
		else
		{
			throw new RuntimeException("Unknown type: " + type);
		}
	}

	/**
	 * Return an expression which may be used for casts to the given type.
	 * @param type type to get cast expression for.
	 * @param fallbackExpression expression to get if no special cast is required.
	 * @return the implementation type for meta-classes, otherwise the fallback expression
	 */
	protected String castedType(Classifier type, String fallbackExpression)
	{
		// Classes map to their implementation type, so generated code can call implementation
		// methods after the cast, as genRefThis does; other types use the fallback.
		if (type instanceof MofClass)
		{
			return _jmi.implType(type);
		}
		else
		{
			return fallbackExpression;
		}
	}

	protected String castedType(Attribute at)
	{
		return castedType(at.getType(), scalarOrDualType(at));
	}

	protected String castedType(AssociationEnd ae)
	{
		// An end typed by a non-class gets the error marker text in the generated source, which
		// then will not compile.
		return castedType(ae.getType(), "<< ERROR (see GenMMInterfaceWriter.castedType) >>");
	}

	protected final String getName(ModelElement m)
	{
		return getName(_jmi, m);
	}
	
	protected static final String getName(JMIUtil jmi, ModelElement m)
	{
		// The JMI substituteName tag overrides the MOF name; an element "class" tagged with
		// substitute "clazz" is generated as "clazz".
		String rc = (String)JMIUtil.tagValue(m, "javax.jmi.substituteName");
		if (rc == null)
		{
			rc = m.getName();
		}
		return rc;
	}
	
	protected final void generateAddLinkSupport(Association a)
	{
		// Emits a local variable holding the association proxy from the repository, then a call on
		// its implementation that adds the link between this and __arg; sline and println write
		// the two halves of that one statement.
		line("final " + RefAssociation.class.getName() + " " +
				vname(getName(a)) + " = ( " +
				RefAssociation.class.getName() + " ) repository.getMetaObject( " +
				_jmi.type(a) + ".class );");

		sline("((" + MDFAssociationImpl.class.getCanonicalName() + ")" + vname(getName(a)) + ")" );
		println(".internalAddLink( this, __arg );");
	}

	protected final void generateRemoveLinkSupport(Association a)
	{
		// Same as generateAddLinkSupport, but the emitted call removes the link.
		line("final " + RefAssociation.class.getName() + " " +
				vname(getName(a)) + " = ( " +
				RefAssociation.class.getName() + " ) repository.getMetaObject( " +
				_jmi.type(a) + ".class );");

		sline("((" + MDFAssociationImpl.class.getCanonicalName() + ")" + vname(getName(a)) + ")" );
		println(".internalRemoveLink( this, __arg );");
	}
	
	protected final List<StructureField> getFields(StructureType st)
	{
		// Keeps only structure fields, in content order; other contents are skipped.
		List<StructureField> rc = new ArrayList<>();
		Iterator i = st.getContents().iterator();
		while (i.hasNext())
		{
			Object o = i.next();
			if (!(o instanceof StructureField))
				continue;
			rc.add((StructureField) o);
		}
		return rc;
	}

	protected void generateModificationDocumentation(MofClass thisCls)
	{
		generateModificationDocumentation(thisCls,"");
	}

	protected void generateModificationDocumentation(MofClass thisCls, String callPrefix)
	{
		// First step: Find all class attributes with tag "AUTO_VALUE_LAST_MODIFICATION"
		Set<MofClass> supertypes = new HashSet<>();

		// The class and all its supertypes are collected in a HashSet, so the order of the emitted
		// calls across classes is not fixed.
		GenMM.getAllSupertypes(thisCls, supertypes);
		supertypes.add(thisCls);
		
		for(MofClass cl: supertypes)
		{
			Iterator i = cl.getContents().iterator();
			while (i.hasNext()) {
				Object m = i.next();
				if (! (m instanceof Attribute))
					continue;
				// Only non-internal attributes tagged AUTO_VALUE_LAST_MODIFICATION take part.
				if (_generator.hasTag((ModelElement)m,  MDFTag.AUTO_VALUE_LAST_MODIFICATION) &&
					 !_generator.hasTag((ModelElement)m,  MDFTag.INTERNAL))
				{
					String attributeName = ((Attribute)m).getName();
					ModelElement element = (ModelElement)m;
					String tagValue = null;
					for (Object o : element.getTag())
					{
						Tag tag = (Tag)o;
						if (MDFTag.AUTO_VALUE_LAST_MODIFICATION.getTagName().equals(tag.getTagId()))
						{
							List<String> values = (List<String>)tag.getValues(); 
							// The first tag value is used, and an empty value list throws here.
							// With callPrefix "" an attribute "changedAt" with value "v" emits
							// mdfSetAutoValueLastModification("changedAt", "v") inside if
							// (mdfNeedChangeDocumentation()).
							tagValue = values.get(0);
							sif(callPrefix+"mdfNeedChangeDocumentation()");
							  line(callPrefix+"mdfSetAutoValueLastModification(\"" + attributeName + "\", " + "\"" + tagValue + "\");");
							eif();
						}
					}
				}
			}
		}
		
		// The propagation to the parent is emitted in every case, even when no attribute matched.
		sif(callPrefix+"mdfNeedChangeDocumentation()");
			line(callPrefix+"mdfPropagateAutoValueToParent("+MDFTag.class.getCanonicalName()+".AUTO_VALUE_LAST_MODIFICATION);");
        eif();
        
	}
	
	protected Set<MofClass> getAllSubTypes(MofClass type, ITypesFilter subTypesFilter)
	{
		// Breadth-first over subtypes; the start type is always included even if the filter would
		// reject it. A rejected type and the subtypes reached only through it are left out, and
		// add returning false keeps a type reached twice from being expanded again.
		Set<MofClass> subTypes = new TreeSet<>( new ModelElementComparator() );

		subTypes.add(type);
		
		LinkedList<MofClass> traverseList = new LinkedList<>();
		traverseList.addAll(type.getSubtypes());
		
		while (traverseList.size() > 0)
		{
			MofClass current = traverseList.removeFirst();
			if (subTypesFilter == null || subTypesFilter.shouldAddType(current))
			{
				if (subTypes.add(current))
				{
					traverseList.addAll(current.getSubtypes());
				}
			}
		}
		
		return subTypes;
	}

	protected static Set<MofClass> getAllSuperTypes(MofClass type, ITypesFilter superTypesFilter)
	{
        // Same breadth-first traversal upwards through supertypes, with the same filter and
        // duplicate rules.
        Set<MofClass> superTypes = new TreeSet<>(new ModelElementComparator());
        
        superTypes.add(type);
        
        LinkedList<MofClass> traverseList = new LinkedList<>();
        traverseList.addAll(type.getSupertypes());
        
        while (traverseList.size() > 0)
        {
            MofClass current = traverseList.removeFirst();
            if (superTypesFilter == null || superTypesFilter.shouldAddType(current))
            {
                if (superTypes.add(current))
                {
                    traverseList.addAll(current.getSupertypes());
                }
            }
        }
        
        return superTypes;
    }
	
	protected int getAllNonVolatileBooleanAttributesCount(MofClass mofClass, ScopeKind scope)
	{
        // Counts boolean attributes in the given scope that are neither INTERNAL-tagged nor
        // volatile, over the class and all supertypes; the HashSet counts a supertype reached
        // along two paths once. Two matches in the class and one in its superclass give 3.
        int allBooleanAttributeCount = 0;
		Set<MofClass> allSupertypes = new HashSet<>();

        GenMM.getAllSupertypes(mofClass, allSupertypes);
        allSupertypes.add( mofClass );

        for( MofClass clazz: allSupertypes )
        {
            Iterator i = clazz.getContents().iterator();
            while( i.hasNext() )
            {
                Object m = i.next();
                if( m instanceof Attribute && scope == ((Attribute) m).getScope())
                {
                    if( !_generator.hasTag( (ModelElement)m, MDFTag.INTERNAL )
                        && JMIUtil.isBoolean( ((Attribute)m).getType() )
                        && !((Attribute)m).isVolatile()
                      )
                    {
                        allBooleanAttributeCount++;
                    }
                }
            }
        }
    	return allBooleanAttributeCount;
	}
	
	protected void genereateStrategyCallbackInvokation(List values, AssociationEnd thisEnd, AssociationEnd oppositeEnd, String oppositeTypedElementAccessor)
	{
		 // Only the first value is used as the strategy id and an empty list emits nothing; the
		 // call passes the relation-info constant of thisEnd and the accessor text for the
		 // opposite side.
		 if(values.size()>0)
		 {

			 String strategyName = (String)values.get(0);
			 line("invokeFeatureChangeCallBackForID(\""+strategyName+"\"," + JMIUtil.getRelationInfoConstant(thisEnd) + "," + oppositeTypedElementAccessor + ");");

		 }
		
	}
	
	protected void genereateStrategyCallbackInvokation(List values, Attribute attribute)
	{
		 // The attribute variant passes the attribute-info constant and null where the association
		 // variant passes an accessor.
		 if(values.size()>0)
		 {
			 String strategyName = (String)values.get(0);
			 line("invokeFeatureChangeCallBackForID(\"" + strategyName + "\"," + JMIUtil.getAttributeInfoConstant(attribute) + ",null);");

		 }
		
	}
	
	/**
	 * Generate code which sets all informally defined marker attributes
	 * @param modelElement
	 */
	protected void generateSetMarkerAttributes(ModelElement modelElement) 
	{
		// One setter call per marker tag of the element; a null tag set emits nothing.
		Set<GenMarkerAttributeTag<Tag>> markerAttributeTags = _generator.getMarkerAttributeTagsForModelElement(modelElement);
		if (markerAttributeTags != null)
		{
			for (GenMarkerAttributeTag<Tag> genMarkerAttributeTag : markerAttributeTags)
			{
				line("mdfInternalSetMarkerAttributeForTag(" + NameUtil.getConstantName(getName(modelElement)) + ", " + _jmi.getMarkerAttributeTagConstanfFullyQualified(genMarkerAttributeTag) + ");");
			}
		}
	}
	
	/**
	 * Generate code which propagates marker attribute change to parent.
	 * @param attribute The attribute which was changed.
	 * @param valueVariable The value to reset the value of the attribute to.
	 */
	protected void generatePropagateChangeMarkerChangeToParent(Attribute attribute, String valueVariable)
	{
		// Propagation is emitted only for attributes with a MARKER_ATTRIBUTE tag whose parsed form
		// asks for propagation to the parent.
		Tag tag = _generator.getTag(attribute, MDFTag.MARKER_ATTRIBUTE);
		if (tag != null)
		{
			GenMarkerAttributeTag<Tag> parsedTag = MofMarkerAttributeTagParser.parseTag(tag);
			if (parsedTag.isPropagateToParent())
			{
				line("mdfInternalPropagateMarkerAttributeChangeToParent(" + _jmi.getMarkerAttributeTagConstanfFullyQualified(parsedTag) + "," + valueVariable + ");");
			}
		}
	}
	
	/**
	 * For an association end, get the marker attribute if exists.
	 * @param otherEnd The association end to get the marker attribute from.
	 * @return the marker attribute or <code>null</code> if it does not exist.
	 */
	protected Attribute getMarkerAttribute(AssociationEnd otherEnd, GenMarkerAttributeTag<Tag> markerAttributeTag)
	{
		// The marker attribute is searched in the class typed by this end, the side that owns the
		// reference.
		AssociationEnd thisEnd = JMIUtil.oppositeEnd(otherEnd);
		return getMarkerAttributeForModelElement(otherEnd, markerAttributeTag, (MofClass) thisEnd.getType());
	}
	
	/**
	 * For an attribute get the marker attribute if exists.
	 * @param attribute The attribute to get marker for.
	 * @return the marker attribute or <code>null</code> if it does not exist.
	 */
	protected Attribute getMarkerAttribute(Attribute attribute, GenMarkerAttributeTag<Tag> markerAttributeTag)
	{
		// For attributes the search stays in the attribute's own class.
		return getMarkerAttributeForModelElement(attribute, markerAttributeTag, (MofClass) attribute.getContainer());
	}

	/**
	 * Get a marker attribute for model-element
	 * @param modelElement The model element to get marker attribtue for.
	 * @param markerAttributeTag The marker attribute tag to get marker attribute for.
	 * @param markerDefiningClass The class in which to search for marker attribute.
	 * @return the marker attribute or <code>null</code> if it does not exist.
	 */
	private Attribute getMarkerAttributeForModelElement(ModelElement modelElement, GenMarkerAttributeTag<Tag> markerAttributeTag, MofClass markerDefiningClass) 
	{
		// If the element has marker tags and this one is not among them, the result is null; a
		// null tag set still allows the search. Only direct attributes of the class are compared,
		// by element name plus marker, so "state" with marker "Changed" matches an attribute named
		// "stateChanged".
		Set<GenMarkerAttributeTag<Tag>> markerAttributeTagsForModelElement = _generator.getMarkerAttributeTagsForModelElement(modelElement);
		if (markerAttributeTagsForModelElement != null && !markerAttributeTagsForModelElement.contains(markerAttributeTag))
		{
			return null;
		}
		for (Iterator it = markerDefiningClass.getContents().iterator(); it.hasNext();)
		{
			Object object = it.next();
			if (object instanceof Attribute)
			{
				Attribute attribute = (Attribute) object;
				if (attribute.getName().equals(getName(modelElement) + markerAttributeTag.getMarker()))
				{
					return attribute;
				}
			}
		}
		return null;
	}

	/**
	 * Get marker tag for given marker identifier
	 * @param element The element to get marker tag for.
	 * @param markerIdentifier The marker identifier to get tag for.
	 * @return Marker tag or <code>null</code> if the element is not tagged with a tag with the given identifier.
	 */
	protected GenMarkerAttributeTag<Tag> getMarkerTagByMarker(ModelElement element, String markerIdentifier)
	{
		// Returns the first tag, in set order, whose marker equals the identifier.
		Set<GenMarkerAttributeTag<Tag>> tags = _generator.getMarkerAttributeTagsForModelElement(element);
		if (tags != null)
		{
			for (Iterator iterator = tags.iterator(); iterator.hasNext();)
			{
				GenMarkerAttributeTag<Tag> genMarkerAttributeTag = (GenMarkerAttributeTag<Tag>) iterator.next();
				if (genMarkerAttributeTag.getMarker().equals(markerIdentifier))
				{
					return genMarkerAttributeTag;
				}
			}
		}
		return null;
	}
	
	/**
	 * Prepare the Initial Value String for Java generation
	 * 
	 * @param theAtt
	 * 			Current Attribute
	 * @param theInitValue
	 *            Initial Value
	 * @param theBuf
	 *            Output Buffer to append String
	 * @throws GGenException
	 *  		if we have an unknown attribut type 
	 */
	protected void processInitValue(Attribute theAtt, String theInitValue, StringBuffer theBuf) throws GGenException
	{
		// Appends a field initialiser to theBuf: " = ", the right-hand side built from the initial
		// value, then a semicolon and a trailing comment.
		theBuf.append(" = ");
		theBuf.append(GenMM.getInitialValueAsAssignmentRHS(theAtt, theInitValue, _jmi, this));
		theBuf.append("; // assign initial value from mof file attribute initialValue (Re 20041120)");
	}	
	
	protected void generateShadowArtifactAccessor(Attribute attribute)
	{
		// With time-slice generation off nothing is written, not even the try, so the matching
		// generateRelaseTimeSliceLock also writes nothing. Otherwise the generated code checks the
		// time-slice transaction for reading, takes the read lock, releases it and returns the
		// shadow's value when a shadow exists, then opens a try that generateRelaseTimeSliceLock
		// must close.
		if (!_jmi.isGenerateTimeSlice()) return;
		sTimeSlice(false);
			line("aquireTimeSliceReadLock();");
			line(_jmi.type((MofClass)attribute.getContainer()) + " shadow = getShadowArtifact(this,false);");
			sif("shadow != null");
				line("releaseTimeSliceReadLock();");
				line("return shadow." + JMIUtil.accessor(attribute) + ";");
			eif();
		eTimeSlice();
		stry();
	}

	protected void generateRelaseTimeSliceLock()
	{
		// Closes the try block opened by a shadow accessor and adds a finally that releases the
		// read lock.
		if (!_jmi.isGenerateTimeSlice()) return;
		eblock();
		line("finally");
		sblock();
			line ("releaseTimeSliceReadLock();");
		eblock();
	}
	
	protected String genGetReferenceObjectForTimeSlice(String value)
	{
		// With time slices on, "this" becomes "getReferenceObjectForTimeSlice(this)"; otherwise
		// the value is returned as given.
		if (!_jmi.isGenerateTimeSlice()) return value;
		else 
		{
			return "getReferenceObjectForTimeSlice(" + value + ")";
		}
	}
	
	protected void generateShadowArtifactAccessor(AssociationEnd otherEnd, MofClass thisCls) 
	{
		// The getter name is derived from the end's generated name.
		generateShadowArtifactAccessor(otherEnd,JMIUtil.getter(getName(otherEnd)),thisCls);
	}

	protected void generateShadowArtifactAccessor(AssociationEnd otherEnd, String getterMethod, MofClass thisCls)
	{
		if (!_jmi.isGenerateTimeSlice()) return;
		sTimeSlice(false);
			line("aquireTimeSliceReadLock();");
			// The shadow variable is typed with the implementation type of thisCls rather than its
			// interface.
			line(_jmi.implType(thisCls,"",false,false) + " shadow = getShadowArtifact(this,false);");
			sif("shadow != null");
				line("releaseTimeSliceReadLock();");
				line("return shadow." + getterMethod + ";");
			eif();
		eTimeSlice();
		stry();
		
	}
	
	/**
	 * Do nearly the same as generateShadowArtifactAccessor but avoid the timeslicelock. With this the protection-aspect
	 * must done by the caller.
	 * 
	 * @param type
	 * @param otherEnd
	 */
	protected void generateShadowArtifactListAccessor(MofClass type, AssociationEnd otherEnd)
	{
		// Writes no lock and no try; the shadow is stored in artifactForCheckExist, which the
		// generated method must declare, and its stored value is returned only when not null,
		// otherwise control falls through.
		if (!_jmi.isGenerateTimeSlice()) return;
		sTimeSlice(false);
			line(_jmi.implType(type,"",false,false) + " shadow = getShadowArtifact(this,false);");
			sif("shadow != null");
				line("artifactForCheckExist = shadow;");
				sif("shadow." + vnameInternalValue(otherEnd) + " != null");
					line("return shadow." + vnameInternalValue(otherEnd) + ";");
				eif();
			eif();
		eTimeSlice();
	}


	protected void generateShadowArtifactAttributeMutator(Attribute attribute, String argumentList)
	{
		if (!_jmi.isGenerateTimeSlice()) return;
		// Writes go to a shadow created on demand (true) after a write-mode transaction check, and
		// the generated method returns right after delegating.
		sTimeSlice(true);
		line(_jmi.type((MofClass)attribute.getContainer()) + " shadow = getShadowArtifact(this,true);");
		line("shadow." + JMIUtil.mutator(attribute,argumentList) + ";");
		line("return;");
		eTimeSlice();
	}
	
	protected void generateShadowArtifactRefMutator(AssociationEnd thisEnd, AssociationEnd otherEnd, String mutatorMethod, MofClass thisClass)
	{
		if (!_jmi.isGenerateTimeSlice()) return;
		// Same as generateShadowArtifactAttributeMutator, with the given mutator call and the
		// implementation type of thisClass.
		sTimeSlice(true);
			line(_jmi.implType(thisClass,"",false,false) + " shadow = getShadowArtifact(this,true);");
			line("shadow." + mutatorMethod + ";");
			line("return;");
		eTimeSlice();
		
	}

	protected void generateShadowArtifactDelegator(String type, String mutatorMethod)
	{
		if (!_jmi.isGenerateTimeSlice()) return;
		// Same pattern with an explicit shadow type and call text.
		sTimeSlice(true);
			line(type + " shadow = getShadowArtifact(this,true);");
			line("shadow." + mutatorMethod + ";");
			line("return;");
		eTimeSlice();
	}

	private void sTimeSlice(boolean needWriteLock)
	{
		// Opens an if that eTimeSlice closes; needWriteLock is written as the literal true or
		// false.
		sif("repository.isTimeSliceActive() && !isShadowObject()");
		line("checkTimeSliceTransaction("+Boolean.toString(needWriteLock)+");");
	}
	
	private void eTimeSlice()
	{
		eif();
	}

	protected String getInitValueAsObject(Attribute theAtt) throws GGenException
	{
		// Builds the initial value as an object expression. Non-empty values are converted by
		// type: booleans copied as text, strings quoted, enums turned into constants, big integers
		// built from a string, dates parsed into a millisecond literal; other types throw. Empty
		// or missing values give Boolean.FALSE, a zero wrapper for numeric types, or null.
		String initValue = theAtt.getInitialValue();
		String initObject = null;
		if (initValue != null && !initValue.equals(""))
		{
			// Boolean: value ist boolean so we can assign this directly to.
			if (JMIUtil.isBoolean(theAtt.getType()))
			{
				initObject = initValue;
			}
			//TODO: check if this code is used
			else if (JMIUtil.isDualType(theAtt.getType()))
			{
				initObject = "new " + _jmi.type(theAtt.getType()) + "(" + initValue + ")";
			}
			// String: Surround the value with " and we have a String value
			else if (JMIUtil.isString(theAtt.getType()))
			{
				initObject = "\"" + initValue + "\"";
			}
			// Enums: Insert a XXX.YYYY where 
			// 		  XXX is the package and interface name of the enum and
			//		  YYY is the enum constant value.
			//		  if the enumerations values were prefixed while mof-generation
			//        we have to remove this prefix! 
			//        The remove is special if there is no data-type-prefix activated.
			//		  see JMIUtil.unprefixEnumLabel()
			else if (JMIUtil.isEnum(theAtt.getType()))
			{
				Classifier classifier = theAtt.getType();
				// With enum interface support the constant is taken from the "Enum" type,
				// otherwise directly from the enum's interface.
				initObject = type(classifier) + (_jmi.hasEnumInterfaceSupport() ? "Enum." : ".") + NameUtil.getId3(JMIUtil.unprefixEnumLabel((DataType)classifier, initValue));
			}
			// BigInteger: Convert it to a String and construct a new BigInteger from this String
			else if (JMIUtil.isBigInteger(theAtt.getType()))
			{
				initObject = "new " + BigInteger.class.getCanonicalName() + "(\"" + initValue + "\")";
			}
			
			// Date
			else if (JMIUtil.isDate(theAtt.getType()) || JMIUtil.isSimpleDate(theAtt.getType()) )
			{
				// The date is parsed at generation time, so the generated code holds a fixed
				// millisecond value with an l suffix; an unparsable date gives null.
				Date date = MDFObjectUtil.convertToDate(initValue);
				if( date == null )
				{
					initObject = "null";
				}
				else
				{
					initObject = "new " + Date.class.getCanonicalName() + "(" + date.getTime() + "l)";
				}
			}
			
			// Other: We do not implemented this type here so throw an exception
			else
			{
				throw new GGenException (
						"the default value could not be assigned cause the type is not implemented here! "
						+ "attributeName="+theAtt.getName()+" type="+theAtt.getType().getName() );
			}
		}
		else
		{
            if (JMIUtil.isBoolean(theAtt.getType())) 
            {
                initObject = "Boolean.FALSE";
            }
            else if (JMIUtil.isFloat(theAtt.getType()) || JMIUtil.isDouble(theAtt.getType()) || JMIUtil.isLong(theAtt.getType()) || JMIUtil.isInteger(theAtt.getType()))
            {
                // Float, double, long and integer types get new T(0); byte and short need a cast
                // on the zero to pick the matching constructor.
                initObject = "new " + _jmi.type(theAtt.getType()) + "(0)";
            }
            else if (JMIUtil.isByte(theAtt.getType()))
            {
                initObject = "new " + _jmi.type(theAtt.getType()) + "((byte)0)";
            }
            else if (JMIUtil.isShort(theAtt.getType()))
            {
                initObject = "new " + _jmi.type(theAtt.getType()) + "((short)0)";
            } 
            else
            {
                initObject = "null";
            }
		}
		return initObject;
	}
	
	protected static interface ITypesFilter
	{
		/**
		 * Returning false leaves the type out of the traversal result and stops the walk through
		 * it.
		 */
		boolean shouldAddType(MofClass type);
	}
}
